/*
 * Client request to switch to a tab number. On the server, MasterTabsCompatBridge is asked first,
 * and TabsCapability attempts the switch only if the bridge returns 0. Every path with a sender
 * ends in Net.sendFullState, so the client is resynced even after a refused switch.
 */
package sylerel.tabular.net;

import sylerel.tabular.TabsCapability;
import sylerel.tabular.compat.mastertabs.MasterTabsCompatBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class MessageRequestSwitchTab {
    private final int tab;

    public MessageRequestSwitchTab(int tab) {
        this.tab = tab;
    }

    public void encode(FriendlyByteBuf buff) {
        buff.writeInt(tab);
    }

    public static MessageRequestSwitchTab decode(FriendlyByteBuf buff) {
        return new MessageRequestSwitchTab(buff.readInt());
    }

    public void onMessage(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null)
                return;

            int masterHookResult = MasterTabsCompatBridge.handleSwitchRequest(player, tab);
            // Any non-zero result, positive or negative, skips the normal switch and only resyncs.
            if (masterHookResult != 0) {
                Net.sendFullState(player);
                return;
            }

            // A player without the capability counts as a failed switch.
            boolean switched = TabsCapability.get(player)
                    .map(cap -> cap.switchToTabRequested(player, tab))
                    .orElse(false);

            Net.sendFullState(player);
            if (!switched) {
                // The failure text goes out after the resync; for tab 3 it reads "Unable to switch
                // to tab 3."
                player.m_213846_(Component.m_237113_("Unable to switch to tab " + tab + "."));
            }
        });
        context.setPacketHandled(true);
    }
}
