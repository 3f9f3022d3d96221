/*
 * Maps a tab index and a slot within that tab to one slot number: the configured base, plus
 * tabIndex times TabsCapability.INV_SIZE, plus tabSlot.
 */
package sylerel.tabular.compat.yigd;

import sylerel.tabular.TabsCapability;
import sylerel.tabular.server.TabularConfigServer;

public final class YigdSlotMapping {
    private YigdSlotMapping() {
    }

    public static int toSyntheticSlot(int tabIndex, int tabSlot) {
        return TabularConfigServer.getYigdSyntheticSlotBase() + (tabIndex * TabsCapability.INV_SIZE) + tabSlot;
    }
}
