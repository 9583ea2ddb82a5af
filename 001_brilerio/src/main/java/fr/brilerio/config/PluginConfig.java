/*
 * Reads config.yml into settings records for the ban and pardon hammers, the pardon GUI and its
 * player list view, and ban and pardon sound and particle effects. It also reads the language, the
 * storage path and the kill attribution window. The loaders substitute built-in defaults for
 * missing or unusable sections and values, often logging a warning, instead of failing. Hammer
 * item names and lore start from plugin.messages(), so Messages must be loaded before load() runs.
 * All getters return null, or 0 for the window, until load() has been called.
 */
package fr.brilerio.config;

import fr.brilerio.BrileRioPlugin;
import fr.brilerio.util.ApiCompat;
import fr.brilerio.util.ColorUtil;
import fr.brilerio.util.TimeUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * View of config.yml, read at load. Missing or invalid values fall back to defaults.
 */
public final class PluginConfig {

    private final BrileRioPlugin plugin;

    private String lang;
    private String storageFile;
    private HammerSettings brileRio;
    private HammerSettings pardonHammer;
    private GuiSettings gui;
    private EffectSettings effects;
    /**
     * Held in milliseconds; load() converts the configured seconds.
     */
    private long killAttributionWindowMs;

    public PluginConfig(BrileRioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call rebuilds every settings object from plugin.getConfig(). It does not reload
     * config.yml from disk itself.
     */
    public void load() {
        FileConfiguration config = plugin.getConfig();
        this.lang = config.getString("lang", "en");
        this.storageFile = config.getString("storage.file", "data/brilerio.db");
        long seconds = config.getLong("kill-attribution-window", 15L);
        // Upper bound keeps the conversion to milliseconds from overflowing
        this.killAttributionWindowMs = clamp(seconds, 1L, 9_223_372_036_854_775L) * 1000L;

        // The third argument is the item key passed to Messages, so the ban hammer's default name
        // and lore come from item.ban.* and the pardon hammer's from item.pardon.*.
        this.brileRio = loadHammer(config, "ban-hammer", "ban");
        this.pardonHammer = loadHammer(config, "pardon-hammer", "pardon");
        this.gui = loadGui(config.getConfigurationSection("gui"));
        this.effects = loadEffects(config.getConfigurationSection("effects"));
    }

    public String lang() { return lang; }
    public String storageFile() { return storageFile; }
    public HammerSettings brileRio() { return brileRio; }
    public HammerSettings pardonHammer() { return pardonHammer; }
    public GuiSettings gui() { return gui; }
    public EffectSettings effects() { return effects; }
    public long killAttributionWindowMs() { return killAttributionWindowMs; }

    // ------------------------------------------------------------------ hammers

    private HammerSettings loadHammer(FileConfiguration config, String path, String fallbackItemKey) {
        ConfigurationSection section = config.getConfigurationSection(path);
        // The item is built before the null check, so a missing hammer section still gets an item
        // named from messages.yml.
        ItemSettings item = loadItem(section == null ? null : section.getConfigurationSection("item"), fallbackItemKey);
        if (section == null) {
            plugin.getLogger().warning("Missing section in config.yml: " + path + " — using defaults.");
            // These values match the per-key defaults below: a 3-day cooldown, a 7-day ban, an
            // empty reason, no use permission needed, bypass permission respected, and the item
            // kept.
            return new HammerSettings(Duration.ofDays(3), Duration.ofDays(7), "",
                    false, true, UseBehavior.KEEP, item);
        }
        Duration cooldown = parseDuration(section.getString("cooldown", "3d"), Duration.ofDays(3));
        Duration banDuration = parseDuration(section.getString("ban-duration", "7d"), Duration.ofDays(7));
        String banReason = section.getString("ban-reason", "");
        boolean requireUse = section.getBoolean("require-use-permission", false);
        boolean respectBypass = section.getBoolean("respect-bypass-permission", true);
        UseBehavior useBehavior = UseBehavior.parse(section.getString("use-behavior", "KEEP"), UseBehavior.KEEP);
        return new HammerSettings(cooldown, banDuration, banReason, requireUse, respectBypass, useBehavior, item);
    }

    private ItemSettings loadItem(ConfigurationSection section, String itemKey) {
        // matchMaterial returns null when the server has no MACE material, and the netherite axe
        // is used in that case.
        Material material = Material.matchMaterial("MACE");
        if (material == null) material = Material.NETHERITE_AXE;
        // These messages.yml values stay in effect when the item section, or its name or lore key,
        // is absent.
        String nameRaw = plugin.messages().getItemNameRaw(itemKey);
        List<String> lore = plugin.messages().getItemLore(itemKey);
        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
        Map<Attribute, Double> attributes = new LinkedHashMap<>();
        int customModelData = 0;
        int amount = 1;
        boolean glow = true;
        boolean unbreakable = true;
        boolean hideFlags = true;

        if (section != null) {
            String materialName = section.getString("material");
            if (materialName != null) {
                Material chosen = Material.matchMaterial(materialName);
                if (chosen != null) {
                    material = chosen;
                } else {
                    plugin.getLogger().warning("Unavailable material '" + materialName + "', using " + material + ".");
                }
            }
            // The amount is clamped to 1 through the maximum stack size of the final material. For
            // example, 64 on a material that stacks to 1 becomes 1, and 0 becomes 1.
            amount = Math.max(1, Math.min(material.getMaxStackSize(), section.getInt("amount", 1)));
            // A configured name replaces the messages.yml name. The & codes are kept here so
            // ItemSettings can hold both the raw and the colored form.
            nameRaw = section.getString("name", nameRaw);
            // contains is used rather than an emptiness check, so an explicit empty lore list
            // clears the lore from messages.yml.
            if (section.contains("lore")) {
                lore = new ArrayList<>();
                for (String line : section.getStringList("lore")) lore.add(ColorUtil.color(line));
            }
            ConfigurationSection enchOverride = section.getConfigurationSection("enchantments");
            if (enchOverride != null) {
                for (String key : enchOverride.getKeys(false)) {
                    Enchantment enchantment = ApiCompat.enchantment(key);
                    if (enchantment == null) {
                        plugin.getLogger().warning("Unknown enchantment: " + key);
                        continue;
                    }
                    // Levels below 1 are raised to 1, and unknown names are skipped after a
                    // warning.
                    enchantments.put(enchantment, Math.max(1, enchOverride.getInt(key, 1)));
                }
            }
            ConfigurationSection attrOverride = section.getConfigurationSection("attributes");
            if (attrOverride != null) {
                for (String key : attrOverride.getKeys(false)) {
                    try {
                        // An IllegalArgumentException from the lookup counts as an unknown
                        // attribute, and that entry is skipped.
                        attributes.put(ApiCompat.attribute(key), attrOverride.getDouble(key));
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Unknown attribute: " + key);
                    }
                }
            }
            customModelData = section.getInt("custom-model-data", 0);
            glow = section.getBoolean("glow", true);
            unbreakable = section.getBoolean("unbreakable", true);
            hideFlags = section.getBoolean("hide-flags", true);
        }

        // The lore is already colored here, whether it came from Messages.getItemLore or from the
        // loop above, while the name is colored now from its raw form.
        return new ItemSettings(material, amount, nameRaw, ColorUtil.color(nameRaw), lore,
                enchantments, attributes, customModelData, glow, unbreakable, hideFlags);
    }

    // ---------------------------------------------------------------------- gui

    private GuiSettings loadGui(ConfigurationSection section) {
        // A missing gui section, or enabled: false, yields GuiSettings.disabled(), whose items,
        // buttons and list are null. Callers should check enabled() before using them.
        if (section == null || !section.getBoolean("enabled", true)) {
            return GuiSettings.disabled();
        }
        // The size is held between 27 and 54 and rounded down to whole rows of 9. For example, 40
        // becomes 36, 10 becomes 27 with a warning, and 60 becomes 54 without one.
        int size = section.getInt("size", 27);
        if (size < 27) { plugin.getLogger().warning("gui.size must be >= 27, using 27."); size = 27; }
        if (size > 54) size = 54;
        size = (size / 9) * 9;
        String title = ColorUtil.color(section.getString("title", "&8&lPardon Hammer"));
        ItemStack filler = loadSimpleItem(section.getConfigurationSection("filler"), Material.GRAY_STAINED_GLASS_PANE, " ");

        // The default slots 11, 13 and 15 lie within the 27-slot minimum, so they fit every
        // allowed size.
        ButtonSettings pardonOne = loadButton(section.getConfigurationSection("pardon-one"),
                11, Material.PLAYER_HEAD, "&a&lPardon one person", List.of("&7Choose a person", "&7to pardon."), size);
        ButtonSettings pardonAll = loadButton(section.getConfigurationSection("pardon-all"),
                13, Material.EMERALD, "&b&lPardon everyone", List.of("&7Unban everyone", "&7banned by the eliminated player."), size);
        ButtonSettings cancel = loadButton(section.getConfigurationSection("cancel"),
                15, Material.BARRIER, "&c&lCancel", List.of("&7Close the interface."), size);
        ListSettings listSettings = loadList(section.getConfigurationSection("list"));
        return new GuiSettings(true, size, title, filler, pardonOne, pardonAll, cancel, listSettings);
    }

    private ButtonSettings loadButton(ConfigurationSection section, int defaultSlot, Material defaultMaterial,
                                      String defaultName, List<String> defaultLore, int size) {
        if (section == null) {
            return new ButtonSettings(defaultSlot, buildSimpleItem(defaultMaterial, defaultName, defaultLore));
        }
        int slot = section.getInt("slot", defaultSlot);
        // An out-of-range slot goes back to its default, which fits every size here. The warning
        // is logged after the reset, so it reports the slot actually used.
        if (slot < 0 || slot >= size) { slot = defaultSlot; plugin.getLogger().warning("Invalid button slot, using " + slot + "."); }
        String materialName = section.getString("material");
        Material material = materialName == null ? null : Material.matchMaterial(materialName);
        if (material == null) material = defaultMaterial;
        String name = section.getString("name", defaultName);
        List<String> lore = section.getStringList("lore");
        // An absent or empty lore list falls back to the default lore, so config cannot give a
        // button blank lore.
        if (lore.isEmpty()) lore = new ArrayList<>(defaultLore);
        return new ButtonSettings(slot, buildSimpleItem(material, name, lore));
    }

    private ListSettings loadList(ConfigurationSection section) {
        if (section == null) {
            return defaultList();
        }
        // The list view may have 18 to 54 slots, again rounded down to whole rows.
        int size = section.getInt("size", 54);
        if (size < 18) size = 18;
        if (size > 54) size = 54;
        size = (size / 9) * 9;
        String title = ColorUtil.color(section.getString("title", "&8&lPardon one person"));
        ItemStack filler = loadSimpleItem(section.getConfigurationSection("filler"),
                Material.GRAY_STAINED_GLASS_PANE, " ");
        ItemStack prevItem = loadSimpleItem(section.getConfigurationSection("previous"),
                Material.ARROW, "&e&lPrevious page");
        ItemStack nextItem = loadSimpleItem(section.getConfigurationSection("next"),
                Material.ARROW, "&e&lNext page");
        ItemStack closeItem = loadSimpleItem(section.getConfigurationSection("close"),
                Material.BARRIER, "&c&lClose");

        // Slot keys sit inside the previous, next and close subsections, the same sections
        // loadSimpleItem reads for material and name.
        int prevSlot = clampSlot(section.getInt("previous.slot", 48), size, 48);
        int nextSlot = clampSlot(section.getInt("next.slot", 50), size, 50);
        int closeSlot = clampSlot(section.getInt("close.slot", 45), size, 45);
        return new ListSettings(size, title, filler, prevSlot, prevItem, nextSlot, nextItem, closeSlot, closeItem);
    }

    /**
     * Used when the list section is missing. It matches loadList's defaults, but unlike
     * loadSimpleItem it never leaves an item null.
     */
    private ListSettings defaultList() {
        int size = 54;
        int prevSlot = 48;
        int nextSlot = 50;
        int closeSlot = 45;
        return new ListSettings(size, ColorUtil.color("&8&lPardon one person"),
                buildSimpleItem(Material.GRAY_STAINED_GLASS_PANE, " ", List.of()),
                prevSlot, buildSimpleItem(Material.ARROW, "&e&lPrevious page", List.of()),
                nextSlot, buildSimpleItem(Material.ARROW, "&e&lNext page", List.of()),
                closeSlot, buildSimpleItem(Material.BARRIER, "&c&lClose", List.of()));
    }

    /**
     * The fallbacks are bottom-row slots of a 54-slot inventory. With size 54 an invalid value
     * returns the fallback itself, such as 45, 48 or 50.
     */
    private int clampSlot(int slot, int size, int fallback) {
        if (slot < 0 || slot >= size) {
            plugin.getLogger().warning("Invalid slot, using " + fallback + ".");
            // The fallback keeps its column in the bottom row. For a size of 18, slot 48 becomes 12.
            return fallback - 54 + size;
        }
        return slot;
    }

    private ItemStack loadSimpleItem(ConfigurationSection section, Material defaultMaterial, String defaultName) {
        // Returns null when the subsection is absent or has enabled: false. So inside an existing
        // list section, a missing filler, previous, next or close subsection means no item, not
        // the default one.
        if (section == null || !section.getBoolean("enabled", true)) return null;
        String materialName = section.getString("material");
        Material material = materialName == null ? null : Material.matchMaterial(materialName);
        if (material == null) material = defaultMaterial;
        String name = section.getString("name", defaultName);
        List<String> lore = section.getStringList("lore");
        return buildSimpleItem(material, name, lore);
    }

    private ItemStack buildSimpleItem(Material material, String name, List<String> lore) {
        // The amount is always 1. Only a null or empty name is left unset, so the filler's " "
        // default still sets a display name of a single space.
        ItemStack stack = new ItemStack(material, 1);
        ItemMeta meta = stack.getItemMeta();
        // getItemMeta returns null for air, and the stack is then returned without a name or lore.
        if (meta != null) {
            if (name != null && !name.isEmpty()) meta.setDisplayName(ColorUtil.color(name));
            if (lore != null && !lore.isEmpty()) {
                List<String> colored = new ArrayList<>();
                for (String line : lore) colored.add(ColorUtil.color(line));
                meta.setLore(colored);
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }

    // ------------------------------------------------------------------- effects

    private EffectSettings loadEffects(ConfigurationSection section) {
        if (section == null || !section.getBoolean("enabled", true)) {
            // Disabled effects carry null sounds and particles, a volume and pitch of 1, and zero
            // counts.
            return new EffectSettings(false, false, false, null, 1f, 1f, null, 0,
                    null, 1f, 1f, null, 0);
        }
        // If effects are enabled but the ban or pardon subsection is missing, that side gets a
        // null sound and particle, while volume, pitch and count keep their defaults.
        boolean sounds = section.getBoolean("sounds", true);
        boolean particles = section.getBoolean("particles", true);
        ConfigurationSection ban = section.getConfigurationSection("ban");
        ConfigurationSection pardon = section.getConfigurationSection("pardon");
        return new EffectSettings(
                true,
                sounds,
                particles,
                soundOf(ban, "sound", "ENTITY_ENDERMAN_SCREAM"),
                vol(ban, 1f),
                pitch(ban, 1f),
                particleOf(ban, "particle", "ANGRY_VILLAGER"),
                count(ban, 40),
                soundOf(pardon, "sound", "ENTITY_VILLAGER_CELEBRATE"),
                vol(pardon, 1f),
                pitch(pardon, 1f),
                particleOf(pardon, "particle", "VILLAGER_HAPPY"),
                count(pardon, 30));
    }

    private Sound soundOf(ConfigurationSection section, String key, String def) {
        if (section == null) return null;
        String name = section.getString(key, def);
        try {
            // A name that cannot be resolved is reported and becomes null, which then stands for
            // no sound; the rest of the config still loads.
            return ApiCompat.sound(name);
        } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("Unknown sound: " + name);
            return null;
        }
    }

    private Particle particleOf(ConfigurationSection section, String key, String def) {
        if (section == null) return null;
        String name = section.getString(key, def);
        try {
            return ApiCompat.particle(name);
        } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("Unknown particle: " + name);
            return null;
        }
    }

    private float vol(ConfigurationSection section, float def) {
        // Volume and pitch are not range-checked. The YAML double is narrowed to float.
        return section == null ? def : (float) section.getDouble("volume", def);
    }

    private float pitch(ConfigurationSection section, float def) {
        return section == null ? def : (float) section.getDouble("pitch", def);
    }

    private int count(ConfigurationSection section, int def) {
        // Negative particle counts become 0.
        return section == null ? def : Math.max(0, section.getInt("particle-count", def));
    }

    // -------------------------------------------------------------------- utils

    private Duration parseDuration(String input, Duration fallback) {
        try {
            long millis = TimeUtil.parseToMillis(input);
            // A negative parsed duration becomes zero. Any exception from parsing gives the
            // fallback, with a warning.
            if (millis < 0) return Duration.ZERO;
            return Duration.ofMillis(millis);
        } catch (Exception e) {
            plugin.getLogger().warning("Invalid duration '" + input + "', using " + fallback + ".");
            return fallback;
        }
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    // ----------------------------------------------------------- settings types

    public record HammerSettings(
            Duration cooldown,
            Duration banDuration,
            String banReason,
            boolean requireUsePermission,
            boolean respectBypassPermission,
            UseBehavior useBehavior,
            ItemSettings item) {}

    public enum UseBehavior {
        KEEP,    // the item stays in inventory
        CONSUME; // the item is used up

        /**
         * Matching trims and ignores case, so " consume " gives CONSUME. Null or unknown text
         * gives the fallback.
         */
        public static UseBehavior parse(String raw, UseBehavior fallback) {
            if (raw == null) return fallback;
            try {
                return UseBehavior.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }
    }

    /** name and lore are pre-colored; nameRaw keeps the & codes. */
    public record ItemSettings(
            Material material,
            int amount,
            String nameRaw,
            String name,
            List<String> lore,
            Map<Enchantment, Integer> enchantments,
            Map<Attribute, Double> attributes,
            int customModelData,
            boolean glow,
            boolean unbreakable,
            boolean hideFlags) {}

    public record GuiSettings(
            boolean enabled,
            int size,
            String title,
            ItemStack filler,
            ButtonSettings pardonOne,
            ButtonSettings pardonAll,
            ButtonSettings cancel,
            ListSettings list) {

        /**
         * Used when the GUI is off. The size stays 27 and the title is empty, but the filler,
         * buttons and list are null.
         */
        public static GuiSettings disabled() {
            return new GuiSettings(false, 27, "", null, null, null, null, null);
        }
    }

    public record ButtonSettings(int slot, ItemStack item) {}

    public record ListSettings(
            int size,
            String title,
            ItemStack filler,
            int prevSlot, ItemStack prevItem,
            int nextSlot, ItemStack nextItem,
            int closeSlot, ItemStack closeItem) {}

    public record EffectSettings(
            boolean enabled,
            boolean sounds,
            boolean particles,
            Sound banSound, float banVolume, float banPitch,
            Particle banParticle, int banCount,
            Sound pardonSound, float pardonVolume, float pardonPitch,
            Particle pardonParticle, int pardonCount) {}
}
