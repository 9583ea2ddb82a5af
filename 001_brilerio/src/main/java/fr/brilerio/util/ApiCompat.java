/*
 * Resolves Bukkit enchantments, attributes, sounds and particles from names written in config.
 * Each lookup first tries an enum valueOf and then a Registry lookup, both through reflection, so
 * the same code works whether the type is an enum or backed by a registry. Each public method adds
 * its own fallback name forms. attribute, sound and particle throw IllegalArgumentException when
 * nothing matches, while enchantment returns null.
 */
package fr.brilerio.util;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;

/**
 * Reflection/registry helpers for names that changed across the supported API range.
 */
public final class ApiCompat {
    private ApiCompat() {}

    /**
     * The valueOf path upper-cases the name; an unknown constant or a type without valueOf ends up
     * in the catch. The registry path reads the static Registry field named by registryField,
     * lower-cases the key and adds "minecraft:" unless a namespace is already given. Both failing
     * gives null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T lookup(Class<T> type, String name, String registryField) {
        try {
            Method valueOf = type.getMethod("valueOf", String.class);
            return (T) valueOf.invoke(null, name.toUpperCase(Locale.ROOT));
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {}
        // Fall back to the registry for types that are no longer enums
        String key = name.toLowerCase(Locale.ROOT);
        try {
            Class<?> registryClass = Class.forName("org.bukkit.Registry");
            Object registry = registryClass.getField(registryField).get(null);
            NamespacedKey namespaced = NamespacedKey.fromString(key.contains(":") ? key : "minecraft:" + key);
            return (T) registryClass.getMethod("get", NamespacedKey.class).invoke(registry, namespaced);
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return null;
        }
    }

    public static Enchantment enchantment(String name) {
        Enchantment result = lookup(Enchantment.class, name, "ENCHANTMENT");
        if (result != null) return result;
        // Last fallback through Enchantment.getByKey; a name that already has a colon is passed
        // unchanged, so it must already be lower case.
        try {
            return Enchantment.getByKey(NamespacedKey.fromString(name.contains(":") ? name : "minecraft:" + name.toLowerCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static Attribute attribute(String name) {
        Attribute result = lookup(Attribute.class, name, "ATTRIBUTE");
        // The prefix is checked without regard to case and then cut off the original name, so
        // "GENERIC_MAX_HEALTH" is retried as "MAX_HEALTH".
        if (result == null && name.toUpperCase(Locale.ROOT).startsWith("GENERIC_")) {
            result = lookup(Attribute.class, name.substring(8), "ATTRIBUTE");
        }
        if (result == null) throw new IllegalArgumentException("Unknown attribute: " + name);
        return result;
    }

    public static Sound sound(String name) {
        Sound result = lookup(Sound.class, name, "SOUNDS");
        // The second try turns "ENTITY_PLAYER_LEVELUP" into "entity.player.levelup"; valueOf of
        // the dotted name fails, so that form only matches through the registry key.
        if (result == null) result = lookup(Sound.class, name.toLowerCase(Locale.ROOT).replace('_', '.'), "SOUNDS");
        if (result == null) throw new IllegalArgumentException("Unknown sound: " + name);
        return result;
    }

    public static Particle particle(String name) {
        String value = name.toUpperCase(Locale.ROOT);
        Particle result = lookup(Particle.class, value, "PARTICLE_TYPE");
        if (result == null) {
            // Swaps each of the two particle names between its two spellings in both directions;
            // any other name is retried unchanged, which gives the same miss.
            if (value.equals("ANGRY_VILLAGER")) value = "VILLAGER_ANGRY";
            else if (value.equals("VILLAGER_ANGRY")) value = "ANGRY_VILLAGER";
            else if (value.equals("VILLAGER_HAPPY")) value = "HAPPY_VILLAGER";
            else if (value.equals("HAPPY_VILLAGER")) value = "VILLAGER_HAPPY";
            result = lookup(Particle.class, value, "PARTICLE_TYPE");
        }
        if (result == null) throw new IllegalArgumentException("Unknown particle: " + name);
        return result;
    }
}
