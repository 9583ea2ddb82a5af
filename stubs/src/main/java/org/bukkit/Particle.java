/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit;

/** A few particle names (current spellings); the stand-in world prints a line instead of showing them. */
public enum Particle { ANGRY_VILLAGER, HAPPY_VILLAGER, HEART, FLAME, SMOKE, CLOUD, WITCH, TOTEM_OF_UNDYING }
