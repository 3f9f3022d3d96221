/*
 * Runs before YIGD applies a respawn component. When YIGD is active, Curios is loaded and the
 * rescue option is on, it extracts Curios restore stacks from the component. It then queues them
 * on the player's TabsCapability for a deferred restore with retries, timed by the configured
 * delay and retry ticks. Nothing is queued when the player lacks the capability or nothing is
 * extracted.
 */
package sylerel.tabular.compat.yigd;

import sylerel.tabular.TabsCapability;
import sylerel.tabular.compat.CompatHooks;
import sylerel.tabular.server.TabularConfigServer;

import com.b1n_ry.yigd.components.RespawnComponent;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class TabularYigdRespawnHooks {
    private TabularYigdRespawnHooks() {}

    public static void beforeRespawnApply(RespawnComponent respawnComponent, ServerPlayer player) {
        if (!CompatHooks.isYigdActive() || !CompatHooks.isCuriosLoaded() || !TabularConfigServer.isYigdCuriosRespawnRescueEnabled()) {
            return;
        }

        TabsCapability.get(player).ifPresent(cap -> {
            List<ItemStack> extracted = YigdCompatAccess.extractRespawnCuriosRestoreStacks(respawnComponent);
            if (extracted.isEmpty()) {
                return;
            }

            cap.queuePendingRespawnCuriosRestores(
                    extracted,
                    TabularConfigServer.getYigdCuriosRespawnDelayTicks(),
                    TabularConfigServer.getYigdCuriosRespawnRetryTicks()
            );

            if (TabularConfigServer.isRecoveryConflictLoggingEnabled()) {
                System.out.println("[tabular] Queued " + extracted.size() + " Curios soulbound respawn item(s) for deferred restore for " + player.m_6302_() + ".");
            }
        });
    }
}
