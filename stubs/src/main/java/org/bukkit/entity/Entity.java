/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.persistence.PersistentDataContainer;

public interface Entity {
    EntityType getType();

    Location getLocation();

    /** Takes the entity out of its world. */
    void remove();

    int getFireTicks();

    void setFireTicks(int ticks);

    PersistentDataContainer getPersistentDataContainer();
}
