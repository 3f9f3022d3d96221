// Stand-in for YIGD's drop rule event: listeners may change an item's rule (default KEEP if tagged Soulbound).
package com.b1n_ry.yigd.events;

import com.b1n_ry.yigd.data.DeathContext;
import com.b1n_ry.yigd.util.DropRule;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class DropRuleEvent extends Event {
    private final ItemStack item;
    private DropRule dropRule;

    public DropRuleEvent(ItemStack item, int slot, DeathContext context, boolean modify) {
        this.item = item;
        boolean soulbound = item.m_41783_() != null && item.m_41783_().m_128471_("Soulbound");
        this.dropRule = soulbound ? DropRule.KEEP : DropRule.PUT_IN_GRAVE;
    }

    public ItemStack getItem() { return item; }

    public DropRule getDropRule() { return dropRule; }

    public void setDropRule(DropRule dropRule) { this.dropRule = dropRule; }
}
