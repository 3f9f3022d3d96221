/*
 * Reroutes server-side item pickups after every other listener has run. The picked-up stack first
 * goes through restore metadata (a Curios restore, then an exact tab slot), then into the player's
 * item handler, then into the tab that the capability resolves for the item. SuperiorLib
 * arbitration and a Dank Storage fallback come after that. Each stage passes its leftover stack to
 * the next. How much was taken is always measured against an untouched copy named original. Only
 * when something was inserted does applyPickupResult cancel the event and shrink or remove the
 * entity.
 */
package sylerel.tabular;

import sylerel.tabular.compat.CompatHooks;
import sylerel.tabular.compat.curios.CuriosPickupRestore;
import sylerel.tabular.compat.dank.DankStoragePickupBridge;
import sylerel.tabular.compat.superiorlib.SuperiorLibPickupPolicyBridge;
import sylerel.tabular.server.TabularConfigServer;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AutoPickupEvent {

    /**
     * LOWEST priority means any earlier listener has already had its chance to cancel, and the
     * check below then leaves such pickups alone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerItemPickup(EntityItemPickupEvent event) {
        if (event.isCanceled()) return;

        ItemEntity itemEntity = event.getItem();
        ItemStack stack = itemEntity.m_32055_();
        Player player = event.getEntity();
        Level level = player.m_9236_();

        if (level.m_5776_() || stack.m_41619_() || player.m_5833_()) return;

        TabsCapability.get(player).ifPresent(cap -> {
            // original is a copy, so later routing never changes the entity's own stack before
            // applyPickupResult decides. A second copy is handed to the restore step so that it
            // can consume it.
            ItemStack original = stack.m_41777_();
            ItemStack remainder = tryRestoreTaggedPickup(player, cap, original.m_41777_());
            if (!remainder.m_41619_()) {
                // The sort is refreshed so that resolveTabForItem works from current data.
                cap.updateItemSort();
                int targetTab = cap.resolveTabForItem(remainder.m_41720_());
                int routeOriginal = remainder.m_41613_();
                remainder = insertIntoPlayerInventory(player, remainder);
                // The tab is remembered only when the target is the current tab and the inventory
                // took at least one item. For example, 10 routed with 4 left gives 4 < 10. The
                // item comes from the entity's stack, not from remainder.
                if (targetTab == cap.getCurrentTab() && remainder.m_41613_() < routeOriginal) {
                    cap.rememberItemTab(stack.m_41720_(), targetTab);
                }

                // When the target is the current tab, whatever the inventory could not hold stays
                // in remainder and is not sent to any tab.
                if (!remainder.m_41619_() && targetTab != cap.getCurrentTab()) {
                    remainder = cap.insertIntoTab(targetTab, remainder);
                }
            }

            SuperiorLibPickupPolicyBridge.Result superiorLibResult =
                SuperiorLibPickupPolicyBridge.arbitrate(
                    event,
                    original,
                    remainder,
                    candidate -> insertIntoPlayerInventory(player, candidate)
                );
            // HANDLED returns before applyPickupResult, so the event and the entity stay as the
            // bridge left them.
            if (superiorLibResult == SuperiorLibPickupPolicyBridge.Result.HANDLED) return;

            // The Dank fallback runs only when the bridge is unavailable and nothing was inserted
            // so far. It starts again from original rather than from remainder.
            if (superiorLibResult == SuperiorLibPickupPolicyBridge.Result.UNAVAILABLE
                && insertedCount(original, remainder) == 0) {
                remainder = DankStoragePickupBridge.tryPickup(
                    player,
                    original,
                    candidate -> insertIntoPlayerInventory(player, candidate)
                );
            }

            applyPickupResult(event, player, itemEntity, original.m_41613_(), remainder);
        });
    }

    /**
     * Returns the stack unchanged when it has no restore metadata. A Curios restore is tried only
     * with the mod loaded and the config enabled. A tab restore targets the exact index and slot
     * stored on the stack. Any leftover that still carries metadata is replaced by copyClean, so
     * the tags do not follow it into normal routing.
     */
    private static ItemStack tryRestoreTaggedPickup(Player player, TabsCapability cap,
        ItemStack stack) {
        if (!TabularRestoreMetadata.hasRestoreMetadata(stack)) return stack;

        ItemStack remainder = stack;
        if (TabularRestoreMetadata.isCuriosRestore(remainder) && CompatHooks.isCuriosLoaded()
            && TabularConfigServer.isCuriosOverflowPickupRestoreEnabled()) {
            remainder = CuriosPickupRestore.tryRestore(player, remainder);
        }

        if (!remainder.m_41619_() && TabularRestoreMetadata.isTabRestore(remainder)) {
            int tabIndex = TabularRestoreMetadata.getTabIndex(remainder);
            int tabSlot = TabularRestoreMetadata.getTabSlot(remainder);
            remainder = cap.restoreExactToTabSlot(player, tabIndex, tabSlot, remainder);
        }

        if (!remainder.m_41619_() && TabularRestoreMetadata.hasRestoreMetadata(remainder)) {
            return TabularRestoreMetadata.copyClean(remainder);
        }
        return remainder;
    }

    /**
     * Only slots 0 to 35 are tried. When there is no item handler, or the stack passes m_41619_,
     * the caller's own instance comes back rather than a copy.
     */
    private static ItemStack insertIntoPlayerInventory(Player player, ItemStack stack) {
        IItemHandler inv = player.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (inv == null || stack.m_41619_()) return stack;

        // Top up existing stacks first (hotbar, then main), then fill empty slots in the same order
        ItemStack remainder = stack.m_41777_();
        for (int s = 0; s < 9 && !remainder.m_41619_(); s++) {
            if (!inv.getStackInSlot(s).m_41619_()) {
                remainder = inv.insertItem(s, remainder, false);
            }
        }
        for (int s = 9; s < 36 && !remainder.m_41619_(); s++) {
            if (!inv.getStackInSlot(s).m_41619_()) {
                remainder = inv.insertItem(s, remainder, false);
            }
        }
        for (int s = 0; s < 9 && !remainder.m_41619_(); s++) {
            if (inv.getStackInSlot(s).m_41619_()) {
                remainder = inv.insertItem(s, remainder, false);
            }
        }
        for (int s = 9; s < 36 && !remainder.m_41619_(); s++) {
            if (inv.getStackInSlot(s).m_41619_()) {
                remainder = inv.insertItem(s, remainder, false);
            }
        }
        return remainder;
    }

    /**
     * inserted is originalCount minus the leftover count. For example, 64 with 20 left gives 44,
     * which is passed to m_7938_; the entity then holds the 20 and the event is canceled. With
     * nothing inserted, the event is left as it was.
     */
    private static void applyPickupResult(EntityItemPickupEvent event, Player player,
        ItemEntity itemEntity, int originalCount, ItemStack remainder) {
        int inserted = originalCount - remainder.m_41613_();
        if (inserted <= 0) return;

        player.m_7938_(itemEntity, inserted);
        if (remainder.m_41619_()) {
            itemEntity.m_146870_();
        } else {
            itemEntity.m_32045_(remainder);
        }
        event.setCanceled(true);
    }

    private static int insertedCount(ItemStack original, ItemStack remainder) {
        // Clamped at zero, so a leftover larger than the original never yields a negative count.
        return Math.max(0, original.m_41613_() - remainder.m_41613_());
    }
}
