/*
 * Keeps a player's extra inventory tabs as a list of 27-slot stack handlers, an owned tab count
 * and the index of the tab currently shown in the player's main inventory rows. The current tab's
 * items live in the player's inventory, while its stored handler is normally left empty. Switching
 * copies the inventory into the old tab's handler and the new tab's handler into the inventory,
 * and rolls all three back from snapshots on a runtime exception. Most public entry points first
 * call validateAndRepair, which clamps counts, grows storage, moves currTab back to 0 when it
 * leaves the owned range and rebuilds the item-to-tab map. The nested Provider attaches this state
 * to a player and saves and loads it as NBT, migrating older per-key tab layouts, while a queue of
 * Curios stacks is ticked separately after respawn.
 */
package sylerel.tabular;

import sylerel.tabular.compat.curios.CuriosPickupRestore;
import sylerel.tabular.server.TabularConfigServer;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TabsCapability {
    /**
     * Capability handle looked up by token; get and Provider.getCapability both compare against
     * it.
     */
    public static final Capability<TabsCapability> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});
    /**
     * Slots per tab; slotIndex maps tab slots 0..26 onto inventory slots 9..35.
     */
    public static final int INV_SIZE = 27;

    private static final int CURRENT_SCHEMA_VERSION = 3;

    /**
     * Set back to the current version by validateAndRepair and cloneFrom; only deserializeNBT can
     * load a different value, which the next repair reports as "schema".
     */
    private int schemaVersion = CURRENT_SCHEMA_VERSION;
    /**
     * Usable tab count, passed through clampOwnedTabCount on every write; tabs may hold more
     * handlers than this, and those extra handlers keep their items after a shrink.
     */
    private int ownedTabCount;
    /**
     * Index of the tab whose items are in the player's inventory rows; repair keeps it in
     * 0..ownedTabCount-1.
     */
    private int currTab = 0;
    private final List<ItemStackHandler> tabs = new ArrayList<>();
    /**
     * Maps an item to an owned tab that holds it; rebuilt from scratch by updateItemSort, extended
     * by rememberItemTab and read by resolveTabForItem.
     */
    private final Map<Item, Integer> itemSortMap = Maps.newHashMap();
    /**
     * Runtime-only queue; neither serializeNBT nor cloneFrom carries it.
     */
    private final List<PendingCuriosRestore> pendingCuriosRestores = new ArrayList<>();

    // A Curios soulbound stack waiting to be replayed into its tagged Curios slot after respawn (not saved).
    private static final class PendingCuriosRestore {
        /**
         * Replaced by the remainder after each restore attempt, so it shrinks as parts are placed.
         */
        private ItemStack stack;
        /**
         * Ticks to wait before the first attempt; values of 1 or less mean try on the next tick.
         */
        private int delayTicks;
        /**
         * Extra attempts allowed after the first one leaves a remainder.
         */
        private int retryTicks;

        private PendingCuriosRestore(ItemStack stack, int delayTicks, int retryTicks) {
            this.stack = stack;
            this.delayTicks = delayTicks;
            this.retryTicks = retryTicks;
        }
    }

    /**
     * Starts with the minimum tab count; the Provider passes a configured count through the other
     * constructor.
     */
    public TabsCapability() {
        this(TabCounts.MIN_TABS);
    }

    /**
     * Clamps the count, creates that many empty handlers, then repairs so currTab and the sort map
     * start consistent.
     */
    public TabsCapability(int initialTabCount) {
        this.ownedTabCount = TabularConfigServer.clampOwnedTabCount(initialTabCount);
        ensureTabStorage(this.ownedTabCount);
        validateAndRepair();
    }

    public int getCurrentTab() {
        return currTab;
    }

    public int getOwnedTabCount() {
        return ownedTabCount;
    }

    public int getStoredTabCount() {
        return tabs.size();
    }

    /**
     * Returns the live map itself, so callers see later rebuilds and any change they make lands in
     * this state.
     */
    public Map<Item, Integer> getItemSortMap() {
        return itemSortMap;
    }

    /**
     * Gives an empty optional for a null player instead of throwing.
     */
    public static LazyOptional<TabsCapability> get(Player player) {
        if (player == null) {
            return LazyOptional.empty();
        }
        return player.getCapability(CAPABILITY);
    }

    /**
     * Moves only the index and no items; a tab number outside the owned range is ignored.
     */
    public void setCurrentTab(int tabNr) {
        validateAndRepair();
        if (isOwnedTab(tabNr)) {
            currTab = tabNr;
        }
    }

    /**
     * Takes the synced values after clamping; an unowned synced tab falls back to 0, with no
     * handler swap and no repair run.
     */
    public void applyClientSync(int syncedOwnedTabCount, int syncedCurrentTab) {
        schemaVersion = CURRENT_SCHEMA_VERSION;
        ownedTabCount = TabularConfigServer.clampOwnedTabCount(syncedOwnedTabCount);
        ensureTabStorage(ownedTabCount);
        currTab = isOwnedTab(syncedCurrentTab) ? syncedCurrentTab : 0;
        updateItemSort();
    }

    /**
     * Zero or negative counts are ignored; the sum is clamped inside setOwnedTabCount, so grants
     * past the maximum stop there.
     */
    public void grantTabs(Player player, int count) {
        if (count <= 0) {
            return;
        }
        setOwnedTabCount(player, this.ownedTabCount + count);
    }

    /**
     * With a player, a shrink below the current tab first does a forced switch while the old count
     * still owns both tabs. Example: owned 5, current 4, new count 3 gives fallback 2, so tab 4's
     * items leave the inventory for handler 4 and tab 2's items move in. Only then is the count
     * lowered, so the internal swap path never runs. Handlers 3 and 4 stay stored and keep their
     * items.
     */
    public void setOwnedTabCount(Player player, int count) {
        int clamped = TabularConfigServer.clampOwnedTabCount(count);
        if (player != null && this.currTab >= clamped) {
            int fallbackTab = Math.max(0, clamped - 1);
            if (fallbackTab != this.currTab) {
                switchToTabTransactional(player, fallbackTab, true);
            }
        }
        setOwnedTabCountInternal(clamped);
    }

    /**
     * Without a player no items can be moved, so an out-of-range current tab takes the handler
     * swap path in setOwnedTabCountInternal.
     */
    public void setOwnedTabCount(int count) {
        setOwnedTabCountInternal(count);
    }

    /**
     * Returns "ok", or the comma-joined labels of each repair made; storage only grows here and is
     * never trimmed to the owned count.
     */
    public String validateAndRepair() {
        List<String> repairs = new ArrayList<>();
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            schemaVersion = CURRENT_SCHEMA_VERSION;
            repairs.add("schema");
        }
        // Picks up config changes to the allowed range since the count was last set.
        int clampedOwned = TabularConfigServer.clampOwnedTabCount(ownedTabCount);
        if (clampedOwned != ownedTabCount) {
            ownedTabCount = clampedOwned;
            repairs.add("ownedTabCount");
        }
        // An empty list and a too-short list are labelled separately, but both are grown to the
        // owned count.
        if (tabs.isEmpty()) {
            ensureTabStorage(ownedTabCount);
            repairs.add("storage");
        } else if (tabs.size() < ownedTabCount) {
            ensureTabStorage(ownedTabCount);
            repairs.add("expandedStorage");
        }
        if (!isOwnedTab(currTab)) {
            // The inventory still holds the current tab: its empty stored slot and tab 0's items trade places.
            if (isStoredTab(currTab)) {
                // Example: owned 3 and current 4; handler 0 (tab 0's items) and the empty handler
                // 4 trade places, so tab 0's former items sit at stored index 4, outside the owned
                // range, until the count grows again.
                Collections.swap(tabs, 0, currTab);
            }
            currTab = 0;
            repairs.add("currentTab");
        }
        updateItemSort();
        return repairs.isEmpty() ? "ok" : String.join(", ", repairs);
    }

    /**
     * Scans owned handlers in order, so when an item sits in several tabs the highest tab index
     * wins. The current tab's handler is normally empty, so items in the visible inventory add no
     * entries.
     */
    public void updateItemSort() {
        itemSortMap.clear();
        int limit = Math.min(ownedTabCount, tabs.size());
        for (int i = 0; i < limit; i++) {
            ItemStackHandler handler = tabs.get(i);
            for (int j = 0; j < handler.getSlots(); j++) {
                ItemStack itemStack = handler.getStackInSlot(j);
                if (!itemStack.m_41619_()) {
                    itemSortMap.put(itemStack.m_41720_(), i);
                }
            }
        }
    }

    public boolean canPlayerRequestSwitch(Player player) {
        // Succeeds only when the player's two menu fields refer to the same object; the same pair
        // is compared in broadcastInventoryChanges.
        return player != null && player.f_36096_ == player.f_36095_;
    }

    /**
     * Player-initiated path: refuses when the menu check fails and otherwise runs the unforced
     * switch, which repeats that check after repair.
     */
    public boolean switchToTabRequested(Player player, int tabNr) {
        if (!canPlayerRequestSwitch(player)) {
            return false;
        }
        return switchToTabTransactional(player, tabNr, false);
    }

    /**
     * Forced variant for server-side callers; it skips the menu check but keeps the ownership
     * check.
     */
    public boolean switchToTabTransactional(Player player, int tabNr) {
        return switchToTabTransactional(player, tabNr, true);
    }

    /**
     * Makes the tab recorded in a grave the current one so claimed items return to their rows.
     * Example: owned 2, grave tab 4, maximum 6 gives storage 5 and owned 5, then a forced switch
     * to 4. With a maximum of 3, owned becomes 3 and false is returned, although handler 4 now
     * exists.
     */
    public boolean prepareForYigdClaim(Player player, int graveCurrentTab) {
        validateAndRepair();
        if (graveCurrentTab < 0) {
            return false;
        }

        // Storage is grown before the ownership check, so the grave's handler exists even when the
        // owned count cannot reach it.
        ensureTabStorage(graveCurrentTab + 1);
        if (graveCurrentTab >= this.ownedTabCount) {
            int expandedOwned = Math.min(TabularConfigServer.getMaxTabsPerPlayer(), graveCurrentTab + 1);
            setOwnedTabCountInternal(expandedOwned);
        }

        if (!isOwnedTab(graveCurrentTab)) {
            return false;
        }
        if (graveCurrentTab == this.currTab) {
            return true;
        }
        return switchToTabTransactional(player, graveCurrentTab, true);
    }

    /**
     * Static shortcut for the request path; the result is dropped, and nothing happens when the
     * player has no capability.
     */
    public static void switchToTab(Player player, int tabNr) {
        get(player).ifPresent(cap -> cap.switchToTabRequested(player, tabNr));
    }

    /**
     * A mapped tab that is no longer owned is ignored, and the current tab is used instead.
     */
    public int resolveTabForItem(Item item) {
        Integer mapped = itemSortMap.get(item);
        if (mapped != null && isOwnedTab(mapped)) {
            return mapped;
        }
        return currTab;
    }

    /**
     * Fills the tab's handler slot by slot from slot 0 and returns the remainder; an unowned tab
     * or an empty stack comes back unchanged.
     */
    public ItemStack insertIntoTab(int tabIndex, ItemStack stack) {
        ItemStackHandler handler = getOwnedTab(tabIndex);
        if (handler == null || stack.m_41619_()) {
            return stack;
        }

        // Inserts a copy with the restore metadata removed, so those tags never reach stored
        // items.
        ItemStack remainder = TabularRestoreMetadata.copyClean(stack);
        for (int i = 0; i < handler.getSlots() && !remainder.m_41619_(); i++) {
            remainder = handler.insertItem(i, remainder, false);
        }
        // The tab is remembered only if at least one item went in; a full tab changes nothing.
        if (remainder.m_41613_() < stack.m_41613_()) {
            rememberItemTab(stack.m_41720_(), tabIndex);
        }
        return remainder;
    }

    /**
     * Puts a stack back into one exact slot of a tab and returns what did not fit. Bad input
     * returns the cleaned stack without storing anything. The current tab with a player writes to
     * inventory slot tabSlot+9; any other index goes to the stored handler, which is created if
     * needed, even past the owned count.
     */
    public ItemStack restoreExactToTabSlot(Player player, int tabIndex, int tabSlot, ItemStack stack) {
        if (stack.m_41619_() || tabSlot < 0 || tabSlot >= INV_SIZE || tabIndex < 0) {
            return TabularRestoreMetadata.copyClean(stack);
        }

        ItemStack cleanStack = TabularRestoreMetadata.copyClean(stack);
        if (tabIndex == currTab && player != null) {
            ItemStack remainder = restoreExactToVisibleInventory(player.m_150109_(), tabSlot, cleanStack);
            if (remainder.m_41613_() < cleanStack.m_41613_()) {
                rememberItemTab(cleanStack.m_41720_(), tabIndex);
            }
            return remainder;
        }

        ItemStackHandler handler = getStoredTab(tabIndex);
        ItemStack remainder = restoreExactToHandler(handler, tabSlot, cleanStack);
        if (remainder.m_41613_() < cleanStack.m_41613_()) {
            // The remembered index is clamped to the last owned tab, e.g. owned 3 and tab 5 give
            // 2.
            rememberItemTab(cleanStack.m_41720_(), Math.min(tabIndex, Math.max(0, ownedTabCount - 1)));
        }
        return remainder;
    }

    /**
     * Keys are stored tab indexes in rising order, skipping the current tab and empty handlers;
     * stored tabs past the owned count are included.
     */
    public Map<Integer, List<ItemStack>> snapshotHiddenTabs() {
        validateAndRepair();
        Map<Integer, List<ItemStack>> snapshot = new LinkedHashMap<>();
        for (int tabIndex = 0; tabIndex < tabs.size(); tabIndex++) {
            if (tabIndex == currTab) {
                continue;
            }
            ItemStackHandler handler = tabs.get(tabIndex);
            if (!handlerHasItems(handler)) {
                continue;
            }
            snapshot.put(tabIndex, snapshotHandler(handler));
        }
        return snapshot;
    }

    /**
     * Same result as snapshotHiddenTabs under a name stating what is included.
     */
    public Map<Integer, List<ItemStack>> snapshotStoredTabsExceptCurrent() {
        return snapshotHiddenTabs();
    }

    /**
     * Unlike snapshotHiddenTabs, the current tab's handler is also visited, though it is skipped
     * when empty as it normally is.
     */
    public Map<Integer, List<ItemStack>> snapshotAllStoredTabs() {
        validateAndRepair();
        Map<Integer, List<ItemStack>> snapshot = new LinkedHashMap<>();
        for (int tabIndex = 0; tabIndex < tabs.size(); tabIndex++) {
            ItemStackHandler handler = tabs.get(tabIndex);
            if (!handlerHasItems(handler)) {
                continue;
            }
            snapshot.put(tabIndex, snapshotHandler(handler));
        }
        return snapshot;
    }

    /**
     * Covers owned tabs only and lists empty ones too, always with 27 entries. The current tab
     * comes from the inventory rows when a player is given and from its stored handler otherwise.
     */
    public Map<Integer, List<ItemStack>> snapshotTabsForExternal(Player player) {
        validateAndRepair();
        Map<Integer, List<ItemStack>> snapshot = new LinkedHashMap<>();
        int limit = Math.min(ownedTabCount, tabs.size());
        for (int tabIndex = 0; tabIndex < limit; tabIndex++) {
            if (tabIndex == currTab && player != null) {
                snapshot.put(tabIndex, snapshotInventory(player.m_150109_()));
            } else {
                snapshot.put(tabIndex, snapshotHandler(getStoredTab(tabIndex)));
            }
        }
        return snapshot;
    }

    /**
     * Without a player, a slot of the current tab always reads as empty.
     */
    public ItemStack copyStoredTabStack(int tabIndex, int slotIndex) {
        return copyTabStack(null, tabIndex, slotIndex);
    }

    /**
     * Bounds are checked against stored tabs, not owned ones, so unowned stored tabs can be read.
     * The result is a copy, so changing it does not touch the tab.
     */
    public ItemStack copyTabStack(Player player, int tabIndex, int slotIndex) {
        validateAndRepair();
        if (tabIndex < 0 || tabIndex >= tabs.size() || slotIndex < 0 || slotIndex >= INV_SIZE) {
            return ItemStack.f_41583_;
        }
        if (tabIndex == currTab && player != null) {
            return player.m_150109_().m_8020_(slotIndex(slotIndex)).m_41777_();
        }
        if (tabIndex == currTab) {
            return ItemStack.f_41583_;
        }
        ItemStackHandler handler = getStoredTab(tabIndex);
        return handler == null ? ItemStack.f_41583_ : handler.getStackInSlot(slotIndex).m_41777_();
    }

    /**
     * Without a player the current tab cannot be consumed and false is returned.
     */
    public boolean consumeStoredTabStack(int tabIndex, int slotIndex, int count) {
        return consumeTabStack(null, tabIndex, slotIndex, count);
    }

    /**
     * All or nothing: the slot must hold at least count items. Example: 10 items and count 4 leave
     * 6 and return true, while count 12 returns false with nothing taken. The visible path
     * broadcasts the change, and the stored path rebuilds the sort map because the slot may now be
     * empty.
     */
    public boolean consumeTabStack(Player player, int tabIndex, int slotIndex, int count) {
        validateAndRepair();
        if (tabIndex < 0 || tabIndex >= tabs.size() || slotIndex < 0 || slotIndex >= INV_SIZE || count <= 0) {
            return false;
        }
        if (tabIndex == currTab && player != null) {
            ItemStack stack = player.m_150109_().m_8020_(slotIndex(slotIndex));
            if (stack.m_41619_() || stack.m_41613_() < count) {
                return false;
            }
            stack.m_41774_(count);
            broadcastInventoryChanges(player);
            return true;
        }
        if (tabIndex == currTab) {
            return false;
        }
        ItemStackHandler handler = getStoredTab(tabIndex);
        if (handler == null) {
            return false;
        }
        ItemStack stack = handler.getStackInSlot(slotIndex);
        if (stack.m_41619_() || stack.m_41613_() < count) {
            return false;
        }
        stack.m_41774_(count);
        updateItemSort();
        return true;
    }

    /**
     * Empties every stored handler except the current one, unowned ones included; the items in the
     * inventory rows are not touched.
     */
    public void clearStoredTabsExceptCurrent() {
        for (int tabIndex = 0; tabIndex < tabs.size(); tabIndex++) {
            if (tabIndex == currTab) {
                continue;
            }
            clearHandler(tabs.get(tabIndex));
        }
        updateItemSort();
    }

    /**
     * Strips the known restore tags from stored tabs and from every slot of the player's
     * inventory, not just the 27 tab rows. A broadcast follows any change, even one made only in
     * stored tabs.
     */
    public boolean scrubRestoreMetadata(Player player) {
        boolean changed = scrubStoredTabRestoreMetadata();
        if (player != null) {
            Inventory inventory = player.m_150109_();
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                if (!stack.m_41619_() && TabularRestoreMetadata.clearKnownRestoreMetadata(stack)) {
                    changed = true;
                }
            }
            if (changed) {
                broadcastInventoryChanges(player);
            }
        }
        if (changed) {
            updateItemSort();
        }
        return changed;
    }

    private boolean scrubStoredTabRestoreMetadata() {
        boolean changed = false;
        for (ItemStackHandler handler : tabs) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.m_41619_() && TabularRestoreMetadata.clearKnownRestoreMetadata(stack)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Indexes with no stored handler are ignored; others are clamped to the last owned tab before
     * being recorded.
     */
    public void rememberItemTab(Item item, int tabIndex) {
        if (tabIndex >= 0 && tabIndex < tabs.size()) {
            itemSortMap.put(item, Math.min(tabIndex, Math.max(0, ownedTabCount - 1)));
        }
    }

    /**
     * Takes copies of every stack in owned tabs other than the current one and empties those
     * slots; stored tabs past the owned count keep their items.
     */
    public List<ItemStack> drainOtherOwnedTabs() {
        validateAndRepair();
        List<ItemStack> dropped = new ArrayList<>();
        int limit = Math.min(ownedTabCount, tabs.size());
        for (int tabIndex = 0; tabIndex < limit; tabIndex++) {
            if (tabIndex == currTab) {
                continue;
            }
            ItemStackHandler handler = tabs.get(tabIndex);
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.m_41619_()) {
                    dropped.add(stack.m_41777_());
                    handler.setStackInSlot(slot, ItemStack.f_41583_);
                }
            }
        }
        updateItemSort();
        return dropped;
    }

    /**
     * Indexes with no stored handler are ignored; the current tab's visible items are not
     * affected.
     */
    public void clearTabContents(int tabIndex) {
        if (!isStoredTab(tabIndex)) {
            return;
        }
        clearHandler(tabs.get(tabIndex));
        updateItemSort();
    }

    /**
     * Copies each stored stack into new handlers sized INV_SIZE, so later changes on either side
     * do not touch the other. The pending Curios queue is not carried over, and the sort map is
     * rebuilt by the final repair.
     */
    public void cloneFrom(TabsCapability prev) {
        this.schemaVersion = CURRENT_SCHEMA_VERSION;
        this.ownedTabCount = prev.ownedTabCount;
        this.currTab = prev.currTab;
        tabs.clear();
        for (ItemStackHandler src : prev.tabs) {
            ItemStackHandler dst = new ItemStackHandler(INV_SIZE);
            for (int slot = 0; slot < INV_SIZE; slot++) {
                dst.setStackInSlot(slot, src.getStackInSlot(slot).m_41777_());
            }
            tabs.add(dst);
        }
        validateAndRepair();
    }

    /**
     * Empty stacks are skipped; each kept stack is queued as a copy with its own counters.
     */
    public void queuePendingRespawnCuriosRestores(List<ItemStack> stacks, int delayTicks, int retryTicks) {
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) {
                pendingCuriosRestores.add(new PendingCuriosRestore(stack.m_41777_(), delayTicks, retryTicks));
            }
        }
    }

    // Each server tick: after the delay, try the tagged Curios slot; after the retries, the inventory, then the ground.
    public void tickPendingRespawnCuriosRestores(Player player) {
        // Example with delay 3 and retry 2: ticks 1 and 2 only count down, ticks 3, 4 and 5 each
        // try the Curios slot, and after tick 5 any remainder goes to the inventory.
        Iterator<PendingCuriosRestore> iterator = pendingCuriosRestores.iterator();
        while (iterator.hasNext()) {
            PendingCuriosRestore pending = iterator.next();
            if (pending.delayTicks > 1) {
                pending.delayTicks--;
                continue;
            }
            pending.stack = CuriosPickupRestore.tryRestoreToTaggedSlot(player, pending.stack);
            if (!pending.stack.m_41619_() && pending.retryTicks > 0) {
                pending.retryTicks--;
                continue;
            }
            // Removed before the fallback, so a stack that neither the Curios slot nor the
            // inventory takes is dropped rather than tried again.
            iterator.remove();
            if (pending.stack.m_41619_()) {
                continue;
            }
            ItemStack clean = TabularRestoreMetadata.copyClean(pending.stack);
            // The add call is expected to reduce clean to what did not fit, as the check after it
            // assumes.
            player.m_150109_().m_36054_(clean);
            if (!clean.m_41619_()) {
                ItemStack dropped = pending.stack.m_41777_();
                // The dropped copy takes its count from what is left of clean.
                dropped.m_41764_(clean.m_41613_());
                player.m_36176_(dropped, false);
            }
            broadcastInventoryChanges(player);
        }
    }

    public String toDebugSummary() {
        return "schema=" + schemaVersion + ", ownedTabs=" + ownedTabCount + ", currentTab=" + currTab + ", storedTabs=" + tabs.size();
    }

    /**
     * No player, so no items move; an out-of-range current tab uses the same handler swap as
     * validateAndRepair.
     */
    private void setOwnedTabCountInternal(int count) {
        this.ownedTabCount = TabularConfigServer.clampOwnedTabCount(count);
        ensureTabStorage(this.ownedTabCount);
        if (!isOwnedTab(this.currTab)) {
            if (isStoredTab(this.currTab)) {
                Collections.swap(tabs, 0, this.currTab);
            }
            this.currTab = 0;
        }
        updateItemSort();
    }

    /**
     * Checks run in order: repair, the menu check when not forced, ownership of the target, and an
     * early true for the same tab. Snapshots of the inventory rows and of both handlers are taken
     * before anything changes, so the catch block can put all three back.
     */
    private boolean switchToTabTransactional(Player player, int tabNr, boolean force) {
        validateAndRepair();
        if (!force && !canPlayerRequestSwitch(player)) {
            return false;
        }
        if (!isOwnedTab(tabNr)) {
            return false;
        }
        if (tabNr == currTab) {
            return true;
        }

        Inventory inventory = player.m_150109_();
        ItemStackHandler sourceHandler = getStoredTab(currTab);
        ItemStackHandler targetHandler = getStoredTab(tabNr);

        List<ItemStack> inventorySnapshot = snapshotInventory(inventory);
        List<ItemStack> sourceSnapshot = snapshotHandler(sourceHandler);
        List<ItemStack> targetSnapshot = snapshotHandler(targetHandler);
        int previousTab = currTab;

        try {
            // The inventory must be saved into the source handler before the target's items
            // overwrite it, or the current tab's items would be lost.
            writeInventoryToHandler(inventory, sourceHandler);
            writeHandlerToInventory(inventory, targetHandler);
            // Emptying the target keeps each item in one place only, in the inventory, and keeps
            // the current tab's handler empty.
            clearHandler(targetHandler);
            currTab = tabNr;
            updateItemSort();
            broadcastInventoryChanges(player);
            return true;
        } catch (RuntimeException ex) {
            // The rollback restores all three areas and the index, then syncs so the client
            // matches the restored state.
            restoreInventory(inventory, inventorySnapshot);
            restoreHandler(sourceHandler, sourceSnapshot);
            restoreHandler(targetHandler, targetSnapshot);
            currTab = previousTab;
            updateItemSort();
            broadcastInventoryChanges(player);
            return false;
        }
    }

    /**
     * Returns null for tabs outside the owned range; callers treat null as "nothing to insert
     * into".
     */
    private ItemStackHandler getOwnedTab(int tabIndex) {
        validateAndRepair();
        return isOwnedTab(tabIndex) ? getStoredTab(tabIndex) : null;
    }

    /**
     * Only appends empty handlers and never removes any.
     */
    private void ensureTabStorage(int requiredCount) {
        while (tabs.size() < requiredCount) {
            tabs.add(new ItemStackHandler(INV_SIZE));
        }
    }

    private boolean isOwnedTab(int tabNr) {
        return tabNr >= 0 && tabNr < ownedTabCount;
    }

    private boolean isStoredTab(int tabNr) {
        return tabNr >= 0 && tabNr < tabs.size();
    }

    /**
     * Grows storage to reach the index, so any non-negative index works; a negative index would
     * fail in the list lookup.
     */
    private ItemStackHandler getStoredTab(int tabNr) {
        ensureTabStorage(tabNr + 1);
        return tabs.get(tabNr);
    }

    private static boolean handlerHasItems(ItemStackHandler handler) {
        for (int i = 0; i < handler.getSlots(); i++) {
            if (!handler.getStackInSlot(i).m_41619_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies only inventory slots 9..35, the 27 rows a tab covers.
     */
    private static List<ItemStack> snapshotInventory(Inventory inventory) {
        List<ItemStack> snapshot = new ArrayList<>(INV_SIZE);
        for (int i = 0; i < INV_SIZE; i++) {
            snapshot.add(inventory.m_8020_(slotIndex(i)).m_41777_());
        }
        return snapshot;
    }

    private static List<ItemStack> snapshotHandler(ItemStackHandler handler) {
        List<ItemStack> snapshot = new ArrayList<>(INV_SIZE);
        for (int i = 0; i < INV_SIZE; i++) {
            snapshot.add(handler.getStackInSlot(i).m_41777_());
        }
        return snapshot;
    }

    /**
     * Each slot is copied into the handler and then emptied in the inventory.
     */
    private static void writeInventoryToHandler(Inventory inventory, ItemStackHandler handler) {
        for (int i = 0; i < INV_SIZE; i++) {
            handler.setStackInSlot(i, inventory.m_8020_(slotIndex(i)).m_41777_());
            inventory.m_6836_(slotIndex(i), ItemStack.f_41583_);
        }
    }

    private static void writeHandlerToInventory(Inventory inventory, ItemStackHandler handler) {
        for (int i = 0; i < INV_SIZE; i++) {
            inventory.m_6836_(slotIndex(i), handler.getStackInSlot(i).m_41777_());
        }
    }

    private static void restoreInventory(Inventory inventory, List<ItemStack> snapshot) {
        for (int i = 0; i < INV_SIZE; i++) {
            inventory.m_6836_(slotIndex(i), snapshot.get(i).m_41777_());
        }
    }

    private static void restoreHandler(ItemStackHandler handler, List<ItemStack> snapshot) {
        for (int i = 0; i < INV_SIZE; i++) {
            handler.setStackInSlot(i, snapshot.get(i).m_41777_());
        }
    }

    private static void clearHandler(ItemStackHandler handler) {
        for (int i = 0; i < INV_SIZE; i++) {
            handler.setStackInSlot(i, ItemStack.f_41583_);
        }
    }

    private static ItemStack restoreExactToVisibleInventory(Inventory inventory, int tabSlot, ItemStack stack) {
        int invSlot = slotIndex(tabSlot);
        ItemStack existing = inventory.m_8020_(invSlot);
        return mergeIntoExactSlot(existing, stack, merged -> inventory.m_6836_(invSlot, merged));
    }

    private static ItemStack restoreExactToHandler(ItemStackHandler handler, int tabSlot, ItemStack stack) {
        ItemStack existing = handler.getStackInSlot(tabSlot);
        return mergeIntoExactSlot(existing, stack, merged -> handler.setStackInSlot(tabSlot, merged));
    }

    /**
     * Merges one stack into one slot through TabularExactSlotRestore, which receives a sink to
     * write the merged result back into the inventory or handler.
     */
    private static ItemStack mergeIntoExactSlot(ItemStack existing, ItemStack incoming, Consumer<ItemStack> sink) {
        return TabularExactSlotRestore.restore(existing, incoming, sink);
    }

    // Tab slots map onto the main inventory, after the 9 hotbar slots.
    private static int slotIndex(int tabSlot) {
        return tabSlot + 9;
    }

    /**
     * Marks the inventory changed and syncs the open menu, and also the player's own inventory
     * menu when that is a different object.
     */
    private static void broadcastInventoryChanges(Player player) {
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        if (player instanceof ServerPlayer serverPlayer && serverPlayer.f_36095_ != serverPlayer.f_36096_) {
            serverPlayer.f_36095_.m_38946_();
        }
    }

    /**
     * Attaches one TabsCapability per player and saves or loads it as NBT.
     */
    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final TabsCapability capability;
        private final LazyOptional<TabsCapability> capProvider;

        public Provider(Player player) {
            // The client side starts at the minimum count, and only the server side reads the
            // configured starting count.
            int defaultTabs = player.m_9236_().m_5776_() ? TabCounts.MIN_TABS : TabularConfigServer.getDefaultStartingTabs();
            this.capability = new TabsCapability(defaultTabs);
            this.capProvider = LazyOptional.of(() -> capability);
        }

        @Override
        public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
            return cap == CAPABILITY ? capProvider.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            // Repairs before writing so the saved counts and index agree with each other, and
            // always tags the current schema version.
            capability.validateAndRepair();
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("schemaVersion", CURRENT_SCHEMA_VERSION);
            tag.m_128405_("ownedTabCount", capability.ownedTabCount);
            tag.m_128405_("currTab", capability.currTab);

            ListTag tabList = new ListTag();
            // Saves every stored handler, including tabs past the owned count, so their items
            // survive a reload.
            for (ItemStackHandler handler : capability.tabs) {
                tabList.add(handler.serializeNBT());
            }
            tag.m_128365_("tabs", tabList);
            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            // Clears stored tabs first so loaded data fully replaces the constructor's handlers.
            capability.tabs.clear();
            // The current layout is read only when this check on the schemaVersion key passes; any
            // other tag is treated as legacy.
            if (nbt.m_128425_("schemaVersion", 3)) {
                capability.schemaVersion = nbt.m_128451_("schemaVersion");
                capability.ownedTabCount = TabularConfigServer.clampOwnedTabCount(nbt.m_128451_("ownedTabCount"));
                // Read without a range check; the validateAndRepair call at the end brings it back
                // into the owned range.
                capability.currTab = nbt.m_128451_("currTab");

                ListTag tabList = nbt.m_128437_("tabs", 10);
                for (int i = 0; i < tabList.size(); i++) {
                    ItemStackHandler handler = new ItemStackHandler(INV_SIZE);
                    handler.deserializeNBT(tabList.m_128728_(i));
                    capability.tabs.add(handler);
                }
            } else {
                migrateLegacyData(nbt);
            }
            capability.validateAndRepair();
        }

        /**
         * Reads handlers saved under keys named "tab" plus digits and places each at its index.
         * Example: keys tab0 and tab2 give indexes [0, 2], storage grows to 3, and handler 1 stays
         * empty. The "tabs" key of the current layout is filtered out by the digit check.
         */
        private void migrateLegacyData(CompoundTag nbt) {
            capability.schemaVersion = CURRENT_SCHEMA_VERSION;
            capability.currTab = nbt.m_128451_("currTab");

            Set<String> keys = nbt.m_128431_();
            List<Integer> legacyTabIndexes = keys.stream()
                    .filter(key -> key.startsWith("tab"))
                    .map(key -> key.substring(3))
                    .filter(num -> num.chars().allMatch(Character::isDigit))
                    .map(Integer::parseInt)
                    .sorted(Comparator.naturalOrder())
                    .toList();

            for (int index : legacyTabIndexes) {
                ItemStackHandler handler = new ItemStackHandler(INV_SIZE);
                Tag tabTag = nbt.m_128423_("tab" + index);
                // A value that is not a compound still takes the slot as an empty handler.
                if (tabTag instanceof CompoundTag compoundTag) {
                    handler.deserializeNBT(compoundTag);
                }
                capability.ensureTabStorage(index + 1);
                capability.tabs.set(index, handler);
            }

            // The owned count comes from how many handlers now exist, at least the minimum, then
            // clamped to the configured range.
            capability.ownedTabCount = TabularConfigServer.clampOwnedTabCount(Math.max(TabCounts.MIN_TABS, capability.tabs.size()));
            // Logs only when migration logging is enabled and at least one legacy tab was found.
            if (TabularConfigServer.isMigrationLoggingEnabled() && !legacyTabIndexes.isEmpty()) {
                System.out.println("[tabular] Migrated legacy tabs capability with " + capability.tabs.size() + " stored tabs.");
            }
        }
    }
}
