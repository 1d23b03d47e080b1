/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class ExplosionPrimeEvent extends EntityEvent {
    public ExplosionPrimeEvent(Entity entity) {
        super(entity);
    }
}
