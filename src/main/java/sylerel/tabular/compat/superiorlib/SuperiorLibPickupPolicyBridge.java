/*
 * Asks an optional mod's static arbitrate method, found once by reflection and cached, to settle a
 * pickup event, and maps its answer to a Result. UNAVAILABLE means the mod is not loaded or the
 * method was not found. HANDLED is returned only for a Boolean true. PASS covers a false or
 * non-Boolean answer and a call that throws a reflective exception.
 */
package sylerel.tabular.compat.superiorlib;

import java.lang.reflect.Method;
import java.util.function.UnaryOperator;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.fml.ModList;

/**
 * Lets Superior Lib's pick-up policy settle a pick-up after Tabular placed what it could.
 */
public final class SuperiorLibPickupPolicyBridge {
    private static final String HOOK_CLASS = "com.superior.lib.api.inventory.pickup.PickupPolicy";

    public enum Result { UNAVAILABLE, PASS, HANDLED }

    private static Method arbitrate;
    private static boolean lookupDone;

    private SuperiorLibPickupPolicyBridge() {
    }

    public static Result arbitrate(final EntityItemPickupEvent event, final ItemStack original,
                                   final ItemStack remainder, final UnaryOperator<ItemStack> inserter) {
        if (!ModList.get().isLoaded("superior_lib") || !resolveMethod()) {
            return Result.UNAVAILABLE;
        }
        try {
            final Object raw = arbitrate.invoke(null, event, original, remainder, inserter);
            return raw instanceof Boolean handled && handled ? Result.HANDLED : Result.PASS;
        } catch (final ReflectiveOperationException ignored) {
            return Result.PASS;
        }
    }

    private static boolean resolveMethod() {
        if (!lookupDone) {
            // The flag is set before the lookup, so a missing class or method is searched for only
            // once per run and gives UNAVAILABLE on every later call.
            lookupDone = true;
            try {
                arbitrate = Class.forName(HOOK_CLASS).getMethod("arbitrate", EntityItemPickupEvent.class,
                        ItemStack.class, ItemStack.class, UnaryOperator.class);
            } catch (final ReflectiveOperationException ignored) {
                arbitrate = null;
            }
        }
        return arbitrate != null;
    }
}
