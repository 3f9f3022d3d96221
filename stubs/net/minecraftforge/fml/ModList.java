// Stand-in for Forge's list of loaded mods; the host says which are loaded.
package net.minecraftforge.fml;

import java.util.HashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new HashSet<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    public void setLoaded(Set<String> modIds) {
        loaded.clear();
        loaded.addAll(modIds);
    }
}
