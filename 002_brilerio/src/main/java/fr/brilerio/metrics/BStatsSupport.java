/*
 * Starts or stops bStats reporting according to the per-plugin metrics.yml switch, and writes a
 * commented default file on first use. reload first shuts down any running instance, reads the
 * file and then either leaves reporting off or creates a new Metrics instance. Any load or startup
 * failure is logged as a warning instead of being thrown.
 */
package fr.brilerio.metrics;

import fr.brilerio.lib.bstats.bukkit.Metrics;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Optional bStats integration (service 34724). Failures are logged and gameplay
 * continues; metrics.yml can opt BrileRio out.
 */
public final class BStatsSupport implements AutoCloseable {
    public static final int SERVICE_ID = 34724;
    private final JavaPlugin plugin;
    /**
     * Null whenever reporting is off, disabled by the file, or failed to start.
     */
    private Metrics metrics;

    public BStatsSupport(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Closing first means a reload never leaves two reporting instances running.
        close();
        File file = new File(plugin.getDataFolder(), "metrics.yml");
        try {
            // A missing file loads as an empty configuration, so the default below applies.
            YamlConfiguration settings = YamlConfiguration.loadConfiguration(file);
            settings.addDefault("enabled", true);
            settings.options().copyDefaults(true).header("""
                    Optional bStats usage statistics for BrileRio (service 34724).
                    Reports server/player counts, software version and basic system information.
                    No player names, UUIDs, chat or gameplay history are submitted.
                    Set enabled: false to opt out, then /bh reload (Bukkit), or restart (Folia).
                    The global plugins/bStats/config.yml opt-out is also respected.
                    FR: statistiques facultatives. false d\u00e9sactive l'envoi pour ce plugin.
                    Details: https://bstats.org/docs/server-owners""");
            // The defaults and header are written only when no file exists yet, so an owner's
            // existing file is never rewritten.
            if (!file.isFile()) {
                settings.save(file);
            }
            if (!settings.getBoolean("enabled", true)) {
                plugin.getLogger().info("bStats disabled by BrileRio metrics.yml.");
                return;
            }
            metrics = new Metrics(plugin, SERVICE_ID);
            plugin.getLogger().info("bStats initialized (34724); global bStats opt-out applies.");
        } catch (IOException | RuntimeException | LinkageError failure) {
            plugin.getLogger().warning("bStats unavailable; gameplay continues: " + failure.getClass().getSimpleName());
        }
    }

    @Override
    public void close() {
        // Safe to call repeatedly, since the field is cleared after shutdown.
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
    }
}
