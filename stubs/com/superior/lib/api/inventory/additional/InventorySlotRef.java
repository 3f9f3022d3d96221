// Stand-in for Superior Lib's slot reference in an additional inventory.
package com.superior.lib.api.inventory.additional;

public record InventorySlotRef(String providerId, int containerIndex, int slotIndex) {
}
