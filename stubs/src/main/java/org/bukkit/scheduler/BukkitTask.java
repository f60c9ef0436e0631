// Stand-in for the Paper server's API (see README): a task given to the Bukkit scheduler.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

public final class BukkitTask {
    private final Future<?> future;

    public BukkitTask(Future<?> future) {
        this.future = future;
    }

    /** Stops the task if it has not run yet. */
    public void cancel() {
        future.cancel(false);
    }
}
