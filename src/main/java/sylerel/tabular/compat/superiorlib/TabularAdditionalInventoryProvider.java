/*
 * Adapts a player's hidden Tabular tabs to Superior Lib's additional-inventory contract. Each
 * hidden tab becomes one source, and each non-empty slot in it becomes a stack view addressed by
 * provider id, tab index and slot index. Listing and describing both read a fresh snapshot from
 * the player's TabsCapability. consume takes those same slot references back, merges duplicates
 * and checks every slot before removing anything. A player without the capability gets empty
 * lists, and consume returns false for them.
 */
package sylerel.tabular.compat.superiorlib;

import sylerel.tabular.TabsCapability;

import com.superior.lib.api.inventory.additional.AdditionalInventoryProvider;
import com.superior.lib.api.inventory.additional.InventoryConsumeRequest;
import com.superior.lib.api.inventory.additional.InventorySlotRef;
import com.superior.lib.api.inventory.additional.InventorySourceDescriptor;
import com.superior.lib.api.inventory.additional.InventoryStackView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Exposes hidden Tabular tab inventories to Superior Lib as additional inventory sources.
 */
public final class TabularAdditionalInventoryProvider implements AdditionalInventoryProvider {

    /**
     * Stamped into every slot reference this provider creates, and checked by aggregateRequests to
     * drop requests meant for other providers, so refs handed out and refs consumed must agree on
     * it.
     */
    public static final String PROVIDER_ID = "tabular";

    @Override
    public String providerId() {
        return PROVIDER_ID;
    }

    /**
     * Returns the non-empty slots of the player's hidden Tabular tabs.
     */
    @Override
    public List<InventoryStackView> getAdditionalStacks(ServerPlayer player) {
        // A missing capability gives an empty list, not an error.
        TabsCapability cap = TabsCapability.get(player).resolve().orElse(null);
        if (cap == null) {
            return List.of();
        }

        Map<Integer, List<ItemStack>> hiddenTabs = cap.snapshotHiddenTabs();
        if (hiddenTabs.isEmpty()) {
            return List.of();
        }

        List<InventoryStackView> result = new ArrayList<>();
        for (Map.Entry<Integer, List<ItemStack>> tabEntry : hiddenTabs.entrySet()) {
            // Negative tab keys are clamped, so keys of -1 and 0 would both produce refs with
            // containerIndex 0.
            int tabIndex = Math.max(0, tabEntry.getKey());
            List<ItemStack> stacks = tabEntry.getValue();
            if (stacks == null || stacks.isEmpty()) {
                continue;
            }

            InventorySourceDescriptor source = source(tabIndex);
            for (int slotIndex = 0; slotIndex < stacks.size(); slotIndex++) {
                ItemStack stack = stacks.get(slotIndex);
                // Null and empty stacks are skipped, but slotIndex still advances, so each ref
                // keeps the stack's real position in the tab.
                if (stack == null || stack.m_41619_()) {
                    continue;
                }
                result.add(new InventoryStackView(source, new InventorySlotRef(PROVIDER_ID, tabIndex, slotIndex), stack));
            }
        }
        return result;
    }

    @Override
    public List<InventorySourceDescriptor> describeSources(ServerPlayer player) {
        TabsCapability cap = TabsCapability.get(player).resolve().orElse(null);
        if (cap == null) {
            return List.of();
        }

        // Sorted by tab key for a stable order; unlike getAdditionalStacks, tabs holding no items
        // still get a descriptor here.
        return cap.snapshotHiddenTabs().keySet().stream()
                .sorted()
                .map(TabularAdditionalInventoryProvider::source)
                .toList();
    }

    /**
     * Verifies every requested Tabular slot holds enough items before consuming any of them.
     *
     * <p>Quantities requested for the same slot are added together before the check.</p>
     */
    @Override
    public boolean consume(ServerPlayer player, List<InventoryConsumeRequest> requests) {
        TabsCapability cap = TabsCapability.get(player).resolve().orElse(null);
        if (cap == null) {
            return false;
        }

        Map<InventorySlotRef, Integer> aggregated = aggregateRequests(requests);
        // A null or empty request list, or one with nothing for this provider, counts as success
        // with nothing consumed.
        if (aggregated.isEmpty()) {
            return true;
        }

        // The first pass only reads stack copies, so a shortfall in any slot fails the call before
        // anything is removed. Example: requests of 3 and 4 for one slot become 7, and a slot
        // holding 5 returns false here.
        for (Map.Entry<InventorySlotRef, Integer> request : aggregated.entrySet()) {
            InventorySlotRef slotRef = request.getKey();
            int required = request.getValue();
            ItemStack stack = cap.copyTabStack(player, slotRef.containerIndex(), slotRef.slotIndex());
            if (stack.m_41619_() || stack.m_41613_() < required) {
                return false;
            }
        }

        // Slots are consumed in first-seen request order, and the method returns false at the
        // first slot whose consumeTabStack call reports failure.
        for (Map.Entry<InventorySlotRef, Integer> request : aggregated.entrySet()) {
            InventorySlotRef slotRef = request.getKey();
            if (!cap.consumeTabStack(player, slotRef.containerIndex(), slotRef.slotIndex(), request.getValue())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Merges requests that target the same Tabular tab slot.
     *
     * <p>Requests for other providers, null requests and non-positive counts are ignored.</p>
     */
    private static Map<InventorySlotRef, Integer> aggregateRequests(List<InventoryConsumeRequest> requests) {
        // LinkedHashMap keeps first-seen slot order, which fixes the order of both passes in
        // consume; merging relies on InventorySlotRef equality to spot the same slot.
        Map<InventorySlotRef, Integer> aggregated = new LinkedHashMap<>();
        if (requests == null || requests.isEmpty()) {
            return aggregated;
        }

        for (InventoryConsumeRequest request : requests) {
            if (request == null || request.count() <= 0) {
                continue;
            }

            InventorySlotRef slotRef = request.slotRef();
            if (slotRef == null || !Objects.equals(PROVIDER_ID, slotRef.providerId())) {
                continue;
            }

            aggregated.merge(slotRef, request.count(), Integer::sum);
        }
        return aggregated;
    }

    /**
     * Builds the source descriptor for a tab.
     */
    private static InventorySourceDescriptor source(int tabIndex) {
        // Clamped again because describeSources passes raw keys. Display names are 1-based, so tab
        // 0 shows as "Tab 1" and "Tabular Tab 1".
        int safeIndex = Math.max(0, tabIndex);
        String displayName = "Tab " + (safeIndex + 1);
        return new InventorySourceDescriptor(
                PROVIDER_ID,
                safeIndex,
                displayName,
                "Tabular " + displayName,
                "minecraft:chest",
                false,
                safeIndex
        );
    }
}
