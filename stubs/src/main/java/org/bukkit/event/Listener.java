/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event;

/** Marks a class whose @EventHandler methods the plugin manager registers. */
public interface Listener {
}
