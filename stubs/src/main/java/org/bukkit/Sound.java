/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit;

/** A few sound names; the stand-in world prints a line instead of playing them. */
public enum Sound {
    ENTITY_ENDERMAN_SCREAM, ENTITY_VILLAGER_CELEBRATE, ENTITY_PLAYER_LEVELUP, ENTITY_LIGHTNING_BOLT_THUNDER,
    ENTITY_WITHER_SPAWN, BLOCK_ANVIL_LAND, BLOCK_NOTE_BLOCK_PLING, UI_BUTTON_CLICK
}
