/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.event;

/** Base of all events. The cancel flag is only ever set on events that can be cancelled. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
