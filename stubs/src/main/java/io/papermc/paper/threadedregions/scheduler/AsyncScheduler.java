// Stand-in for Paper's API (see README): runs tasks off the main thread, now or after a delay.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public final class AsyncScheduler {
    private final ScheduledExecutorService threads;

    public AsyncScheduler(ScheduledExecutorService threads) {
        this.threads = threads;
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, task, 0, TimeUnit.MILLISECONDS);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        ScheduledTask scheduled = new ScheduledTask();
        scheduled.future = threads.schedule(() -> task.accept(scheduled), delay, unit);
        return scheduled;
    }
}
