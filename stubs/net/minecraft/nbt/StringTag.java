// Stand-in for Minecraft's string tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public byte getId() { return 8; }

    public Tag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    /**
     * No escaping, unlike the real tag.
     */
    @Override
    public String toString() { return '"' + value + '"'; }
}
