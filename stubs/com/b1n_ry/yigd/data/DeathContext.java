// Stand-in for YIGD's death context: the player who died.
package com.b1n_ry.yigd.data;

import net.minecraft.server.level.ServerPlayer;

public class DeathContext {
    private final ServerPlayer player;

    public DeathContext(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }
}
