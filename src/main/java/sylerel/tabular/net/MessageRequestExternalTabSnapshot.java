/*
 * Client request with no payload: encode writes nothing and decode reads nothing. On the server it
 * builds tab snapshots from snapshotTabsForExternal and replies to the sender alone with a
 * MessageExternalTabSnapshot. A tab is flagged current when its key equals getCurrentTab.
 */
package sylerel.tabular.net;

import sylerel.tabular.TabsCapability;
import sylerel.tabular.client.TabularExternalSnapshotState;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public final class MessageRequestExternalTabSnapshot {
    public static void encode(MessageRequestExternalTabSnapshot packet, FriendlyByteBuf buffer) {
    }

    public static MessageRequestExternalTabSnapshot decode(FriendlyByteBuf buffer) {
        return new MessageRequestExternalTabSnapshot();
    }

    public static void onMessage(MessageRequestExternalTabSnapshot packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sending player there is no one to reply to.
            if (player == null) {
                return;
            }
            // A player without the capability gets no reply.
            TabsCapability.get(player).ifPresent(capability -> {
                Map<Integer, List<ItemStack>> snapshot = capability.snapshotTabsForExternal(player);
                // Comparing the Integer key with the int from getCurrentTab unboxes the key, so
                // this compares values. Tab order follows the map's entrySet iteration.
                List<TabularExternalSnapshotState.TabSnapshot> tabs = snapshot.entrySet().stream()
                    .map(entry -> new TabularExternalSnapshotState.TabSnapshot(
                        entry.getKey(),
                        entry.getKey() == capability.getCurrentTab(),
                        entry.getValue()
                    ))
                    .toList();
                Net.sendExternalSnapshot(player, new MessageExternalTabSnapshot(
                    capability.getOwnedTabCount(),
                    capability.getCurrentTab(),
                    tabs
                ));
            });
        });
        context.setPacketHandled(true);
    }
}
