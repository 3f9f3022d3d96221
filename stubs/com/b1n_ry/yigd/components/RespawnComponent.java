// Stand-in for YIGD's respawn component: the kept (soulbound) items given back on respawn.
package com.b1n_ry.yigd.components;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class RespawnComponent {
    private final InventoryComponent soulboundInventory;

    public RespawnComponent(InventoryComponent soulboundInventory) {
        this.soulboundInventory = soulboundInventory;
    }

    public NonNullList<ItemStack> apply(ServerPlayer player) { return soulboundInventory.applyToPlayer(player); }
}
