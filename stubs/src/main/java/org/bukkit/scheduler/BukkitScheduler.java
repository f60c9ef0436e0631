// Stand-in for the Paper server's API (see README): Bukkit's scheduler, for the main thread and async tasks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Runs the task on another thread after {@code delay} ticks (20 a second). */
    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);
}
