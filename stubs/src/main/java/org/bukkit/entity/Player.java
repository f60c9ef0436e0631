// Stand-in for the Paper server's API (see README): a player; what it is sent is printed after its name.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.projectiles.ProjectileSource;

public class Player extends Entity implements CommandSender, ProjectileSource {
    private final Server server;
    private final String name;
    private final boolean op;
    /** Set by the server: the player's world, whether still online, permissions set for the player. */
    public volatile World world;
    public volatile boolean online = true;
    public final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public Player(Server server, String name, boolean op, World world) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.world = world;
    }

    /** The same for a name on every join, as in offline mode. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world);
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isOp() {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        server.print(name + ": " + message);
    }

    /** Set for the player, else the plugin.yml default (true, false, op, not op), else whether an OP. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) {
            return set;
        }
        String def = server.getPermissionDefault(node);
        if (def == null) {
            return op;
        }
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "op" -> op;
            default -> !op;
        };
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print(name + " sound: " + sound + " " + location + " volume " + volume + " pitch " + pitch);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print(name + " title: " + title + " | " + subtitle);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /** Chat components sent to the player. */
    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String where = type == ChatMessageType.ACTION_BAR ? " action bar: " : ": ";
            server.print(name + where + BaseComponent.toLegacyText(components));
        }
    }
}
