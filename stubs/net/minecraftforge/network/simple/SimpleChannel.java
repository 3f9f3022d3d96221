// Stand-in for Forge's simple channel: carries packets in memory between the single-player client and its server, through encode, a buffer, decode and the handler.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        void deliver(Object message, ServerPlayer sender) {
            FriendlyByteBuf buffer = new FriendlyByteBuf();
            @SuppressWarnings("unchecked") M typed = (M) message;
            encoder.accept(typed, buffer);
            NetworkEvent.Context context = new NetworkEvent.Context(sender);
            // Runs the handler at once on the caller's thread, while Forge decodes and handles on
            // its network thread.
            handler.accept(decoder.apply(buffer), () -> context);
        }
    }

    private final Map<Class<?>, Message<?>> messages = new HashMap<>();

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        // Ignores the id and keeps only the last registration for each message class.
        messages.put(type, new Message<>(encoder, decoder, handler));
    }

    public <M> void sendToServer(M message) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.getSingleplayerServer() == null) return;
        ServerPlayer sender = client.getSingleplayerServer().getPlayerByName(client.f_91074_.m_6302_());
        if (sender != null) messages.get(message.getClass()).deliver(message, sender);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Minecraft client = Minecraft.m_91087_();
        // Drops any packet whose target is not the local client's player.
        if (client.f_91074_ != null && client.f_91074_.m_6302_().equals(target.player().m_6302_())) {
            messages.get(message.getClass()).deliver(message, null);
        }
    }
}
