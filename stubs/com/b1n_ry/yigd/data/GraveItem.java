// Stand-in for YIGD's grave item: a stack and its drop rule.
package com.b1n_ry.yigd.data;

import com.b1n_ry.yigd.util.DropRule;

import net.minecraft.world.item.ItemStack;

public class GraveItem {
    public ItemStack stack;
    public DropRule dropRule;

    public GraveItem(ItemStack stack, DropRule dropRule) {
        this.stack = stack;
        this.dropRule = dropRule;
    }

    public GraveItem copy() { return new GraveItem(stack.m_41777_(), dropRule); }
}
