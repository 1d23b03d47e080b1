/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.AbstractCubeMob;

public class SlimeSplitEvent extends EntityEvent {
    public SlimeSplitEvent(AbstractCubeMob entity) {
        super(entity);
    }

    @Override
    public AbstractCubeMob getEntity() {
        return (AbstractCubeMob) entity;
    }
}
