/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** Tagged values of an item's meta; a value of another type reads as absent. */
public final class PersistentDataContainer {
    final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C value = get(key, type);
        return value == null ? def : value;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }

    public void remove(NamespacedKey key) { values.remove(key); }

    public Map<NamespacedKey, Object> toMap() { return new LinkedHashMap<>(values); }

    @Override
    public boolean equals(Object other) { return other instanceof PersistentDataContainer that && values.equals(that.values); }

    @Override
    public int hashCode() { return values.hashCode(); }
}
