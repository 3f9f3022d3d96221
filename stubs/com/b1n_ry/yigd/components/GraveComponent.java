// Stand-in for YIGD's grave: its owner and the items it holds.
package com.b1n_ry.yigd.components;

import com.mojang.authlib.GameProfile;

public class GraveComponent {
    private final GameProfile owner;
    private final InventoryComponent inventory;

    public GraveComponent(GameProfile owner, InventoryComponent inventory) {
        this.owner = owner;
        this.inventory = inventory;
    }

    public InventoryComponent getInventoryComponent() { return inventory; }

    public GameProfile getOwner() { return owner; }
}
