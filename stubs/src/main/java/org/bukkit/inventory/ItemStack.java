/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.serialize().isEmpty(); }

    /** A copy; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        if (meta != null) return meta.clone();
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    /**
     * Always applies the meta and returns true in this stub, whatever the item type, whereas
     * Bukkit reports false when the meta does not suit the type.
     */
    public boolean setItemMeta(ItemMeta value) {
        meta = value == null ? null : value.clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(metaMap(), other.metaMap());
    }

    private Map<String, Object> metaMap() { return meta == null ? Map.of() : meta.serialize(); }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, metaMap()); }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        // This stub writes the type key itself, whereas in Bukkit the configuration serializer
        // adds it.
        out.put("==", ItemStack.class.getName());
        out.put("type", type.name());
        // The amount is written even when it is 1, unlike Bukkit, which leaves it out then;
        // deserialize here needs it, since a missing amount throws.
        out.put("amount", amount);
        if (hasItemMeta()) out.put("meta", meta.serialize());
        return out;
    }

    public static ItemStack deserialize(Map<?, ?> in) {
        ItemStack item = new ItemStack(Material.valueOf((String) in.get("type")), ((Number) in.get("amount")).intValue());
        if (in.get("meta") instanceof Map<?, ?> map) item.meta = ItemMeta.deserialize(item.getItemMeta(), map);
        return item;
    }

    /** One line for the console: type, amount, name, lore and tags. */
    public String describe() {
        return type + " x" + amount + (hasItemMeta() ? " " + meta.serialize() : "");
    }

    @Override
    public String toString() { return describe(); }
}
