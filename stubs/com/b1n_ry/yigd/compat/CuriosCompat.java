// Stand-in for YIGD's Curios compat: curio slots (normal and cosmetic) by slot type.
package com.b1n_ry.yigd.compat;

import com.b1n_ry.yigd.components.InventoryComponent;
import com.b1n_ry.yigd.data.DeathContext;
import com.b1n_ry.yigd.data.GraveItem;
import com.b1n_ry.yigd.events.DropRuleEvent;
import com.b1n_ry.yigd.util.DropRule;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CuriosCompat implements InvModCompat<Map<String, CuriosCompat.CuriosSlotEntry>> {
    public record CuriosSlotEntry(NonNullList<GraveItem> normal, NonNullList<GraveItem> cosmetic) {}

    public String getModName() { return "curios"; }

    public void clear(ServerPlayer player) {
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> handler.getCurios().values().forEach(slots -> {
            for (int i = 0; i < slots.getStacks().getSlots(); i++) slots.getStacks().setStackInSlot(i, ItemStack.f_41583_);
            for (int i = 0; i < slots.getCosmeticStacks().getSlots(); i++) slots.getCosmeticStacks().setStackInSlot(i, ItemStack.f_41583_);
        }));
    }

    public CompatComponent<Map<String, CuriosSlotEntry>> load(CompoundTag tag) {
        // Always throws in this stub; YIGD's own compat reads a saved component back from the tag.
        throw new UnsupportedOperationException("graves are not saved here");
    }

    public CompatComponent<Map<String, CuriosSlotEntry>> getNewComponent(ServerPlayer player) {
        return new CuriosCompatComponent(player);
    }

    public static class CuriosCompatComponent extends CompatComponent<Map<String, CuriosSlotEntry>> {
        public CuriosCompatComponent(ServerPlayer player) { super(player); }

        public CuriosCompatComponent(Map<String, CuriosSlotEntry> inventory) { super(inventory); }

        public Map<String, CuriosSlotEntry> getInventory(ServerPlayer player) {
            Map<String, CuriosSlotEntry> inventory = new LinkedHashMap<>();
            CuriosApi.getCuriosInventory(player).ifPresent(handler -> handler.getCurios().forEach((slotType, slots) ->
                    inventory.put(slotType, new CuriosSlotEntry(capture(slots.getStacks()), capture(slots.getCosmeticStacks())))));
            return inventory;
        }

        public NonNullList<GraveItem> merge(CompatComponent<?> other, ServerPlayer player) {
            NonNullList<GraveItem> overflow = NonNullList.m_122779_();
            if (!(other instanceof CuriosCompatComponent curios)) return overflow;
            curios.inventory.forEach((slotType, source) -> {
                CuriosSlotEntry target = inventory.get(slotType);
                if (target == null) {
                    inventory.put(slotType, source);
                    return;
                }
                mergeInto(target.normal(), source.normal(), overflow);
                mergeInto(target.cosmetic(), source.cosmetic(), overflow);
            });
            return overflow;
        }

        public NonNullList<ItemStack> storeToPlayer(ServerPlayer player) {
            NonNullList<ItemStack> overflow = NonNullList.m_122779_();
            Map<String, ICurioStacksHandler> curios = CuriosApi.getCuriosInventory(player).map(handler -> handler.getCurios()).orElse(Map.of());
            new CuriosCompat().clear(player);
            inventory.forEach((slotType, entry) -> {
                ICurioStacksHandler slots = curios.get(slotType);
                store(slots == null ? null : slots.getStacks(), entry.normal(), overflow);
                store(slots == null ? null : slots.getCosmeticStacks(), entry.cosmetic(), overflow);
            });
            return overflow;
        }

        public void handleDropRules(DeathContext context) {
            for (GraveItem item : getAsGraveItemList()) {
                DropRuleEvent event = new DropRuleEvent(item.stack, -1, context, true);
                MinecraftForge.EVENT_BUS.post(event);
                item.dropRule = event.getDropRule();
            }
        }

        public NonNullList<GraveItem> getAsGraveItemList() {
            NonNullList<GraveItem> items = NonNullList.m_122779_();
            inventory.values().forEach(entry -> Stream.concat(entry.normal().stream(), entry.cosmetic().stream())
                    .filter(item -> !item.stack.m_41619_()).forEach(items::add));
            return items;
        }

        public CompatComponent<Map<String, CuriosSlotEntry>> filterInv(Predicate<DropRule> predicate) {
            Map<String, CuriosSlotEntry> filtered = new LinkedHashMap<>();
            inventory.forEach((slotType, entry) ->
                    filtered.put(slotType, new CuriosSlotEntry(filter(entry.normal(), predicate), filter(entry.cosmetic(), predicate))));
            return new CuriosCompatComponent(filtered);
        }

        public boolean removeItem(Predicate<ItemStack> predicate, int amount) {
            // Always throws in this stub; YIGD's component removes matching items from the slots
            // it holds.
            throw new UnsupportedOperationException("not used here");
        }

        public void clear() { inventory.clear(); }

        public CompoundTag saveAdditional() {
            // Always throws in this stub; YIGD's component writes its slots to a tag so that
            // graves can be saved.
            throw new UnsupportedOperationException("graves are not saved here");
        }

        private static NonNullList<GraveItem> capture(IDynamicStackHandler stacks) {
            NonNullList<GraveItem> items = NonNullList.m_122780_(stacks.getSlots(), InventoryComponent.EMPTY_GRAVE_ITEM);
            for (int i = 0; i < stacks.getSlots(); i++) {
                if (!stacks.getStackInSlot(i).m_41619_()) items.set(i, new GraveItem(stacks.getStackInSlot(i).m_41777_(), DropRule.PUT_IN_GRAVE));
            }
            return items;
        }

        private static void mergeInto(NonNullList<GraveItem> target, NonNullList<GraveItem> source, NonNullList<GraveItem> overflow) {
            for (int i = 0; i < source.size(); i++) {
                if (source.get(i).stack.m_41619_()) continue;
                if (i < target.size() && target.get(i).stack.m_41619_()) target.set(i, source.get(i).copy());
                else overflow.add(source.get(i).copy());
            }
        }

        private static void store(IDynamicStackHandler stacks, NonNullList<GraveItem> items, NonNullList<ItemStack> overflow) {
            for (int i = 0; i < items.size(); i++) {
                ItemStack stack = items.get(i).stack;
                if (stack.m_41619_()) continue;
                if (stacks != null && i < stacks.getSlots() && stacks.getStackInSlot(i).m_41619_()) stacks.setStackInSlot(i, stack.m_41777_());
                else overflow.add(stack.m_41777_());
            }
        }

        private static NonNullList<GraveItem> filter(NonNullList<GraveItem> items, Predicate<DropRule> predicate) {
            NonNullList<GraveItem> filtered = NonNullList.m_122780_(items.size(), InventoryComponent.EMPTY_GRAVE_ITEM);
            for (int i = 0; i < items.size(); i++) {
                GraveItem item = items.get(i);
                if (!item.stack.m_41619_() && predicate.test(item.dropRule)) filtered.set(i, item.copy());
            }
            return filtered;
        }
    }
}
