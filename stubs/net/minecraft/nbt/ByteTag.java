// Stand-in for Minecraft's byte tag (booleans and stack counts).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements Tag {
    public byte getId() { return 1; }

    public Tag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeByte(value); }

    @Override
    public String toString() { return value + "b"; }
}
