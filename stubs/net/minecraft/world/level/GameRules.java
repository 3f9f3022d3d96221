// Stand-in for Minecraft's game rules (boolean rules only).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key f_46133_ = new Key("keepInventory");
    private final Map<Key, Boolean> values = new HashMap<>();

    public record Key(String id) {}

    public boolean m_46207_(Key rule) { return values.getOrDefault(rule, false); }

    public void set(Key rule, boolean value) { values.put(rule, value); }
}
