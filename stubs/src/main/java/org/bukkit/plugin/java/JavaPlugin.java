/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File file;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called by the stand-in loader right after construction. */
    public final void init(PluginDescriptionFile description, File file, File dataFolder) {
        this.description = description;
        this.file = file;
        this.dataFolder = dataFolder;
        String name = description.getName();
        logger = Logger.getLogger("plugin." + name);
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) logger.removeHandler(handler);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Bukkit.getServer().print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        description.getCommands().forEach((key, value) -> {
            Map<?, ?> command = value instanceof Map<?, ?> map ? map : Map.of();
            java.util.List<String> aliases = command.get("aliases") instanceof java.util.List<?> list
                    ? list.stream().map(String::valueOf).toList() : java.util.List.of();
            commands.put(String.valueOf(key).toLowerCase(Locale.ROOT), new PluginCommand(String.valueOf(key), aliases,
                    command.get("usage") == null ? null : String.valueOf(command.get("usage")), this));
        });
    }

    /**
     * This stub has no onLoad hook, while Bukkit's JavaPlugin has one that is called after loading
     * and before enabling.
     */
    public void onEnable() {}

    public void onDisable() {}

    /** Runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() { return enabled; }

    @Override
    public final String getName() { return description.getName(); }

    @Override
    public final PluginDescriptionFile getDescription() { return description; }

    @Override
    public final File getDataFolder() { return dataFolder; }

    protected final File getFile() { return file; }

    @Override
    public final Logger getLogger() { return logger; }

    public final Server getServer() { return Bukkit.getServer(); }

    public final Map<String, PluginCommand> commands() { return commands; }

    /**
     * Only the declared name is looked up here, while Bukkit's getCommand also finds a command by
     * alias or by its plugin-prefixed name.
     */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** The file as packed in the plug-in jar, or null. */
    public InputStream getResource(String name) {
        try (ZipFile jar = new ZipFile(file)) {
            ZipEntry entry = jar.getEntry(name);
            if (entry == null) return null;
            try (InputStream in = jar.getInputStream(entry)) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        } catch (IOException failure) {
            return null;
        }
    }

    /** Throws IllegalArgumentException when the jar has no such resource. */
    public void saveResource(String name, boolean replace) {
        // The name is used as given, with no null or empty check, while Bukkit rejects those with
        // IllegalArgumentException and turns backslashes into slashes.
        File target = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found in " + file);
            if (target.exists() && !replace) {
                logger.warning("Could not save " + target.getName() + " to " + target + " because it already exists.");
                return;
            }
            Files.createDirectories(target.getParentFile().toPath());
            Files.write(target.toPath(), in.readAllBytes());
        } catch (IOException failure) {
            logger.log(Level.SEVERE, "Could not save " + target.getName() + " to " + target, failure);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException failure) {
            logger.log(Level.SEVERE, "Could not save config to " + new File(dataFolder, "config.yml"), failure);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }
}
