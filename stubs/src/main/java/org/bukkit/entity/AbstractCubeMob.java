/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.entity;

public interface AbstractCubeMob extends Enemy {
}
