// Stand-in for Minecraft's matrix stack (nothing is drawn, so the transforms are not kept).
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public void m_85836_() {}

    public void m_85849_() {}

    public void m_166856_() {}

    public void m_252880_(float x, float y, float z) {}

    public void m_85841_(float x, float y, float z) {}
}
