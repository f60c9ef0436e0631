/*
 * Applies the PVP flags to player-versus-player damage and forwards joins to PvpManager. A hit on
 * a player counts when the damager is a player or a projectile a player shot. If either side has
 * PVP off, the hit is cancelled and the attacker is told why. If both have it on, the event is
 * explicitly un-cancelled.
 */
package top.obratro.pVPToggle;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.projectiles.ProjectileSource;

/**
 * PVP 监听器：事件优先级 HIGHEST/ignoreCancelled=false。
 */
public final class PvpListener implements Listener {

    private final PVPToggle plugin;

    public PvpListener(PVPToggle plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        PvpManager manager = plugin.getPvpManager();
        if (manager == null) return;
        manager.onPlayerJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerDamage(EntityDamageByEntityEvent event) {
        // Only player victims are checked; damage to mobs and other entities is left alone.
        if (!(event.getEntity() instanceof Player victim)) return;

        PvpManager manager = plugin.getPvpManager();
        if (manager == null) return;

        Player attacker = null;
        if (event.getDamager() instanceof Player p) {
            attacker = p;
        } else if (event.getDamager() instanceof Projectile projectile) {
            ProjectileSource source = projectile.getShooter();
            if (source instanceof Player shooter) {
                attacker = shooter;
            }
        }
        // Damage that cannot be traced to a player, such as from mobs or their projectiles, leaves
        // the event as it is.
        if (attacker == null) return;

        boolean attackerPvp = manager.isPvpEnabled(attacker);
        boolean victimPvp = manager.isPvpEnabled(victim);
        // The attacker is checked first, so when both sides have PVP off the attacker hears about
        // their own flag.
        if (!attackerPvp) {
            event.setCancelled(true);
            Messages.send(plugin, attacker, "your-pvp-off");
            return;
        }
        if (!victimPvp) {
            event.setCancelled(true);
            Messages.send(plugin, attacker, "cannot-attack-pvp-off");
            return;
        }
        // With HIGHEST priority and ignoreCancelled false, this clears a cancellation set by an
        // earlier handler.
        event.setCancelled(false);
    }
}
