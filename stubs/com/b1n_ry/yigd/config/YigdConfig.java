// Stand-in for YIGD's config: only the grave option Tabular reads.
package com.b1n_ry.yigd.config;

public class YigdConfig {
    private static final YigdConfig INSTANCE = new YigdConfig();
    public GraveConfig graveConfig = new GraveConfig();

    public static YigdConfig getConfig() { return INSTANCE; }

    public static class GraveConfig {
        public boolean mergeStacksOnRetrieve = true;
    }
}
