/*
 * Keeps each player's PVP flag per world in memory and stores it in data.yml in the plugin folder.
 * load must run first: it sets the file and YAML handles that save needs and reads both the nested
 * worlds layout and an older plain boolean per player. Writes through setPvpEnabled schedule a
 * debounced asynchronous save when persist-on-rejoin is on. Lookups fall back from the world entry
 * to a global slot and then to default-pvp.
 */
package top.obratro.pVPToggle;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * PVP 状态管理（可选按世界区分），读 default-pvp、persist-on-rejoin、per-world，可选写回 data.yml。
 */
@SuppressWarnings("NullableProblems")
public final class PvpManager {

    /**
     * Fixed UUID used as the map key for the cross-world slot that sits next to the real world
     * UIDs.
     */
    private static final UUID GLOBAL_WORLD_KEY = new UUID(0L, 0L);

    private final PVPToggle plugin;
    /**
     * Player UUID mapped to (world UID or GLOBAL_WORLD_KEY) mapped to flag; these are concurrent
     * maps because save runs on async tasks while command and event code read and write them.
     */
    private final Map<UUID, Map<UUID, Boolean>> pvpState = new ConcurrentHashMap<>();
    private File dataFile;
    private FileConfiguration dataConfig;

    /**
     * Cached config values, refreshed by reloadConfigCache and marked volatile so async code sees
     * the latest values.
     */
    private volatile boolean defaultPvp = false;
    private volatile boolean persistOnRejoin = true;
    private volatile boolean perWorld = true;
    /**
     * Handle of the delayed save that is still waiting, or null; it is changed only inside
     * synchronized(this).
     */
    private volatile PlatformCompat.Cancellable pendingSaveTask;

    public PvpManager(PVPToggle plugin) {
        this.plugin = plugin;
    }

    public void load() {
        dataFile = new File(plugin.getDataFolder(), "data.yml");
        if (!dataFile.getParentFile().exists()) dataFile.getParentFile().mkdirs();
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("无法创建 data.yml: " + e.getMessage());
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        // The config cache is refreshed before entries are parsed, and the map is cleared, so
        // calling load again replaces the state instead of merging into it.
        reloadConfigCache();
        pvpState.clear();
        // Keys that are not valid UUIDs, whether player or world keys, are skipped without a
        // message. A player whose worlds section has no valid keys gets no entry and falls back to
        // default-pvp.
        if (dataConfig.contains("players") && dataConfig.getConfigurationSection("players") != null) {
            for (String puidStr : dataConfig.getConfigurationSection("players").getKeys(false)) {
                try {
                    UUID playerUuid = UUID.fromString(puidStr);
                    String worldPath = "players." + puidStr + ".worlds";
                    if (dataConfig.contains(worldPath) && dataConfig.getConfigurationSection(worldPath) != null) {
                        Map<UUID, Boolean> worldMap = new ConcurrentHashMap<>();
                        for (String widStr : dataConfig.getConfigurationSection(worldPath).getKeys(false)) {
                            try {
                                UUID worldUid = UUID.fromString(widStr);
                                worldMap.put(worldUid, dataConfig.getBoolean(worldPath + "." + widStr));
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                        if (!worldMap.isEmpty()) {
                            pvpState.put(playerUuid, worldMap);
                        }
                    } else {
                        // The older layout players.<uuid>: true/false becomes the global slot; a
                        // value that is not a boolean reads as false.
                        boolean legacy = dataConfig.getBoolean("players." + puidStr, false);
                        Map<UUID, Boolean> worldMap = new ConcurrentHashMap<>();
                        worldMap.put(GLOBAL_WORLD_KEY, legacy);
                        pvpState.put(playerUuid, worldMap);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Rewrites the whole players section from memory, always in the worlds layout, so older
     * entries are converted on the first save. Synchronized so overlapping async saves do not
     * interleave their set and save calls.
     */
    public synchronized void save() {
        if (dataConfig == null || dataFile == null) return;
        dataConfig.set("players", null);
        for (Map.Entry<UUID, Map<UUID, Boolean>> pe : pvpState.entrySet()) {
            String base = "players." + pe.getKey().toString() + ".worlds";
            for (Map.Entry<UUID, Boolean> we : pe.getValue().entrySet()) {
                dataConfig.set(base + "." + we.getKey().toString(), we.getValue());
            }
        }
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("保存 data.yml 失败: " + e.getMessage());
        }
    }

    public void reloadConfigCache() {
        defaultPvp = plugin.getConfig().getBoolean("default-pvp", false);
        persistOnRejoin = plugin.getConfig().getBoolean("persist-on-rejoin", true);
        perWorld = plugin.getConfig().getBoolean("per-world", true);
    }

    /**
     * With per-world off, or for a player with no world, every lookup and write uses the global
     * slot.
     */
    private UUID worldKey(Player player) {
        if (player == null) return GLOBAL_WORLD_KEY;
        World world = player.getWorld();
        if (world == null) return GLOBAL_WORLD_KEY;
        return perWorld ? world.getUID() : GLOBAL_WORLD_KEY;
    }

    public boolean isPvpEnabled(Player player) {
        if (player == null) return defaultPvp;
        return isPvpEnabled(player.getUniqueId(), worldKey(player));
    }

    /**
     * Lookup order is the exact world entry, then the global slot, then default-pvp. Example: a
     * player who turned PVP on in world A and is now in world B with no B entry reads the global
     * slot, which setPvpEnabled also set to true, so B shows on.
     */
    private boolean isPvpEnabled(UUID playerUuid, UUID worldUid) {
        Map<UUID, Boolean> worldMap = pvpState.get(playerUuid);
        if (worldMap == null) return defaultPvp;
        if (worldMap.containsKey(worldUid)) return Boolean.TRUE.equals(worldMap.get(worldUid));
        return worldMap.getOrDefault(GLOBAL_WORLD_KEY, defaultPvp);
    }

    public void setPvpEnabled(Player player, boolean enabled) {
        Map<UUID, Boolean> worldMap = pvpState.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>());
        UUID w = worldKey(player);
        // Writing the global slot as well carries the latest choice into worlds the player has no
        // entry for yet; worlds that already have their own entry keep it.
        worldMap.put(w, enabled);
        worldMap.put(GLOBAL_WORLD_KEY, enabled);
        if (persistOnRejoin) saveAsync();
    }

    /** 保存防抖：save-debounce-seconds（默认 3），0 立即异步写 */
    public void saveAsync() {
        // Each call cancels any pending save and schedules a new one, so several toggles within
        // the delay leave one save, timed from the last toggle. A value of zero or less cancels
        // the pending task and saves right away on an async task.
        if (!persistOnRejoin) return;
        long delaySec = plugin.getConfig().getLong("save-debounce-seconds", 3);
        synchronized (this) {
            cancelPendingSave();
            if (delaySec <= 0) {
                PlatformCompat.runAsync(plugin, this::save);
                return;
            }
            pendingSaveTask = PlatformCompat.runAsyncDelayed(plugin, () -> {
                save();
                // The task clears the handle after saving, so a later cancelPendingSave does not
                // try to cancel a task that has already run.
                synchronized (this) { pendingSaveTask = null; }
            }, delaySec);
        }
    }

    public void cancelPendingSave() {
        synchronized (this) {
            if (pendingSaveTask != null) {
                pendingSaveTask.cancel();
                pendingSaveTask = null;
            }
        }
    }

    /**
     * With persist-on-rejoin off, each join resets the player to default-pvp for their current
     * world and drops their other world entries and the global slot. With it on, the stored state
     * is kept as it is.
     */
    public void onPlayerJoin(Player player) {
        if (!persistOnRejoin) {
            UUID w = worldKey(player);
            pvpState.put(player.getUniqueId(), new ConcurrentHashMap<>(Map.of(w, defaultPvp)));
        }
    }
}
