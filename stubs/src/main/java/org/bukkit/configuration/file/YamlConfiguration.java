/* Stand-in for the Bukkit API (no Minecraft server can be had here): YAML files read and written
   with the served SnakeYAML. Item stacks are stored as maps marked "==: org.bukkit.inventory.ItemStack". */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.isFile()) config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException failure) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + failure.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            for (int read; (read = reader.read(buffer)) != -1; ) text.append(buffer, 0, read);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException failure) {
            Logger.getLogger("Server").severe("Cannot load configuration from stream: " + failure.getMessage());
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        StringBuilder out = new StringBuilder();
        if (options().header() != null) {
            for (String line : options().header().split("\n", -1)) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        Map<String, Object> values = dump();
        return out.append(values.isEmpty() ? "" : new Yaml(options).dump(values)).toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml().load(contents);
        } catch (RuntimeException invalid) {
            throw new InvalidConfigurationException("Invalid YAML: " + invalid.getMessage(), invalid);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        values.clear();
        if (loaded != null) ((Map<?, ?>) loaded).forEach((key, value) -> set(String.valueOf(key), items(value)));
    }

    /** Turns marked maps back into item stacks, anywhere in the tree. */
    private static Object items(Object value) {
        if (value instanceof Map<?, ?> map) {
            // Only maps whose == names ItemStack become objects again in this stub; Bukkit
            // rebuilds any map whose == names a registered ConfigurationSerializable class, while
            // here other marked maps stay plain maps.
            if (ItemStack.class.getName().equals(map.get("=="))) return ItemStack.deserialize(map);
            Map<Object, Object> copy = new java.util.LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(k, items(v)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object element : list) copy.add(items(element));
            return copy;
        }
        return value;
    }
}
