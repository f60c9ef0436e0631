/*
 * Checks the Modrinth version list for a newer release of the plugin and tells server operators
 * about it. start runs the check on an async scheduler, using the Paper or Folia API when present
 * and the Bukkit scheduler otherwise. The check fetches the list, keeps only release entries,
 * picks the highest by VersionComparator and compares it with the running version. When newer, two
 * volatile fields record the result for onJoin, and a notice is scheduled back on the global or
 * main thread for the console and online operators.
 */
package top.obratro.pVPToggle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Checks Modrinth for a newer release; when one exists, notifies the console and online OPs, and OPs on join.
 */
public final class ModrinthUpdateChecker implements Listener {
    /** Modrinth project slug */
    private static final String MODRINTH_SLUG = "toggle-pvp";
    private static final String MODRINTH_URL = "https://modrinth.com/plugin/" + MODRINTH_SLUG + "/";
    /** Each listed version's "version_number" and "version_type", in the order they appear */
    private static final Pattern VERSION_FIELD = Pattern.compile("\"(version_number|version_type)\"\\s*:\\s*\"([^\"]+)\"");

    private final PVPToggle plugin;
    /**
     * Written by the async check and read by onJoin on the server thread; updateAvailable is only
     * ever set to true.
     */
    private volatile String latestVersion;
    private volatile boolean updateAvailable;

    public ModrinthUpdateChecker(PVPToggle plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (!plugin.getConfig().getBoolean("update-check.enabled", true)) {
            return;
        }
        try {
            // On servers whose API lacks getAsyncScheduler, the call fails with a linkage error
            // rather than an exception, hence this catch.
            plugin.getServer().getAsyncScheduler().runNow(plugin, task -> checkAsync());
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::checkAsync);
        }
    }

    private void checkAsync() {
        String current = plugin.getDescription().getVersion();
        String latest = fetchLatestReleaseVersion();
        if (latest == null || latest.isBlank()) {
            return;
        }
        latestVersion = latest;
        // latestVersion is stored even when not newer, but onJoin ignores it unless
        // updateAvailable is set.
        if (!VersionComparator.isNewer(latest, current)) {
            return;
        }
        updateAvailable = true;
        scheduleNotify(current, latest);
    }

    private void scheduleNotify(String current, String latest) {
        // Player messaging is moved off the async thread onto the global region scheduler, or the
        // main thread on plain Bukkit.
        Runnable notify = () -> notifyUpdate(current, latest);
        try {
            plugin.getServer().getGlobalRegionScheduler().run(plugin, task -> notify.run());
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
            Bukkit.getScheduler().runTask(plugin, notify);
        }
    }

    private void notifyUpdate(String current, String latest) {
        String consoleMsg = Messages.format(plugin, "update-available-console", latest, current, MODRINTH_URL);
        plugin.getLogger().info(ChatColor.stripColor(consoleMsg));
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.isOp()) {
                sendPlayerUpdateMessage(player, current, latest);
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!updateAvailable || latestVersion == null) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.isOp()) {
            return;
        }
        String current = plugin.getDescription().getVersion();
        sendPlayerUpdateMessage(player, current, latestVersion);
    }

    private void sendPlayerUpdateMessage(Player player, String current, String latest) {
        String msg = Messages.format(plugin, "update-available-player", latest, current, MODRINTH_URL);
        player.sendMessage(Messages.color(msg));
    }

    private String fetchLatestReleaseVersion() {
        String apiUrl = "https://api.modrinth.com/v2/project/" + MODRINTH_SLUG + "/version";
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(apiUrl).toURL().openConnection();
            conn.setRequestMethod("GET");
            // Each timeout is 8 seconds; a non-200 status returns null without logging, while
            // exceptions below are logged and also yield null.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", "PVPToggle/" + plugin.getDescription().getVersion() + " (pluginauthor)");
            if (conn.getResponseCode() != 200) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
            // Pairs each version_number with the next version_type in either order, then resets;
            // e.g. "1.3.0" with "beta" is dropped, "1.2.0" with "release" is kept.
            List<String> versions = new ArrayList<>();
            Matcher matcher = VERSION_FIELD.matcher(body.toString());
            String number = null;
            String type = null;
            while (matcher.find()) {
                if (matcher.group(1).equals("version_number")) {
                    number = matcher.group(2);
                } else {
                    type = matcher.group(2);
                }
                if (number != null && type != null) {
                    if (type.equals("release")) {
                        versions.add(number);
                    }
                    number = null;
                    type = null;
                }
            }
            if (versions.isEmpty()) {
                return null;
            }
            // Only a strictly greater version replaces best, so among equal-comparing versions the
            // first listed wins.
            String best = versions.get(0);
            for (String v : versions) {
                if (VersionComparator.compare(v, best) > 0) {
                    best = v;
                }
            }
            return best;
        } catch (Exception e) {
            plugin.getLogger().warning("Modrinth 更新检查失败: " + e.getMessage());
            return null;
        }
    }
}
