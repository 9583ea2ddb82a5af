/* Stand-in for the Bukkit API (no Minecraft server can be had here): a map-backed section with
   dotted paths; a value missing here is looked up in the root's defaults. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit, where ConfigurationSection is an interface implemented by MemorySection, this is
 * a concrete class backed by its own ordered map.
 */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String path;

    protected ConfigurationSection(FileConfiguration root, String path) {
        this.root = root == null ? (FileConfiguration) this : root;
        this.path = path;
    }

    private String full(String key) { return path.isEmpty() ? key : path + "." + key; }

    /** The value stored here, without defaults. */
    private Object own(String key) {
        // The path separator is always '.' here, while Bukkit reads it from the root's options.
        int dot = key.indexOf('.');
        if (dot < 0) return values.get(key);
        return values.get(key.substring(0, dot)) instanceof ConfigurationSection child ? child.own(key.substring(dot + 1)) : null;
    }

    private Object fallback(String key) {
        ConfigurationSection defaults = root.getDefaults();
        return defaults == null || defaults == this ? null : defaults.get(full(key));
    }

    /**
     * An empty key finds nothing here and falls through to the defaults, while Bukkit's get with
     * an empty path returns the section itself.
     */
    public Object get(String key) {
        Object value = own(key);
        return value != null ? value : fallback(key);
    }

    public Object get(String key, Object def) {
        Object value = get(key);
        return value != null ? value : def;
    }

    public void set(String key, Object value) {
        int dot = key.indexOf('.');
        if (dot >= 0) {
            String head = key.substring(0, dot);
            if (!(values.get(head) instanceof ConfigurationSection)) {
                if (value == null) return;
                values.put(head, new ConfigurationSection(root, full(head)));
            }
            ((ConfigurationSection) values.get(head)).set(key.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(key);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection(root, full(key));
            map.forEach((k, v) -> child.set(String.valueOf(k), v));
            values.put(key, child);
        } else {
            values.put(key, value);
        }
    }

    public boolean contains(String key) { return get(key) != null; }

    public boolean isSet(String key) { return own(key) != null || root.options().copyDefaults() && contains(key); }

    public void addDefault(String key, Object value) {
        if (root.getDefaults() == null) root.setDefaults(new org.bukkit.configuration.file.YamlConfiguration());
        root.getDefaults().set(full(key), value);
    }

    public ConfigurationSection getConfigurationSection(String key) {
        if (own(key) instanceof ConfigurationSection section) return section;
        if (own(key) == null && fallback(key) instanceof ConfigurationSection) {
            set(key, Map.of());
            return (ConfigurationSection) own(key);
        }
        return null;
    }

    /**
     * The deep flag is ignored, so only direct child keys come back, while Bukkit also lists
     * nested paths when deep is true.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>(values.keySet());
        if (root.options().copyDefaults() && fallbackSection() != null) keys.addAll(fallbackSection().getKeys(false));
        return keys;
    }

    private ConfigurationSection fallbackSection() {
        ConfigurationSection defaults = root.getDefaults();
        if (defaults == null || defaults == this) return null;
        return path.isEmpty() ? defaults : defaults.get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String key) { return getString(key, null); }

    public String getString(String key, String def) {
        Object value = get(key);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    private static Number number(Object value) {
        if (value instanceof Number number) return number;
        try {
            return value instanceof String text ? Double.valueOf(text.trim()) : null;
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    public int getInt(String key) { return getInt(key, 0); }

    public int getInt(String key, int def) {
        Number value = number(get(key));
        return value == null ? def : value.intValue();
    }

    public long getLong(String key, long def) {
        Number value = number(get(key));
        return value == null ? def : value.longValue();
    }

    public double getDouble(String key) { return getDouble(key, 0); }

    public double getDouble(String key, double def) {
        Number value = number(get(key));
        return value == null ? def : value.doubleValue();
    }

    public boolean getBoolean(String key) { return getBoolean(key, false); }

    public boolean getBoolean(String key, boolean def) {
        return get(key) instanceof Boolean value ? value : def;
    }

    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        if (get(key) instanceof List<?> values) {
            for (Object value : values) if (value != null && !(value instanceof Map)) list.add(String.valueOf(value));
        }
        return list;
    }

    public List<Map<?, ?>> getMapList(String key) {
        List<Map<?, ?>> list = new ArrayList<>();
        if (get(key) instanceof List<?> values) {
            for (Object value : values) if (value instanceof Map<?, ?> map) list.add(map);
        }
        return list;
    }

    public ItemStack getItemStack(String key) {
        return get(key) instanceof ItemStack item ? item : null;
    }

    /** Plain maps and lists for the YAML writer; defaults are merged in when copyDefaults is on. */
    protected Map<String, Object> dump() {
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection defaults = root.options().copyDefaults() ? fallbackSection() : null;
        if (defaults != null) {
            for (Map.Entry<String, Object> entry : defaults.dump().entrySet()) out.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            out.put(entry.getKey(), value instanceof ConfigurationSection section ? section.dump()
                    : value instanceof ItemStack item ? item.serialize() : value);
        }
        return out;
    }
}
