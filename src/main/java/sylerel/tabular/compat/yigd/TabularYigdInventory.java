/*
 * Holds the current tab and its own shallow copy of the hidden-tab map; getHiddenTabs returns that
 * map itself, so components edit tabs through it in place.
 */
package sylerel.tabular.compat.yigd;

import com.b1n_ry.yigd.data.GraveItem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.NonNullList;

public class TabularYigdInventory {
    private final int currentTab;
    private final Map<Integer, NonNullList<GraveItem>> hiddenTabs;

    public TabularYigdInventory(int currentTab, Map<Integer, NonNullList<GraveItem>> hiddenTabs) {
        this.currentTab = currentTab;
        this.hiddenTabs = new LinkedHashMap<>(hiddenTabs);
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public Map<Integer, NonNullList<GraveItem>> getHiddenTabs() {
        return hiddenTabs;
    }
}
