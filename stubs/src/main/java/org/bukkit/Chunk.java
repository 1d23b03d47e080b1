/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit;

import org.bukkit.entity.Entity;

/** The 16 x 16 columns at chunk coordinates x, z. */
public record Chunk(World world, int x, int z) {
    public World getWorld() {
        return world;
    }

    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }
}
