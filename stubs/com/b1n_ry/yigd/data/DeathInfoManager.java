// Stand-in for YIGD's death records: the newest respawn component of each player.
package com.b1n_ry.yigd.data;

import com.b1n_ry.yigd.components.RespawnComponent;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class DeathInfoManager {
    public static final DeathInfoManager INSTANCE = new DeathInfoManager();
    private final Map<UUID, RespawnComponent> respawnComponents = new HashMap<>();

    public Optional<RespawnComponent> getRespawnComponent(GameProfile profile) {
        return Optional.ofNullable(respawnComponents.get(profile.getId()));
    }

    public void addRespawnComponent(GameProfile profile, RespawnComponent component) {
        respawnComponents.put(profile.getId(), component);
    }
}
