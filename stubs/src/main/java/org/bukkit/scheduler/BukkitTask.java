// Stand-in for the game server API's scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final Plugin owner;
    private final Runnable task;
    private final long period;
    private long nextRun;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long nextRun, long period) {
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public Plugin getOwner() {
        return owner;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Runs the task if it is due at this tick; false once it will never run again.
     */
    boolean runIfDue(long tick) {
        if (cancelled) {
            return false;
        }
        if (tick < nextRun) {
            return true;
        }
        task.run();
        nextRun = tick + period;
        return period > 0 && !cancelled;
    }
}
