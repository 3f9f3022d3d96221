// Stand-in for YIGD's death handling, played by the host: soulbound items kept for the respawn, the rest into the grave.
package com.b1n_ry.yigd.util;

import com.b1n_ry.yigd.components.GraveComponent;
import com.b1n_ry.yigd.components.InventoryComponent;
import com.b1n_ry.yigd.components.RespawnComponent;
import com.b1n_ry.yigd.data.DeathContext;
import com.b1n_ry.yigd.data.DeathInfoManager;

import net.minecraft.server.level.ServerPlayer;

public final class DeathHandler {
    private DeathHandler() {}

    public static GraveComponent onPlayerDeath(ServerPlayer player) {
        DeathContext context = new DeathContext(player);
        InventoryComponent inv = new InventoryComponent(player);
        inv.clearPlayer(player);
        inv.handleDropRules(context);
        DeathInfoManager.INSTANCE.addRespawnComponent(player.m_36316_(), new RespawnComponent(inv.filteredInv(rule -> rule == DropRule.KEEP)));
        return new GraveComponent(inv.filteredInv(rule -> rule == DropRule.PUT_IN_GRAVE));
    }
}
