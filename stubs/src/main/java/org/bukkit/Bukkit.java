/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit;

import org.bukkit.plugin.PluginManager;

/** Static access to the running server, which the host sets when it starts. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server running) {
        server = running;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }
}
