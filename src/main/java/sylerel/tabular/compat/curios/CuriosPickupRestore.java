/*
 * Puts a stack back into the Curios slot recorded in its restore metadata and returns whatever
 * could not be placed. The slot type, the index and the cosmetic flag all come from
 * TabularRestoreMetadata. The stack placed in the slot has that metadata cleared first. If the
 * player has no curios inventory, the slot type is absent or the index is out of range, the input
 * stack is returned unchanged.
 */
package sylerel.tabular.compat.curios;

import sylerel.tabular.TabularRestoreMetadata;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosPickupRestore {
    private CuriosPickupRestore() {
    }

    public static ItemStack tryRestore(final Player player, final ItemStack stack) {
        return tryRestoreToTaggedSlot(player, stack);
    }

    public static ItemStack tryRestoreToTaggedSlot(final Player player, final ItemStack stack) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .map(handler -> restoreToCurios(handler, stack))
                .orElse(stack);
    }

    private static ItemStack restoreToCurios(final ICuriosItemHandler curiosHandler, final ItemStack stack) {
        final String slotType = TabularRestoreMetadata.getCuriosSlot(stack);
        final int slotIndex = TabularRestoreMetadata.getCuriosIndex(stack);
        final boolean cosmetic = TabularRestoreMetadata.isCuriosCosmetic(stack);
        final ICurioStacksHandler stacksHandler = curiosHandler.getCurios().get(slotType);
        if (stacksHandler == null) {
            return stack;
        }

        // The cosmetic flag picks which of the two stack handlers receives the item.
        final IDynamicStackHandler target = cosmetic ? stacksHandler.getCosmeticStacks() : stacksHandler.getStacks();
        if (slotIndex < 0 || slotIndex >= target.getSlots()) {
            return stack;
        }

        final ItemStack existing = target.getStackInSlot(slotIndex);
        final ItemStack cleaned = stack.m_41777_();
        // Metadata is cleared on cleaned rather than on stack. The remainder built below starts
        // again from stack.
        TabularRestoreMetadata.clear(cleaned);

        if (existing.m_41619_()) {
            target.setStackInSlot(slotIndex, cleaned);
            return ItemStack.f_41583_;
        }

        // A merge happens only when m_150942_ accepts the pair and existing's first reading is
        // below its second. For example, if existing reads 60 of 64 and cleaned reads 10, space is
        // 4 and add is 4. The slot then gets the merged stack, and cleaned drops to 6.
        if (ItemStack.m_150942_(existing, cleaned) && existing.m_41613_() < existing.m_41741_()) {
            final int space = existing.m_41741_() - existing.m_41613_();
            final int add = Math.min(space, cleaned.m_41613_());
            if (add > 0) {
                final ItemStack merged = existing.m_41777_();
                merged.m_41769_(add);
                target.setStackInSlot(slotIndex, merged);
                cleaned.m_41774_(add);
            }
        }

        if (cleaned.m_41619_()) {
            return ItemStack.f_41583_;
        }

        // The leftover is rebuilt from stack with cleaned's remaining amount, so when no merge
        // happened the full amount comes back.
        final ItemStack remaining = stack.m_41777_();
        remaining.m_41764_(cleaned.m_41613_());
        return remaining;
    }
}
