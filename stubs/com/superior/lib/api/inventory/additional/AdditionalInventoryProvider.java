// Stand-in for Superior Lib's provider of additional inventories (stacks a player holds outside the vanilla inventory).
package com.superior.lib.api.inventory.additional;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public interface AdditionalInventoryProvider {
    String providerId();

    List<InventoryStackView> getAdditionalStacks(ServerPlayer player);

    List<InventorySourceDescriptor> describeSources(ServerPlayer player);

    boolean consume(ServerPlayer player, List<InventoryConsumeRequest> requests);
}
