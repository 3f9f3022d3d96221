/*
 * Registers Tabular with YIGD's inventory-compat layer: it names the mod, clears a player's stored
 * tabs other than the current one, and creates or loads TabularYigdComponent instances that carry
 * hidden-tab contents through death and grave claim.
 */
package sylerel.tabular.compat.yigd;

import sylerel.tabular.TabsCapability;

import com.b1n_ry.yigd.compat.CompatComponent;
import com.b1n_ry.yigd.compat.InvModCompat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public class TabularYigdCompat implements InvModCompat<TabularYigdInventory> {
    @Override
    public String getModName() {
        return "tabular";
    }

    @Override
    public void clear(ServerPlayer player) {
        TabsCapability.get(player).ifPresent(TabsCapability::clearStoredTabsExceptCurrent);
    }

    @Override
    public CompatComponent<TabularYigdInventory> load(CompoundTag tag) {
        return TabularYigdComponent.loadFromNbt(tag);
    }

    @Override
    public CompatComponent<TabularYigdInventory> getNewComponent(ServerPlayer player) {
        return new TabularYigdComponent(player);
    }
}
