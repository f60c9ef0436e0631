/*
 * Hides scheduler and action-bar differences between plain Bukkit and Paper or Folia servers.
 * Paper-only methods are reached through reflection, so the class still loads where they are
 * absent, and a failure makes each helper fall back to the Bukkit scheduler or the Spigot chat
 * API. Delayed tasks come back as a Cancellable that wraps whichever task handle was created.
 */
package top.obratro.pVPToggle;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Bukkit / Paper / Folia 调度差异。 */
public final class PlatformCompat {
    private PlatformCompat() {}

    /** 立即异步执行（Paper/Folia async scheduler，否则 Bukkit 异步任务）。 */
    public static void runAsync(Plugin plugin, Runnable task) {
        if (runPaperAsyncNow(plugin, task)) {
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    /** 延迟异步执行。 */
    public static Cancellable runAsyncDelayed(Plugin plugin, Runnable task, long delaySeconds) {
        Cancellable paper = runPaperAsyncDelayed(plugin, task, delaySeconds);
        if (paper != null) {
            return paper;
        }
        // Bukkit delays are in ticks, at 20 per second, so 5 seconds becomes 100 ticks.
        BukkitTask bukkitTask = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delaySeconds * 20L);
        return bukkitTask::cancel;
    }

    public static void sendActionBar(Player player, String legacyColoredText) {
        try {
            // Uses Player.sendActionBar(String) when the server defines it; a missing method or an
            // exception inside it falls to the Spigot component path, and a failure there drops
            // the message silently.
            Player.class.getMethod("sendActionBar", String.class).invoke(player, legacyColoredText);
        } catch (ReflectiveOperationException ignored) {
            try {
                player.spigot().sendMessage(
                        ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(legacyColoredText));
            } catch (Throwable ignoredFallback) {
            }
        }
    }

    private static boolean runPaperAsyncNow(Plugin plugin, Runnable task) {
        try {
            Object async = plugin.getServer().getClass().getMethod("getAsyncScheduler")
                    .invoke(plugin.getServer());
            // The scheduler passes its task handle to the consumer, which ignores it.
            Consumer<Object> consumer = value -> task.run();
            async.getClass().getMethod("runNow", Plugin.class, Consumer.class)
                    .invoke(async, plugin, consumer);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Cancellable runPaperAsyncDelayed(Plugin plugin, Runnable task, long delaySeconds) {
        try {
            Object async = plugin.getServer().getClass().getMethod("getAsyncScheduler")
                    .invoke(plugin.getServer());
            Consumer<Object> consumer = value -> task.run();
            Object scheduled = async.getClass()
                    .getMethod("runDelayed", Plugin.class, Consumer.class, long.class, TimeUnit.class)
                    .invoke(async, plugin, consumer, delaySeconds, TimeUnit.SECONDS);
            // The returned handle cancels by reflection and ignores failures; a null return from
            // this method tells the caller to use Bukkit instead.
            return () -> {
                try {
                    scheduled.getClass().getMethod("cancel").invoke(scheduled);
                } catch (ReflectiveOperationException ignored) {
                }
            };
        } catch (Throwable ignored) {
            return null;
        }
    }

    @FunctionalInterface
    public interface Cancellable {
        void cancel();
    }
}
