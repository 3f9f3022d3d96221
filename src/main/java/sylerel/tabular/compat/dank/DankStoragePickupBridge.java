/*
 * Hands a stack to an optional mod's static pickup method through reflection and returns what that
 * call leaves over. The method is looked up once and cached. If the player is null, the stack is
 * empty, the mod is not loaded, the lookup failed or the call throws, the same stack object is
 * returned. Callers can therefore always treat the result as the remainder.
 */
package sylerel.tabular.compat.dank;

import java.lang.reflect.Method;
import java.util.function.UnaryOperator;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/**
 * Offers a pick-up nothing else took to a Dank in the player's inventory.
 */
public final class DankStoragePickupBridge {
    private static final String DANK_CLASS = "tfar.dankstorage.item.DankItem";

    private static Method pickup;
    private static boolean lookupDone;

    private DankStoragePickupBridge() {
    }

    public static ItemStack tryPickup(final Player player, final ItemStack stack, final UnaryOperator<ItemStack> inserter) {
        if (player == null || stack.m_41619_() || !ModList.get().isLoaded("dankstorage") || !resolveMethod()) {
            return stack;
        }
        try {
            final Object raw = pickup.invoke(null, player, stack.m_41777_(), inserter);
            // A result that is not an ItemStack, including null, also falls back to the stack
            // passed in.
            return raw instanceof ItemStack remainder ? remainder : stack;
        } catch (final ReflectiveOperationException ignored) {
            return stack;
        }
    }

    private static boolean resolveMethod() {
        if (!lookupDone) {
            lookupDone = true;
            try {
                pickup = Class.forName(DANK_CLASS).getMethod("pickup", Player.class, ItemStack.class, UnaryOperator.class);
            } catch (final ReflectiveOperationException ignored) {
                pickup = null;
            }
        }
        return pickup != null;
    }
}
