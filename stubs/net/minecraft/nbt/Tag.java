// Stand-in for Minecraft's NBT tag: a value with a type id, copied deep and written as binary.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    Tag copy();

    void write(DataOutput out) throws IOException;

    static Tag read(byte id, DataInput in) throws IOException {
        // Reads only the byte, int, string, list and compound ids; Minecraft also reads short,
        // long, float, double and array tags.
        switch (id) {
            case 1: return new ByteTag(in.readByte());
            case 3: return new IntTag(in.readInt());
            case 8: return new StringTag(in.readUTF());
            case 9: {
                ListTag list = new ListTag();
                byte elementId = in.readByte();
                for (int i = in.readInt(); i > 0; i--) list.add(read(elementId, in));
                return list;
            }
            case 10: {
                CompoundTag tag = new CompoundTag();
                for (byte type = in.readByte(); type != 0; type = in.readByte()) {
                    String key = in.readUTF();
                    tag.m_128365_(key, read(type, in));
                }
                return tag;
            }
            default: throw new IOException("Unknown tag type " + id);
        }
    }
}
