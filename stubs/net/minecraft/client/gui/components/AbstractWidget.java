// Stand-in for Minecraft's widget: position, size, visibility, activity and alpha; a left click on it calls onClick.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    public boolean f_93624_ = true;
    public boolean f_93623_ = true;
    public float f_93625_ = 1.0F;
    public int f_93618_;
    public int f_93619_;
    private final int x;
    private final int y;
    private final Component message;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    public int m_252754_() { return x; }

    public int m_252907_() { return y; }

    public Component getMessage() { return message; }

    /**
     * Draws nothing; Minecraft's render updates hover state and then calls the widget's own
     * drawing.
     */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    protected abstract void m_168797_(NarrationElementOutput output);

    public void onClick(double mouseX, double mouseY) {}

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        if (!f_93623_ || !f_93624_ || button != 0 || !inside) return false;
        // Minecraft plays the button click sound before onClick; this stub plays none.
        onClick(mouseX, mouseY);
        return true;
    }
}
