// Stand-in for Minecraft's container menu: the open container and the stack on the cursor.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private ItemStack carried = ItemStack.f_41583_;

    public void m_38946_() {}

    public ItemStack m_142621_() { return carried; }

    public void setCarried(ItemStack carried) { this.carried = carried; }
}
