/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, FARMLAND, FIRE, SOUL_FIRE, OAK_DOOR,
    OAK_PRESSURE_PLATE, STONE_PRESSURE_PLATE, LIGHT_WEIGHTED_PRESSURE_PLATE, HEAVY_WEIGHTED_PRESSURE_PLATE,
    ROTTEN_FLESH, BONE, ARROW, DIAMOND, ENDER_PEARL(16), IRON_INGOT,
    IRON_SWORD(1), DIAMOND_SWORD(1), IRON_HELMET(1);

    private final int maxStackSize;

    /**
     * AIR gets 64 here; in Bukkit it gets 0.
     */
    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
