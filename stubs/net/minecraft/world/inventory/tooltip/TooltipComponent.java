// Stand-in for Minecraft's tooltip image component.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
