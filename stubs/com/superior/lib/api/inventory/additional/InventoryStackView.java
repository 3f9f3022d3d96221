// Stand-in for Superior Lib's view of one stack in an additional inventory.
package com.superior.lib.api.inventory.additional;

import net.minecraft.world.item.ItemStack;

public record InventoryStackView(InventorySourceDescriptor source, InventorySlotRef slot, ItemStack stack) {
}
