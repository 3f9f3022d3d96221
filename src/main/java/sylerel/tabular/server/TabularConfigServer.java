/*
 * Declares the server-side settings for tab ownership, death handling, YIGD and Curios recovery,
 * and the hold time for buying tabs, and exposes them through static getters. init builds one
 * ForgeConfigSpec together with one instance whose fields are bound to it, and stores both in
 * static fields. init must run before any getter that reads CONFIG without a null check. The
 * integer getters re-apply bounds on top of the spec's own ranges. Four of them return fixed
 * fallbacks while CONFIG is still null.
 */
package sylerel.tabular.server;

import sylerel.tabular.TabCounts;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class TabularConfigServer {
    /**
     * Set together with CONFIG by init and null until then.
     */
    public static ForgeConfigSpec CONFIG_SPEC;
    public static TabularConfigServer CONFIG;

    public final ForgeConfigSpec.IntValue defaultStartingTabs;
    public final ForgeConfigSpec.IntValue maxTabsPerPlayer;
    public final ForgeConfigSpec.BooleanValue dropTabsOnDeath;
    public final ForgeConfigSpec.BooleanValue allowDestructivePurge;
    public final ForgeConfigSpec.BooleanValue migrationLogging;
    public final ForgeConfigSpec.BooleanValue enableYigdCompat;
    public final ForgeConfigSpec.BooleanValue preferYigdWhenPresent;
    public final ForgeConfigSpec.BooleanValue enableYigdCuriosRespawnRescue;
    public final ForgeConfigSpec.BooleanValue enableCuriosOverflowPickupRestore;
    public final ForgeConfigSpec.BooleanValue logRecoveryConflicts;
    public final ForgeConfigSpec.IntValue yigdCuriosRespawnDelayTicks;
    public final ForgeConfigSpec.IntValue yigdCuriosRespawnRetryTicks;
    public final ForgeConfigSpec.IntValue yigdSyntheticSlotBase;
    public final ForgeConfigSpec.IntValue masterPurchaseHoldDurationMs;

    public static void init() {
        // configure passes the builder to the constructor, so each define call there adds an entry
        // to the spec and also returns the value handle kept on the instance; the pair carries
        // both.
        final Pair<TabularConfigServer, ForgeConfigSpec> specPair = new ForgeConfigSpec.Builder()
                .configure(TabularConfigServer::new);
        CONFIG_SPEC = specPair.getRight();
        CONFIG = specPair.getLeft();
    }

    /**
     * Each call registers one key with its default, and the defineInRange bounds limit the
     * accepted values, for example 1 to Integer.MAX_VALUE for the starting tab count.
     */
    TabularConfigServer(ForgeConfigSpec.Builder builder) {
        defaultStartingTabs = builder
                .comment("Default number of owned tabs granted to a player with no saved Tabular data.")
                .defineInRange("defaultStartingTabs", 1, 1, Integer.MAX_VALUE);

        maxTabsPerPlayer = builder
                .comment("Hard cap for per-player owned tabs.")
                .defineInRange("maxTabsPerPlayer", 64, 1, Integer.MAX_VALUE);

        dropTabsOnDeath = builder
                .comment("If true, hidden tabs are dropped and cleared on death when keepInventory is disabled.")
                .define("dropTabsOnDeath", false);

        allowDestructivePurge = builder
                .comment("If true, future admin purge commands may permanently delete stored tabs.")
                .define("allowDestructivePurge", false);

        migrationLogging = builder
                .comment("Log one-time migration events from the legacy global tab-count schema.")
                .define("migrationLogging", true);

        enableYigdCompat = builder
                .comment("Enable the YIGD integration when You're in Grave Danger is installed.")
                .define("enableYigdCompat", true);

        preferYigdWhenPresent = builder
                .comment("When YIGD is installed, let it own Tabular death and grave handling.")
                .define("preferYigdWhenPresent", true);

        enableYigdCuriosRespawnRescue = builder
                .comment("Intercept YIGD Curios soulbound respawn restores and replay them one tick later through Tabular to avoid respawn-time deletion.")
                .define("enableYigdCuriosRespawnRescue", true);

        enableCuriosOverflowPickupRestore = builder
                .comment("Try to restore tagged Curios overflow items back into their original Curios slot on pickup.")
                .define("enableCuriosOverflowPickupRestore", true);

        logRecoveryConflicts = builder
                .comment("Log grave and pickup recovery conflicts instead of failing silently.")
                .define("logRecoveryConflicts", true);

        yigdCuriosRespawnDelayTicks = builder
                .comment("How many ticks Tabular waits after respawn before replaying intercepted YIGD Curios soulbound restores.")
                .defineInRange("yigdCuriosRespawnDelayTicks", 1, 0, 200);

        yigdCuriosRespawnRetryTicks = builder
                .comment("How many retry ticks Tabular gives intercepted YIGD Curios soulbound restores before falling back to inventory or a ground drop.")
                .defineInRange("yigdCuriosRespawnRetryTicks", 40, 0, 1200);

        yigdSyntheticSlotBase = builder
                .comment("Base slot id used when mapping Tabular tab slots into YIGD DropRuleEvent slot numbers.")
                .defineInRange("yigdSyntheticSlotBase", 1000, 0, Integer.MAX_VALUE);

        masterPurchaseHoldDurationMs = builder
                .comment("How long (ms) to click-and-hold locked Tabular tabs to buy them inside Master Tabs category view.")
                .defineInRange("masterPurchaseHoldDurationMs", 2500, 100, 10000);
    }

    /**
     * Raises count to at least TabCounts.MIN_TABS, then caps it at the per-player maximum. Because
     * getMaxTabsPerPlayer never returns less than MIN_TABS, the result always lies between the
     * two. With a maximum of 64, a count of 100 becomes 64. This method reads CONFIG without a
     * null check, so it needs init first.
     */
    public static int clampOwnedTabCount(int count) {
        return Math.min(Math.max(TabCounts.MIN_TABS, count), getMaxTabsPerPlayer());
    }

    /**
     * The configured default is clamped, so a default of 100 with a maximum of 64 yields 64.
     */
    public static int getDefaultStartingTabs() {
        return clampOwnedTabCount(CONFIG.defaultStartingTabs.get());
    }

    /**
     * Flooring at MIN_TABS keeps the upper bound used by clampOwnedTabCount from dropping below
     * its lower bound.
     */
    public static int getMaxTabsPerPlayer() {
        return Math.max(TabCounts.MIN_TABS, CONFIG.maxTabsPerPlayer.get());
    }

    /**
     * This boolean getter and the ones below it read the spec values directly and need CONFIG to
     * be set.
     */
    public static boolean isDropTabsOnDeathEnabled() {
        return CONFIG.dropTabsOnDeath.get();
    }

    public static boolean isAllowDestructivePurgeEnabled() {
        return CONFIG.allowDestructivePurge.get();
    }

    public static boolean isMigrationLoggingEnabled() {
        return CONFIG.migrationLogging.get();
    }

    public static boolean isYigdCompatEnabled() {
        return CONFIG.enableYigdCompat.get();
    }

    public static boolean isPreferYigdWhenPresentEnabled() {
        return CONFIG.preferYigdWhenPresent.get();
    }

    public static boolean isYigdCuriosRespawnRescueEnabled() {
        return CONFIG.enableYigdCuriosRespawnRescue.get();
    }

    public static boolean isCuriosOverflowPickupRestoreEnabled() {
        return CONFIG.enableCuriosOverflowPickupRestore.get();
    }

    public static boolean isRecoveryConflictLoggingEnabled() {
        return CONFIG.logRecoveryConflicts.get();
    }

    /**
     * While CONFIG is null, each of these four getters returns the same value as its spec default
     * (1, 40, 1000 and 2500). Math.max repeats each spec minimum on the value that is read.
     */
    public static int getYigdCuriosRespawnDelayTicks() {
        return CONFIG == null ? 1 : Math.max(0, CONFIG.yigdCuriosRespawnDelayTicks.get());
    }

    public static int getYigdCuriosRespawnRetryTicks() {
        return CONFIG == null ? 40 : Math.max(0, CONFIG.yigdCuriosRespawnRetryTicks.get());
    }

    public static int getYigdSyntheticSlotBase() {
        return CONFIG == null ? 1000 : Math.max(0, CONFIG.yigdSyntheticSlotBase.get());
    }

    public static int getMasterPurchaseHoldDurationMs() {
        // The floor of 100 matches the spec's lower bound, so the hold time returned is never
        // shorter than 100 ms.
        return CONFIG == null ? 2500 : Math.max(100, CONFIG.masterPurchaseHoldDurationMs.get());
    }
}
