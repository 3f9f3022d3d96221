// Stand-in for Minecraft's narration output.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
