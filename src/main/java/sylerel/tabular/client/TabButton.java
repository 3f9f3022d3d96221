/*
 * A button for one tab index that shows the tab name as text or, when Util.getItem resolves the
 * name to an item, that item's icon with an empty label. ClientEvents pushes state into it through
 * setPending and setMasterState before each frame. Rendering fades pending or locked tabs, tints
 * locked ones and draws a hold-progress bar along the bottom. A press is handed to the Action
 * given at construction.
 */
package sylerel.tabular.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class TabButton extends AbstractButton {
    /**
     * Callback run on press with the pressed button, so one lambda can read the button's tab
     * index.
     */
    interface Action { void execute(TabButton button); }

    private final int tabIndex;
    private final Action onPress;
    private final ItemStack stack;
    private final boolean compact;
    private boolean pending;
    private boolean masterUnavailable;
    private boolean masterPurchasable;
    private float holdProgress;

    public TabButton(int tabIndex, int x, int y, int w, int h, String tabName,
                     boolean compact, Action onPress) {
        // Util.getItem is looked up twice, once to choose the label before super and once to build
        // the icon stack.
        super(x, y, w, h, Util.getItem(tabName) == null
                ? Component.m_237113_(tabName)
                : Component.m_237119_());
        this.tabIndex = tabIndex;
        this.onPress = onPress;
        this.compact = compact;
        Item item = Util.getItem(tabName);
        this.stack = item != null ? new ItemStack(item) : ItemStack.f_41583_;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setMasterState(boolean masterUnavailable, boolean masterPurchasable, float holdProgress) {
        this.masterUnavailable = masterUnavailable;
        this.masterPurchasable = masterPurchasable;
        // Progress is clamped to 0 to 1 here, so the bar can never be drawn wider than the button.
        this.holdProgress = Math.max(0.0F, Math.min(1.0F, holdProgress));
    }

    public boolean isMasterUnavailable() {
        return masterUnavailable;
    }

    public boolean isMasterPurchasable() {
        return masterPurchasable;
    }

    /**
     * Always false while f_93624_ is false. The box is half-open: with m_252754_() at 10 and
     * f_93618_ at 20, mouseX 29.9 is inside and 30 is outside.
     */
    public boolean isWithinBounds(double mouseX, double mouseY) {
        return f_93624_
                && mouseX >= m_252754_()
                && mouseX < m_252754_() + f_93618_
                && mouseY >= m_252907_()
                && mouseY < m_252907_() + f_93619_;
    }

    @Override
    public void m_5691_() {
        onPress.execute(this);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mx, int my, float partialTick) {
        // Render with an identity model-view matrix; pending or locked tabs are drawn faded.
        PoseStack pose = RenderSystem.getModelViewStack();
        pose.m_85836_();
        pose.m_166856_();

        // f_93625_ is swapped only around super's draw and then restored; a pending button uses
        // 0.65 even if it is also locked.
        float previousAlpha = this.f_93625_;
        if (pending) {
            this.f_93625_ = 0.65F;
        } else if (masterUnavailable) {
            this.f_93625_ = 0.35F;
        }

        super.m_88315_(guiGraphics, mx, my, partialTick);
        this.f_93625_ = previousAlpha;

        if (Util.isValid(stack)) {
            if (compact) {
                // On a 16 by 16 compact button the icon is min(16, 16) * 0.8 = 12.8 pixels, a
                // scale of 0.8 offset by 1.6 each way; buttons smaller than 10 still get an icon
                // at least 8 pixels wide.
                float targetSize = Math.max(8.0F, Math.min(this.f_93618_, this.f_93619_) * 0.8F);
                float scale = targetSize / 16.0F;
                float drawX = m_252754_() + (this.f_93618_ - targetSize) / 2.0F;
                float drawY = m_252907_() + (this.f_93619_ - targetSize) / 2.0F;
                guiGraphics.m_280168_().m_85836_();
                guiGraphics.m_280168_().m_252880_(drawX, drawY, 0.0F);
                guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
                guiGraphics.m_280480_(stack, 0, 0);
                guiGraphics.m_280168_().m_85849_();
            } else {
                // A full-size icon is centred as 16 pixels: for a 44 by 20 button it is drawn 14
                // pixels right and 2 pixels down from the corner.
                guiGraphics.m_280480_(stack, m_252754_() + this.f_93618_ / 2 - 8, m_252907_() + this.f_93619_ / 2 - 8);
            }
        }
        if (masterUnavailable) {
            // Locked tabs get one of two tints depending on whether they can be bought, inset by 1
            // pixel on every side.
            int tint = masterPurchasable ? 0x66FF4040 : 0x55303030;
            guiGraphics.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + this.f_93618_ - 1, m_252907_() + this.f_93619_ - 1, tint);
        }
        if (holdProgress > 0.0F) {
            // The bar is one pixel tall just above the bottom edge; a 44-wide button at 0.5
            // progress gets round(42 * 0.5) = 21 pixels, and any progress above 0 shows at least 1
            // pixel.
            int progressWidth = Math.max(1, Math.round((this.f_93618_ - 2) * holdProgress));
            guiGraphics.m_280509_(m_252754_() + 1, m_252907_() + this.f_93619_ - 2, m_252754_() + 1 + progressWidth, m_252907_() + this.f_93619_ - 1, 0xFF5CD65C);
        }

        // Pops the model-view entry pushed at the start of the render, so the shared stack is left
        // as it was found.
        pose.m_85849_();
    }

    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {
        // No narration for tab buttons.
    }
}
