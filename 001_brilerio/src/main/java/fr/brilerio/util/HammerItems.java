package fr.brilerio.util;

import fr.brilerio.BrileRioPlugin;
import fr.brilerio.config.PluginConfig;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Construction des items BrileRio. */
public final class HammerItems {

    private final BrileRioPlugin plugin;
    private final NamespacedKey typeKey;
    private final HammerEnchant enchant;

    /** Gestionnaire du faux enchantement. */
    public HammerEnchant enchant() {
        return enchant;
    }

    public HammerItems(BrileRioPlugin plugin) {
        this.plugin = plugin;
        this.typeKey = new NamespacedKey(plugin, "hammer_type");
        this.enchant = new HammerEnchant(plugin);
    }

    /** Crée l'item marteau de bannissement. */
    public ItemStack createBan(PluginConfig.ItemSettings settings) {
        return build(settings, "ban");
    }

    /** Crée l'item marteau de débannissement. */
    public ItemStack createPardon(PluginConfig.ItemSettings settings) {
        return build(settings, "pardon");
    }

    private ItemStack build(PluginConfig.ItemSettings settings, String type) {
        ItemStack stack = new ItemStack(settings.material(), settings.amount());
        ItemMeta meta = stack.getItemMeta();
        // An item without meta is returned without the type marker, so typeOf cannot recognise it.
        if (meta == null) {
            return stack;
        }

        meta.setDisplayName(settings.name());
        if (!settings.lore().isEmpty()) {
            meta.setLore(settings.lore());
        }

        for (Map.Entry<Enchantment, Integer> entry : settings.enchantments().entrySet()) {
            meta.addEnchant(entry.getKey(), entry.getValue(), true);
        }

        // Le constructeur d'AttributeModifier est résolu par réflexion pour couvrir
        // les deux signatures de l'API (NamespacedKey ou UUID).
        int index = 0;
        for (Map.Entry<Attribute, Double> entry : settings.attributes().entrySet()) {
            try {
                // The index advances even when a modifier fails, so each name stays tied to its
                // position in the attribute map. Prefixing the type keeps ban and pardon modifiers
                // apart.
                String name = type + "_attribute_" + (index++);
                AttributeModifier modifier;
                try {
                    // id = NamespacedKey
                    Constructor<AttributeModifier> ctor = AttributeModifier.class.getConstructor(
                            NamespacedKey.class, double.class, AttributeModifier.Operation.class);
                    modifier = ctor.newInstance(new NamespacedKey(plugin, name), entry.getValue(),
                            AttributeModifier.Operation.ADD_NUMBER);
                } catch (NoSuchMethodException legacy) {
                    // Ancienne API : id = UUID dérivé du nom (déterministe, stable entre redémarrages)
                    Constructor<AttributeModifier> ctor = AttributeModifier.class.getConstructor(
                            UUID.class, String.class, double.class, AttributeModifier.Operation.class);
                    // A name-based UUID is the same for the same name, so the modifier id does not
                    // change between restarts.
                    UUID id = UUID.nameUUIDFromBytes(("brilerio:" + name).getBytes(StandardCharsets.UTF_8));
                    modifier = ctor.newInstance(id, name, entry.getValue(), AttributeModifier.Operation.ADD_NUMBER);
                }
                meta.addAttributeModifier(entry.getKey(), modifier);
            } catch (ReflectiveOperationException | IllegalArgumentException ex) {
                plugin.getLogger().warning("Invalid attribute: " + entry.getKey() + " — " + ex.getMessage());
            }
        }

        // Zero means no custom model data is set.
        if (settings.customModelData() != 0) {
            meta.setCustomModelData(settings.customModelData());
        }

        // Brillance : ajoute Unbreaking I si aucun enchantement n'est configuré.
        if (settings.glow() && settings.enchantments().isEmpty()) {
            Enchantment glow = ApiCompat.enchantment("unbreaking");
            if (glow != null) {
                meta.addEnchant(glow, 1, true);
            }
        }
        // Masque l'affichage des enchantements si la brillance est active, ou si la config le demande.
        if (settings.glow() || settings.hideFlags()) {
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        if (settings.unbreakable()) {
            meta.setUnbreakable(true);
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        }

        // typeOf reads this marker back to recognise the item.
        meta.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, type);
        stack.setItemMeta(meta);
        return stack;
    }

    /** Vrai si l'item est un marteau de bannissement (marqué ou enchanté). */
    public boolean isBan(ItemStack stack) {
        return "ban".equals(typeOf(stack)) || enchant.type(stack).equals("ban");
    }

    /**
     * Copie {@code template} en appliquant le marqueur de type {@code type}.
     * Lève si la copie n'a pas de méta.
     */
    public ItemStack tagResult(ItemStack template, String type) {
        // The clone leaves the template unchanged.
        ItemStack copy = template.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) {
            throw new IllegalArgumentException("This item cannot carry hammer data");
        }
        meta.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, type);
        copy.setItemMeta(meta);
        return copy;
    }

    /** Vrai si l'item est un marteau de débannissement (marqué ou enchanté). */
    public boolean isPardon(ItemStack stack) {
        return "pardon".equals(typeOf(stack)) || enchant.type(stack).equals("pardon");
    }

    private String typeOf(ItemStack stack) {
        // The empty string never equals "ban" or "pardon", so a null stack, air or an item without
        // meta is never recognised by its marker.
        if (stack == null || stack.getType() == Material.AIR || !stack.hasItemMeta()) {
            return "";
        }
        return stack.getItemMeta().getPersistentDataContainer()
                .getOrDefault(typeKey, PersistentDataType.STRING, "");
    }

    /** Décrémente d'1 l'item tenu (ou le retire si c'était le dernier). */
    public void consumeOne(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // With one item left, or fewer, the main-hand slot is cleared instead of being set to
        // zero.
        if (hand.getAmount() > 1) {
            hand.setAmount(hand.getAmount() - 1);
        } else {
            player.getInventory().setItemInMainHand(null);
        }
    }
}
