/*
 * Handles the /pvp command and its tab completion: a player can toggle, enable, disable or check
 * their own PVP flag, and senders with extra permissions can act on another online player or
 * reload the configuration. onCommand parses the subcommand, runs the permission check for each
 * branch, and passes state changes to handleFor, which reads and writes the flag through the
 * plugin's PvpManager and sends message keys through Messages. A player changing their own flag
 * first passes a per-player cooldown kept in lastUseTime. They then get the configured sound,
 * action bar and title feedback, whose status word comes from placeholderStatus.
 */
package top.obratro.pVPToggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PVP 命令：/pvp [on|off|toggle|status|reload] [玩家名]；Tab 补全。
 */
@SuppressWarnings("NullableProblems")
public final class PvpCommand implements CommandExecutor, TabCompleter {

    /**
     * Permission nodes: use gates a player's own status and changes, admin gates changes to
     * another player, reload gates reloading, and status.other gates looking up someone else's
     * status.
     */
    private static final String PERM_USE = "pvptoggle.use";
    private static final String PERM_ADMIN = "pvptoggle.admin";
    private static final String PERM_RELOAD = "pvptoggle.reload";
    private static final String PERM_STATUS_OTHER = "pvptoggle.status.other";

    private final PVPToggle plugin;
    /**
     * Last accepted self-change time per player UUID, in epoch milliseconds; it is only written
     * when the cooldown setting is positive, and this class does not clear entries.
     */
    private final Map<UUID, Long> lastUseTime = new ConcurrentHashMap<>();

    public PvpCommand(PVPToggle plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // With no arguments the subcommand is toggle, so a bare /pvp flips the caller's own flag.
        // Matching ignores case through Locale.ROOT lowercasing, and any word outside the five
        // subcommands gets the usage message.
        String sub;
        if (args.length == 0) {
            sub = "toggle";
        } else {
            sub = args[0].toLowerCase(Locale.ROOT);
            if (!sub.equals("on") && !sub.equals("off") && !sub.equals("toggle") && !sub.equals("status") && !sub.equals("reload")) {
                Messages.send(plugin, sender, "usage");
                return true;
            }
        }

        if (sub.equals("reload")) {
            if (!sender.hasPermission(PERM_RELOAD)) {
                Messages.send(plugin, sender, "no-permission");
                return true;
            }
            // Order matters: the Bukkit config is re-read first and messages are merged and
            // reloaded, and only then does the manager refresh its cached default-pvp,
            // persist-on-rejoin and per-world values, so it reads the new file.
            plugin.reloadConfig();
            Messages.mergeMissingFromDefaults(plugin);
            Messages.reload(plugin);
            PvpManager manager = plugin.getPvpManager();
            // The manager can be null; the reload then refreshes only the config and messages and
            // still reports success.
            if (manager != null) {
                manager.reloadConfigCache();
            }
            Messages.send(plugin, sender, "reload-success");
            return true;
        }

        if (sub.equals("status")) {
            // A second argument makes status a query about another player, which needs
            // status.other instead of use; the target must be online and matched by exact name.
            if (args.length >= 2) {
                if (!sender.hasPermission(PERM_STATUS_OTHER)) {
                    Messages.send(plugin, sender, "no-permission");
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null || !target.isOnline()) {
                    Messages.send(plugin, sender, "player-not-found", args[1]);
                    return true;
                }
                // If no manager is available, the status reads as off instead of failing.
                boolean on = plugin.getPvpManager() != null && plugin.getPvpManager().isPvpEnabled(target);
                Messages.send(plugin, sender, on ? "status-other-on" : "status-other-off", target.getName());
            } else {
                // A console sender that gives no name has no status of its own to show, so it gets
                // a usage hint.
                if (!(sender instanceof Player player)) {
                    Messages.send(plugin, sender, "status-console-usage");
                    return true;
                }
                if (!sender.hasPermission(PERM_USE)) {
                    Messages.send(plugin, sender, "no-permission");
                    return true;
                }
                boolean on = plugin.getPvpManager() != null && plugin.getPvpManager().isPvpEnabled(player);
                Messages.send(plugin, sender, on ? "status-self-on" : "status-self-off");
            }
            return true;
        }

        // For on, off and toggle, a name argument means acting on another player: the admin
        // permission is required and the cooldown is skipped. Any arguments after the name are
        // ignored.
        if (args.length >= 2) {
            if (!sender.hasPermission(PERM_ADMIN)) {
                Messages.send(plugin, sender, "no-permission");
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null || !target.isOnline()) {
                Messages.send(plugin, sender, "player-not-found", args[1]);
                return true;
            }
            return handleFor(sender, target, sub, true);
        }

        if (sender instanceof Player player) {
            if (!sender.hasPermission(PERM_USE)) {
                Messages.send(plugin, sender, "no-permission");
                return true;
            }
            // The cooldown applies only to a player changing their own flag, and a value of zero
            // or less disables it. Example with 5 seconds: last use at 10000 ms and now 12300 ms
            // gives 2300 < 5000 elapsed, so remain = 5 - 2300/1000 = 3 is reported. The timestamp
            // is stored before handleFor runs, so an already-enabled reply also restarts the
            // cooldown.
            long cooldownSec = plugin.getConfig().getLong("command-cooldown-seconds", 0);
            if (cooldownSec > 0) {
                long now = System.currentTimeMillis();
                Long last = lastUseTime.get(player.getUniqueId());
                if (last != null && (now - last) < (cooldownSec * 1000)) {
                    long remain = cooldownSec - ((now - last) / 1000);
                    Messages.send(plugin, sender, "cooldown", String.valueOf(remain));
                    return true;
                }
                lastUseTime.put(player.getUniqueId(), now);
            }
            return handleFor(sender, player, sub, false);
        }
        Messages.send(plugin, sender, "players-only");
        return true;
    }

    /**
     * Applies sub to target and reports the outcome. With isOther, the sender gets an other-*
     * message naming the target and the target is told too; otherwise self messages are sent and
     * the feedback effects are played. Every path returns true, so Bukkit never prints the
     * command's usage text.
     */
    private boolean handleFor(CommandSender sender, Player target, String sub, boolean isOther) {
        PvpManager manager = plugin.getPvpManager();
        if (manager == null) {
            Messages.send(plugin, sender, "plugin-not-ready");
            return true;
        }
        boolean current = manager.isPvpEnabled(target);
        boolean newState;
        switch (sub) {
            case "on" -> {
                // on and off make no change when the flag already matches: only an already-*
                // message is sent, and nothing is written or saved.
                if (current) {
                    if (isOther) {
                        Messages.send(plugin, sender, "other-already-enabled", target.getName());
                    } else {
                        Messages.send(plugin, sender, "already-enabled");
                    }
                    return true;
                }
                newState = true;
                manager.setPvpEnabled(target, true);
            }
            case "off" -> {
                if (!current) {
                    if (isOther) {
                        Messages.send(plugin, sender, "other-already-disabled", target.getName());
                    } else {
                        Messages.send(plugin, sender, "already-disabled");
                    }
                    return true;
                }
                newState = false;
                manager.setPvpEnabled(target, false);
            }
            case "toggle" -> {
                // toggle always writes, so it always reaches the manager's save path.
                newState = !current;
                manager.setPvpEnabled(target, newState);
            }
            // onCommand only passes on, off or toggle here; any other value returns without
            // effect.
            default -> { return true; }
        }
        if (isOther) {
            Messages.send(plugin, sender, newState ? "other-pvp-enabled" : "other-pvp-disabled", target.getName());
            Messages.send(plugin, target, newState ? "pvp-enabled" : "pvp-disabled");
        } else {
            // toggle uses its own pvp-toggled-* wording, while an explicit on or off reuses the
            // pvp-enabled and pvp-disabled keys.
            if (sub.equals("toggle")) {
                Messages.send(plugin, sender, newState ? "pvp-toggled-on" : "pvp-toggled-off");
            } else {
                Messages.send(plugin, sender, newState ? "pvp-enabled" : "pvp-disabled");
            }
            // Feedback is played only for self changes; a player changed by someone else gets only
            // the chat message above.
            applyToggleFeedback(target, newState);
        }
        return true;
    }

    /**
     * Sound, action bar and title are independent, and each is off unless its toggle-feedback flag
     * is set to true in the config.
     */
    private void applyToggleFeedback(Player player, boolean pvpOn) {
        if (plugin.getConfig().getBoolean("toggle-feedback.play-sound", false)) {
            String soundName = plugin.getConfig().getString("toggle-feedback.sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
            // An unknown sound name makes Sound.valueOf throw IllegalArgumentException, which
            // skips only the sound; the action bar and title still run. Volume and pitch default
            // to 0.5 and 1.0.
            try {
                Sound sound = Sound.valueOf(soundName);
                float volume = (float) plugin.getConfig().getDouble("toggle-feedback.sound-volume", 0.5);
                float pitch = (float) plugin.getConfig().getDouble("toggle-feedback.sound-pitch", 1.0);
                player.playSound(player.getLocation(), sound, volume, pitch);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (plugin.getConfig().getBoolean("toggle-feedback.use-actionbar", false)) {
            String status = placeholderStatus(pvpOn);
            // %status% is substituted before Messages.color runs, so the status text is colored
            // along with the rest of the template.
            String msg = plugin.getConfig().getString("toggle-feedback.actionbar-message", "&aPVP: %status%").replace("%status%", status);
            PlatformCompat.sendActionBar(player, Messages.color(msg));
        }
        if (plugin.getConfig().getBoolean("toggle-feedback.use-title", false)) {
            String title = plugin.getConfig().getString("toggle-feedback.title", "");
            String subtitle = plugin.getConfig().getString("toggle-feedback.subtitle", "");
            // A title is sent only when the title or subtitle is non-empty; the timings are in
            // ticks: 10 fade in, 40 stay, 10 fade out.
            if (!title.isEmpty() || !subtitle.isEmpty()) {
                String status = placeholderStatus(pvpOn);
                title = Messages.color(title.replace("%status%", status));
                subtitle = Messages.color(subtitle.replace("%status%", status));
                player.sendTitle(title, subtitle, 10, 40, 10);
            }
        }
    }

    /**
     * A non-blank placeholder-on or placeholder-off value in the config wins. Otherwise a language
     * starting with en, such as en_us, gives on or off, and any other language, including the
     * default zh, gives the built-in non-English words. PvpPlaceholders.placeholderText resolves
     * the text the same way.
     */
    private String placeholderStatus(boolean pvpOn) {
        String key = pvpOn ? "placeholder-on" : "placeholder-off";
        String fromConfig = plugin.getConfig().getString(key);
        if (fromConfig != null && !fromConfig.isBlank()) return fromConfig;
        String lang = plugin.getConfig().getString("language", "zh").toLowerCase(Locale.ROOT);
        return pvpOn ? (lang.startsWith("en") ? "on" : "开启") : (lang.startsWith("en") ? "off" : "关闭");
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // For the first argument, the subcommands starting with the typed prefix are offered,
        // ignoring case; an empty prefix lists all five.
        if (args.length == 1) {
            String a = args[0].toLowerCase(Locale.ROOT);
            return List.of("on", "off", "toggle", "status", "reload").stream().filter(s -> s.startsWith(a)).collect(Collectors.toList());
        }
        if (args.length == 2) {
            String first = args[0].toLowerCase(Locale.ROOT);
            // Online player names are suggested for the second argument only when the sender could
            // use them: admin for on, off and toggle, and status.other for status. reload gets no
            // suggestions.
            boolean suggestPlayers = ((first.equals("on") || first.equals("off") || first.equals("toggle")) && sender.hasPermission(PERM_ADMIN))
                || (first.equals("status") && sender.hasPermission(PERM_STATUS_OTHER));
            if (suggestPlayers) {
                String a = args[1].toLowerCase(Locale.ROOT);
                return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(a)).collect(Collectors.toList());
            }
        }
        // Any other position gets an empty list instead of null, which stops Bukkit from falling
        // back to its default player-name completion.
        return new ArrayList<>();
    }
}
