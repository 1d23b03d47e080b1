/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {
    ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks);
}
