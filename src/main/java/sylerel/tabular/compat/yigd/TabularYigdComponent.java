/*
 * Carries a player's non-current Tabular tabs through YIGD's grave and respawn flow. getInventory
 * snapshots every stored tab except the current one into GraveItem lists keyed by tab index.
 * handleDropRules then asks YIGD's drop-rule event what happens to each item, and filterInv splits
 * the items by rule. saveAdditional and loadFromNbt persist the snapshot, merge combines two
 * components, and storeToPlayer writes items back into their exact tab slots, returning what did
 * not fit. Every tab list built here is TabsCapability.INV_SIZE long, so slot indices line up
 * across all of these steps.
 */
package sylerel.tabular.compat.yigd;

import sylerel.tabular.TabsCapability;
import sylerel.tabular.TabularRestoreMetadata;
import sylerel.tabular.net.Net;
import sylerel.tabular.server.TabularConfigServer;

import com.b1n_ry.yigd.compat.CompatComponent;
import com.b1n_ry.yigd.components.InventoryComponent;
import com.b1n_ry.yigd.data.DeathContext;
import com.b1n_ry.yigd.data.GraveItem;
import com.b1n_ry.yigd.events.DropRuleEvent;
import com.b1n_ry.yigd.util.DropRule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

class TabularYigdComponent extends CompatComponent<TabularYigdInventory> {
    TabularYigdComponent(ServerPlayer player) {
        super(player);
    }

    TabularYigdComponent(TabularYigdInventory inventory) {
        super(inventory);
    }

    /**
     * The tab that was current at snapshot time; TabularYigdEvents realigns the claiming player to
     * it before a grave claim.
     */
    int getCurrentTab() {
        return inventory.getCurrentTab();
    }

    @Override
    public TabularYigdInventory getInventory(ServerPlayer player) {
        // A player without the capability gets an empty inventory on tab 0 rather than null.
        return TabsCapability.get(player)
                .map(cap -> new TabularYigdInventory(
                        cap.getCurrentTab(),
                        snapshotHiddenTabs(cap)))
                .orElseGet(() -> new TabularYigdInventory(0, new LinkedHashMap<>()));
    }

    @Override
    public NonNullList<GraveItem> merge(CompatComponent<?> other, ServerPlayer player) {
        NonNullList<GraveItem> overflow = NonNullList.m_122779_();
        // A component of another type contributes nothing and yields no overflow.
        if (!(other instanceof TabularYigdComponent typedOther)) {
            return overflow;
        }

        TabularYigdInventory sourceInventory = typedOther.inventory;
        Map<Integer, NonNullList<GraveItem>> targetTabs = inventory.getHiddenTabs();
        boolean mergeStacksOnRetrieve = YigdCompatAccess.shouldMergeStacksOnRetrieve();

        for (Map.Entry<Integer, NonNullList<GraveItem>> sourceTab : sourceInventory.getHiddenTabs().entrySet()) {
            // Tabs missing here are created empty, so source items keep their tab index.
            NonNullList<GraveItem> targetTab = targetTabs.computeIfAbsent(sourceTab.getKey(), ignored -> emptyTab());
            NonNullList<GraveItem> sourceItems = sourceTab.getValue();

            for (int slotIndex = 0; slotIndex < sourceItems.size(); slotIndex++) {
                // Works on a copy so the other component's stacks are never changed.
                GraveItem incoming = sourceItems.get(slotIndex).copy();
                if (incoming.stack.m_41619_()) {
                    continue;
                }

                // Indexing the target by the source slot relies on both lists being INV_SIZE long,
                // as every list built in this class is.
                GraveItem existing = targetTab.get(slotIndex);
                // Example with merging on and a max of 64: existing 60 and incoming 10 moves 4,
                // and the remaining 6 go to overflow because the slot is occupied.
                if (mergeStacksOnRetrieve && canMerge(existing.stack, incoming.stack)) {
                    mergeStacks(existing.stack, incoming.stack);
                    if (incoming.stack.m_41619_()) {
                        continue;
                    }
                }

                // A slot takes the incoming item only when empty; otherwise the item is returned
                // as overflow rather than lost.
                if (existing.stack.m_41619_()) {
                    targetTab.set(slotIndex, incoming);
                } else {
                    overflow.add(incoming);
                }
            }
        }

        return overflow;
    }

    @Override
    public NonNullList<ItemStack> storeToPlayer(ServerPlayer player) {
        NonNullList<ItemStack> overflow = NonNullList.m_122779_();
        TabsCapability.get(player).ifPresent(cap -> {
            // Non-current tabs are cleared first so that each restored item goes into an empty
            // slot.
            cap.clearStoredTabsExceptCurrent();

            for (Map.Entry<Integer, NonNullList<GraveItem>> tabEntry : inventory.getHiddenTabs().entrySet()) {
                int tabIndex = tabEntry.getKey();
                NonNullList<GraveItem> items = tabEntry.getValue();
                for (int slotIndex = 0; slotIndex < items.size(); slotIndex++) {
                    GraveItem graveItem = items.get(slotIndex);
                    if (graveItem.stack.m_41619_()) {
                        continue;
                    }

                    ItemStack restored = graveItem.stack.m_41777_();
                    // Restore metadata is stripped before placing the item and added only to the
                    // leftover. Items that land back in their slot carry no marker, and overflow
                    // items record their source tab and slot.
                    TabularRestoreMetadata.clear(restored);
                    ItemStack remainder = cap.restoreExactToTabSlot(player, tabIndex, slotIndex, restored);
                    if (remainder.m_41619_()) {
                        continue;
                    }

                    TabularRestoreMetadata.applyTab(remainder, tabIndex, slotIndex);
                    overflow.add(remainder);
                }
            }

            // Repair and a full client sync run once after all slots are written, not once per
            // item.
            cap.validateAndRepair();
            Net.sendFullState(player);
        });
        return overflow;
    }

    @Override
    public void handleDropRules(DeathContext deathContext) {
        for (Map.Entry<Integer, NonNullList<GraveItem>> tabEntry : inventory.getHiddenTabs().entrySet()) {
            int tabIndex = tabEntry.getKey();
            NonNullList<GraveItem> items = tabEntry.getValue();
            for (int slotIndex = 0; slotIndex < items.size(); slotIndex++) {
                GraveItem graveItem = items.get(slotIndex);
                if (graveItem.stack.m_41619_()) {
                    continue;
                }

                // Each item is reported under a synthetic slot number from YigdSlotMapping. The
                // rule chosen by listeners is stored on the GraveItem, where filterInv and the
                // save format use it.
                DropRuleEvent dropRuleEvent = new DropRuleEvent(
                        graveItem.stack,
                        YigdSlotMapping.toSyntheticSlot(tabIndex, slotIndex),
                        deathContext,
                        true);
                MinecraftForge.EVENT_BUS.post(dropRuleEvent);
                graveItem.dropRule = dropRuleEvent.getDropRule();
            }
        }
    }

    @Override
    public NonNullList<GraveItem> getAsGraveItemList() {
        NonNullList<GraveItem> graveItems = NonNullList.m_122779_();
        // Adds the live GraveItem objects, not copies, so changes made through the list reach this
        // component.
        for (NonNullList<GraveItem> tabItems : inventory.getHiddenTabs().values()) {
            for (GraveItem graveItem : tabItems) {
                if (!graveItem.stack.m_41619_()) {
                    graveItems.add(graveItem);
                }
            }
        }
        return graveItems;
    }

    @Override
    public CompatComponent<TabularYigdInventory> filterInv(Predicate<DropRule> predicate) {
        // Keeps the tab layout: items whose rule fails the predicate become empty entries at the
        // same index, and the current tab carries over unchanged.
        Map<Integer, NonNullList<GraveItem>> filteredTabs = new LinkedHashMap<>();
        for (Map.Entry<Integer, NonNullList<GraveItem>> tabEntry : inventory.getHiddenTabs().entrySet()) {
            NonNullList<GraveItem> sourceItems = tabEntry.getValue();
            NonNullList<GraveItem> filteredItems = emptyTab();
            for (int slotIndex = 0; slotIndex < sourceItems.size(); slotIndex++) {
                GraveItem graveItem = sourceItems.get(slotIndex);
                filteredItems.set(slotIndex, predicate.test(graveItem.dropRule) ? graveItem.copy() : InventoryComponent.EMPTY_GRAVE_ITEM);
            }
            filteredTabs.put(tabEntry.getKey(), filteredItems);
        }
        return new TabularYigdComponent(new TabularYigdInventory(inventory.getCurrentTab(), filteredTabs));
    }

    @Override
    public boolean removeItem(Predicate<ItemStack> predicate, int amount) {
        // Only the first matching non-empty stack is reduced by amount; amount is not spread
        // across further stacks.
        for (NonNullList<GraveItem> tab : inventory.getHiddenTabs().values()) {
            for (GraveItem graveItem : tab) {
                if (graveItem.stack.m_41619_() || !predicate.test(graveItem.stack)) {
                    continue;
                }
                graveItem.stack.m_41774_(amount);
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        // Removes the tabs entirely, so a later save writes an empty hiddenTabs list.
        inventory.getHiddenTabs().clear();
    }

    @Override
    public CompoundTag saveAdditional() {
        CompoundTag tag = new CompoundTag();
        // Format: a currentTab int plus a hiddenTabs list of tabIndex and items entries, where
        // items holds every slot in order, empty ones included.
        tag.m_128405_("currentTab", inventory.getCurrentTab());

        ListTag hiddenTabs = new ListTag();
        for (Map.Entry<Integer, NonNullList<GraveItem>> tabEntry : inventory.getHiddenTabs().entrySet()) {
            CompoundTag tabTag = new CompoundTag();
            tabTag.m_128405_("tabIndex", tabEntry.getKey());

            ListTag itemsTag = new ListTag();
            for (GraveItem graveItem : tabEntry.getValue()) {
                itemsTag.add(writeGraveItem(graveItem));
            }
            tabTag.m_128365_("items", itemsTag);
            hiddenTabs.add(tabTag);
        }
        tag.m_128365_("hiddenTabs", hiddenTabs);
        return tag;
    }

    static TabularYigdComponent loadFromNbt(CompoundTag tag) {
        int currentTab = tag.m_128451_("currentTab");
        Map<Integer, NonNullList<GraveItem>> hiddenTabs = new LinkedHashMap<>();
        ListTag tabsTag = tag.m_128437_("hiddenTabs", 10);
        for (int index = 0; index < tabsTag.size(); index++) {
            CompoundTag tabTag = tabsTag.m_128728_(index);
            int tabIndex = tabTag.m_128451_("tabIndex");
            NonNullList<GraveItem> items = emptyTab();
            ListTag itemsTag = tabTag.m_128437_("items", 10);
            // Saved entries beyond INV_SIZE are ignored, and slots not present stay empty, so each
            // loaded list is INV_SIZE long.
            for (int slot = 0; slot < Math.min(itemsTag.size(), TabsCapability.INV_SIZE); slot++) {
                items.set(slot, readGraveItem(itemsTag.m_128728_(slot)));
            }
            hiddenTabs.put(tabIndex, items);
        }
        return new TabularYigdComponent(new TabularYigdInventory(currentTab, hiddenTabs));
    }

    /**
     * Stacks are copied by toGraveItems, so later changes to the player's tabs do not alter the
     * snapshot.
     */
    private static Map<Integer, NonNullList<GraveItem>> snapshotHiddenTabs(TabsCapability cap) {
        Map<Integer, NonNullList<GraveItem>> hiddenTabs = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<ItemStack>> entry : cap.snapshotStoredTabsExceptCurrent().entrySet()) {
            hiddenTabs.put(entry.getKey(), toGraveItems(entry.getValue()));
        }
        return hiddenTabs;
    }

    private static NonNullList<GraveItem> toGraveItems(List<ItemStack> items) {
        NonNullList<GraveItem> graveItems = emptyTab();
        for (int slot = 0; slot < Math.min(items.size(), TabsCapability.INV_SIZE); slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.m_41619_()) {
                // New snapshot items start as PUT_IN_GRAVE, which handleDropRules may replace.
                graveItems.set(slot, new GraveItem(stack.m_41777_(), DropRule.PUT_IN_GRAVE));
            }
        }
        return graveItems;
    }

    private static NonNullList<GraveItem> emptyTab() {
        // All slots start as the shared EMPTY_GRAVE_ITEM, which is why filled slots are set to new
        // GraveItem objects instead of being edited.
        return NonNullList.m_122780_(TabsCapability.INV_SIZE, InventoryComponent.EMPTY_GRAVE_ITEM);
    }

    private static CompoundTag writeGraveItem(GraveItem graveItem) {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("stack", graveItem.stack.m_41739_(new CompoundTag()));
        // Stored by enum name, so a renamed DropRule constant falls back to PUT_IN_GRAVE when
        // read.
        tag.m_128359_("dropRule", graveItem.dropRule.name());
        return tag;
    }

    private static GraveItem readGraveItem(CompoundTag tag) {
        ItemStack stack = ItemStack.m_41712_(tag.m_128469_("stack"));
        DropRule dropRule = DropRule.PUT_IN_GRAVE;
        // A missing or unknown rule keeps PUT_IN_GRAVE; the unknown name is printed only when
        // recovery-conflict logging is on.
        if (tag.m_128425_("dropRule", 8)) {
            try {
                dropRule = DropRule.valueOf(tag.m_128461_("dropRule"));
            } catch (IllegalArgumentException ignored) {
                if (TabularConfigServer.isRecoveryConflictLoggingEnabled()) {
                    System.out.println("[tabular] Unknown YIGD drop rule while loading hidden tab inventory: " + tag.m_128461_("dropRule"));
                }
            }
        }
        // Empty stacks map back to the shared EMPTY_GRAVE_ITEM, so empty-slot handling matches
        // before and after a round trip.
        return stack.m_41619_() ? InventoryComponent.EMPTY_GRAVE_ITEM : new GraveItem(stack, dropRule);
    }

    private static boolean canMerge(ItemStack target, ItemStack source) {
        // Needs two non-empty stacks of the same item and tags, with room left in the target.
        return !target.m_41619_() && !source.m_41619_() && ItemStack.m_150942_(target, source) && target.m_41613_() < target.m_41741_();
    }

    private static void mergeStacks(ItemStack target, ItemStack source) {
        // Moves the smaller of the target's free room and the source count; for example, room 4
        // and source 10 moves 4.
        int transfer = Math.min(target.m_41741_() - target.m_41613_(), source.m_41613_());
        if (transfer > 0) {
            target.m_41769_(transfer);
            source.m_41774_(transfer);
        }
    }

}
