/*
 * Runs the plugin's start and stop on new directories. It checks the files written at first start,
 * a cooldown set just before stop and read back after a restart, a storage path that cannot open,
 * and the opt-out in metrics.yml.
 */
package fr.brilerio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Start and stop, and the bStats opt-out. */
class LifecycleTest {

    @Test
    void startWritesItsFilesAndStopDrainsQueuedWrites() throws Exception {
        Path dir = StandIn.fresh("lifecycle");
        String first = StandIn.run(dir, "join Alice", "brilerio cooldown Alice 2h", "quit Alice");
        Path data = dir.resolve("plugins/BrileRio");
        for (String file : new String[] {"config.yml", "messages.yml", "metrics.yml", "updates.yml", "data/brilerio.db"}) {
            assertTrue(Files.isRegularFile(data.resolve(file)), file);
        }
        assertTrue(first.contains("BrileRio v1.1.1 enabled (storage: SQLite, lang: en)"), first);
        assertTrue(first.contains("[INFO] Disabling BrileRio"), first);
        // The cooldown was queued on the database worker just before stop; a restart loads it back.
        String second = StandIn.run(dir, "brilerio cooldown Alice", "bh info");
        // Two hours set before the restart, read back rounded down to 1 heure 59 minutes.
        assertTrue(second.matches("(?s).*§eAlice §7can use the Ban Hammer again in §e1 heure 59 minutes.*"), second);
        assertTrue(second.contains("Alias : /banhamer, /bh, /masse."), second);
    }

    @Test
    void storageThatCannotOpenDisablesThePlugin() throws Exception {
        Path dir = StandIn.fresh("broken-storage");
        Files.createDirectories(dir.resolve("plugins/BrileRio"));
        // A plain file where the data folder should be makes opening the SQLite database fail.
        Files.writeString(dir.resolve("plugins/BrileRio/data"), "not a folder");
        String output = StandIn.run(dir, "brilerio info");
        assertTrue(output.contains("Could not initialize SQLite storage"), output);
        assertTrue(output.contains("The plugin is disabled to avoid any data loss."), output);
        assertTrue(output.contains("plugin BrileRio is disabled"), output);
        // The enabled line must not appear once storage has failed.
        assertFalse(output.contains("enabled (storage: SQLite"), output);
    }

    @Test
    void metricsCanBeTurnedOffInMetricsYml() throws Exception {
        Path dir = StandIn.fresh("metrics");
        // With no lines the server only starts and stops, which is enough to create metrics.yml.
        String first = StandIn.run(dir);
        Path metrics = dir.resolve("plugins/BrileRio/metrics.yml");
        assertTrue(Files.readString(metrics).startsWith("# Optional bStats usage statistics"), Files.readString(metrics));
        assertTrue(first.contains("bStats initialized (34724)"), first);
        // With enabled flipped to false, the next run is expected to print the opt-out message.
        Files.writeString(metrics, Files.readString(metrics).replace("enabled: true", "enabled: false"));
        String second = StandIn.run(dir, "brilerio reload");
        assertTrue(second.contains("bStats disabled by BrileRio metrics.yml."), second);
    }
}
