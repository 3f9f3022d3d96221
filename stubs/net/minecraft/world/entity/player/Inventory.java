// Stand-in for Minecraft's player inventory: 41 slots (0-8 hotbar, 9-35 main, 36-39 armour, 40 offhand).
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> items = NonNullList.m_122780_(41, ItemStack.f_41583_);

    public ItemStack m_8020_(int slot) { return items.get(slot); }

    public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); }

    public int m_6643_() { return items.size(); }

    /**
     * Does nothing here, while Minecraft counts each change.
     */
    public void m_6596_() {}

    public boolean m_36054_(ItemStack stack) {
        int before = stack.m_41613_();
        // Merges into slots 0-35 in index order, while Minecraft first tries the selected hotbar
        // slot and then the offhand.
        for (int slot = 0; slot < 36 && !stack.m_41619_(); slot++) {
            ItemStack existing = items.get(slot);
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack)) {
                int moved = Math.min(stack.m_41613_(), existing.m_41741_() - existing.m_41613_());
                existing.m_41769_(Math.max(0, moved));
                stack.m_41774_(Math.max(0, moved));
            }
        }
        for (int slot = 0; slot < 36 && !stack.m_41619_(); slot++) {
            if (items.get(slot).m_41619_()) {
                ItemStack placed = stack.m_41777_();
                placed.m_41764_(Math.min(stack.m_41613_(), stack.m_41741_()));
                items.set(slot, placed);
                stack.m_41774_(placed.m_41613_());
            }
        }
        return stack.m_41613_() < before;
    }

    public ListTag save(ListTag list) {
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).m_41619_()) {
                CompoundTag tag = items.get(slot).m_41739_(new CompoundTag());
                // Writes the raw index here, while Minecraft saves armour from 100 and the offhand
                // at 150.
                tag.m_128405_("Slot", slot);
                list.add(tag);
            }
        }
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            // Slots missing from the list keep their stacks here, while Minecraft clears the
            // inventory first.
            items.set(list.m_128728_(i).m_128451_("Slot"), ItemStack.m_41712_(list.m_128728_(i)));
        }
    }
}
