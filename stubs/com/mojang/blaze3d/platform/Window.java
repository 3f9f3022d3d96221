// Stand-in for Minecraft's game window: only its GLFW handle.
package com.mojang.blaze3d.platform;

public class Window {
    public long m_85439_() { return 1L; }
}
