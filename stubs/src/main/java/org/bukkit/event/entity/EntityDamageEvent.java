/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {
    public enum DamageCause { ENTITY_EXPLOSION, BLOCK_EXPLOSION, FALL, FIRE }

    private final DamageCause cause;

    public EntityDamageEvent(Entity damagee, DamageCause cause) {
        super(damagee);
        this.cause = cause;
    }

    public DamageCause getCause() {
        return cause;
    }
}
