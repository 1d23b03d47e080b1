/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();

    boolean isCancelled();
}
