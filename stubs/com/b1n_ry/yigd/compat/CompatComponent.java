// Stand-in for YIGD's compat component: one mod's inventory as captured at death.
package com.b1n_ry.yigd.compat;

import com.b1n_ry.yigd.data.DeathContext;
import com.b1n_ry.yigd.data.GraveItem;
import com.b1n_ry.yigd.util.DropRule;

import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public abstract class CompatComponent<T> {
    protected final T inventory;

    public CompatComponent(ServerPlayer player) {
        this.inventory = getInventory(player);
    }

    public CompatComponent(T inventory) {
        this.inventory = inventory;
    }

    public abstract T getInventory(ServerPlayer player);

    public abstract NonNullList<GraveItem> merge(CompatComponent<?> other, ServerPlayer player);

    public abstract NonNullList<ItemStack> storeToPlayer(ServerPlayer player);

    public abstract void handleDropRules(DeathContext context);

    public abstract NonNullList<GraveItem> getAsGraveItemList();

    public abstract CompatComponent<T> filterInv(Predicate<DropRule> predicate);

    public abstract boolean removeItem(Predicate<ItemStack> predicate, int amount);

    public abstract void clear();

    public abstract CompoundTag saveAdditional();
}
