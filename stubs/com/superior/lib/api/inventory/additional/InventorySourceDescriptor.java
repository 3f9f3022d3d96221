// Stand-in for Superior Lib's description of one container of an additional inventory.
package com.superior.lib.api.inventory.additional;

public record InventorySourceDescriptor(String providerId, int containerIndex, String displayName, String description,
        String iconItemId, boolean readOnly, int sortOrder) {
}
