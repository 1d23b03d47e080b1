/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();

    void setShooter(ProjectileSource shooter);
}
