// Stand-in for the game server's scheduler: timers run on the main thread at each tick, 20 to the second; async tasks run on other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private final Consumer<Throwable> errors;
    private long currentTick;

    public BukkitScheduler(Consumer<Throwable> errors) {
        this.errors = errors;
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), Math.max(1, period));
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(plugin, task, 0, 0);
        async.execute(() -> {
            try {
                scheduled.runIfDue(0);
            } catch (Throwable e) {
                errors.accept(e);
            }
        });
        return scheduled;
    }

    /**
     * One tick of the main thread: every due timer runs once.
     */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            try {
                if (!task.runIfDue(currentTick)) {
                    tasks.remove(task);
                }
            } catch (Throwable e) {
                errors.accept(e);
            }
        }
    }

    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> {
            if (task.getOwner() == plugin) {
                task.cancel();
                return true;
            }
            return false;
        });
    }

    /**
     * Lets async tasks already started finish, for up to ten seconds.
     */
    public void shutdown() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(10, TimeUnit.SECONDS);
    }
}
