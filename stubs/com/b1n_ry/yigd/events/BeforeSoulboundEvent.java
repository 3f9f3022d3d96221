// Stand-in for YIGD's event posted before soulbound items pass to the respawned player.
package com.b1n_ry.yigd.events;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class BeforeSoulboundEvent extends Event {
    private final ServerPlayer oldPlayer;
    private final ServerPlayer newPlayer;

    public BeforeSoulboundEvent(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        this.oldPlayer = oldPlayer;
        this.newPlayer = newPlayer;
    }

    public ServerPlayer getOldPlayer() { return oldPlayer; }

    public ServerPlayer getNewPlayer() { return newPlayer; }
}
