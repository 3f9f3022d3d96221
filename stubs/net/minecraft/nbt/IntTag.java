// Stand-in for Minecraft's int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements Tag {
    public byte getId() { return 3; }

    public Tag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeInt(value); }

    @Override
    public String toString() { return String.valueOf(value); }
}
