/*
 * Records on an ItemStack where it should be put back, either a tab position (tab index and slot)
 * or a Curios slot (slot type, index, cosmetic flag), under one child compound keyed ROOT_KEY
 * whose TYPE_KEY string says which kind it is. The apply methods write that compound, and the
 * getters read it through getRootTag. For a stack without the compound, reads go to a new empty
 * CompoundTag, so isTabRestore and isCuriosRestore both return false for it. clear removes the
 * compound and then drops the stack's whole tag if nothing else is left; copyClean and
 * clearKnownRestoreMetadata both work through clear.
 */
package sylerel.tabular;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class TabularRestoreMetadata {
    private static final String ROOT_KEY = "tabular_restore";
    private static final String TYPE_KEY = "type";
    private static final String TYPE_TAB = "tab";
    private static final String TYPE_CURIOS = "curios";
    private static final String TAB_INDEX_KEY = "tabIndex";
    private static final String TAB_SLOT_KEY = "tabSlot";
    private static final String CURIOS_SLOT_KEY = "curiosSlot";
    private static final String CURIOS_INDEX_KEY = "curiosIndex";
    private static final String CURIOS_COSMETIC_KEY = "curiosCosmetic";

    private TabularRestoreMetadata() {}

    /**
     * When stack.m_41619_() is true nothing is written; otherwise TYPE_KEY is overwritten, so the
     * last apply call decides which set of keys the type checks point at, even if keys from the
     * other kind remain in the compound.
     */
    public static void applyTab(ItemStack stack, int tabIndex, int tabSlot) {
        if (stack.m_41619_()) {
            return;
        }

        CompoundTag tag = stack.m_41698_(ROOT_KEY);
        tag.m_128359_(TYPE_KEY, TYPE_TAB);
        tag.m_128405_(TAB_INDEX_KEY, tabIndex);
        tag.m_128405_(TAB_SLOT_KEY, tabSlot);
    }

    public static void applyCurios(ItemStack stack, String slotType, int slotIndex, boolean cosmetic) {
        if (stack.m_41619_()) {
            return;
        }

        CompoundTag tag = stack.m_41698_(ROOT_KEY);
        tag.m_128359_(TYPE_KEY, TYPE_CURIOS);
        tag.m_128359_(CURIOS_SLOT_KEY, slotType);
        tag.m_128405_(CURIOS_INDEX_KEY, slotIndex);
        tag.m_128379_(CURIOS_COSMETIC_KEY, cosmetic);
    }

    /**
     * True only when the stack has a non-null tag whose ROOT_KEY entry is a compound; a ROOT_KEY
     * holding any other tag type counts as absent for every getter.
     */
    public static boolean hasRestoreMetadata(ItemStack stack) {
        // 10 is the NBT compound tag type id
        return stack.m_41782_() && stack.m_41783_() != null && stack.m_41783_().m_128425_(ROOT_KEY, 10);
    }

    public static boolean isTabRestore(ItemStack stack) {
        return TYPE_TAB.equals(getType(stack));
    }

    public static boolean isCuriosRestore(ItemStack stack) {
        return TYPE_CURIOS.equals(getType(stack));
    }

    public static int getTabIndex(ItemStack stack) {
        return getRootTag(stack).m_128451_(TAB_INDEX_KEY);
    }

    public static int getTabSlot(ItemStack stack) {
        return getRootTag(stack).m_128451_(TAB_SLOT_KEY);
    }

    public static String getCuriosSlot(ItemStack stack) {
        return getRootTag(stack).m_128461_(CURIOS_SLOT_KEY);
    }

    public static int getCuriosIndex(ItemStack stack) {
        return getRootTag(stack).m_128451_(CURIOS_INDEX_KEY);
    }

    public static boolean isCuriosCosmetic(ItemStack stack) {
        return getRootTag(stack).m_128471_(CURIOS_COSMETIC_KEY);
    }

    /**
     * Does nothing for a stack without a tag; after ROOT_KEY is removed, a tag that m_128456_
     * reports as holding nothing else is replaced by null, so a stack that carried only restore
     * metadata ends up with no tag at all.
     */
    public static void clear(ItemStack stack) {
        if (!stack.m_41782_() || stack.m_41783_() == null) {
            return;
        }

        stack.m_41783_().m_128473_(ROOT_KEY);
        if (stack.m_41783_().m_128456_()) {
            stack.m_41751_(null);
        }
    }

    /**
     * clear runs on the stack returned by m_41777_, not on the argument itself.
     */
    public static ItemStack copyClean(ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        clear(copy);
        return copy;
    }

    /**
     * Returns false and changes nothing when there is no compound under ROOT_KEY; otherwise it
     * clears the compound and reports true.
     */
    public static boolean clearKnownRestoreMetadata(ItemStack stack) {
        if (!hasRestoreMetadata(stack)) {
            return false;
        }
        clear(stack);
        return true;
    }

    private static String getType(ItemStack stack) {
        return getRootTag(stack).m_128461_(TYPE_KEY);
    }

    private static CompoundTag getRootTag(ItemStack stack) {
        // A read leaves a stack without restore metadata as it is.
        return hasRestoreMetadata(stack) ? stack.m_41698_(ROOT_KEY) : new CompoundTag();
    }
}
