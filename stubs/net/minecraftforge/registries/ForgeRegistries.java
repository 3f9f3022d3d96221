// Stand-in for Forge's registries: the item registry, filled with Minecraft's items.
package net.minecraftforge.registries;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>(() -> Items.f_41852_);

    static {
        Object air = Items.f_41852_;
    }
}
