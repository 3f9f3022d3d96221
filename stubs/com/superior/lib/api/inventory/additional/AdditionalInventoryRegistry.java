// Stand-in for Superior Lib's registry of additional inventory providers.
package com.superior.lib.api.inventory.additional;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdditionalInventoryRegistry {
    private static final List<AdditionalInventoryProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private AdditionalInventoryRegistry() {
    }

    public static void register(AdditionalInventoryProvider provider) {
        if (provider == null) return;
        PROVIDERS.removeIf(existing -> existing.providerId().equals(provider.providerId()));
        PROVIDERS.add(provider);
    }

    public static List<AdditionalInventoryProvider> getProviders() { return List.copyOf(PROVIDERS); }
}
