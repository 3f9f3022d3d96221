// Stand-in for Minecraft's GUI drawing: nothing is drawn; items, fills and tooltips are written down as text.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public final List<String> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() { return pose; }

    public void m_280480_(ItemStack stack, int x, int y) { drawn.add("item " + stack.m_41720_() + " at " + x + "," + y); }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill %d,%d to %d,%d #%08X", x1, y1, x2, y2, color));
    }

    /**
     * The image and the x,y position are ignored; Minecraft draws the image part and places the
     * tooltip there.
     */
    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        lines.forEach(line -> drawn.add("tooltip " + line.getString()));
    }
}
