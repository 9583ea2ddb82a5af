/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Only save(File) is offered here, without Bukkit's load overloads for files, readers and paths.
 */
public abstract class FileConfiguration extends ConfigurationSection {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private ConfigurationSection defaults;

    protected FileConfiguration() { super(null, ""); }

    public YamlConfigurationOptions options() { return options; }

    public ConfigurationSection getDefaults() { return defaults; }

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
