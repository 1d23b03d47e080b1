/* Stand-in of the server (stubs/): the global and region schedulers, run as the host advances ticks. */
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** One queue serves every region: the stand-in runs all of them on the thread that ticks. */
public class StandInScheduler implements GlobalRegionScheduler, RegionScheduler {
    private static final class Task implements ScheduledTask {
        private final Consumer<ScheduledTask> body;
        private final long period;
        private long dueTick;
        private boolean cancelled;

        Task(Consumer<ScheduledTask> body, long dueTick, long period) {
            this.body = body;
            this.dueTick = dueTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(task, initialDelayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(task, delayTicks, 0);
    }

    private ScheduledTask schedule(Consumer<ScheduledTask> body, long delay, long period) {
        Task task = new Task(body, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs each task due by then; a repeating task is due again a period later. */
    public void tick() {
        currentTick++;
        tasks.removeIf(Task::isCancelled);
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled || task.dueTick > currentTick) continue;
            task.body.accept(task);
            if (task.period > 0) task.dueTick += task.period;
            else tasks.remove(task);
        }
    }
}
