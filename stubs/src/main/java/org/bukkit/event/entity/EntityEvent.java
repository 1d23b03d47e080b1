/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** An event about one entity; subclasses narrow getEntity to the type they carry. */
public abstract class EntityEvent extends Event {
    protected final Entity entity;

    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
