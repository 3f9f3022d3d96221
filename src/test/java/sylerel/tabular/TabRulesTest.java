/*
 * Rule-level tests that call TabsCapability, its Provider, TabularRestoreMetadata and
 * TabularExactSlotRestore directly, next to harness commands. They cover switch refusal, lowering
 * counts, repair, NBT load with legacy migration, pickup overflow and command errors. A capability
 * is read either live from the player through cap or built apart through a new Provider and capOf,
 * so a deserialized state can be checked without replacing the player's own.
 */
package sylerel.tabular;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sylerel.tabular.example.Example;
import sylerel.tabular.net.Net;
import sylerel.tabular.server.TabularConfigServer;

class TabRulesTest {
    /**
     * Key of the tab data inside the player's serialized caps; it is used both to pull the saved
     * tag out and to inject a hand-built one.
     */
    private static final String KEY = "tabular:tabs";

    @TempDir
    Path dir;

    private static ItemStack stack(String id, int count) {
        // A bare id such as "dirt" falls in the minecraft namespace under ResourceLocation.
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)), count);
    }

    private static TabsCapability cap(Example game) {
        return TabsCapability.get(game.player).resolve().get();
    }

    private static TabsCapability capOf(TabsCapability.Provider provider) {
        // Asks with a null side, the same way the tests read a detached provider.
        return provider.getCapability(TabsCapability.CAPABILITY, null).resolve().get();
    }

    private static void assertStack(String expected, ItemStack actual) {
        assertEquals(expected, actual.toString());
    }

    @Test // refused with another container open and for an unowned tab; allowed after close
    void switchRefusedWhileContainerOpenOrTabNotOwned() throws Exception {
        Example game = new Example(Set.of(), dir);
        game.run("/tabular setTabCount Dev 3");
        game.run("open");
        game.run("chest");
        String out = game.run("click 1");
        assertTrue(out.contains("clicked button 1"), out);
        assertTrue(out.contains("[server] Unable to switch to tab 1."), out);
        // A direct request is refused too while the chest is open.
        assertFalse(cap(game).switchToTabRequested(game.player, 2));
        assertEquals(0, cap(game).getCurrentTab());
        game.run("close");
        // Tab 5 is past the three owned tabs (0 to 2), so the server refuses it even with no
        // container open.
        Net.sendSwitchRequestToServer(5);
        assertTrue(game.run("inv").contains("[server] Unable to switch to tab 5."));
        // A negative index is refused.
        assertFalse(cap(game).switchToTabRequested(game.player, -1));
        out = game.run("click 1");
        assertFalse(out.contains("Unable"), out);
        assertEquals(1, cap(game).getCurrentTab());
    }

    @Test // lowering the count below the current tab falls back to the last owned tab, nothing lost
    void loweringTabCountMovesToLastOwnedTab() throws Exception {
        Example game = new Example(Set.of(), dir);
        TabsCapability cap = cap(game);
        game.run("/tabular setTabCount Dev 3");
        // Slot 9 maps to stored index 0, slot 10 to 1 and slot 11 to 2 (main slot less 9).
        game.player.m_150109_().m_6836_(9, stack("dirt", 5));
        assertTrue(cap.switchToTabRequested(game.player, 1));
        game.player.m_150109_().m_6836_(10, stack("diamond", 3));
        assertTrue(cap.switchToTabRequested(game.player, 2));
        game.player.m_150109_().m_6836_(11, stack("stone", 7));
        assertTrue(game.run("/tabular setTabCount Dev 2").contains("Set Dev to 2 owned tab(s)."));
        assertEquals(2, cap.getOwnedTabCount());
        // The current tab 2 is no longer owned, so the current tab becomes the last owned one, 2 -
        // 1 = 1. Its diamonds return to slot 10 and slot 11 empties.
        assertEquals(1, cap.getCurrentTab());
        assertStack("3 minecraft:diamond", game.player.m_150109_().m_8020_(10));
        assertTrue(game.player.m_150109_().m_8020_(11).m_41619_());
        // Tab 2's stone stays stored at index 2 rather than being deleted.
        assertStack("7 minecraft:stone", cap.copyStoredTabStack(2, 2));
        assertStack("5 minecraft:dirt", cap.copyStoredTabStack(0, 0));
        // The lowered count also reaches the client.
        assertEquals(2, TabCounts.getClientTabCount());
    }

    @Test // load repairs a broken state; the summary names what a later repair fixed; "ok" when healthy
    void validateAndRepairNamesEachRepair() throws Exception {
        Example game = new Example(Set.of(), dir);
        CompoundTag broken = new CompoundTag();
        // A schema-2 tag with an owned count and current tab past the cap, plus one empty tab
        // entry.
        broken.m_128405_("schemaVersion", 2);
        broken.m_128405_("ownedTabCount", 100);
        broken.m_128405_("currTab", 80);
        ListTag tabs = new ListTag();
        tabs.add(new CompoundTag());
        broken.m_128365_("tabs", tabs);
        TabsCapability.Provider provider = new TabsCapability.Provider(game.player);
        provider.deserializeNBT(broken);
        TabsCapability cap = capOf(provider);
        // Load already clamps the tag: 100 becomes 64, the out-of-range 80 becomes 0 and the
        // schema is raised to 3. A later repair therefore finds nothing to fix.
        assertEquals("schema=3, ownedTabs=64, currentTab=0, storedTabs=64", cap.toDebugSummary());
        assertEquals("ok", cap.validateAndRepair());

        CompoundTag healthy = new CompoundTag();
        healthy.m_128405_("schemaVersion", 3);
        healthy.m_128405_("ownedTabCount", 5);
        healthy.m_128405_("currTab", 4);
        CompoundTag caps = new CompoundTag();
        caps.m_128365_(KEY, healthy);
        // Deserializing under KEY replaces the live player's tab state.
        game.player.deserializeCaps(caps);
        assertEquals("ok", cap(game).validateAndRepair());
        TabularConfigServer.CONFIG.maxTabsPerPlayer.set(2);
        // After the cap falls to 2, both fields need a fix: 5 owned becomes 2, and current 4
        // becomes 0. The stored count of 5 is kept.
        assertEquals("ownedTabCount, currentTab", cap(game).validateAndRepair());
        assertEquals("schema=3, ownedTabs=2, currentTab=0, storedTabs=5", cap(game).toDebugSummary());
        // The command repair now finds the state healthy.
        assertTrue(game.run("/tabular repair Dev").contains("Repair result for Dev: ok"));
    }

    @Test // serializeNBT -> deserializeNBT keeps owned, current and every stored stack; legacy tabN data migrates
    void nbtRoundTripAndLegacyMigration() throws Exception {
        Example game = new Example(Set.of(), dir);
        TabsCapability cap = cap(game);
        game.run("/tabular setTabCount Dev 3");
        ItemStack named = stack("stone", 5);
        named.m_41698_("display").m_128359_("Name", "Ore");
        // The copy leaves the original named stack free to compare against later.
        game.player.m_150109_().m_6836_(9, named.m_41777_());
        cap.switchToTabRequested(game.player, 1);
        game.player.m_150109_().m_6836_(35, stack("diamond_sword", 1));
        cap.switchToTabRequested(game.player, 2);
        // These are the player's live caps, taken while tab 2 is current.
        CompoundTag saved = game.player.serializeCaps().m_128469_(KEY);

        TabsCapability.Provider provider = new TabsCapability.Provider(game.player);
        provider.deserializeNBT(saved);
        TabsCapability loaded = capOf(provider);
        assertEquals(3, loaded.getOwnedTabCount());
        assertEquals(2, loaded.getCurrentTab());
        assertEquals(3, loaded.getStoredTabCount());
        // The loaded stack equals the named original, custom name included.
        assertTrue(ItemStack.m_150942_(named, loaded.copyStoredTabStack(0, 0)));
        assertEquals(5, loaded.copyStoredTabStack(0, 0).m_41613_());
        // The sword from slot 35 sits at stored index 26.
        assertStack("1 minecraft:diamond_sword", loaded.copyStoredTabStack(1, 26));
        assertEquals(cap.snapshotAllStoredTabs().keySet(), loaded.snapshotAllStoredTabs().keySet());

        CompoundTag legacy = new CompoundTag();
        legacy.m_128405_("currTab", 2);
        // Legacy data has one tabN tag per tab and no owned count.
        legacy.m_128365_("tab0", legacyTab("minecraft:stone", 0, 5));
        legacy.m_128365_("tab2", legacyTab("minecraft:dirt", 3, 9));
        TabsCapability.Provider migrated = new TabsCapability.Provider(game.player);
        migrated.deserializeNBT(legacy);
        TabsCapability old = capOf(migrated);
        // Owned tabs come out as 3 with current tab 2, yet only keys 0 and 2 hold stores.
        assertEquals("schema=3, ownedTabs=3, currentTab=2, storedTabs=3", old.toDebugSummary());
        assertEquals(Set.of(0, 2), old.snapshotAllStoredTabs().keySet());
        assertStack("5 minecraft:stone", old.snapshotAllStoredTabs().get(0).get(0));
        assertStack("9 minecraft:dirt", old.snapshotAllStoredTabs().get(2).get(3));
    }

    private static CompoundTag legacyTab(String id, int slot, int count) {
        // One item entry in the old list form, with a byte Count and an explicit Slot.
        CompoundTag item = new CompoundTag();
        item.m_128405_("Slot", slot);
        item.m_128359_("id", id);
        item.m_128344_("Count", (byte) count);
        ListTag items = new ListTag();
        items.add(item);
        CompoundTag tab = new CompoundTag();
        tab.m_128365_("Items", items);
        // Size 27 matches the 27 main slots a tab stores.
        tab.m_128405_("Size", 27);
        return tab;
    }

    @Test // full inventory: overflow to the hidden tab holding the item, else left on the ground; exact-slot restore
    void pickupOverflowAndExactSlotRestore() throws Exception {
        Example game = new Example(Set.of(), dir);
        TabsCapability cap = cap(game);
        game.run("/tabular setTabCount Dev 2");
        cap.switchToTabRequested(game.player, 1);
        // Tab 1 is given a diamond in slot 9, which becomes its stored slot 0.
        game.player.m_150109_().m_6836_(9, stack("diamond", 1));
        cap.switchToTabRequested(game.player, 0);
        // Filling all 36 main slots forces every pickup down the overflow path.
        for (int slot = 0; slot < 36; slot++) game.player.m_150109_().m_6836_(slot, stack("diamond_sword", 1));

        ItemStack tagged = stack("stone", 5);
        TabularRestoreMetadata.applyTab(tagged, 1, 4);
        game.server.level.entities.add(new ItemEntity(game.server.level, 0, 64, 0, tagged));
        // The stack tagged for tab 1 slot 4 is stored at exactly that slot.
        assertTrue(game.run("pickup").contains("picked up 5 of 5"));
        assertStack("5 minecraft:stone", cap.copyStoredTabStack(1, 4));
        assertFalse(cap.copyStoredTabStack(1, 4).m_41782_());
        ItemStack plain = stack("dirt", 1);
        assertFalse(TabularRestoreMetadata.isTabRestore(plain) || TabularRestoreMetadata.hasRestoreMetadata(plain));

        assertTrue(game.run("pickup diamond 10").contains("picked up 10 of 10"));
        // The untagged diamonds join tab 1, which already holds diamonds (1 + 10 = 11).
        assertStack("11 minecraft:diamond", cap.copyStoredTabStack(1, 0));

        ItemEntity dirt = new ItemEntity(game.server.level, 0, 64, 0, stack("dirt", 5));
        game.server.level.entities.add(dirt);
        // No tab holds dirt, so the event is not cancelled and the entity stays alive with all 5.
        assertFalse(MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(game.player, dirt)));
        assertTrue(dirt.m_6084_());
        assertStack("5 minecraft:dirt", dirt.m_32055_());

        List<ItemStack> sunk = new ArrayList<>();
        // An empty target passes the whole incoming stack to the sink and returns empty.
        assertTrue(TabularExactSlotRestore.restore(ItemStack.f_41583_, stack("stone", 5), sunk::add).m_41619_());
        assertStack("5 minecraft:stone", sunk.get(0));
        // 60 + 10 = 70: the sink gets a full 64 and the 6 left over come back.
        assertStack("6 minecraft:stone", TabularExactSlotRestore.restore(stack("stone", 60), stack("stone", 10), sunk::add));
        assertStack("64 minecraft:stone", sunk.get(1));
        ItemStack other = stack("stone", 5);
        // A different item returns the very same incoming instance and adds nothing to the sink.
        assertSame(other, TabularExactSlotRestore.restore(stack("dirt", 1), other, sunk::add));
        assertEquals(2, sunk.size());
    }

    @Test // failure messages of the admin and compatibility commands, and syntax errors
    void commandFailureMessages() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // A cap of 2 lets a single grant reach it.
        Files.writeString(dir.resolve("config/tabular_server.toml"), "maxTabsPerPlayer = 2\n");
        Example game = new Example(Set.of(), dir);
        // With no amount given, grantTab grants 1.
        assertTrue(game.run("/tabular grantTab Dev").contains("Granted 1 tab(s) to Dev. New tab count: 2"));
        assertTrue(game.run("/tabular grantTab Dev 3").contains("error: Dev is already at the tab cap."));
        assertTrue(game.run("console /tabular setNumberOfTabs 1").contains("error: This compatibility command requires a player source."));
        // The count argument's lower bound of 1 is enforced by the parser before the command runs.
        assertTrue(game.run("/tabular setTabCount Dev 0").contains("error: Integer must not be less than 1, found 0"));
        assertTrue(game.run("/tabular grantTab Nobody").contains("error: No player was found"));
        // None of the failed commands changed the count.
        assertEquals(2, cap(game).getOwnedTabCount());
    }
}
