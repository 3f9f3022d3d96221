/*
 * Checks by mod id whether other mods are loaded. The yigd path counts as active only when that
 * mod is loaded and both server config switches are on.
 */
package sylerel.tabular.compat;

import sylerel.tabular.server.TabularConfigServer;

import net.minecraftforge.fml.ModList;

public final class CompatHooks {
    private CompatHooks() {
    }

    public static boolean isYigdLoaded() {
        return ModList.get().isLoaded("yigd");
    }

    public static boolean isYigdActive() {
        return isYigdLoaded() && TabularConfigServer.isYigdCompatEnabled() && TabularConfigServer.isPreferYigdWhenPresentEnabled();
    }

    public static boolean isCuriosLoaded() {
        return ModList.get().isLoaded("curios");
    }
}
