/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum Enchantment {
    UNBREAKING, SHARPNESS, SMITE, KNOCKBACK, FIRE_ASPECT, LOOTING, EFFICIENCY, MENDING, DENSITY, BREACH, WIND_BURST;

    /** Null for an unknown key. */
    public static Enchantment getByKey(NamespacedKey key) {
        if (key == null || !key.getNamespace().equals("minecraft")) return null;
        for (Enchantment enchantment : values()) {
            if (enchantment.name().toLowerCase(Locale.ROOT).equals(key.getKey())) return enchantment;
        }
        return null;
    }
}
