// Stand-in server (stubs/), not the real Paper: the scheduler's part of the host.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Synchronous tasks run on the main thread when it calls {@link #tick()} (20 times a second);
 * asynchronous timers run on a pool beside it. A tick is 50 ms.
 */
final class StandInScheduler implements BukkitScheduler {

    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable body;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;
        private ScheduledFuture<?> future;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                Logger.getLogger("").log(Level.WARNING, "Task #" + id + " for "
                    + (owner != null ? owner.getName() : "server") + " generated an exception", t);
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
            if (future != null) future.cancel(false);
        }
    }

    /** Runs every synchronous task that is due; the main thread calls it once a tick. */
    void tick() {
        long now = ++currentTick;
        for (Task task : tasks) {
            if (task.cancelled || task.future != null || task.nextTick > now) continue;
            if (task.period > 0) task.nextTick = now + task.period; else tasks.remove(task);
            task.run();
        }
    }

    void cancelTasks(Plugin owner) {
        for (Task task : tasks) if (task.owner == owner) task.cancel();
    }

    void shutdown() { async.shutdownNow(); }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable body) {
        Task task = new Task(plugin, body, 1, 0);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable body, long delay, long period) {
        // A period of zero or less becomes 1 here, so the task repeats every tick, whereas Bukkit
        // runs a task with a negative period only once.
        Task task = new Task(plugin, body, delay, Math.max(1, period));
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, delay, Math.max(1, period));
        // Unlike Bukkit, where the server's tick loop starts asynchronous tasks, this timer runs
        // on wall-clock time in a two-thread pool and keeps its 50 ms steps even when the main
        // thread lags.
        task.future = async.scheduleAtFixedRate(task::run, Math.max(0, delay) * 50,
            Math.max(1, period) * 50, TimeUnit.MILLISECONDS);
        tasks.add(task);
        return task;
    }
}
