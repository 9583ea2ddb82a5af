/*
 * Resolves the language from config.yml, makes sure a matching messages file exists in the plugin
 * data folder, and loads it with the bundled English messages.yml as defaults. It then turns
 * message keys into colored, placeholder-filled strings for players and other command senders.
 * load() must run before any getter, since file and prefix stay null until then, and each later
 * call replaces both. get, getPrefixed and send all build on getRaw, which does the lookup and
 * placeholder substitution before coloring.
 */
package fr.brilerio.config;

import fr.brilerio.BrileRioPlugin;
import fr.brilerio.util.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * All player-facing texts come from messages.yml, merged over bundled English defaults.
 */
public final class Messages {

    private final BrileRioPlugin plugin;
    private YamlConfiguration file;
    private String prefix;

    public Messages(BrileRioPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        String lang = plugin.getConfig().getString("lang", "en");
        // The pattern allows only 1 to 40 letters, digits, underscores or hyphens, so the value
        // cannot put path separators or dots into the file name built below.
        if (!lang.matches("[A-Za-z0-9_-]{1,40}")) {
            plugin.getLogger().warning("Invalid language identifier; using en.");
            lang = "en";
        }
        // Example: lang "FR" gives messages_fr.yml, while "en" in any letter case maps to the
        // bundled messages.yml itself.
        String fileName = "en".equalsIgnoreCase(lang)
                ? "messages.yml"
                : "messages_" + lang.toLowerCase(Locale.ROOT) + ".yml";

        File targetFile = new File(plugin.getDataFolder(), fileName);
        if (!targetFile.exists()) {
            boolean copiedBundled;
            try {
                // saveResource throws IllegalArgumentException when the jar has no resource of
                // that name, and that case is read as no bundled translation rather than as an
                // error.
                plugin.saveResource(fileName, false);
                copiedBundled = true;
            } catch (IllegalArgumentException ignored) {
                copiedBundled = false;
            }
            // With no bundled translation, the English file is copied under the requested name as
            // a template to translate; for messages.yml itself there is nothing further to try.
            if (!copiedBundled && !"messages.yml".equals(fileName)) {
                try (InputStream defaultStream = plugin.getResource("messages.yml")) {
                    if (defaultStream == null) {
                        throw new IOException("Missing English template");
                    }
                    Files.copy(defaultStream, targetFile.toPath());
                    plugin.getLogger().info("Created editable English template " + fileName
                            + "; translate its values, then /bh reload.");
                } catch (IOException e) {
                    plugin.getLogger().warning("Cannot create language template: " + e.getMessage());
                }
            }
        }

        // If the file still does not exist, for example after a failed template copy, this yields
        // an empty configuration, and every lookup then falls back to the defaults set next.
        this.file = YamlConfiguration.loadConfiguration(targetFile);
        try (InputStream defaults = plugin.getResource("messages.yml")) {
            if (defaults != null) {
                // Defaults make keys absent from the user file resolve to the English text through
                // getString, but they are not written back to disk.
                file.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not close default messages resource: " + e.getMessage());
        }
        this.prefix = ColorUtil.color(file.getString("prefix", "&8[&c&lBrileRio&8]&r "));
    }

    /** Raw string from the file (with & codes, no prefix). */
    public String getRaw(String key, Map<String, String> placeholders) {
        String value = file.getString(key);
        // A missing key returns a visible marker naming the key instead of null.
        if (value == null) return "<missing message: " + key + ">";
        return apply(value, placeholders);
    }

    /** Colored string, without prefix. */
    public String get(String key, Map<String, String> placeholders) {
        return ColorUtil.color(getRaw(key, placeholders));
    }

    /** Colored string prefixed by the plugin prefix. */
    public String getPrefixed(String key, Map<String, String> placeholders) {
        return prefix + get(key, placeholders);
    }

    public void send(Player player, String key, Map<String, String> placeholders) {
        player.sendMessage(getPrefixed(key, placeholders));
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        if (sender instanceof Player player) {
            send(player, key, placeholders);
        } else {
            sender.sendMessage(getPrefixed(key, placeholders));
        }
    }

    /** Raw item display name (with & codes), from messages.yml. */
    public String getItemNameRaw(String itemType) {
        // Example: for itemType "ban" with no item.ban.name entry the result is "&fban Hammer".
        String value = file.getString("item." + itemType + ".name");
        return value == null ? "&f" + itemType + " Hammer" : value;
    }

    /** Item display name, colored. */
    public String getItemName(String itemType) {
        return ColorUtil.color(getItemNameRaw(itemType));
    }

    /** Item lore, colored line by line. */
    public List<String> getItemLore(String itemType) {
        // getStringList gives an empty list when the key is absent, so the item then has no lore.
        List<String> raw = file.getStringList("item." + itemType + ".lore");
        List<String> colored = new ArrayList<>(raw.size());
        for (String line : raw) colored.add(ColorUtil.color(line));
        return colored;
    }

    /**
     * Replacement is literal text, not a regex, and follows the map's iteration order, so a value
     * that contains another token can be replaced again by a later entry. Example: {"%a%" -> "x"}
     * turns "Hi %a%" into "Hi x", and a null value removes the token.
     */
    private static String apply(String message, Map<String, String> placeholders) {
        if (placeholders == null || placeholders.isEmpty()) return message;
        String result = message;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return result;
    }
}
