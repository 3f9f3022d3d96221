/*
 * Ties the tabs capability to the player's lifecycle. It is attached to every player under
 * tabular:tabs. On login and respawn it is repaired, scrubbed of restore metadata and sent to the
 * client in full. On death the contents of other owned tabs join the drops, unless Yigd is active,
 * the config disables it, or game rule f_46133_ is set. Clone copies the old player's capability
 * into the new one, and each server end tick processes pending respawn Curios restores.
 */
package sylerel.tabular;

import sylerel.tabular.compat.CompatHooks;
import sylerel.tabular.net.Net;
import sylerel.tabular.server.TabularConfigServer;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ForgeEvents {

    @SubscribeEvent
    public static void attachToPlayer(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player player) {
            event.addCapability(new ResourceLocation("tabular", "tabs"),
                new TabsCapability.Provider(player));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            TabsCapability.get(serverPlayer).ifPresent(cap -> {
                // Repair runs before the scrub and the sync, so the client receives the repaired
                // state.
                cap.validateAndRepair();
                cap.scrubRestoreMetadata(serverPlayer);
                Net.sendFullState(serverPlayer);
            });
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.isCanceled()) return;

        if (CompatHooks.isYigdActive()) return;
        if (!TabularConfigServer.isDropTabsOnDeathEnabled()) return;

        // When the level's boolean game rule GameRules.f_46133_ is true, no tab contents are
        // dropped.
        if (player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return;

        TabsCapability.get(player).ifPresent(cap -> {
            // Each drained stack is spawned as a copy at the player's position and added to the
            // event's drop list.
            List<ItemStack> stacks = cap.drainOtherOwnedTabs();
            Vec3 pos = player.m_20182_();
            for (ItemStack stack : stacks) {
                event.getDrops().add(new ItemEntity(
                    player.m_9236_(), pos.f_82479_, pos.f_82480_, pos.f_82481_, stack.m_41777_()));
            }
        });
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        Player originalPlayer = event.getOriginal();
        Player newPlayer = event.getEntity();
        // The dead player's capabilities are invalidated, so without reviveCaps the lookup below
        // would find nothing. They are invalidated again once the copy is done.
        originalPlayer.reviveCaps();
        // Copies only when both players expose the capability; otherwise the new one keeps its
        // defaults.
        TabsCapability.get(newPlayer).ifPresent(newCap ->
            TabsCapability.get(originalPlayer).ifPresent(newCap::cloneFrom));
        originalPlayer.invalidateCaps();
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            TabsCapability.get(serverPlayer).ifPresent(cap -> {
                cap.validateAndRepair();
                cap.scrubRestoreMetadata(serverPlayer);
                Net.sendFullState(serverPlayer);
            });
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Filtering on END and on the logical server makes the restore tick run once per server
        // tick.
        if (event.phase == TickEvent.Phase.END && event.side == LogicalSide.SERVER) {
            TabsCapability.get(event.player).ifPresent(cap -> cap.tickPendingRespawnCuriosRestores(event.player));
        }
    }
}
