/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class CreeperPowerEvent extends EntityEvent {
    public enum PowerCause { LIGHTNING, SET_ON }

    private final PowerCause cause;

    public CreeperPowerEvent(Entity creeper, PowerCause cause) {
        super(creeper);
        this.cause = cause;
    }

    public PowerCause getCause() {
        return cause;
    }
}
