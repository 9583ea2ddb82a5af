/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

public record AttributeModifier(NamespacedKey key, double amount, Operation operation) {
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }

    @Override
    public String toString() { return key + " " + operation + " " + amount; }
}
