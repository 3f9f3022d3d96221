// Stand-in for Minecraft's container menu: the open container; nothing is carried on the cursor here.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public void m_38946_() {}

    public ItemStack m_142621_() { return ItemStack.f_41583_; }
}
