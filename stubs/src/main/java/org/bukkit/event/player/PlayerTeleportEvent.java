/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerTeleportEvent extends Event {
    /**
     * Bukkit also has causes such as PLUGIN, NETHER_PORTAL, CHORUS_FRUIT and UNKNOWN.
     */
    public enum TeleportCause { ENDER_PEARL, COMMAND }

    private final Player player;
    private final Location from;
    private final Location to;
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        this.player = player;
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Player getPlayer() {
        return player;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public TeleportCause getCause() {
        return cause;
    }
}
