// Stand-in for Minecraft's survival inventory screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.f_36095_);
    }
}
