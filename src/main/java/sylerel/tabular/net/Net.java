/*
 * Holds the mod's single SimpleChannel and the helpers that send on it. register must run before
 * any send method, since all of them except sendExternalSnapshot use INSTANCE without a null
 * check. Messages get ids 0 to 4 in registration order, so both sides must register the same
 * messages in the same order. sendFullState sends the tab-state packet and also calls
 * MasterTabsCompatBridge.syncMasterState.
 */
package sylerel.tabular.net;

import sylerel.tabular.TabsCapability;
import sylerel.tabular.compat.mastertabs.MasterTabsCompatBridge;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class Net {
    private static SimpleChannel INSTANCE;

    public static void register() {
        // The version supplier and both acceptance checks use the string "tabular", so a peer
        // whose channel reports any other version is rejected.
        INSTANCE = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("tabular", "network"),
                () -> "tabular",
                "tabular"::equals,
                "tabular"::equals
        );
        // id++ hands out 0 to the switch request, 1 to the master purchase, 2 to the full state, 3
        // to the snapshot request and 4 to the snapshot.
        int id = 0;
        INSTANCE.registerMessage(id++, MessageRequestSwitchTab.class,
                MessageRequestSwitchTab::encode,
                MessageRequestSwitchTab::decode,
                MessageRequestSwitchTab::onMessage);

        INSTANCE.registerMessage(id++, MessageRequestMasterTabPurchase.class,
                MessageRequestMasterTabPurchase::encode,
                MessageRequestMasterTabPurchase::decode,
                MessageRequestMasterTabPurchase::onMessage);

        INSTANCE.registerMessage(id++, MessageFullTabState.class,
            MessageFullTabState::encode,
            MessageFullTabState::decode,
            MessageFullTabState::onMessage);

        INSTANCE.registerMessage(id++, MessageRequestExternalTabSnapshot.class,
            MessageRequestExternalTabSnapshot::encode,
            MessageRequestExternalTabSnapshot::decode,
            MessageRequestExternalTabSnapshot::onMessage);

        INSTANCE.registerMessage(id++, MessageExternalTabSnapshot.class,
            MessageExternalTabSnapshot::encode,
            MessageExternalTabSnapshot::decode,
            MessageExternalTabSnapshot::onMessage);
    }

    public static void sendSwitchRequestToServer(int tab) {
        INSTANCE.sendToServer(new MessageRequestSwitchTab(tab));
    }

    public static void sendMasterPurchaseRequestToServer(int tab) {
        INSTANCE.sendToServer(new MessageRequestMasterTabPurchase(tab));
    }

    public static void requestExternalSnapshot() {
        INSTANCE.sendToServer(new MessageRequestExternalTabSnapshot());
    }

    public static void sendFullState(ServerPlayer serverPlayer) {
        // A player without the capability gets no tab packet, but syncMasterState still runs.
        TabsCapability.get(serverPlayer).ifPresent(capability -> {
            INSTANCE.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
                new MessageFullTabState(capability.getOwnedTabCount(), capability.getCurrentTab()));
        });
        MasterTabsCompatBridge.syncMasterState(serverPlayer);
    }

    public static void sendExternalSnapshot(ServerPlayer serverPlayer, MessageExternalTabSnapshot packet) {
        // Unlike the other senders, this one returns quietly when the channel isn't registered or
        // either argument is null.
        if (INSTANCE == null || serverPlayer == null || packet == null)
            return;
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> serverPlayer), packet);
    }
}
