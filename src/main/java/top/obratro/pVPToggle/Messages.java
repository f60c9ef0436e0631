/*
 * Resolves chat messages from per-language YAML files and keeps those files in step with the
 * copies bundled in the plugin jar. A lookup reads a cached config for the language named in
 * config.yml, then falls back to the zh file, and finally returns the key itself. The format
 * overloads fill %…% placeholders, and send translates & colour codes before delivery.
 * mergeMissingFromDefaults writes missing default keys to disk and then drops the cache, so the
 * next lookup re-reads the merged files.
 */
package top.obratro.pVPToggle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/** Language file loader (lang/*.yml, UTF-8, supports & color codes). */
public final class Messages {
    /**
     * One loaded language config per plugin name; langConfig resolves the language only when
     * filling an entry, so a changed language setting needs reload to apply.
     */
    private static final Map<String, FileConfiguration> LANG_CACHE = new ConcurrentHashMap<>();

    private Messages() {}

    public static void reload(PVPToggle plugin) {
        LANG_CACHE.remove(plugin.getName());
    }

    public static String get(PVPToggle plugin, String key) {
        FileConfiguration lang = langConfig(plugin);
        String msg = lang.getString(key);
        // A value equal to its own key also counts as missing, so a file holding "pvp-on: pvp-on"
        // still falls through to zh.
        if (msg == null || msg.isBlank() || msg.equals(key)) {
            // zh is loaded directly here, not through LANG_CACHE; if it lacks the key too, the key
            // is returned.
            FileConfiguration fallback = loadLang(plugin, "zh");
            if (fallback != null) {
                String fb = fallback.getString(key);
                if (fb != null && !fb.isBlank()) {
                    return fb;
                }
            }
            return key;
        }
        return msg;
    }

    public static String format(PVPToggle plugin, String key, String player, String seconds) {
        String msg = get(plugin, key);
        if (player != null) {
            msg = msg.replace("%player%", player);
        }
        if (seconds != null) {
            msg = msg.replace("%seconds%", seconds);
        }
        return msg;
    }

    public static String format(PVPToggle plugin, String key, String latest, String current, String url) {
        String msg = get(plugin, key);
        if (latest != null) {
            msg = msg.replace("%latest%", latest);
        }
        if (current != null) {
            msg = msg.replace("%current%", current);
        }
        if (url != null) {
            msg = msg.replace("%url%", url);
        }
        return msg;
    }

    public static void send(PVPToggle plugin, CommandSender sender, String key) {
        sender.sendMessage(color(get(plugin, key)));
    }

    public static void send(PVPToggle plugin, CommandSender sender, String key, String playerOrSeconds) {
        // One value fills both %player% and %seconds%, so the message may use either placeholder.
        sender.sendMessage(color(format(plugin, key, playerOrSeconds, playerOrSeconds)));
    }

    public static void send(PVPToggle plugin, CommandSender sender, String key, String player, String seconds) {
        sender.sendMessage(color(format(plugin, key, player, seconds)));
    }

    /**
     * Turns & followed by a colour or format code into the section-sign form; other & characters
     * stay as they are.
     */
    public static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** Merge missing keys from the jar into on-disk (config.yml + lang/*.yml). */
    public static void mergeMissingFromDefaults(PVPToggle plugin) {
        // saveDefaultConfig writes config.yml only when absent, and reloadConfig re-reads it so
        // the merge works on the disk contents.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        mergeConfigFromDefaults(plugin);
        mergeLangFilesFromDefaults(plugin);
        reload(plugin);
    }

    private static void mergeConfigFromDefaults(PVPToggle plugin) {
        FileConfiguration defaults = loadResourceConfig(plugin, "config.yml");
        if (defaults == null) {
            return;
        }
        FileConfiguration config = plugin.getConfig();
        // With copyDefaults on, the save below adds only absent keys and keeps every value already
        // in the file.
        config.addDefaults(defaults);
        config.options().copyDefaults(true);
        plugin.saveConfig();
    }

    private static void mergeLangFilesFromDefaults(PVPToggle plugin) {
        File langDir = new File(plugin.getDataFolder(), "lang");
        if (!langDir.exists() && !langDir.mkdirs()) {
            plugin.getLogger().warning("无法创建语言目录: " + langDir.getAbsolutePath());
            return;
        }
        // zh.yml and en.yml go first so they are created from the jar even when absent; the loop
        // repeats them harmlessly and skips files with no bundled counterpart.
        mergeLangFileFromDefaults(plugin, "zh.yml");
        mergeLangFileFromDefaults(plugin, "en.yml");
        File[] existing = langDir.listFiles((dir, name) -> name.endsWith(".yml"));
        if (existing != null) {
            for (File file : existing) {
                mergeLangFileFromDefaults(plugin, file.getName());
            }
        }
    }

    private static void mergeLangFileFromDefaults(PVPToggle plugin, String fileName) {
        FileConfiguration defaults = loadResourceConfig(plugin, "lang/" + fileName);
        if (defaults == null) {
            return;
        }
        File target = new File(plugin.getDataFolder(), "lang/" + fileName);
        FileConfiguration lang = target.isFile()
                ? YamlConfiguration.loadConfiguration(target)
                : new YamlConfiguration();
        lang.addDefaults(defaults);
        lang.options().copyDefaults(true);
        try {
            lang.save(target);
        } catch (IOException e) {
            plugin.getLogger().warning("无法保存语言文件 " + fileName + ": " + e.getMessage());
        }
    }

    private static FileConfiguration langConfig(PVPToggle plugin) {
        return LANG_CACHE.computeIfAbsent(plugin.getName(), name -> loadLang(plugin, resolveLangCode(plugin)));
    }

    private static String resolveLangCode(PVPToggle plugin) {
        String lang = plugin.getConfig().getString("language", "zh");
        if (lang == null || lang.isBlank()) {
            return "zh";
        }
        // Trimmed and lower-cased with the root locale, e.g. " EN " becomes "en"; blank values
        // give "zh".
        return lang.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Data folder first, then the jar resource, then zh; recursion stops because zh never
     * recurses, ending in an empty config.
     */
    private static FileConfiguration loadLang(PVPToggle plugin, String langCode) {
        File dataFile = new File(plugin.getDataFolder(), "lang/" + langCode + ".yml");
        if (dataFile.isFile()) {
            return YamlConfiguration.loadConfiguration(dataFile);
        }
        FileConfiguration fromJar = loadResourceConfig(plugin, "lang/" + langCode + ".yml");
        if (fromJar != null) {
            return fromJar;
        }
        if (!"zh".equals(langCode)) {
            return loadLang(plugin, "zh");
        }
        return new YamlConfiguration();
    }

    private static FileConfiguration loadResourceConfig(PVPToggle plugin, String path) {
        // Null means the resource is not in the jar or closing the stream failed; callers treat it
        // as having no defaults.
        try (InputStream stream = plugin.getResource(path)) {
            if (stream == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }
}
