/*
 * Calls an optional hook class of the master_tabs mod by reflection, so no compile-time link to
 * that mod exists. Each bridge method apart from isMasterTabsLoaded first checks for a player, a
 * non-negative index where one is taken, the mod being loaded and a successful resolveMethods. It
 * then invokes the matching static hook and checks the type of the result. A failed check, a wrong
 * result type or a reflective exception yields a fixed fallback: 0 for the int queries, false for
 * most boolean queries, true for canUseCurrentCategoryTab and 5 for the purchase cost. The Method
 * fields are looked up once and shared by all callers.
 */
package sylerel.tabular.compat.mastertabs;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

public final class MasterTabsCompatBridge {
    private static final String HOOK_CLASS = "com.alexh.mastertabs.integration.tabular.TabularMasterHook";

    /**
     * Filled by resolveMethods on first use. A field stays null if its own lookup failed or if an
     * earlier required lookup threw first.
     */
    private static Method handleTabularSwitchRequest;
    private static Method handleTabularPurchaseRequest;
    private static Method isMasterCategoryView;
    private static Method canUseCurrentCategoryTab;
    private static Method canPurchaseCurrentCategoryTab;
    private static Method getCurrentCategoryTab;
    private static Method getCurrentCategoryTabPurchaseCost;
    private static Method syncPlayerState;
    /**
     * Guarded by the synchronized resolveMethods. Once set, the lookup is never attempted again.
     */
    private static boolean lookupDone;

    private MasterTabsCompatBridge() {
    }

    public static boolean isMasterTabsLoaded() {
        return ModList.get().isLoaded("master_tabs");
    }

    /**
     * The hook's int is returned as is, negatives included, unlike getCurrentCategoryTab, which
     * clamps. A rejected player or index, or any failure, gives 0.
     */
    public static int handleSwitchRequest(final ServerPlayer player, final int requestedTabIndex) {
        if (player == null || requestedTabIndex < 0 || !isMasterTabsLoaded() || !resolveMethods()) {
            return 0;
        }
        try {
            final Object raw = handleTabularSwitchRequest.invoke(null, player, requestedTabIndex);
            // A null or non-Integer return fails this pattern match and falls back to 0.
            if (!(raw instanceof Integer result)) {
                return 0;
            }
            return result;
        } catch (final ReflectiveOperationException ignored) {
            return 0;
        }
    }

    public static boolean handlePurchaseRequest(final ServerPlayer player, final int requestedTabIndex) {
        if (player == null || requestedTabIndex < 0 || !isMasterTabsLoaded() || !resolveMethods()) {
            return false;
        }
        try {
            final Object raw = handleTabularPurchaseRequest.invoke(null, player, requestedTabIndex);
            if (!(raw instanceof Boolean result)) {
                return false;
            }
            return result;
        } catch (final ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * No index is taken, so only the player, the mod and the lookup are checked before the call.
     */
    public static boolean isMasterCategoryView(final Player player) {
        if (player == null || !isMasterTabsLoaded() || !resolveMethods()) {
            return false;
        }
        try {
            final Object raw = isMasterCategoryView.invoke(null, player);
            if (!(raw instanceof Boolean result)) {
                return false;
            }
            return result;
        } catch (final ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Unlike the other permission checks, this one defaults to true. A missing mod, a failed
     * lookup, a non-Boolean result or an exception therefore never blocks using a tab.
     */
    public static boolean canUseCurrentCategoryTab(final Player player, final int requestedTabIndex) {
        if (player == null || requestedTabIndex < 0 || !isMasterTabsLoaded() || !resolveMethods()) {
            return true;
        }
        try {
            final Object raw = canUseCurrentCategoryTab.invoke(null, player, requestedTabIndex);
            if (!(raw instanceof Boolean result)) {
                return true;
            }
            return result;
        } catch (final ReflectiveOperationException ignored) {
            return true;
        }
    }

    /**
     * Defaults to false, so a purchase is refused whenever the hook cannot be reached.
     */
    public static boolean canPurchaseCurrentCategoryTab(final Player player, final int requestedTabIndex) {
        if (player == null || requestedTabIndex < 0 || !isMasterTabsLoaded() || !resolveMethods()) {
            return false;
        }
        try {
            final Object raw = canPurchaseCurrentCategoryTab.invoke(null, player, requestedTabIndex);
            if (!(raw instanceof Boolean result)) {
                return false;
            }
            return result;
        } catch (final ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Negative hook results are clamped, so -2 becomes 0, the same value used for every failure.
     */
    public static int getCurrentCategoryTab(final Player player) {
        if (player == null || !isMasterTabsLoaded() || !resolveMethods()) {
            return 0;
        }
        try {
            final Object raw = getCurrentCategoryTab.invoke(null, player);
            if (!(raw instanceof Integer result)) {
                return 0;
            }
            return Math.max(0, result);
        } catch (final ReflectiveOperationException ignored) {
            return 0;
        }
    }

    /**
     * The purchase-cost hook is optional. Its absence does not fail resolveMethods, so only this
     * method tests its field for null and returns 5 in that case. A hook result of -3 becomes 0.
     */
    public static int getCurrentCategoryTabPurchaseCost(final Player player) {
        if (player == null || !isMasterTabsLoaded() || !resolveMethods() || getCurrentCategoryTabPurchaseCost == null) {
            return 5;
        }
        try {
            final Object raw = getCurrentCategoryTabPurchaseCost.invoke(null, player);
            if (!(raw instanceof Integer result)) {
                return 5;
            }
            return Math.max(0, result);
        } catch (final ReflectiveOperationException ignored) {
            return 5;
        }
    }

    /**
     * No result is read. Failures, including exceptions thrown inside the hook, are silently
     * ignored.
     */
    public static void syncMasterState(final ServerPlayer player) {
        if (player == null || !isMasterTabsLoaded() || !resolveMethods()) {
            return;
        }
        try {
            syncPlayerState.invoke(null, player);
        } catch (final ReflectiveOperationException ignored) {
        }
    }

    /**
     * Synchronized so concurrent first calls cannot race on the fields. After the first call, it
     * only reports whether all seven required methods were found.
     */
    private static synchronized boolean resolveMethods() {
        if (lookupDone) {
            return handleTabularSwitchRequest != null
                    && handleTabularPurchaseRequest != null
                    && isMasterCategoryView != null
                    && canUseCurrentCategoryTab != null
                    && canPurchaseCurrentCategoryTab != null
                    && getCurrentCategoryTab != null
                    && syncPlayerState != null;
        }

        // Set before the lookups start, so a missing class or required method makes every later
        // call return false without retrying.
        lookupDone = true;
        try {
            final Class<?> hookClass = Class.forName(HOOK_CLASS);
            handleTabularSwitchRequest = hookClass.getMethod("handleTabularSwitchRequest", ServerPlayer.class, int.class);
            handleTabularPurchaseRequest = hookClass.getMethod("handleTabularPurchaseRequest", ServerPlayer.class, int.class);
            isMasterCategoryView = hookClass.getMethod("isMasterCategoryView", Player.class);
            canUseCurrentCategoryTab = hookClass.getMethod("canUseCurrentCategoryTab", Player.class, int.class);
            canPurchaseCurrentCategoryTab = hookClass.getMethod("canPurchaseCurrentCategoryTab", Player.class, int.class);
            getCurrentCategoryTab = hookClass.getMethod("getCurrentCategoryTab", Player.class);
            // The nested catch keeps a missing purchase-cost method from aborting the lookup of
            // syncPlayerState that follows it.
            try {
                getCurrentCategoryTabPurchaseCost = hookClass.getMethod("getCurrentCategoryTabPurchaseCost", Player.class);
            } catch (final ReflectiveOperationException ignored) {
                getCurrentCategoryTabPurchaseCost = null;
            }
            syncPlayerState = hookClass.getMethod("syncPlayerState", ServerPlayer.class);
            return true;
        } catch (final ReflectiveOperationException ignored) {
            return false;
        }
    }

}
