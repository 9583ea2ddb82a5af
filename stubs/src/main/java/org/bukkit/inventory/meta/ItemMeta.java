/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Name, lore, enchantments, flags, attributes and tagged data of an item; compared by value. */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = new LinkedHashSet<>();
    private boolean unbreakable;
    private Integer customModelData;
    private Map<Attribute, List<AttributeModifier>> attributes = new LinkedHashMap<>();
    private PersistentDataContainer data = new PersistentDataContainer();

    public void setDisplayName(String name) { displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    /**
     * The level-restriction flag is ignored in this stub, so any level is stored. Bukkit adds an
     * out-of-range level only when that flag is true, and otherwise returns false.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }

    public void setUnbreakable(boolean value) { unbreakable = value; }

    public void setCustomModelData(Integer value) { customModelData = value; }

    /**
     * The same modifier can be added twice here, whereas Bukkit refuses, with an exception, a
     * modifier that is already applied.
     */
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        return attributes.computeIfAbsent(attribute, key -> new ArrayList<>()).add(modifier);
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = getLore();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = new LinkedHashSet<>(flags);
            copy.attributes = new LinkedHashMap<>();
            attributes.forEach((attribute, list) -> copy.attributes.put(attribute, new ArrayList<>(list)));
            copy.data = new PersistentDataContainer();
            data.toMap().forEach((key, value) -> copy.putData(key, value));
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void putData(NamespacedKey key, Object value) {
        // Only integers keep their own data type when copied or loaded here; every other value is
        // set again under the STRING type, whereas Bukkit's container keeps each value's own type.
        data.set(key, (PersistentDataType) (value instanceof Integer ? PersistentDataType.INTEGER : PersistentDataType.STRING), value);
    }

    /** Plain values for YAML; empty parts are left out. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) out.put("display-name", displayName);
        if (lore != null) out.put("lore", new ArrayList<>(lore));
        if (!enchants.isEmpty()) {
            Map<String, Object> map = new LinkedHashMap<>();
            enchants.forEach((enchantment, level) -> map.put(enchantment.name(), level));
            out.put("enchants", map);
        }
        if (!flags.isEmpty()) out.put("flags", flags.stream().map(Enum::name).toList());
        if (unbreakable) out.put("unbreakable", true);
        if (customModelData != null) out.put("custom-model-data", customModelData);
        if (!attributes.isEmpty()) {
            Map<String, Object> map = new LinkedHashMap<>();
            attributes.forEach((attribute, list) -> map.put(attribute.name(), list.stream()
                    .map(m -> Map.of("key", m.key().toString(), "amount", m.amount(), "operation", m.operation().name())).toList()));
            out.put("attributes", map);
        }
        if (!data.toMap().isEmpty()) {
            Map<String, Object> map = new LinkedHashMap<>();
            data.toMap().forEach((key, value) -> map.put(key.toString(), value));
            out.put("data", map);
        }
        return out;
    }

    public static ItemMeta deserialize(ItemMeta meta, Map<?, ?> in) {
        meta.displayName = (String) in.get("display-name");
        if (in.get("lore") instanceof List<?> lines) meta.lore = lines.stream().map(String::valueOf).toList();
        if (in.get("enchants") instanceof Map<?, ?> map) map.forEach((k, v) -> meta.enchants.put(Enchantment.valueOf((String) k), ((Number) v).intValue()));
        if (in.get("flags") instanceof List<?> list) list.forEach(flag -> meta.flags.add(ItemFlag.valueOf((String) flag)));
        meta.unbreakable = Boolean.TRUE.equals(in.get("unbreakable"));
        meta.customModelData = (Integer) in.get("custom-model-data");
        if (in.get("attributes") instanceof Map<?, ?> map) map.forEach((k, v) -> {
            for (Object entry : (List<?>) v) {
                Map<?, ?> m = (Map<?, ?>) entry;
                meta.addAttributeModifier(Attribute.valueOf((String) k), new AttributeModifier(NamespacedKey.fromString((String) m.get("key")),
                        ((Number) m.get("amount")).doubleValue(), AttributeModifier.Operation.valueOf((String) m.get("operation"))));
            }
        });
        if (in.get("data") instanceof Map<?, ?> map) map.forEach((k, v) -> meta.putData(NamespacedKey.fromString((String) k), v));
        return meta instanceof SkullMeta skull ? SkullMeta.read(skull, in) : meta;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && serialize().equals(((ItemMeta) other).serialize());
    }

    @Override
    public int hashCode() { return serialize().hashCode(); }
}
