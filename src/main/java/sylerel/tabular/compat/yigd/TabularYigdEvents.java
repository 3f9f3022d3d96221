/*
 * Forge event handlers that tie Tabular into YIGD. When the server config allows it, compat
 * loading registers TabularYigdCompat. Before soulbound handling, the old player's tab state is
 * copied to the new player and repaired, and the respawn component's soulbound inventory is marked
 * for overflow restore. On an allowed grave claim, the claimer is switched to the tab recorded in
 * the grave.
 */
package sylerel.tabular.compat.yigd;

import sylerel.tabular.TabsCapability;
import sylerel.tabular.server.TabularConfigServer;

import com.b1n_ry.yigd.data.DeathInfoManager;
import com.b1n_ry.yigd.events.BeforeSoulboundEvent;
import com.b1n_ry.yigd.events.GraveClaimEvent;
import com.b1n_ry.yigd.events.LoadModCompatEvent;

import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class TabularYigdEvents {
    @SubscribeEvent
    public void onLoadModCompat(LoadModCompatEvent event) {
        if (TabularConfigServer.isYigdCompatEnabled()) {
            event.addModCompat(new TabularYigdCompat());
        }
    }

    /**
     * HIGHEST priority runs the tab copy and repair before lower-priority listeners of this event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onBeforeSoulbound(BeforeSoulboundEvent event) {
        TabsCapability.get(event.getNewPlayer()).ifPresent(newCap ->
                TabsCapability.get(event.getOldPlayer()).ifPresent(newCap::cloneFrom)
        );

        TabsCapability.get(event.getNewPlayer()).ifPresent(TabsCapability::validateAndRepair);

        DeathInfoManager.INSTANCE.getRespawnComponent(event.getNewPlayer().m_36316_())
                .flatMap(YigdCompatAccess::getSoulboundInventory)
                .ifPresent(YigdCompatAccess::annotateInventoryForOverflowRestore);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onGraveClaim(GraveClaimEvent event) {
        // LOWEST priority lets every other listener decide allowClaim first, so tab alignment
        // happens only for claims that proceed.
        if (!event.allowClaim()) {
            return;
        }

        YigdCompatAccess.findTabularComponent(event.getGrave().getInventoryComponent()).ifPresent(component ->
                TabsCapability.get(event.getPlayer()).ifPresent(cap -> {
                    boolean prepared = cap.prepareForYigdClaim(event.getPlayer(), component.getCurrentTab());
                    if (!prepared && TabularConfigServer.isRecoveryConflictLoggingEnabled()) {
                        System.out.println("[tabular] Unable to align current tab to " + component.getCurrentTab() + " before YIGD grave claim.");
                    }
                })
        );
        // Runs whether or not the grave holds a Tabular component.
        YigdCompatAccess.annotateInventoryForOverflowRestore(event.getGrave().getInventoryComponent());
    }
}
