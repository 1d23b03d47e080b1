/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Projectile;

/** A hit on a block carries the block and the face hit; a hit on an entity carries neither. */
public class ProjectileHitEvent extends EntityEvent {
    private final Block hitBlock;
    private final BlockFace hitFace;

    public ProjectileHitEvent(Projectile projectile, Block hitBlock, BlockFace hitFace) {
        super(projectile);
        this.hitBlock = hitBlock;
        this.hitFace = hitFace;
    }

    @Override
    public Projectile getEntity() {
        return (Projectile) entity;
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    public BlockFace getHitBlockFace() {
        return hitFace;
    }
}
