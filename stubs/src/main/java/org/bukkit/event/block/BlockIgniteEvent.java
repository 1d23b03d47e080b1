/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class BlockIgniteEvent extends Event {
    /**
     * Bukkit also has causes such as LAVA, LIGHTNING and FLINT_AND_STEEL.
     */
    public enum IgniteCause { SPREAD, FIREBALL, EXPLOSION }

    private final Block block;
    private final IgniteCause cause;
    private final Entity ignitingEntity;

    public BlockIgniteEvent(Block block, IgniteCause cause, Entity ignitingEntity) {
        this.block = block;
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
    }

    public Block getBlock() {
        return block;
    }

    public IgniteCause getCause() {
        return cause;
    }

    public Entity getIgnitingEntity() {
        return ignitingEntity;
    }
}
