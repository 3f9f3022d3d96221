/*
 * Reports whether the mod whose id is held in SB_MODID is loaded, using Forge's ModList.
 */
package sylerel.tabular.compat;

import net.minecraftforge.fml.ModList;

public final class SophisticatedBackpacksCompat {
    private static final String SB_MODID = "sophisticatedbackpacks";

    private SophisticatedBackpacksCompat() {
    }

    public static boolean isPresent() {
        return ModList.get().isLoaded(SB_MODID);
    }
}
