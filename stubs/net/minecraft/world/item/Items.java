// Stand-in for Minecraft's vanilla items: air and the handful the example plays with.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    public static final Item f_41852_ = register("air", 64);

    static {
        register("stone", 64);
        register("dirt", 64);
        register("diamond", 64);
        register("chest", 64);
        register("torch", 64);
        register("diamond_sword", 1);
    }

    private static Item register(String id, int maxStackSize) {
        return ForgeRegistries.ITEMS.register(new ResourceLocation(id), new Item(maxStackSize));
    }
}
