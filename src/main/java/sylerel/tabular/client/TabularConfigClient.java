/*
 * Keeps the client options in a Forge config spec and gives static helpers to read and write them.
 * init must run before anything else: it builds the spec and this instance in one pass and stores
 * both in the static fields. Every static getter and setTabName reads CONFIG, so a call before
 * init throws a NullPointerException. The two list getters return new ArrayList copies, so callers
 * can edit them without changing the config, while setTabName writes the whole list back and saves
 * it at once.
 */
package sylerel.tabular.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class TabularConfigClient {
    public static ForgeConfigSpec CONFIG_SPEC;
    public static TabularConfigClient CONFIG;

    public final ForgeConfigSpec.ConfigValue<List<? extends String>> tabNames;
    public final ForgeConfigSpec.BooleanValue compactTabs;
    public final ForgeConfigSpec.BooleanValue showScreenNames;
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> blacklistedScreens;

    public static void init() {
        final Pair<TabularConfigClient, ForgeConfigSpec> specPair = new ForgeConfigSpec.Builder()
                .configure(TabularConfigClient::new);
        CONFIG_SPEC = specPair.getRight();
        CONFIG = specPair.getLeft();
    }

    TabularConfigClient(ForgeConfigSpec.Builder builder) {
        tabNames = builder
                .comment("Tab names; entry i names tab i. A name that is an item id, such as minecraft:diamond, shows that item as the tab's icon.")
                .defineList("tabNames", List.of(), name -> name instanceof String);

        compactTabs = builder
                .comment("Draw the tabs as small square buttons centred under the inventory.")
                .define("compactTabs", false);

        showScreenNames = builder
                .comment("Show the key of each screen that gets tab buttons in chat, for use in blacklistedScreens.")
                .define("showScreenNames", false);

        blacklistedScreens = builder
                .comment("Screen keys on which no tab buttons are shown.")
                .defineList("blacklistedScreens", List.of(), key -> key instanceof String);
    }

    public static List<String> getTabNames() {
        return new ArrayList<>(CONFIG.tabNames.get());
    }

    public static boolean isCompactTabs() {
        return CONFIG.compactTabs.get();
    }

    public static boolean isShowScreenNames() {
        return CONFIG.showScreenNames.get();
    }

    public static List<String> getBlacklistedScreens() {
        return new ArrayList<>(CONFIG.blacklistedScreens.get());
    }

    public static void setTabName(int index, String name) {
        List<String> names = getTabNames();
        // Pads the list with default names so that index is in range. With two names and index 4,
        // it adds "Tab 2", "Tab 3" and "Tab 4", then replaces "Tab 4" with name. An index already
        // in range adds nothing.
        while (names.size() <= index) {
            names.add("Tab " + names.size());
        }
        names.set(index, name);
        CONFIG.tabNames.set(names);
        CONFIG.tabNames.save();
    }
}
