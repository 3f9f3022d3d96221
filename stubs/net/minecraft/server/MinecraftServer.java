// Stand-in for Minecraft's server: its level and online players.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    public final Level level = new Level(false);
    public final List<ServerPlayer> players = new ArrayList<>();

    public ServerPlayer getPlayerByName(String name) {
        // Names match case-sensitively here, while Minecraft's player list ignores case.
        return players.stream().filter(player -> player.m_6302_().equals(name)).findFirst().orElse(null);
    }
}
