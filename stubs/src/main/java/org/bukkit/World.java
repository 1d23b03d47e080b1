/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** A world holding block types (AIR where none is set) and the entities in it. */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;
    private final int minHeight;
    private final int maxHeight;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name, Environment environment, int minHeight, int maxHeight) {
        this.name = name;
        this.environment = environment;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public int getMinHeight() {
        return minHeight;
    }

    /** Exclusive: the highest block lies at getMaxHeight() - 1. */
    public int getMaxHeight() {
        return maxHeight;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getBlockType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setBlockType(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(List.of(x, y, z));
        else blocks.put(List.of(x, y, z), type);
    }

    public Chunk getChunkAt(int chunkX, int chunkZ) {
        return new Chunk(this, chunkX, chunkZ);
    }

    /** The live list: spawning adds to it and Entity.remove takes from it. */
    public List<Entity> getEntities() {
        return entities;
    }

    @Override
    public String toString() {
        return name;
    }
}
