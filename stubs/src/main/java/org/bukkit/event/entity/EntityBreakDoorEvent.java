/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;

public class EntityBreakDoorEvent extends EntityEvent {
    private final Block block;

    public EntityBreakDoorEvent(LivingEntity entity, Block door) {
        super(entity);
        this.block = door;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public Block getBlock() {
        return block;
    }
}
