/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins and bStats call. */
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {
    private boolean copyDefaults;
    private String header;

    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public boolean copyDefaults() { return copyDefaults; }

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    public String header() { return header; }
}
