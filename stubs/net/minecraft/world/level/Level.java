// Stand-in for Minecraft's level: its side, game rules and loose entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

public class Level {
    public final List<Entity> entities = new ArrayList<>();
    private final boolean clientSide;
    private final GameRules gameRules = new GameRules();

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean m_5776_() { return clientSide; }

    public GameRules m_46469_() { return gameRules; }
}
