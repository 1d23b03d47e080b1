/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();
}
