// Stand-in for Minecraft's list tag: a list of tags of one element type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Accepts mixed tag types; Minecraft's list rejects a tag unlike its element type.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    public byte getId() { return 9; }

    public byte getElementType() { return isEmpty() ? 0 : get(0).getId(); }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag copy() {
        ListTag copy = new ListTag();
        forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(size());
        for (Tag tag : this) tag.write(out);
    }
}
