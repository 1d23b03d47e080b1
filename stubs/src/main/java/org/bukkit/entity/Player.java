/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.EntityEquipment;

public interface Player extends LivingEntity {
    String getName();

    UUID getUniqueId();

    EntityEquipment getInventory();
}
