/*
 * Holds the minimum tab count and the client's last known tab count, which is never allowed below
 * that minimum.
 */
package sylerel.tabular;

public final class TabCounts {
    public static final int MIN_TABS = 1;

    /**
     * volatile, so a count written on one thread is seen by readers on other threads.
     */
    private static volatile int clientTabCount = MIN_TABS;

    private TabCounts() {}

    /**
     * Sets only a lower bound: 0 or any negative value becomes 1, and large values pass unchanged.
     */
    public static int clamp(int value) {
        return Math.max(MIN_TABS, value);
    }

    public static int getClientTabCount() {
        return clientTabCount;
    }

    public static void updateClientTabCount(int tabCount) {
        clientTabCount = clamp(tabCount);
    }
}
