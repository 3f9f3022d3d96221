/*
 * Carries the owned tab count, the current tab and per-tab item lists to a player's client. The
 * handler passes them to TabularExternalSnapshotState.apply through enqueueWork. On the wire come
 * the owned count, the current tab and the tab count, then for each tab its index, current flag,
 * stack count and stacks. decode reads them back in exactly that order.
 */
package sylerel.tabular.net;

import sylerel.tabular.client.TabularExternalSnapshotState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public final class MessageExternalTabSnapshot {
    private final int ownedTabCount;
    private final int currentTab;
    private final List<TabularExternalSnapshotState.TabSnapshot> tabs;

    /**
     * A null list becomes an empty one. List.copyOf takes an unmodifiable copy, so later changes
     * to the caller's list don't alter what is sent, and it throws on a null element.
     */
    public MessageExternalTabSnapshot(int ownedTabCount, int currentTab, List<TabularExternalSnapshotState.TabSnapshot> tabs) {
        this.ownedTabCount = ownedTabCount;
        this.currentTab = currentTab;
        this.tabs = tabs == null ? List.of() : List.copyOf(tabs);
    }

    public static void encode(MessageExternalTabSnapshot packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.ownedTabCount);
        buffer.writeInt(packet.currentTab);
        buffer.writeInt(packet.tabs.size());
        for (TabularExternalSnapshotState.TabSnapshot tab : packet.tabs) {
            buffer.writeInt(tab.tabIndex());
            buffer.writeBoolean(tab.current());
            buffer.writeInt(tab.stacks().size());
            for (ItemStack stack : tab.stacks()) {
                // A null stack is written as ItemStack.f_41583_, so the stack count written above
                // still matches the entries that follow.
                buffer.m_130055_(stack == null ? ItemStack.f_41583_ : stack);
            }
        }
    }

    public static MessageExternalTabSnapshot decode(FriendlyByteBuf buffer) {
        int ownedTabCount = buffer.readInt();
        int currentTab = buffer.readInt();
        int tabCount = Math.max(0, buffer.readInt());
        List<TabularExternalSnapshotState.TabSnapshot> tabs = new ArrayList<>();
        // The loop counter only counts entries. Each tab's real index is the id read from the
        // buffer, so tabs need not arrive numbered from 0.
        for (int tabIndex = 0; tabIndex < tabCount; tabIndex++) {
            int id = buffer.readInt();
            boolean current = buffer.readBoolean();
            int stackCount = Math.max(0, buffer.readInt());
            List<ItemStack> stacks = new ArrayList<>();
            for (int stackIndex = 0; stackIndex < stackCount; stackIndex++) {
                stacks.add(buffer.m_130267_());
            }
            tabs.add(new TabularExternalSnapshotState.TabSnapshot(id, current, stacks));
        }
        return new MessageExternalTabSnapshot(ownedTabCount, currentTab, tabs);
    }

    public static void onMessage(MessageExternalTabSnapshot packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> TabularExternalSnapshotState.apply(new TabularExternalSnapshotState.Snapshot(
            packet.ownedTabCount,
            packet.currentTab,
            packet.tabs
        )));
        // The packet is marked handled at once, while the client state update waits for the queued
        // work.
        context.setPacketHandled(true);
    }
}
