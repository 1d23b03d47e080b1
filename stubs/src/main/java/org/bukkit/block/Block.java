/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** The block at x, y, z of a world; its type is kept by the world. */
public record Block(World world, int x, int y, int z) {
    public Material getType() {
        return world.getBlockType(x, y, z);
    }

    public void setType(Material type) {
        world.setBlockType(x, y, z, type);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public Block getRelative(int dx, int dy, int dz) {
        return new Block(world, x + dx, y + dy, z + dz);
    }
}
