/*
 * Tags the item in a player's hand with a "ban" or "pardon" effect and a level in its persistent
 * data container, and charges XP levels for it; type and level read these tags back. command
 * handles three forms: "on"/"off" saves enchantment.enabled to config.yml and needs admin,
 * "remove" strips the tags and the lore line, and "ban|pardon [level]" applies an effect. The
 * exact lore line added is stored under its own key so that a later replace or remove can find
 * that line. While the feature is disabled type returns "", so level falls back to 1.
 */
package fr.brilerio.util;

import fr.brilerio.BrileRioPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class HammerEnchant {
    private final BrileRioPlugin plugin;
    /**
     * Keys in the plugin's namespace: the effect type string, its integer level, and the exact
     * lore line that was written.
     */
    private final NamespacedKey type, level, loreKey;

    public HammerEnchant(BrileRioPlugin plugin) {
        this.plugin = plugin;
        type = new NamespacedKey(plugin, "effect_type");
        level = new NamespacedKey(plugin, "effect_level");
        loreKey = new NamespacedKey(plugin, "effect_lore");
    }

    public String type(ItemStack item) {
        // Returns "" when the feature is disabled, when the item is null or when it has no meta;
        // callers treat "" as no effect.
        if (!plugin.getConfig().getBoolean("enchantment.enabled", false) || item == null || !item.hasItemMeta()) return "";
        return item.getItemMeta().getPersistentDataContainer().getOrDefault(type, PersistentDataType.STRING, "");
    }

    public int level(ItemStack item) {
        if (type(item).isEmpty()) return 1;
        // The stored level is clamped to 1..maxLevel, so lowering max-level also caps existing
        // items: a stored 5 with max-level 3 reads as 3.
        return Math.max(1, Math.min(maxLevel(), item.getItemMeta().getPersistentDataContainer().getOrDefault(level, PersistentDataType.INTEGER, 1)));
    }

    private int maxLevel() {
        // The configured max-level defaults to 3 and is clamped to 1..100.
        return Math.max(1, Math.min(100, plugin.getConfig().getInt("enchantment.max-level", 3)));
    }

    private void message(CommandSender sender, String key) {
        plugin.messages().send(sender, "enchantment." + key, Map.of());
    }

    public void command(CommandSender sender, String[] args) {
        // Either permission passes this first check, but toggling on or off below also needs
        // brilerio.admin.
        if (!sender.hasPermission("brilerio.admin") && !sender.hasPermission("brilerio.enchant")) {
            message(sender, "denied");
            return;
        }

        if (args.length == 2 && (args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off"))) {
            if (!sender.hasPermission("brilerio.admin")) {
                message(sender, "denied");
                return;
            }
            boolean enabled = args[1].equalsIgnoreCase("on");
            // The old value is kept so the in-memory config can be rolled back if saving fails,
            // which keeps memory and file in agreement.
            Object oldValue = plugin.getConfig().get("enchantment.enabled");
            plugin.getConfig().set("enchantment.enabled", enabled);
            try {
                plugin.getConfig().save(new File(plugin.getDataFolder(), "config.yml"));
            } catch (IOException exception) {
                plugin.getConfig().set("enchantment.enabled", oldValue);
                message(sender, "save-error");
                return;
            }
            message(sender, enabled ? "enabled" : "disabled");
            return;
        }

        if (!(sender instanceof Player player)) {
            message(sender, "player-only");
            return;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        // Rejects air and stacks of more than one, and rejects an item without meta unless its max
        // stack size is 1.
        if (item.getType().isAir() || item.getAmount() != 1 || (!item.hasItemMeta() && item.getType().getMaxStackSize() != 1)) {
            message(sender, "weapon");
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            message(sender, "weapon");
            return;
        }

        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        String oldEffect = meta.getPersistentDataContainer().get(loreKey, PersistentDataType.STRING);
        // remove runs before the command-enabled and enabled checks, so it works even when the
        // feature is off; no XP is refunded.
        if (args.length == 2 && args[1].equalsIgnoreCase("remove")) {
            // List.remove(Object) removes only the first line equal to the stored text.
            if (oldEffect != null) lore.remove(oldEffect);
            meta.getPersistentDataContainer().remove(type);
            meta.getPersistentDataContainer().remove(level);
            meta.getPersistentDataContainer().remove(loreKey);
            meta.setLore(lore);
            item.setItemMeta(meta);
            message(sender, "removed");
            return;
        }
        if (!plugin.getConfig().getBoolean("enchantment.command-enabled", true)) {
            message(sender, "command-disabled");
            return;
        }
        if (!plugin.getConfig().getBoolean("enchantment.enabled", false)) {
            message(sender, "disabled");
            return;
        }
        // Accepts two or three arguments, with the action "ban" or "pardon" in any case.
        if (args.length < 2 || args.length > 3 || !List.of("ban", "pardon").contains(args[1].toLowerCase(Locale.ROOT))) {
            message(sender, "usage");
            return;
        }
        int requestedLevel = 1;
        try {
            if (args.length == 3) requestedLevel = Integer.parseInt(args[2]);
        } catch (NumberFormatException exception) {
            message(sender, "level");
            return;
        }
        if (requestedLevel < 1 || requestedLevel > maxLevel()) {
            message(sender, "level");
            return;
        }
        // The material's enum name must appear exactly in allowed-materials, and items that
        // already carry the hammer_type tag are refused.
        if (!plugin.getConfig().getStringList("enchantment.allowed-materials").contains(item.getType().name())
                || meta.getPersistentDataContainer().has(new NamespacedKey(plugin, "hammer_type"), PersistentDataType.STRING)) {
            message(sender, "weapon");
            return;
        }
        // The per-level cost is clamped to 0..1,000,000 and multiplied by the level, so 5 per
        // level at level 3 costs 15 levels.
        long cost = (long) Math.max(0, Math.min(1_000_000, plugin.getConfig().getInt("enchantment.cost-levels", 5))) * requestedLevel;
        if (player.getLevel() < cost) {
            message(sender, "xp");
            return;
        }
        String effectType = args[1].toLowerCase(Locale.ROOT);
        // The lore line is the configured name (default "<type> Hammer"), a space and the level,
        // passed through ColorUtil.color, for example "pardon Hammer 2".
        String effect = ColorUtil.color(plugin.getConfig().getString("enchantment.names." + effectType, effectType + " Hammer") + " " + requestedLevel);
        // Applying again replaces the earlier lore line and overwrites the tags instead of adding
        // a second effect.
        if (oldEffect != null) lore.remove(oldEffect);
        lore.add(effect);
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(type, PersistentDataType.STRING, effectType);
        meta.getPersistentDataContainer().set(level, PersistentDataType.INTEGER, requestedLevel);
        meta.getPersistentDataContainer().set(loreKey, PersistentDataType.STRING, effect);
        item.setItemMeta(meta);
        // The cast is in range because cost was already checked to be no more than the player's
        // level.
        player.setLevel(player.getLevel() - (int) cost);
        message(sender, "applied");
    }
}
