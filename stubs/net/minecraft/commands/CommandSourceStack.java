// Stand-in for Minecraft's command source: who runs a command, their permission level, and the replies they get.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    public final List<String> output = new ArrayList<>();
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    public ServerPlayer m_230896_() { return player; }

    public MinecraftServer getServer() { return server; }

    /**
     * broadcastToOps is ignored; Minecraft can also pass the message to operators when it is true.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) { output.add(message.get().getString()); }

    public void m_81352_(Component message) { output.add("error: " + message.getString()); }
}
