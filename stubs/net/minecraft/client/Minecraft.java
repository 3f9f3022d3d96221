// Stand-in for Minecraft's client: its player, font, window and the single-player server.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer f_91074_;
    public final Font f_91062_ = new Font();
    private final Window window = new Window();
    private MinecraftServer singleplayerServer;

    public static Minecraft m_91087_() { return INSTANCE; }

    public Window m_91268_() { return window; }

    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    /**
     * Only this stub lets a caller set the single-player server; the real client sets its own when
     * a world loads.
     */
    public void setSingleplayerServer(MinecraftServer server) { singleplayerServer = server; }
}
