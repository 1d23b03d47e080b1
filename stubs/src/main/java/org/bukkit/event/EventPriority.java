/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
