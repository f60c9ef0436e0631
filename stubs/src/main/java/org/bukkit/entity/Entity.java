// Stand-in for the Paper server's API (see README): anything in a world; a plain one is a mob.
package org.bukkit.entity;

public class Entity {
}
