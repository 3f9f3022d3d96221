// Stand-in for Superior Lib's request to consume a count of items from one additional-inventory slot.
package com.superior.lib.api.inventory.additional;

public record InventoryConsumeRequest(InventorySlotRef slotRef, int count) {
}
