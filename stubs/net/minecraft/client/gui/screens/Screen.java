// Stand-in for Minecraft's screen; init and render post Forge's ScreenEvent.Init.Post and Render.Post as Forge's hooks do.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen {
    public final List<GuiEventListener> children = new ArrayList<>();
    public int width;
    public int height;

    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        children.clear();
        init();
        // Only the Post event is posted; Forge also posts a cancelable ScreenEvent.Init.Pre before
        // init.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    protected void init() {}

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget) widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(this, graphics, mouseX, mouseY, partialTick));
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return children.stream().anyMatch(child -> child.mouseClicked(mouseX, mouseY, button));
    }
}
