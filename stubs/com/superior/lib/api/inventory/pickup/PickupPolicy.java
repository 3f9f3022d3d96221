// Stand-in for Superior Lib's pick-up policy, which may settle an item pick-up itself.
package com.superior.lib.api.inventory.pickup;

import java.util.function.UnaryOperator;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

public final class PickupPolicy {
    private PickupPolicy() {
    }

    public static boolean arbitrate(EntityItemPickupEvent event, ItemStack original, ItemStack remainder,
            UnaryOperator<ItemStack> inserter) {
        int placed = Math.max(0, original.m_41613_() - remainder.m_41613_());
        ItemStack rest = remainder;
        if (placed == 0 && !remainder.m_41619_()) {
            rest = inserter.apply(remainder.m_41777_());
            placed = Math.max(0, remainder.m_41613_() - rest.m_41613_());
        }
        if (placed == 0) return false;

        Player player = event.getEntity();
        ItemEntity itemEntity = event.getItem();
        player.m_7938_(itemEntity, placed);
        if (rest.m_41619_()) {
            itemEntity.m_146870_();
        } else {
            itemEntity.m_32045_(rest.m_41777_());
        }
        event.setCanceled(true);
        return true;
    }
}
