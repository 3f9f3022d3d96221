// Stand-in for Master Tabs' Tabular hook: category view, per-category unlocked tabs bought with XP levels, kept per player profile.
package com.alexh.mastertabs.integration.tabular;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class TabularMasterHook {
    private static final String CATEGORY = "main";
    private static final int COST_PER_UNLOCKED = 5;
    private static final Map<UUID, State> SERVER = new HashMap<>();
    private static final Map<UUID, State> CLIENT = new HashMap<>();

    private TabularMasterHook() {
    }

    private static final class Category {
        int currentTab = 0;
        int unlocked = 1;
    }

    private static final class State {
        boolean categoryView;
        int levels;
        final Map<String, Category> categories = new HashMap<>();

        Category category() { return categories.computeIfAbsent(CATEGORY, key -> new Category()); }

        State copy() {
            State copy = new State();
            copy.categoryView = categoryView;
            copy.levels = levels;
            categories.forEach((key, value) -> {
                Category category = copy.categories.computeIfAbsent(key, k -> new Category());
                category.currentTab = value.currentTab;
                category.unlocked = value.unlocked;
            });
            return copy;
        }
    }

    private static synchronized State state(Player player) {
        return (player instanceof ServerPlayer ? SERVER : CLIENT).computeIfAbsent(player.m_36316_().getId(), id -> new State());
    }

    public static synchronized int handleTabularSwitchRequest(ServerPlayer player, int tabIndex) {
        State state = state(player);
        if (!state.categoryView) return 0;
        boolean switched = tabIndex >= 0 && tabIndex < state.category().unlocked;
        if (switched) state.category().currentTab = tabIndex;
        syncPlayerState(player);
        return switched ? 1 : -1;
    }

    public static synchronized boolean handleTabularPurchaseRequest(ServerPlayer player, int tabIndex) {
        if (!canPurchaseCurrentCategoryTab(player, tabIndex)) return false;
        State state = state(player);
        state.levels -= getCurrentCategoryTabPurchaseCost(player);
        state.category().unlocked++;
        syncPlayerState(player);
        return true;
    }

    public static synchronized boolean isMasterCategoryView(Player player) { return state(player).categoryView; }

    public static synchronized boolean canUseCurrentCategoryTab(Player player, int tabIndex) {
        return tabIndex >= 0 && tabIndex < state(player).category().unlocked;
    }

    public static synchronized boolean canPurchaseCurrentCategoryTab(Player player, int tabIndex) {
        State state = state(player);
        return state.categoryView && tabIndex == state.category().unlocked
                && state.levels >= getCurrentCategoryTabPurchaseCost(player);
    }

    public static synchronized int getCurrentCategoryTab(Player player) { return state(player).category().currentTab; }

    public static synchronized int getCurrentCategoryTabPurchaseCost(Player player) {
        return COST_PER_UNLOCKED * state(player).category().unlocked;
    }

    public static synchronized void syncPlayerState(ServerPlayer player) {
        CLIENT.put(player.m_36316_().getId(), state(player).copy());
    }

    public static synchronized void setCategoryView(ServerPlayer player, boolean on) {
        state(player).categoryView = on;
        syncPlayerState(player);
    }

    public static synchronized void setExperienceLevels(ServerPlayer player, int levels) {
        state(player).levels = levels;
        syncPlayerState(player);
    }
}
