// Stand-in for Minecraft's render system.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;

public class RenderSystem {
    private static final PoseStack MODEL_VIEW = new PoseStack();

    public static PoseStack getModelViewStack() { return MODEL_VIEW; }
}
