/*
 * Starts the plugin. Language and config defaults are merged first so everything after reads
 * complete files. The PvP manager then loads its data, and listeners, the pvp command, optional
 * PlaceholderAPI placeholders, metrics and the update checker are set up. On shutdown any pending
 * delayed save is cancelled before a final save.
 */
package top.obratro.pVPToggle;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import org.bstats.bukkit.Metrics;

public final class PVPToggle extends JavaPlugin {
    private PvpManager pvpManager;

    @Override
    public void onEnable() {
        Messages.mergeMissingFromDefaults(this);

        pvpManager = new PvpManager(this);
        pvpManager.load();

        getServer().getPluginManager().registerEvents(new PvpListener(this), this);

        PluginCommand pvpCmd = getCommand("pvp");
        if (pvpCmd != null) {
            PvpCommand pvpCommand = new PvpCommand(this);
            pvpCmd.setExecutor(pvpCommand);
            pvpCmd.setTabCompleter(pvpCommand);
        } else {
            getLogger().severe("未在 plugin.yml 中注册 pvp 命令，命令不可用。");
        }

        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new PvpPlaceholders(this).register();
            getLogger().info("已挂载 PlaceholderAPI 扩展。");
        }

        // bStats plugin id
        final int pluginId = 0;
        new Metrics(this, pluginId);

        ModrinthUpdateChecker updateChecker = new ModrinthUpdateChecker(this);
        // Registered before start so operators joining after a found update are told.
        getServer().getPluginManager().registerEvents(updateChecker, this);
        updateChecker.start();
    }

    @Override
    public void onDisable() {
        if (pvpManager != null) {
            pvpManager.cancelPendingSave();
            pvpManager.save();
        }
    }

    public PvpManager getPvpManager() {
        return pvpManager;
    }
}
