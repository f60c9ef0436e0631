// Stand-in for the Paper server's API (see README): a place, of which only the world is kept.
package org.bukkit;

public final class Location {
    private final World world;

    public Location(World world) {
        this.world = world;
    }

    @Override
    public String toString() {
        return "in " + world;
    }
}
