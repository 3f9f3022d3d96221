/*
 * Tests Tabular's compat paths through Example with only the named mods marked loaded. It covers
 * the superior_lib additional inventory provider, queued Curios restores under yigd and curios,
 * and the Master Tabs bridge when Master Tabs is absent.
 */
package sylerel.tabular;

import static org.junit.jupiter.api.Assertions.*;

import com.superior.lib.api.inventory.additional.AdditionalInventoryProvider;
import com.superior.lib.api.inventory.additional.AdditionalInventoryRegistry;
import com.superior.lib.api.inventory.additional.InventoryConsumeRequest;
import com.superior.lib.api.inventory.additional.InventorySlotRef;
import com.superior.lib.api.inventory.additional.InventorySourceDescriptor;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sylerel.tabular.compat.mastertabs.MasterTabsCompatBridge;
import sylerel.tabular.example.Example;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

class CompatRulesTest {
    @TempDir
    Path dir;

    private static ItemStack stack(String id, int count) {
        // A bare id such as torch takes the default minecraft namespace.
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)), count);
    }

    private static InventoryConsumeRequest req(String provider, int tab, int slot, int count) {
        return new InventoryConsumeRequest(new InventorySlotRef(provider, tab, slot), count);
    }

    @Test // consume is all-or-nothing, sums requests per slot, ignores other providers; views list hidden tabs only
    void superiorLibProviderConsumeAndViews() throws Exception {
        Example game = new Example(Set.of("superior_lib"), dir);
        TabsCapability cap = TabsCapability.get(game.player).resolve().get();
        game.run("/tabular setTabCount Dev 3");
        // The torch in slot 9 is outside the tabs and must not appear among the provider's views.
        game.player.m_150109_().m_6836_(9, stack("torch", 8));
        cap.insertIntoTab(1, stack("stone", 15));
        cap.insertIntoTab(1, stack("dirt", 5));
        cap.insertIntoTab(2, stack("diamond", 4));
        AdditionalInventoryProvider provider = AdditionalInventoryRegistry.getProviders().stream()
                .filter(p -> p.providerId().equals("tabular")).findFirst().orElseThrow();

        // Tab 0 is current, so only the stored tabs 1 and 2 are listed. describeSources names them
        // Tab 2 and Tab 3.
        assertEquals(List.of("1/0 15 minecraft:stone", "1/1 5 minecraft:dirt", "2/0 4 minecraft:diamond"),
                provider.getAdditionalStacks(game.player).stream()
                        .map(v -> v.slot().containerIndex() + "/" + v.slot().slotIndex() + " " + v.stack()).toList());
        assertEquals(List.of("Tab 2", "Tab 3"), provider.describeSources(game.player).stream().map(InventorySourceDescriptor::displayName).toList());

        // Tab 2 slot 0 holds only 4 diamonds, so a request for 5 fails the whole call. The valid
        // stone request is not applied either.
        assertFalse(provider.consume(game.player, List.of(req("tabular", 1, 0, 5), req("tabular", 2, 0, 5))));
        assertEquals(15, cap.copyStoredTabStack(1, 0).m_41613_());
        // Two requests on one slot are summed: 10 + 10 = 20 exceeds 15 and fails, while 7 + 7 = 14
        // fits and leaves 1.
        assertFalse(provider.consume(game.player, List.of(req("tabular", 1, 0, 10), req("tabular", 1, 0, 10))));
        assertTrue(provider.consume(game.player, List.of(req("tabular", 1, 0, 7), req("tabular", 1, 0, 7))));
        assertEquals(1, cap.copyStoredTabStack(1, 0).m_41613_());
        // The request for provider other is ignored even at 100. Dirt goes from 5 to 3, and the
        // diamonds stay at 4 because the failed calls took nothing.
        assertTrue(provider.consume(game.player, List.of(req("other", 1, 1, 100), req("tabular", 1, 1, 2))));
        assertEquals(3, cap.copyStoredTabStack(1, 1).m_41613_());
        assertEquals(4, cap.copyStoredTabStack(2, 0).m_41613_());
    }

    @Test // queued Curios restores wait out the delay, retry an occupied slot, then fall back to inventory or ground
    void curiosRespawnQueue() throws Exception {
        Example game = new Example(Set.of("yigd", "curios"), dir);
        TabsCapability cap = TabsCapability.get(game.player).resolve().get();
        IDynamicStackHandler rings = CuriosApi.getCuriosInventory(game.player).resolve().orElseThrow().getCurios().get("ring").getStacks();
        ItemStack ring = stack("diamond", 1);
        // Marks the diamond as a Curios restore for ring slot 0.
        TabularRestoreMetadata.applyCurios(ring, "ring", 0, false);
        // Queued with 3 and 2: it is still absent after two ticks and placed on the third.
        cap.queuePendingRespawnCuriosRestores(List.of(ring), 3, 2);
        game.run("tick 2");
        assertTrue(rings.getStackInSlot(0).m_41619_());
        game.run("tick");
        assertEquals("1 minecraft:diamond", rings.getStackInSlot(0).toString());

        rings.setStackInSlot(1, stack("diamond_sword", 1));
        ItemStack blocked = stack("stone", 3);
        TabularRestoreMetadata.applyCurios(blocked, "ring", 1, false);
        // Ring slot 1 already holds a sword. Queued with 1 and 2, the stone is nowhere after two
        // ticks and reaches slot 0 on the third, and the sword stays.
        cap.queuePendingRespawnCuriosRestores(List.of(blocked), 1, 2);
        game.run("tick 2");
        assertTrue(game.player.m_150109_().m_8020_(0).m_41619_());
        game.run("tick");
        assertEquals("3 minecraft:stone", game.player.m_150109_().m_8020_(0).toString());
        assertEquals("1 minecraft:diamond_sword", rings.getStackInSlot(1).toString());

        // Every slot from 0 to 35 is filled, so the inventory fallback has no room. Queued with 1
        // and 0, the stone falls to the ground after one tick and keeps its Curios restore marking
        // for ring.
        for (int slot = 0; slot < 36; slot++) game.player.m_150109_().m_6836_(slot, stack("diamond_sword", 1));
        cap.queuePendingRespawnCuriosRestores(List.of(blocked), 1, 0);
        game.run("tick");
        ItemStack dropped = game.server.level.entities.stream().map(e -> ((ItemEntity) e).m_32055_()).findFirst().orElseThrow();
        assertEquals(3, dropped.m_41613_());
        assertTrue(TabularRestoreMetadata.isCuriosRestore(dropped));
        assertEquals("ring", TabularRestoreMetadata.getCuriosSlot(dropped));
    }

    @Test // without Master Tabs loaded the bridge gives the neutral answers even if the hook class is present
    void masterTabsBridgeWithoutMasterTabs() throws Exception {
        Example game = new Example(Set.of(), dir);
        // Sets category view through the hook, which the bridge still ignores because Master Tabs
        // is not in the loaded set.
        game.run("category on");
        // Neutral answers: switch 0, no purchase, not category view, any tab usable, current tab 0
        // and a purchase cost of 5.
        assertEquals(0, MasterTabsCompatBridge.handleSwitchRequest(game.player, 1));
        assertFalse(MasterTabsCompatBridge.handlePurchaseRequest(game.player, 1));
        assertFalse(MasterTabsCompatBridge.isMasterCategoryView(game.client.f_91074_));
        assertTrue(MasterTabsCompatBridge.canUseCurrentCategoryTab(game.client.f_91074_, 3));
        assertFalse(MasterTabsCompatBridge.canPurchaseCurrentCategoryTab(game.client.f_91074_, 1));
        assertEquals(0, MasterTabsCompatBridge.getCurrentCategoryTab(game.client.f_91074_));
        assertEquals(5, MasterTabsCompatBridge.getCurrentCategoryTabPurchaseCost(game.client.f_91074_));
    }
}
