/*
 * Server-to-client message holding two ints, the owned tab count and then the current tab. The
 * client passes them to ClientEvents.applyFullState inside enqueueWork.
 */
package sylerel.tabular.net;

import sylerel.tabular.client.ClientEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class MessageFullTabState {
    private final int ownedTabCount;
    private final int currentTab;

    public MessageFullTabState(int ownedTabCount, int currentTab) {
        this.ownedTabCount = ownedTabCount;
        this.currentTab = currentTab;
    }

    public void encode(FriendlyByteBuf buff) {
        buff.writeInt(ownedTabCount);
        buff.writeInt(currentTab);
    }

    public static MessageFullTabState decode(FriendlyByteBuf buff) {
        // Java evaluates arguments left to right, so the first int read fills ownedTabCount,
        // matching the order encode writes.
        return new MessageFullTabState(buff.readInt(), buff.readInt());
    }

    public void onMessage(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> ClientEvents.applyFullState(ownedTabCount, currentTab));
        context.setPacketHandled(true);
    }
}
