// Stand-in for YIGD's drop rule event: an item's rule, KEEP when it is tagged Soulbound (the soulbound enchantment's stand-in).
package com.b1n_ry.yigd.events;

import com.b1n_ry.yigd.data.DeathContext;
import com.b1n_ry.yigd.util.DropRule;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class DropRuleEvent extends Event {
    private final DropRule dropRule;

    public DropRuleEvent(ItemStack item, int slot, DeathContext context, boolean modify) {
        boolean soulbound = item.m_41783_() != null && item.m_41783_().m_128471_("Soulbound");
        this.dropRule = soulbound ? DropRule.KEEP : DropRule.PUT_IN_GRAVE;
    }

    public DropRule getDropRule() { return dropRule; }
}
