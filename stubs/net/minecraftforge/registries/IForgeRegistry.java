// Stand-in for a Forge registry: ids to values, with a default for unknown ids.
package net.minecraftforge.registries;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<V> {
    private final BiMap<ResourceLocation, V> entries = HashBiMap.create();
    private final Supplier<V> defaultValue;

    IForgeRegistry(Supplier<V> defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Accepts entries at any time; Forge refuses them once its registries are frozen.
     */
    public <T extends V> T register(ResourceLocation id, T value) {
        entries.put(id, value);
        return value;
    }

    public V getValue(ResourceLocation id) { return entries.getOrDefault(id, defaultValue.get()); }

    public ResourceLocation getKey(V value) { return entries.inverse().get(value); }
}
