/*
 * Registers PlaceholderAPI placeholders under the pvptoggle identifier that show a PVP flag as
 * text: status for the requesting player and status_<name> for another online player matched by
 * exact name. Because persist returns true, PlaceholderAPI keeps the expansion registered across
 * its own reloads.
 */
package top.obratro.pVPToggle;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("NullableProblems")
public final class PvpPlaceholders extends PlaceholderExpansion {

    private final PVPToggle plugin;

    public PvpPlaceholders(PVPToggle plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "pvptoggle";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        PvpManager manager = plugin.getPvpManager();
        // Returning null tells PlaceholderAPI the placeholder is not handled, so the text stays
        // unreplaced while no manager is available.
        if (manager == null) return null;
        String onStr = placeholderText(plugin, true);
        String offStr = placeholderText(plugin, false);
        if (params.equalsIgnoreCase("status")) {
            // A request without a player, for example from the console, shows the off text.
            if (player == null) return offStr;
            return manager.isPvpEnabled(player) ? onStr : offStr;
        }
        if (params.startsWith("status_")) {
            // Example: %pvptoggle_status_Steve% looks up the online player Steve, and an absent or
            // offline player shows off. The status_ prefix is case-sensitive, unlike the plain
            // status check.
            String name = params.substring("status_".length());
            Player target = Bukkit.getPlayerExact(name);
            if (target == null || !target.isOnline()) return offStr;
            return manager.isPvpEnabled(target) ? onStr : offStr;
        }
        return null;
    }

    /**
     * The text resolves the same way as PvpCommand.placeholderStatus: configured text first, then
     * on or off for a language starting with en, otherwise the built-in non-English words.
     */
    private static String placeholderText(PVPToggle plugin, boolean on) {
        String key = on ? "placeholder-on" : "placeholder-off";
        String fromConfig = plugin.getConfig().getString(key);
        if (fromConfig != null && !fromConfig.isBlank()) return fromConfig;
        String lang = plugin.getConfig().getString("language", "zh").toLowerCase(Locale.ROOT);
        if (lang.startsWith("en")) return on ? "on" : "off";
        return on ? "开启" : "关闭";
    }
}
