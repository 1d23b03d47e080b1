/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerQuitEvent extends Event {
    private final Player player;

    public PlayerQuitEvent(Player who) {
        this.player = who;
    }

    public Player getPlayer() {
        return player;
    }
}
