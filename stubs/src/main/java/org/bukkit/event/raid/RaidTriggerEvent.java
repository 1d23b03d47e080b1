/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.raid;

import org.bukkit.World;
import org.bukkit.event.Event;

public class RaidTriggerEvent extends Event {
    private final World world;

    public RaidTriggerEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
