// Stand-in for Paper's API (see README): a task given to one of Paper's schedulers.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Future;

public final class ScheduledTask {
    volatile Future<?> future;

    /** Stops the task if it has not run yet. */
    public void cancel() {
        future.cancel(false);
    }
}
