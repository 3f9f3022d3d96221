/*
 * Stamps tab and "curios" slot positions onto item stacks held in YIGD grave and respawn data via
 * TabularRestoreMetadata, reaching that data through reflection. The three fields and the config
 * method are resolved once when the class loads. A failed lookup leaves a null handle, and each
 * accessor then falls back to an empty Optional, an empty list, a no-op, or the default answer
 * true. annotateInventoryForOverflowRestore tags grave stacks in place.
 * extractRespawnCuriosRestoreStacks builds tagged stacks from a respawn component's soulbound
 * inventory and removes its "curios" entry once any are taken. Both curios paths walk one map from
 * slot type to an object exposing normal() and cosmetic() lists.
 */
package sylerel.tabular.compat.yigd;

import sylerel.tabular.TabularRestoreMetadata;
import sylerel.tabular.server.TabularConfigServer;

import com.b1n_ry.yigd.compat.CompatComponent;
import com.b1n_ry.yigd.components.InventoryComponent;
import com.b1n_ry.yigd.components.RespawnComponent;
import com.b1n_ry.yigd.data.GraveItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

// Reflection helpers for reaching YIGD internals that are not exposed publicly.
final class YigdCompatAccess {
    /**
     * Null when InventoryComponent itself declares no such field, which turns every mod-inventory
     * lookup below into an empty result.
     */
    private static final Field MOD_INVENTORY_ITEMS_FIELD = findField(InventoryComponent.class, "modInventoryItems");
    private static final Field RESPAWN_SOULBOUND_INVENTORY_FIELD = findField(RespawnComponent.class, "soulboundInventory");
    private static final Field COMPAT_INVENTORY_FIELD = findField(CompatComponent.class, "inventory");
    /**
     * Looked up by class name rather than through an import. A missing class or a missing no-arg
     * getConfig leaves this null, and shouldMergeStacksOnRetrieve then answers true.
     */
    private static final Method GET_CONFIG_METHOD = findMethod("com.b1n_ry.yigd.config.YigdConfig", "getConfig");

    private YigdCompatAccess() {
    }

    /**
     * Empty when the map can't be read, has no "tabular" entry, or holds something other than a
     * TabularYigdComponent under that key.
     */
    static Optional<TabularYigdComponent> findTabularComponent(InventoryComponent inventoryComponent) {
        // Grave components are stored by mod slug inside modInventoryItems.
        // Compatibility here assumes that slug remains "tabular".
        return getModInventoryItems(inventoryComponent)
            .map(components -> components.get("tabular"))
            .filter(TabularYigdComponent.class::isInstance)
            .map(TabularYigdComponent.class::cast);
    }

    /**
     * Returns the map object held by the component itself, so a caller that removes entries
     * changes the grave data directly. A null field value or an access failure yields empty.
     */
    static Optional<Map<String, CompatComponent<?>>> getModInventoryItems(InventoryComponent inventoryComponent) {
        if (MOD_INVENTORY_ITEMS_FIELD == null) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable((Map<String, CompatComponent<?>>) MOD_INVENTORY_ITEMS_FIELD.get(inventoryComponent));
        } catch (IllegalAccessException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Same pattern as getModInventoryItems. The result is itself an InventoryComponent, so it can
     * be passed straight back into getModInventoryItems.
     */
    static Optional<InventoryComponent> getSoulboundInventory(RespawnComponent respawnComponent) {
        if (RESPAWN_SOULBOUND_INVENTORY_FIELD == null) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable((InventoryComponent) RESPAWN_SOULBOUND_INVENTORY_FIELD.get(respawnComponent));
        } catch (IllegalAccessException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Follows getConfig() to graveConfig to mergeStacksOnRetrieve, each step by reflection. Any
     * link it can't find counts as true; only a found field that reads false gives false.
     */
    static boolean shouldMergeStacksOnRetrieve() {
        if (GET_CONFIG_METHOD == null) {
            return true;
        }
        try {
            // A null receiver works only because getConfig is invoked as a static method.
            Object config = GET_CONFIG_METHOD.invoke(null);
            // Resolved afresh on each call against the runtime class. getDeclaredField ignores
            // inherited fields, so a field declared on a superclass counts as missing and the
            // answer becomes true.
            Field graveConfigField = findField(config.getClass(), "graveConfig");
            Object graveConfig = graveConfigField == null ? null : graveConfigField.get(config);
            Field mergeField = graveConfig == null ? null : findField(graveConfig.getClass(), "mergeStacksOnRetrieve");
            return mergeField == null || mergeField.getBoolean(graveConfig);
        } catch (ReflectiveOperationException ignored) {
            return true;
        }
    }

    /**
     * Tags the current tab's grave stacks with that tab and each stack's offset within it, working
     * in place on the grave data. When the server config allows, it then tags every stack in the
     * "curios" entry with its slot type, index and cosmetic flag.
     */
    static void annotateInventoryForOverflowRestore(InventoryComponent inventoryComponent) {
        findTabularComponent(inventoryComponent).ifPresent(tabularComponent -> {
            int currentTab = tabularComponent.getCurrentTab();
            // Only main inventory slots 9-35 carry tab metadata.
            NonNullList<GraveItem> items = inventoryComponent.getItems();
            // Grave index 9 becomes tab slot 0 and index 35 becomes slot 26. A list shorter than
            // 36 stops at its own size, and a list of 9 or fewer tags nothing.
            for (int index = 9; index < Math.min(36, items.size()); index++) {
                GraveItem graveItem = items.get(index);
                // Stacks for which m_41619_ is true get no metadata.
                if (!graveItem.stack.m_41619_()) {
                    TabularRestoreMetadata.applyTab(graveItem.stack, currentTab, index - 9);
                }
            }
        });

        // The tab tagging above runs whatever this setting is; only the curios pass depends on it.
        if (!TabularConfigServer.isCuriosOverflowPickupRestoreEnabled()) {
            return;
        }

        getModInventoryItems(inventoryComponent)
            .map(map -> map.get("curios"))
            .ifPresent(YigdCompatAccess::annotateCuriosComponent);
    }

    /**
     * Returns new stacks instead of tagging in place. The list is empty when the soulbound
     * inventory, its mod map, or usable curios slots are absent.
     */
    static List<ItemStack> extractRespawnCuriosRestoreStacks(RespawnComponent respawnComponent) {
        return getSoulboundInventory(respawnComponent)
            .flatMap(YigdCompatAccess::extractInventoryCuriosRestoreStacks)
            .orElseGet(List::of);
    }

    /**
     * Entries with a non-String key or a null value are skipped. A reflective failure abandons the
     * remaining entries and leaves earlier ones already tagged; it is logged only when conflict
     * logging is enabled.
     */
    private static void annotateCuriosComponent(CompatComponent<?> curiosComponent) {
        if (COMPAT_INVENTORY_FIELD == null) {
            return;
        }
        try {
            Object rawInventory = COMPAT_INVENTORY_FIELD.get(curiosComponent);
            if (!(rawInventory instanceof Map<?, ?> curiosMap)) {
                return;
            }

            for (Map.Entry<?, ?> entry : curiosMap.entrySet()) {
                if (!(entry.getKey() instanceof String slotType) || entry.getValue() == null) {
                    continue;
                }

                // getMethod only finds public methods, so a value without a public normal() or
                // cosmetic() throws and ends the whole pass.
                Method normalMethod = entry.getValue().getClass().getMethod("normal");
                Method cosmeticMethod = entry.getValue().getClass().getMethod("cosmetic");
                Object normal = normalMethod.invoke(entry.getValue());
                Object cosmetic = cosmeticMethod.invoke(entry.getValue());
                if (normal instanceof NonNullList<?> normalSlots) {
                    annotateCuriosSlots(slotType, normalSlots, false);
                }
                if (cosmetic instanceof NonNullList<?> cosmeticSlots) {
                    annotateCuriosSlots(slotType, cosmeticSlots, true);
                }
            }
        } catch (ReflectiveOperationException ignored) {
            if (TabularConfigServer.isRecoveryConflictLoggingEnabled()) {
                System.out.println("[tabular] Unable to annotate Curios grave data for overflow pickup restore.");
            }
        }
    }

    /**
     * The removal goes through the map returned by getModInventoryItems, so it changes the respawn
     * component's soulbound inventory itself.
     */
    private static Optional<List<ItemStack>> extractInventoryCuriosRestoreStacks(InventoryComponent inventoryComponent) {
        return getModInventoryItems(inventoryComponent).map(modInventoryItems -> {
            CompatComponent<?> curiosComponent = modInventoryItems.get("curios");
            // A missing "curios" entry gives an empty list, which also leaves the map untouched.
            List<ItemStack> stacks = curiosComponent == null ? List.<ItemStack>of() : collectCuriosRestoreStacks(curiosComponent);
            // Only what was taken out for the deferred restore leaves the respawn inventory.
            if (!stacks.isEmpty()) {
                modInventoryItems.remove("curios");
            }
            return stacks;
        });
    }

    /**
     * Works like annotateCuriosComponent, but it tags the stack returned by m_41777_ and collects
     * it instead of tagging the grave stack. Any reflective failure discards everything collected
     * so far and returns an empty list, so the caller keeps the "curios" entry.
     */
    private static List<ItemStack> collectCuriosRestoreStacks(CompatComponent<?> curiosComponent) {
        if (COMPAT_INVENTORY_FIELD == null) {
            return List.of();
        }

        List<ItemStack> extracted = new ArrayList<>();
        try {
            Object rawInventory = COMPAT_INVENTORY_FIELD.get(curiosComponent);
            if (!(rawInventory instanceof Map<?, ?> curiosMap)) {
                return List.of();
            }

            for (Map.Entry<?, ?> entry : curiosMap.entrySet()) {
                if (!(entry.getKey() instanceof String slotType) || entry.getValue() == null) {
                    continue;
                }

                Method normalMethod = entry.getValue().getClass().getMethod("normal");
                Method cosmeticMethod = entry.getValue().getClass().getMethod("cosmetic");
                Object normal = normalMethod.invoke(entry.getValue());
                Object cosmetic = cosmeticMethod.invoke(entry.getValue());
                if (normal instanceof NonNullList<?> normalSlots) {
                    collectCuriosSlots(extracted, slotType, normalSlots, false);
                }
                if (cosmetic instanceof NonNullList<?> cosmeticSlots) {
                    collectCuriosSlots(extracted, slotType, cosmeticSlots, true);
                }
            }
        } catch (ReflectiveOperationException ignored) {
            return List.of();
        }
        return extracted;
    }

    /**
     * index counts within this one list, so the normal and cosmetic lists of a slot type both
     * start at 0 and are told apart only by the cosmetic flag.
     */
    private static void annotateCuriosSlots(String slotType, NonNullList<?> slots, boolean cosmetic) {
        for (int index = 0; index < slots.size(); index++) {
            Object value = slots.get(index);
            // Entries that aren't GraveItem instances are skipped as well.
            if (!(value instanceof GraveItem graveItem) || graveItem.stack.m_41619_()) {
                continue;
            }
            TabularRestoreMetadata.applyCurios(graveItem.stack, slotType, index, cosmetic);
        }
    }

    /**
     * Output order follows the map's iteration over slot types, with normal before cosmetic within
     * each type, then ascending index.
     */
    private static void collectCuriosSlots(List<ItemStack> extracted, String slotType, NonNullList<?> slots, boolean cosmetic) {
        for (int index = 0; index < slots.size(); index++) {
            Object value = slots.get(index);
            if (!(value instanceof GraveItem graveItem) || graveItem.stack.m_41619_()) {
                continue;
            }

            ItemStack tagged = graveItem.stack.m_41777_();
            TabularRestoreMetadata.applyCurios(tagged, slotType, index, cosmetic);
            extracted.add(tagged);
        }
    }

    /**
     * setAccessible allows private fields to be read. A field that isn't declared here gives null
     * rather than an exception.
     */
    private static Field findField(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Class.forName loads and initializes the named class. A missing class or a missing no-arg
     * method gives null.
     */
    private static Method findMethod(String owner, String name) {
        try {
            Method method = Class.forName(owner).getDeclaredMethod(name);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
