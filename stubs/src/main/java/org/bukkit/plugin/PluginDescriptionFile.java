/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

/** The keys of a plugin.yml that the stand-in server uses. */
public final class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    /** Throws IllegalArgumentException when name, version or main is missing. */
    public PluginDescriptionFile(Map<?, ?> yaml) {
        this.yaml = yaml;
        for (String key : List.of("name", "version", "main")) {
            if (yaml.get(key) == null) throw new IllegalArgumentException("plugin.yml lacks '" + key + "'");
        }
    }

    public String getName() { return String.valueOf(yaml.get("name")); }

    public String getVersion() { return String.valueOf(yaml.get("version")); }

    public String getMain() { return String.valueOf(yaml.get("main")); }

    public Map<?, ?> getCommands() { return yaml.get("commands") instanceof Map<?, ?> map ? map : Map.of(); }

    public Map<?, ?> getPermissions() { return yaml.get("permissions") instanceof Map<?, ?> map ? map : Map.of(); }
}
