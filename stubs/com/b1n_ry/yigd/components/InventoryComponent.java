// Stand-in for YIGD's inventory component: the 41 player slots and each compat mod's inventory, with drop rules.
package com.b1n_ry.yigd.components;

import com.b1n_ry.yigd.compat.CompatComponent;
import com.b1n_ry.yigd.compat.InvModCompat;
import com.b1n_ry.yigd.config.YigdConfig;
import com.b1n_ry.yigd.data.DeathContext;
import com.b1n_ry.yigd.data.GraveItem;
import com.b1n_ry.yigd.events.DropRuleEvent;
import com.b1n_ry.yigd.util.DropRule;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

public class InventoryComponent {
    public static final GraveItem EMPTY_GRAVE_ITEM = new GraveItem(ItemStack.f_41583_, DropRule.PUT_IN_GRAVE);
    private final NonNullList<GraveItem> items = NonNullList.m_122780_(41, EMPTY_GRAVE_ITEM);
    private final Map<String, CompatComponent<?>> modInventoryItems = new LinkedHashMap<>();

    private InventoryComponent() {}

    public InventoryComponent(ServerPlayer player) {
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_()) items.set(slot, new GraveItem(stack.m_41777_(), DropRule.PUT_IN_GRAVE));
        }
        for (InvModCompat<?> compat : InvModCompat.invModCompats) modInventoryItems.put(compat.getModName(), compat.getNewComponent(player));
    }

    public NonNullList<GraveItem> getItems() { return items; }

    public void clearPlayer(ServerPlayer player) {
        for (int slot = 0; slot < items.size(); slot++) player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        for (InvModCompat<?> compat : InvModCompat.invModCompats) compat.clear(player);
    }

    public void handleDropRules(DeathContext context) {
        for (int slot = 0; slot < items.size(); slot++) {
            GraveItem item = items.get(slot);
            if (item.stack.m_41619_()) continue;
            DropRuleEvent event = new DropRuleEvent(item.stack, slot, context, true);
            MinecraftForge.EVENT_BUS.post(event);
            item.dropRule = event.getDropRule();
        }
        modInventoryItems.values().forEach(component -> component.handleDropRules(context));
    }

    public InventoryComponent filteredInv(Predicate<DropRule> predicate) {
        InventoryComponent filtered = new InventoryComponent();
        for (int slot = 0; slot < items.size(); slot++) {
            GraveItem item = items.get(slot);
            if (!item.stack.m_41619_() && predicate.test(item.dropRule)) filtered.items.set(slot, item.copy());
        }
        modInventoryItems.forEach((modName, component) -> filtered.modInventoryItems.put(modName, component.filterInv(predicate)));
        return filtered;
    }

    public NonNullList<ItemStack> applyToPlayer(ServerPlayer player) {
        NonNullList<ItemStack> overflow = NonNullList.m_122779_();
        Inventory inventory = player.m_150109_();
        boolean mergeStacks = YigdConfig.getConfig().graveConfig.mergeStacksOnRetrieve;
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot).stack.m_41777_();
            ItemStack current = inventory.m_8020_(slot);
            if (stack.m_41619_()) continue;
            if (current.m_41619_()) {
                inventory.m_6836_(slot, stack);
                continue;
            }
            if (mergeStacks && ItemStack.m_150942_(current, stack)) {
                int moved = Math.max(0, Math.min(stack.m_41613_(), current.m_41741_() - current.m_41613_()));
                current.m_41769_(moved);
                stack.m_41774_(moved);
            }
            if (!stack.m_41619_()) overflow.add(stack);
        }
        inventory.m_6596_();
        modInventoryItems.forEach((modName, component) -> {
            InvModCompat.invModCompats.stream().filter(compat -> compat.getModName().equals(modName)).findFirst()
                    .ifPresent(compat -> component.merge(compat.getNewComponent(player), player).forEach(item -> overflow.add(item.stack)));
            overflow.addAll(component.storeToPlayer(player));
        });
        return overflow;
    }

}
