// Stand-in for Minecraft's packet buffer: written whole by encode, then read by decode.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private DataInputStream in;

    private interface IO<T> { T run() throws IOException; }

    private <T> T io(IO<T> action) {
        try {
            return action.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private DataInputStream in() {
        // The bytes are copied at the first read, so later writes are never read back; Minecraft's
        // buffer can read data written at any time.
        if (in == null) in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        return in;
    }

    public void writeInt(int value) { io(() -> { out.writeInt(value); return null; }); }

    public int readInt() { return io(() -> in().readInt()); }

    public void writeBoolean(boolean value) { io(() -> { out.writeBoolean(value); return null; }); }

    public boolean readBoolean() { return io(() -> in().readBoolean()); }

    public void m_130055_(ItemStack stack) { io(() -> { stack.m_41739_(new CompoundTag()).write(out); return null; }); }

    public ItemStack m_130267_() { return ItemStack.m_41712_((CompoundTag) io(() -> Tag.read((byte) 10, in()))); }
}
