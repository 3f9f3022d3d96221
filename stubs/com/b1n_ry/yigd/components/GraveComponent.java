// Stand-in for YIGD's grave: the items it holds.
package com.b1n_ry.yigd.components;

public class GraveComponent {
    private final InventoryComponent inventory;

    public GraveComponent(InventoryComponent inventory) {
        this.inventory = inventory;
    }

    public InventoryComponent getInventoryComponent() { return inventory; }
}
