/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.attribute;

/** Current names, without the old GENERIC_ prefix. */
public enum Attribute { MAX_HEALTH, ATTACK_DAMAGE, ATTACK_SPEED, ATTACK_KNOCKBACK, MOVEMENT_SPEED, ARMOR, KNOCKBACK_RESISTANCE, LUCK }
