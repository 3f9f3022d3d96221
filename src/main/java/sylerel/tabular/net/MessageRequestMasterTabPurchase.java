/*
 * A network message that carries one tab index, which encode writes as a four-byte int and decode
 * reads back in the same order. On receipt, the work is queued onto the main thread and the packet
 * is marked handled at once. A null sender is ignored.
 */
package sylerel.tabular.net;

import sylerel.tabular.compat.mastertabs.MasterTabsCompatBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class MessageRequestMasterTabPurchase {
    private final int tab;

    public MessageRequestMasterTabPurchase(int tab) {
        this.tab = tab;
    }

    public void encode(FriendlyByteBuf buff) {
        buff.writeInt(tab);
    }

    public static MessageRequestMasterTabPurchase decode(FriendlyByteBuf buff) {
        return new MessageRequestMasterTabPurchase(buff.readInt());
    }

    public void onMessage(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null)
                return;

            MasterTabsCompatBridge.handlePurchaseRequest(player, tab);
            // Sent after every request from a real sender, whatever the purchase did, so the
            // player gets the state that follows the request.
            Net.sendFullState(player);
        });
        context.setPacketHandled(true);
    }
}
