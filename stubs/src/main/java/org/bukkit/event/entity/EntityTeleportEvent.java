/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class EntityTeleportEvent extends EntityEvent {
    private final Location from;
    private final Location to;

    public EntityTeleportEvent(Entity entity, Location from, Location to) {
        super(entity);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }
}
