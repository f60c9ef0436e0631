// Stand-in for the Paper server (see README): loads plugins and runs players, commands, events and tasks,
// one console line at a time; main() reads the lines from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server implements BukkitScheduler {
    private static final String USAGE = "Lines: join NAME [op] | quit NAME | world NAME world|world_nether"
            + " | perm NAME NODE true|false | NAME /COMMAND ARGS | /COMMAND ARGS | tab NAME COMMAND ARGS"
            + " | hit ATTACKER VICTIM | shoot SHOOTER VICTIM | papi NAME TEXT | stop";

    private final File folder;
    private final PrintStream out;
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(named("Server thread"));
    private final ScheduledExecutorService asyncThreads = Executors.newScheduledThreadPool(4, named("Async task"));
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(asyncThreads);
    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler(mainThread);
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, World> worlds = Map.of("world", new World("world"), "world_nether", new World("world_nether"));
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** A server in {@code folder} that prints to {@code out}, with the PlaceholderAPI plugin present. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
        JavaPlugin placeholderApi = new JavaPlugin();
        placeholderApi.init(this, new PluginDescriptionFile(Map.of("name", "PlaceholderAPI", "version", "stand-in")),
                new File(folder, "plugins/PlaceholderAPI"), new URLClassLoader(new URL[0]));
        pluginManager.addPlugin(placeholderApi);
        placeholderApi.setEnabled(true);
    }

    /** Runs the server in the current folder with the plugin jars named, reading console lines until stop. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        for (String jar : args) {
            server.load(new File(jar));
        }
        server.print(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.run(line);
            } catch (Exception e) {
                server.print("error: " + e + "\n" + USAGE);
            }
        }
        server.stop();
    }

    /** Loads a plugin jar (or classes folder) from its plugin.yml, gives it plugins/NAME/ and enables it. */
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IOException(jar + " has no plugin.yml");
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(new Yaml().load(in));
        }
        description.getSection("commands").keySet().forEach(name ->
                commands.put(String.valueOf(name), new PluginCommand(String.valueOf(name))));
        description.getSection("permissions").forEach((node, permission) -> {
            if (permission instanceof Map<?, ?> map && map.get("default") != null) {
                permissionDefaults.put(String.valueOf(node), String.valueOf(map.get("default")));
            }
        });
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        pluginManager.addPlugin(plugin);
        sync(() -> plugin.setEnabled(true));
    }

    /** Does what one console line says, on the main thread. */
    public void run(String line) throws Exception {
        sync(() -> handle(line));
    }

    /** Disables the plugins, the last loaded first, and ends the server's threads. */
    public void stop() throws Exception {
        List<Plugin> plugins = pluginManager.getPlugins();
        Collections.reverse(plugins);
        sync(() -> plugins.forEach(plugin -> ((JavaPlugin) plugin).setEnabled(false)));
        mainThread.shutdownNow();
        asyncThreads.shutdownNow();
        asyncThreads.awaitTermination(10, TimeUnit.SECONDS);
    }

    private void handle(String line) {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "join" -> {
                Player player = new Player(this, words[1], words.length > 2 && words[2].equals("op"), worlds.get("world"));
                players.put(words[1], player);
                print(words[1] + " joined");
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                // Leaving calls no PlayerQuitEvent here, while Paper fires one to listeners before
                // the player is removed.
                player(words[1]).online = false;
                players.remove(words[1]);
            }
            // Moving a player between worlds fires nothing here; Paper calls a
            // PlayerChangedWorldEvent after the change.
            case "world" -> player(words[1]).world = Objects.requireNonNull(worlds.get(words[2]), "no world " + words[2]);
            case "perm" -> player(words[1]).permissions.put(words[2], Boolean.parseBoolean(words[3]));
            case "tab" -> {
                String[] typed = line.split(" ", 4);
                String[] args = (typed.length > 3 ? typed[3] : "").split(" ", -1);
                print(String.valueOf(command(typed[2]).tabComplete(player(typed[1]), typed[2], args)));
            }
            case "hit", "shoot" -> {
                Player attacker = getPlayerExact(words[1]);
                Entity damager = words[0].equals("shoot") ? new Projectile(attacker) : attacker != null ? attacker : new Entity();
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, player(words[2]));
                pluginManager.callEvent(event);
                print(words[0] + " " + words[1] + " -> " + words[2] + ": " + (event.isCancelled() ? "cancelled" : "damaged"));
            }
            case "papi" -> print(PlaceholderAPI.setPlaceholders(getPlayerExact(words[1]), line.trim().split(" +", 3)[2]));
            default -> {
                if (words[0].startsWith("/")) {
                    dispatch(console, words, 0);
                } else if (words.length > 1 && words[1].startsWith("/")) {
                    dispatch(player(words[0]), words, 1);
                } else {
                    print(USAGE);
                }
            }
        }
    }

    private void dispatch(CommandSender sender, String[] words, int at) {
        String label = words[at].substring(1);
        // The executor's false result is dropped here, whereas Bukkit's PluginCommand then sends
        // the sender the usage message from plugin.yml when one is set.
        command(label).execute(sender, label, Arrays.copyOfRange(words, at + 1, words.length));
    }

    private PluginCommand command(String name) {
        return Objects.requireNonNull(commands.get(name.toLowerCase(Locale.ROOT)), "unknown command " + name);
    }

    private Player player(String name) {
        return Objects.requireNonNull(getPlayerExact(name), "no player online named " + name);
    }

    /** Runs {@code task} on the main thread and waits for it. */
    private void sync(Runnable task) throws Exception {
        try {
            mainThread.submit(task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    private static ThreadFactory named(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Prints a line on the console. */
    public void print(String line) {
        out.println(line);
    }

    public String getPermissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalRegionScheduler;
    }

    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public Collection<Player> getOnlinePlayers() {
        // A copy taken now, so later joins and quits do not show in it; Paper hands back an
        // unmodifiable view of the live player list.
        return List.copyOf(players.values());
    }

    public String getName() {
        return "PVPToggle stand-in server";
    }

    /**
     * A fixed string here; Paper reports the version of the running server.
     */
    public String getVersion() {
        return "stand-in";
    }

    /**
     * Always false here; Paper returns the online-mode setting from server.properties.
     */
    public boolean getOnlineMode() {
        return false;
    }

    /**
     * All three scheduling methods ignore the plugin argument, so tasks outlive a disabled plugin
     * and a disabled plugin can still schedule; Bukkit cancels a plugin's tasks when it is
     * disabled and refuses tasks from a disabled plugin.
     */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return new BukkitTask(mainThread.submit(task));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return new BukkitTask(asyncThreads.submit(task));
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return new BukkitTask(asyncThreads.schedule(task, delay * 50, TimeUnit.MILLISECONDS));
    }
}
