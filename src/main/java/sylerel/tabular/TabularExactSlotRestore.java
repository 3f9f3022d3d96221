package sylerel.tabular;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;

public final class TabularExactSlotRestore {
    private TabularExactSlotRestore() {}

    // Puts incoming into one slot: whole into an empty slot, else onto the same item and tags up to the max stack size.
    public static ItemStack restore(ItemStack existing, ItemStack incoming, Consumer<ItemStack> sink) {
        if (incoming.m_41619_()) {
            return ItemStack.f_41583_;
        }
        if (existing.m_41619_()) {
            sink.accept(incoming.m_41777_());
            return ItemStack.f_41583_;
        }
        int moved = Math.min(incoming.m_41613_(), existing.m_41741_() - existing.m_41613_());
        if (!ItemStack.m_150942_(existing, incoming) || moved <= 0) {
            return incoming;
        }

        ItemStack merged = existing.m_41777_();
        merged.m_41769_(moved);
        sink.accept(merged);
        ItemStack remainder = incoming.m_41777_();
        remainder.m_41774_(moved);
        return remainder.m_41619_() ? ItemStack.f_41583_ : remainder;
    }
}
