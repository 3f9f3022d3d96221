// Stand-in for Minecraft's creative inventory screen (a wider, shorter panel).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public CreativeModeInventoryScreen(Player player) {
        super(player.f_36095_);
        imageWidth = 195;
        imageHeight = 136;
    }
}
