// Stand-in for the Paper server's API (see README): a few of the game's sounds.
package org.bukkit;

/**
 * Only four sounds here: a game sound not listed fails in this stub, unlike Paper, which knows
 * them all.
 */
public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    BLOCK_NOTE_BLOCK_PLING,
    UI_BUTTON_CLICK
}
