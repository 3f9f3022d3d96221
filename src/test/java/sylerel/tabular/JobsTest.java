/*
 * End-to-end tests that build the Example harness on a temporary directory, drive it with text
 * commands and check the printed output, the written config files and the player's tab capability.
 * A test that needs non-default settings writes a server or client TOML into dir/config before it
 * builds the Example, and the mod-id set passed to the constructor picks which compat paths run.
 * The private helpers read state back as strings, so each assertion compares text such as "10
 * minecraft:dirt". Most tests first fill the hotbar so that later gives land in slot 9, the first
 * slot a tab switch swaps.
 */
package sylerel.tabular;

import com.alexh.mastertabs.integration.tabular.TabularMasterHook;
import com.b1n_ry.yigd.compat.InvModCompat;
import com.superior.lib.api.inventory.additional.AdditionalInventoryRegistry;
import sylerel.tabular.client.TabButton;
import sylerel.tabular.client.TabularExternalSnapshotState;
import sylerel.tabular.compat.superiorlib.TabularAdditionalInventoryProvider;
import sylerel.tabular.example.Example;
import sylerel.tabular.server.TabularConfigServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class JobsTest {
    /**
     * String form of an empty slot; stored also returns it for a tab that has no stored list, so
     * an unused tab and an emptied slot compare alike.
     */
    private static final String AIR = "0 minecraft:air";

    @TempDir
    Path dir;

    @Test
    void loadRegistersConfigsChannelAndCompat() throws Exception {
        // The cap clamps the grant: the player starts with 1 tab, 1 + 5 = 6, and 6 is cut to 3.
        config("tabular_server.toml", "maxTabsPerPlayer = 3\n");
        Example game = new Example(Set.of("yigd", "superior_lib"), dir);
        String out = game.run("/tabular grantTab Dev 5");
        assertTrue(out.contains("Loaded mod tabular") && out.contains("New tab count: 3"), out);
        // The server file keeps the given value and also gets the default dropTabsOnDeath line
        // written out.
        String server = Files.readString(dir.resolve("config/tabular_server.toml"));
        assertTrue(server.contains("maxTabsPerPlayer = 3") && server.contains("dropTabsOnDeath = false"), server);
        assertTrue(Files.readString(dir.resolve("config/tabular_client.toml")).contains("tabNames = []"));
        assertTrue(InvModCompat.invModCompats.stream().anyMatch(compat -> compat.getModName().equals("tabular")));
        assertTrue(AdditionalInventoryRegistry.getProviders().stream().anyMatch(TabularAdditionalInventoryProvider.class::isInstance));
        assertTrue(TabsCapability.CAPABILITY.isRegistered());
        // The capability read through game.client.f_91074_ also reports 3, so the grant reached
        // the client side.
        assertEquals(3, TabsCapability.get(game.client.f_91074_).resolve().get().getOwnedTabCount());
        assertTrue(game.run("snapshot").contains("snapshot: owned tabs 3, current tab 0"));
    }

    @Test
    void tabStorageSurvivesRespawnAndRelog() throws Exception {
        // With defaultStartingTabs = 2 the player owns 2 tabs without any grant.
        config("tabular_server.toml", "defaultStartingTabs = 2\n");
        Example game = new Example(Set.of(), dir);
        assertEquals(2, cap(game).getOwnedTabCount());
        fillHotbar(game);
        game.run("give dirt 10");
        game.run("open");
        // Switching to tab 1 moves the dirt from slot 9 into tab 0's store at index 0, because a
        // stored index is the main slot less 9.
        game.run("click 1");
        // Death and respawn keep both the owned count and the current tab.
        assertTrue(game.run("die").contains("respawned: owned tabs 2, current tab 1"));
        assertEquals("10 minecraft:dirt", stored(game, 0, 0));
        assertTrue(game.run("relog").contains("Dev logged in: owned tabs 2, current tab 1"));
        TabsCapability client = TabsCapability.get(game.client.f_91074_).resolve().get();
        assertEquals(List.of(2, 1), List.of(client.getOwnedTabCount(), client.getCurrentTab()));
        game.run("open");
        // Going back to tab 0 returns the dirt to slot 9, and afterwards the stored snapshot is
        // empty.
        game.run("click 0");
        assertEquals("10 minecraft:dirt", inv(game, 9));
        assertTrue(cap(game).snapshotAllStoredTabs().isEmpty());
        // the cap lowered below the current tab: the login repair keeps tab 0's stored items
        game.run("click 1");
        fillHotbar(game);
        game.run("give diamond 2");
        // The cap drops to 1 while tab 1 is current and holds diamonds in slot 9.
        TabularConfigServer.CONFIG.maxTabsPerPlayer.set(1);
        assertTrue(game.run("relog").contains("Dev logged in: owned tabs 1, current tab 0"));
        TabularConfigServer.CONFIG.maxTabsPerPlayer.set(2);
        game.run("/tabular grantTab Dev 1");
        game.run("open");
        game.run("click 1");
        // After the cap is raised again and tab 1 is chosen, slot 9 shows the dirt and tab 0's
        // store holds the diamonds, so neither stack was lost.
        assertEquals(List.of("10 minecraft:dirt", "2 minecraft:diamond"), List.of(inv(game, 9), stored(game, 0, 0)));
    }

    @Test
    void tabButtonsFollowOwnedTabsAndClientConfig() throws Exception {
        // Tab names, compact layout, screen names and a blacklisted screen all come from the
        // client file written before the harness starts.
        config("tabular_client.toml", "tabNames = [\"Main\", \"minecraft:diamond\"]\ncompactTabs = true\n"
                + "showScreenNames = true\nblacklistedScreens = [\"CreativeModeInventoryScreen\"]\n");
        Example game = new Example(Set.of(), dir);
        game.run("/tabular grantTab Dev 2");
        String out = game.run("open");
        // Buttons sit 18 apart (187, 205, 223) at 16 wide. Button 0 is the current tab and shows
        // inactive. A name that is an item id is drawn as that item's icon, and tab 2, which has
        // no configured name, falls back to "Tab 2".
        assertTrue(out.contains("button 0: 'Main' at 187,203 size 16x16 visible inactive")
                && out.contains("button 1: icon minecraft:diamond at 205,203 size 16x16 visible active")
                && out.contains("button 2: 'Tab 2' at 223,203 size 16x16 visible active")
                && out.contains("[client] InventoryScreen"), out);
        assertEquals(3, game.tabButtons().size());
        // The blacklisted creative screen gets no buttons, and the button list is cleared with it.
        assertTrue(game.run("open creative").contains("CreativeModeInventoryScreen: 0 tab button(s)"));
        assertTrue(game.tabButtons().isEmpty());
    }

    @Test
    void switchTabSwapsMainSlotsAndRefusesWithContainerOpen() throws Exception {
        Example game = new Example(Set.of(), dir);
        game.run("/tabular grantTab Dev 1");
        fillHotbar(game);
        game.run("give dirt 10");
        game.run("open");
        game.run("click 1");
        // Slot 9 is now empty, the dirt sits in tab 0's slot 0 and tab 1 is current.
        assertEquals(List.of(AIR, "10 minecraft:dirt", 1), List.of(inv(game, 9), stored(game, 0, 0), cap(game).getCurrentTab()));
        List<TabButton> buttons = game.tabButtons();
        // Once tab 1 is current, f_93623_ is set on button 0 and clear on button 1.
        assertTrue(buttons.get(0).f_93623_ && !buttons.get(1).f_93623_);
        game.run("give diamond 3");
        game.run("click 0");
        // Returning to tab 0 brings the dirt back to slot 9, stores the diamonds as tab 1 slot 0
        // and empties tab 0's store.
        assertEquals(List.of("10 minecraft:dirt", "3 minecraft:diamond", AIR), List.of(inv(game, 9), stored(game, 1, 0), stored(game, 0, 0)));
        game.run("chest");
        // With a chest open the server refuses the switch: slot 9, slot 0 and the current tab are
        // all unchanged.
        assertTrue(game.run("click 1").contains("Unable to switch to tab 1."));
        assertEquals(List.of("10 minecraft:dirt", 0, "64 minecraft:stone"), List.of(inv(game, 9), cap(game).getCurrentTab(), inv(game, 0)));
        // The button flags stay as they were for tab 0, so a refused switch does not move the
        // highlight.
        assertTrue(game.tabButtons().get(1).f_93623_ && !game.tabButtons().get(0).f_93623_);
    }

    @Test
    void setTabNameRenamesTabs() throws Exception {
        Example game = new Example(Set.of(), dir);
        game.run("/tabular grantTab Dev 2");
        game.run("/tabular setTabName 1 minecraft:diamond");
        game.run("/tabular setTabName 2 Ores");
        // Naming index 2 fills the gap before it, so the untouched index 0 is written as "Tab 0".
        assertTrue(Files.readString(dir.resolve("config/tabular_client.toml")).contains("tabNames = [\"Tab 0\", \"minecraft:diamond\", \"Ores\"]"));
        String out = game.run("open");
        assertTrue(out.contains("button 1: icon minecraft:diamond") && out.contains("button 2: 'Ores'"), out);
    }

    @Test
    void adminCommandsChangeTabCountsWithFailureMessages() throws Exception {
        Example game = new Example(Set.of(), dir);
        // The player starts at 1, so granting 2 gives 3.
        assertTrue(game.run("/tabular grantTab Dev 2").contains("Granted 2 tab(s) to Dev. New tab count: 3"));
        assertTrue(game.run("/tabular setTabCount Dev 5").contains("Set Dev to 5 owned tab(s)."));
        // Setting the count it already has is reported rather than applied silently.
        assertTrue(game.run("/tabular setTabCount Dev 5").contains("Dev already has 5 tab(s)."));
        assertTrue(game.run("/tabular inspect Dev").contains("Dev: schema=3, ownedTabs=5, currentTab=0, storedTabs=5, yigdActive=false"));
        assertTrue(game.run("/tabular repair Dev").contains("Repair result for Dev: ok"));
        assertTrue(game.run("/tabular addTab").contains("Your tab count is now 6."));
        // addTab raises 5 to 6, then setNumberOfTabs sets the caller's own count to 2.
        assertTrue(game.run("/tabular setNumberOfTabs 2").contains("Your tab count is now 2."));
        assertEquals(2, cap(game).getOwnedTabCount());
        // The player-only compatibility commands refuse a console source.
        assertTrue(game.run("console /tabular addTab").contains("This compatibility command requires a player source."));
        // 2 + 100 = 102 is clamped to the default cap of 64.
        assertTrue(game.run("/tabular grantTab Dev 100").contains("New tab count: 64"));
        // A grant with no amount fails once the count is at the cap.
        assertTrue(game.run("/tabular grantTab Dev").contains("Dev is already at the tab cap."));
        assertEquals(64, cap(game).getOwnedTabCount());
    }

    @Test
    void pickupFillsInventoryThenHiddenTabAndRestoresTaggedItems() throws Exception {
        Example game = new Example(Set.of("yigd"), dir);
        game.run("/tabular grantTab Dev 1");
        fillHotbar(game);
        game.run("give diamond 3");
        game.run("die");
        fillHotbar(game);
        game.run("give dirt 1");
        // The claim finds the inventory full, so the 3 diamonds are dropped as overflow.
        assertTrue(game.run("claim").contains("claim overflow dropped: 3 minecraft:diamond"));
        game.run("open");
        game.run("click 1");
        game.run("die");
        game.run("pickup");
        // the diamond tagged for tab 0 slot 0 goes back there, though the inventory has room
        assertEquals(List.of("3 minecraft:diamond", AIR), List.of(stored(game, 0, 0), inv(game, 9)));
        game.run("pickup diamond 2");
        // An untagged pickup fills free main slot 9 first, and the tagged stack in tab 0 is left
        // alone.
        assertEquals(List.of("2 minecraft:diamond", "3 minecraft:diamond"), List.of(inv(game, 9), stored(game, 0, 0)));
        for (int i = 0; i < 26; i++) game.run("give torch 64");
        // 62 of the 70 diamonds top slot 9 up from 2 to 64, and the other 8 join tab 0 slot 0 (3 +
        // 8 = 11).
        assertTrue(game.run("pickup diamond 70").contains("picked up 70 of 70"));
        assertEquals(List.of("64 minecraft:diamond", "11 minecraft:diamond"), List.of(inv(game, 9), stored(game, 0, 0)));
        // No main slot or hidden tab holds a chest, so both stay on the ground.
        assertTrue(game.run("pickup chest 2").contains("picked up 0 of 2, 2 left on the ground"));
    }

    @Test
    void deathDropsHiddenTabsUnlessKeepInventory() throws Exception {
        // With dropTabsOnDeath on, a death normally spills hidden tabs.
        config("tabular_server.toml", "dropTabsOnDeath = true\n");
        Example game = new Example(Set.of(), dir);
        game.run("/tabular grantTab Dev 1");
        fillHotbar(game);
        game.run("give dirt 10");
        game.run("open");
        game.run("click 1");
        game.run("gamerule keepInventory true");
        // keepInventory overrides the setting: nothing is dropped and tab 0 keeps its dirt.
        assertFalse(game.run("die").contains("dropped"));
        assertEquals("10 minecraft:dirt", stored(game, 0, 0));
        game.run("gamerule keepInventory false");
        assertTrue(game.run("die").contains("dropped 10 minecraft:dirt"));
        assertTrue(cap(game).snapshotAllStoredTabs().isEmpty());
        // The hidden tab's dirt ends up as an item entity in the level, and the store is left
        // empty.
        assertTrue(game.server.level.entities.stream().anyMatch(e -> ((ItemEntity) e).m_32055_().toString().equals("10 minecraft:dirt")));
    }

    @Test
    void externalSnapshotHoldsEveryOwnedTab() throws Exception {
        Example game = new Example(Set.of(), dir);
        game.run("/tabular grantTab Dev 2");
        fillHotbar(game);
        game.run("give dirt 10");
        game.run("open");
        game.run("click 1");
        game.run("give diamond 3");
        String out = game.run("snapshot");
        assertTrue(out.contains("snapshot: owned tabs 3, current tab 1") && out.contains("tab 0: [0] 10 minecraft:dirt")
                && out.contains("tab 1 (current): [0] 3 minecraft:diamond"), out);
        TabularExternalSnapshotState.Snapshot snapshot = TabularExternalSnapshotState.latest();
        assertEquals(List.of(3, 1, 3), List.of(snapshot.ownedTabCount(), snapshot.currentTab(), snapshot.tabs().size()));
        assertTrue(snapshot.tabs().get(1).current() && !snapshot.tabs().get(0).current());
        assertEquals("3 minecraft:diamond", snapshot.tabs().get(1).stacks().get(0).toString());
        assertEquals("10 minecraft:dirt", snapshot.tabs().get(0).stacks().get(0).toString());
        // Tab 2 was never visited, yet the snapshot still gives it 27 stacks, all empty.
        assertEquals(27, snapshot.tabs().get(2).stacks().size());
        assertTrue(snapshot.tabs().get(2).stacks().stream().allMatch(ItemStack::m_41619_));
    }

    @Test
    void masterTabsHoldToBuyAndSwitchHook() throws Exception {
        // 500 ms is how long the buy button must be held.
        config("tabular_server.toml", "masterPurchaseHoldDurationMs = 500\n");
        Example game = new Example(Set.of("master_tabs"), dir);
        game.run("/tabular grantTab Dev 2");
        game.run("category on");
        game.run("xp 20");
        game.run("open");
        // Before the purchase, button 1 has f_93623_ clear.
        assertFalse(game.tabButtons().get(1).f_93623_);
        String out = game.run("hold 1");
        // at about 60 frames a second the hold lasts the configured time, less at most one tick
        Matcher held = Pattern.compile("tab 1 unlocked after \\d+ frame\\(s\\), (\\d+) ms").matcher(out);
        // 450 is 500 less one 50 ms tick.
        assertTrue(held.find() && Integer.parseInt(held.group(1)) >= 450, out);
        // The tooltip lines give the name, the hold hint and the cost, and the colour code is
        // checked as text.
        assertTrue(out.contains("tooltip Tabular Expansion") && out.contains("tooltip  \u00bb Hold to unlock")
                && out.contains("tooltip  \u00bb Cost: 5 XP Levels") && out.contains("#FF5CD65C"), out);
        // Only tab 1 is unlocked by the purchase; tab 2 stays locked.
        assertTrue(game.tabButtons().get(1).f_93623_ && !game.tabButtons().get(2).f_93623_);
        assertTrue(TabularMasterHook.canUseCurrentCategoryTab(game.player, 1));
        game.run("click 1");
        // The click moves the category tab to 1 but leaves the capability's current tab at 0.
        assertEquals(List.of(1, 0), List.of(TabularMasterHook.getCurrentCategoryTab(game.player), cap(game).getCurrentTab()));
    }

    @Test
    void superiorLibProviderListsConsumesAndSettlesPickups() throws Exception {
        Example game = new Example(Set.of("superior_lib"), dir);
        game.run("/tabular grantTab Dev 1");
        fillHotbar(game);
        game.run("give dirt 10");
        game.run("give torch 7");
        game.run("open");
        game.run("click 1");
        game.run("give diamond 3");
        String out = game.run("stacks");
        // The provider lists only hidden tabs, naming stored tab 0 "Tab 1". The diamonds sit in
        // the current tab's main slots, so they are not listed.
        assertTrue(out.contains("tabular Tab 1 slot 0: 10 minecraft:dirt") && out.contains("tabular Tab 1 slot 1: 7 minecraft:torch")
                && !out.contains("diamond"), out);
        // Asking 11 from a stack of 10 fails and leaves the stack whole.
        assertTrue(game.run("consume 0 0 11").contains("tabular consume: false"));
        assertEquals("10 minecraft:dirt", stored(game, 0, 0));
        // Consuming the exact count of 7 succeeds and empties that stored slot.
        assertTrue(game.run("consume 0 1 7").contains("tabular consume: true"));
        assertEquals(AIR, stored(game, 0, 1));
        for (int i = 0; i < 26; i++) game.run("give stone 64");
        // The main slots are full, so the dirt merges into the hidden tab that holds dirt (10 + 5
        // = 15) and no entity is left.
        assertTrue(game.run("pickup dirt 5").contains("picked up 5 of 5"));
        assertEquals("15 minecraft:dirt", stored(game, 0, 0));
        assertTrue(game.server.level.entities.isEmpty());
    }

    @Test
    void yigdGraveKeepsHiddenTabsAndClaimRestoresExactSlots() throws Exception {
        Example game = new Example(Set.of("yigd"), dir);
        game.run("/tabular grantTab Dev 2");
        fillHotbar(game);
        game.run("give dirt 10");
        game.run("give torch 7 soulbound");
        game.run("open");
        game.run("click 1");
        game.run("give diamond 3");
        game.run("die");
        // the dirt went into the grave, the soulbound torch came back to its exact tab slot
        assertEquals(List.of(AIR, "7 minecraft:torch {Soulbound=1b}", AIR), List.of(stored(game, 0, 0), stored(game, 0, 1), inv(game, 9)));
        game.run("open");
        game.run("click 0");
        // The claim reports 3 owned tabs with tab 1 current.
        assertTrue(game.run("claim").contains("claimed: owned tabs 3, current tab 1"));
        assertEquals(List.of("10 minecraft:dirt", "7 minecraft:torch {Soulbound=1b}"), List.of(stored(game, 0, 0), stored(game, 0, 1)));
        ItemStack diamond = game.player.m_150109_().m_8020_(9);
        // Diamonds from a non-current tab come back to slot 9 carrying their tab index and slot as
        // restore metadata.
        assertTrue(diamond.toString().startsWith("3 minecraft:diamond") && TabularRestoreMetadata.isTabRestore(diamond));
        assertEquals(List.of(1, 0), List.of(TabularRestoreMetadata.getTabIndex(diamond), TabularRestoreMetadata.getTabSlot(diamond)));
        game.run("relog");
        // After relog, slot 9 reads plain "3 minecraft:diamond", with no tag left in its string
        // form.
        assertEquals("3 minecraft:diamond", inv(game, 9));
    }

    @Test
    void yigdCuriosSoulboundReplayedAfterDelay() throws Exception {
        Example game = new Example(Set.of("yigd", "curios"), dir);
        game.run("equip ring 1 diamond soulbound");
        game.run("die");
        // Straight after death the soulbound ring slot is still empty.
        assertTrue(game.run("curios").contains("ring 1: 0 minecraft:air"));
        game.run("tick 1");
        // One tick later the ring is back in its slot, and neither main slot 0 nor slot 9 got it.
        assertTrue(game.run("curios").contains("ring 1: 1 minecraft:diamond {Soulbound=1b}\n"));
        assertEquals(List.of(AIR, AIR), List.of(inv(game, 0), inv(game, 9)));
    }

    @Test
    void dankTakesPickupNothingElseTook() throws Exception {
        Example game = new Example(Set.of("dankstorage"), dir);
        game.run("/tabular grantTab Dev 1");
        fillHotbar(game);
        game.run("give dirt 4");
        game.run("open");
        game.run("click 1");
        game.run("give dankstorage:dank_1");
        for (int i = 0; i < 26; i++) game.run("give torch 64");
        game.run("pickup dirt 2");
        // The hidden tab that already holds dirt takes the 2 dirt first (4 + 2 = 6).
        assertEquals("6 minecraft:dirt", stored(game, 0, 0));
        // Diamonds match no tab, so the dank in slot 9 takes all 5.
        assertTrue(game.run("pickup diamond 5").contains("picked up 5 of 5"));
        ItemStack dank = game.player.m_150109_().m_8020_(9);
        assertEquals("5 minecraft:diamond", ItemStack.m_41712_(dank.m_41783_().m_128469_("Inventory").m_128437_("Items", 10).m_128728_(0)).toString());
        // The dank's Items list has one entry, so the 5 diamonds went in as a single stack.
        assertEquals(1, dank.m_41783_().m_128469_("Inventory").m_128437_("Items", 10).size());
    }

    private void config(String file, String text) throws Exception {
        // Creates the config folder first so a test can write a file before the harness makes it.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config").resolve(file), text);
    }

    private static void fillHotbar(Example game) {
        // Nine full stone stacks take the hotbar, so the next give lands in slot 9.
        for (int i = 0; i < 9; i++) game.run("give stone 64");
    }

    private static TabsCapability cap(Example game) {
        // resolve().get() throws if the player has no capability, which fails the test early.
        return TabsCapability.get(game.player).resolve().get();
    }

    private static String inv(Example game, int slot) {
        // Reads the slot through the player's m_150109_ and gives its string form.
        return game.player.m_150109_().m_8020_(slot).toString();
    }

    private static String stored(Example game, int tab, int slot) {
        // Tabs with nothing stored are missing from the snapshot map, hence the null check.
        List<ItemStack> stacks = cap(game).snapshotAllStoredTabs().get(tab);
        return stacks == null ? AIR : stacks.get(slot).toString();
    }
}
