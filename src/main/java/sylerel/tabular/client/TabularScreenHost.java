/*
 * Implemented by a screen that wants the Tabular rail drawn inside it, giving the rail's left,
 * top, width and height. Enabling, the screen key (the class's simple name) and the extra Y offset
 * have defaults.
 */
package sylerel.tabular.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Host contract for UIs that want Tabular drawn inside their screen. */
@OnlyIn(Dist.CLIENT)
public interface TabularScreenHost {
    default boolean tabularHostEnabled() {
        return true;
    }

    default String tabularHostScreenKey() {
        return getClass().getSimpleName();
    }

    int tabularRailLeft();

    int tabularRailTop();

    int tabularRailWidth();

    int tabularRailHeight();

    default int tabularRailExtraYOffset() {
        return 0;
    }

}
