// Stand-in for Forge's screen events: after a screen's init (widgets may be added) and after it rendered.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    private final Screen screen;

    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() { return screen; }

    public static class Init {
        public static class Post extends ScreenEvent {
            public Post(Screen screen) {
                super(screen);
            }

            /**
             * Adds the widget only as an input listener, while Forge also makes it drawable.
             */
            public void addListener(GuiEventListener listener) { getScreen().children.add(listener); }
        }
    }

    public static class Render {
        public static class Post extends ScreenEvent {
            private final GuiGraphics graphics;
            private final int mouseX;
            private final int mouseY;

            public Post(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                // Drops partialTick, which Forge's event keeps for getPartialTick.
                super(screen);
                this.graphics = graphics;
                this.mouseX = mouseX;
                this.mouseY = mouseY;
            }

            public GuiGraphics getGuiGraphics() { return graphics; }

            public int getMouseX() { return mouseX; }

            public int getMouseY() { return mouseY; }
        }
    }
}
