// Stand-in for the Paper server's API (see README): a class whose @EventHandler methods take events.
package org.bukkit.event;

public interface Listener {
}
