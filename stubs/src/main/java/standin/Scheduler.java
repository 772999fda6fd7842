// Stand-in for a Bukkit server's scheduler (not the real one): tasks run from the stand-in server's tick loop.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Counts ticks; a task runs once its tick comes, a timer again every period; async tasks run here too. */
final class Scheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private final class Task implements BukkitTask {
        private final Runnable body;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Runnable body, long delay, long period) {
            this.body = body;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    Scheduler(StandInServer server) {
        this.server = server;
    }

    private BukkitTask schedule(Runnable body, long delay, long period) {
        Task task = new Task(body, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Bukkit turns a negative period into a one-shot task; here any period below 1 makes the
        // task repeat every tick.
        return schedule(task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(task, 1, 0);
    }

    void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled || task.due > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.due += task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.body.run();
            } catch (Throwable e) {
                server.print("[server] SEVERE: a task threw " + e);
            }
        }
    }

    void cancelAll() {
        tasks.clear();
    }
}
