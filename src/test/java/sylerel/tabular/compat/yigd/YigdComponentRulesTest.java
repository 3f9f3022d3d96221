/*
 * Checks a tab-aware YIGD grave component inside an Example game built with the named mods and a
 * JUnit temporary folder. The first test captures two items from tab 2 and marks one of them KEEP.
 * It then checks three things: an NBT save and load keeps the current tab, stacks and rules;
 * merging another component into a target stacks items and returns what does not fit; and
 * filtering by drop rule keeps only matching items along with the current tab. The second test
 * puts a Curios component built from unusable data into a kept inventory and checks that nothing
 * is extracted from it and that it stays in place.
 */
package sylerel.tabular.compat.yigd;

import static org.junit.jupiter.api.Assertions.*;

import com.b1n_ry.yigd.compat.CompatComponent;
import com.b1n_ry.yigd.compat.CuriosCompat;
import com.b1n_ry.yigd.components.InventoryComponent;
import com.b1n_ry.yigd.components.RespawnComponent;
import com.b1n_ry.yigd.data.GraveItem;
import com.b1n_ry.yigd.util.DropRule;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sylerel.tabular.TabsCapability;
import sylerel.tabular.example.Example;

class YigdComponentRulesTest {
    /**
     * JUnit injects a fresh temporary directory for each test, which is then passed to Example.
     */
    @TempDir
    Path dir;

    private static ItemStack stack(String id, int count) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)), count);
    }

    /**
     * Builds a 27-slot tab from triples of slot, item id and count, e.g. tab(0, "stone", 60) puts
     * 60 stone in slot 0. Slots not named keep the empty grave item, and each filled slot gets
     * PUT_IN_GRAVE. An argument count that is not a multiple of three throws
     * ArrayIndexOutOfBoundsException on the last partial triple.
     */
    private static NonNullList<GraveItem> tab(Object... slotIdCount) {
        NonNullList<GraveItem> items = NonNullList.m_122780_(27, InventoryComponent.EMPTY_GRAVE_ITEM);
        for (int i = 0; i < slotIdCount.length; i += 3) {
            items.set((int) slotIdCount[i], new GraveItem(stack((String) slotIdCount[i + 1], (int) slotIdCount[i + 2]), DropRule.PUT_IN_GRAVE));
        }
        return items;
    }

    /**
     * Turns each grave item into its stack text followed by its rule, such as "10 minecraft:stone
     * KEEP", so whole lists compare with one assertEquals.
     */
    private static List<String> items(TabularYigdComponent component) {
        return component.getAsGraveItemList().stream().map(g -> g.stack + " " + g.dropRule).toList();
    }

    @Test // NBT round trip, merge into a grave component with overflow, and drop-rule filtering
    void yigdComponentRoundTripMergeAndFilter() throws Exception {
        Example game = new Example(Set.of("yigd"), dir);
        TabsCapability cap = TabsCapability.get(game.player).resolve().get();
        // Tab 2 is selected before inserting, so the component captured below is expected to
        // report current tab 2.
        game.run("/tabular setTabCount Dev 3");
        cap.switchToTabRequested(game.player, 2);
        cap.insertIntoTab(0, stack("diamond_sword", 1));
        cap.insertIntoTab(1, stack("stone", 10));
        TabularYigdComponent component = (TabularYigdComponent) new TabularYigdCompat().getNewComponent(game.player);
        // The asserts after the load expect this in-place change to the returned list to be part
        // of what the component saves.
        component.getAsGraveItemList().get(1).dropRule = DropRule.KEEP;

        CompoundTag saved = component.saveAdditional();
        TabularYigdComponent loaded = TabularYigdComponent.loadFromNbt(saved);
        assertEquals(2, loaded.getCurrentTab());
        assertEquals(List.of("1 minecraft:diamond_sword PUT_IN_GRAVE", "10 minecraft:stone KEEP"), items(loaded));
        // Saving the loaded copy must give a tag equal to the first one, so a single load neither
        // drops nor adds data.
        assertEquals(saved, loaded.saveAdditional());

        TabularYigdComponent target = new TabularYigdComponent(new TabularYigdInventory(0, Map.of(1, tab(0, "stone", 60, 1, "dirt", 1))));
        TabularYigdComponent incoming = new TabularYigdComponent(new TabularYigdInventory(0,
                Map.of(1, tab(0, "stone", 10, 1, "stone", 3, 2, "diamond", 2), 4, tab(26, "torch", 5))));
        // Expected outcome by slot: 60 + 10 stone fills slot 0 to 64 and returns 6; the 3 stone
        // meet dirt in slot 1 and come back whole; the diamonds take empty slot 2; and tab 4,
        // absent from the target, is taken over with its torches.
        List<String> overflow = target.merge(incoming, game.player).stream().map(g -> g.stack.toString()).toList();
        assertEquals(List.of("6 minecraft:stone", "3 minecraft:stone"), overflow);
        assertEquals(List.of("64 minecraft:stone PUT_IN_GRAVE", "1 minecraft:dirt PUT_IN_GRAVE", "2 minecraft:diamond PUT_IN_GRAVE",
                "5 minecraft:torch PUT_IN_GRAVE"), items(target));

        // Filtering the loaded copy for KEEP should leave only the stone and still carry current
        // tab 2. The DROP filter matches no item and should leave an empty list.
        TabularYigdComponent kept = (TabularYigdComponent) loaded.filterInv(rule -> rule == DropRule.KEEP);
        assertEquals(List.of("10 minecraft:stone KEEP"), items(kept));
        assertEquals(2, kept.getCurrentTab());
        assertTrue(((TabularYigdComponent) loaded.filterInv(rule -> rule == DropRule.DROP)).getAsGraveItemList().isEmpty());
    }

    @Test // a Curios component that cannot be read stays in the respawn inventory for YIGD to give back
    void unreadableCuriosComponentStaysForRespawn() throws Exception {
        Example game = new Example(Set.of("yigd", "curios"), dir);
        InventoryComponent soulbound = new InventoryComponent(game.player);
        // The raw cast gets a map of plain strings past the constructor's generic type, so the
        // component holds values that are not usable Curios slot data.
        CompatComponent<?> unreadable = new CuriosCompat.CuriosCompatComponent((Map) Map.of("ring", "no slots"));
        YigdCompatAccess.getModInventoryItems(soulbound).orElseThrow().put("curios", unreadable);
        // No restore stacks should come out of the unreadable component, and the very same object
        // must remain under "curios", neither replaced nor removed.
        assertTrue(YigdCompatAccess.extractRespawnCuriosRestoreStacks(new RespawnComponent(soulbound)).isEmpty());
        assertSame(unreadable, YigdCompatAccess.getModInventoryItems(soulbound).orElseThrow().get("curios"));
    }
}
