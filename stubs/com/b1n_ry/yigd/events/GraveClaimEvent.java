// Stand-in for YIGD's grave claim event: the player claiming a grave.
package com.b1n_ry.yigd.events;

import com.b1n_ry.yigd.components.GraveComponent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class GraveClaimEvent extends Event {
    private final ServerPlayer player;
    private final GraveComponent grave;

    public GraveClaimEvent(ServerPlayer player, GraveComponent grave) {
        this.player = player;
        this.grave = grave;
    }

    public ServerPlayer getPlayer() { return player; }

    public GraveComponent getGrave() { return grave; }

    public boolean allowClaim() { return true; }
}
