// Stand-in for Paper's API (see README): runs tasks on the main thread, after what is queued there.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public final class GlobalRegionScheduler {
    private final ExecutorService mainThread;

    public GlobalRegionScheduler(ExecutorService mainThread) {
        this.mainThread = mainThread;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        ScheduledTask scheduled = new ScheduledTask();
        scheduled.future = mainThread.submit(() -> task.accept(scheduled));
        return scheduled;
    }
}
