/* Stand-in for the Bukkit API (no Minecraft server can be had here): loads plugins/*.jar each in
   its own class loader, enables and disables them, and calls @EventHandler methods by priority. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {}

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public List<JavaPlugin> getPlugins() { return plugins; }

    /** Loads every jar with a usable plugin.yml; the others are reported and skipped. */
    public void loadPlugins(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Jars load in file-name order only, while Bukkit orders loading by each plugin's depend,
        // softdepend and loadbefore entries.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                PluginDescriptionFile description;
                try (ZipFile zip = new ZipFile(jar)) {
                    ZipEntry entry = zip.getEntry("plugin.yml");
                    if (entry == null) throw new IllegalArgumentException("no plugin.yml");
                    try (InputStream in = zip.getInputStream(entry)) {
                        description = new PluginDescriptionFile(new Yaml().load(in));
                    }
                }
                // The parent is the stub's own loader, so one plugin cannot see another plugin's
                // classes, while Bukkit's plugin class loaders also look up classes of other
                // loaded plugins.
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, PluginManager.class.getClassLoader());
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
                plugin.init(description, jar.getAbsoluteFile(), new File(folder, description.getName()));
                description.getPermissions().forEach((node, value) -> permissionDefaults.put(String.valueOf(node),
                        value instanceof Map<?, ?> map && map.get("default") != null ? String.valueOf(map.get("default")).toLowerCase() : "op"));
                plugins.add(plugin);
                Bukkit.getServer().print("[INFO] Loaded " + description.getName() + " v" + description.getVersion() + " from " + jar.getName());
            } catch (Exception | LinkageError failure) {
                Bukkit.getServer().print("[SEVERE] Could not load '" + jar + "': " + failure);
            }
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        Bukkit.getServer().print("[INFO] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable failure) {
            Bukkit.getServer().print("[SEVERE] Error occurred while enabling " + plugin.getName() + ": " + failure);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        Bukkit.getServer().print("[INFO] Disabling " + plugin.getName());
        try {
            java.setEnabled(false);
        } catch (Throwable failure) {
            Bukkit.getServer().print("[SEVERE] Error occurred while disabling " + plugin.getName() + ": " + failure);
        }
        handlers.removeIf(handler -> handler.plugin() == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, and a wrong signature is skipped silently, while Bukkit
        // also registers the class's non-public handler methods and logs a bad signature.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
    }

    /** Handlers in priority order, LOWEST first; ignoreCancelled skips a cancelled event. */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) if (handler.method().getParameterTypes()[0].isInstance(event)) matching.add(handler);
        matching.sort(Comparator.comparing(handler -> handler.settings().priority()));
        for (Handler handler : matching) {
            if (!handler.plugin().isEnabled()) continue;
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                Bukkit.getServer().print("[SEVERE] Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getName() + ": " + failure.getCause());
                failure.getCause().printStackTrace(System.out);
            } catch (IllegalAccessException failure) {
                Bukkit.getServer().print("[SEVERE] " + failure);
            }
        }
    }

    /** The plugin.yml default of a permission: op, not op, true or false; op when none declares it. */
    public String permissionDefault(String permission) { return permissionDefaults.getOrDefault(permission, "op"); }
}
