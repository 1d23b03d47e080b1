/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    EntityEquipment getEquipment();

    Player getKiller();

    void setKiller(Player killer);
}
