/*
 * Client helpers: getItem turns an id string into a registered item or null, and isValid tests
 * that a stack is non-null and not empty.
 */
package sylerel.tabular.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class Util {
    private Util() {
    }

    public static Item getItem(String id) {
        ResourceLocation location = id == null ? null : ResourceLocation.m_135820_(id);
        if (location == null) {
            return null;
        }
        Item item = ForgeRegistries.ITEMS.getValue(location);
        // A registry answer equal to Items.f_41852_ is mapped to null as well, so callers only
        // need a null check.
        return item == null || item == Items.f_41852_ ? null : item;
    }

    public static boolean isValid(ItemStack stack) {
        return stack != null && !stack.m_41619_();
    }
}
