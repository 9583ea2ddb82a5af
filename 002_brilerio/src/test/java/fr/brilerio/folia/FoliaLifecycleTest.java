/*
 * Starts a fresh server, makes one state change, stops it, then reads the files left behind to
 * check the startup log, the default config values and that the pending save finished before the
 * process ended.
 */
package fr.brilerio.folia;

import fr.brilerio.StandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Start and stop. */
class FoliaLifecycleTest {

    @Test
    void startWritesDefaultsAndStopDrainsSaves() throws Exception {
        Path dir = StandIn.fresh("folia-lifecycle");
        // The cooldown set just before stop is the save that must reach disk.
        String output = StandIn.run(dir, "join Alice", "brilerio cooldown Alice 600");
        assertTrue(output.contains("BRILERIO_FOLIA_READY"), output);
        // The startup log must report both metrics and update checks.
        assertTrue(output.contains("bStats initialized (34724)"), output);
        assertTrue(output.contains("Update checks enabled for Minecraft 1.21.4/folia"), output);
        Path data = dir.resolve("plugins/BrileRio");
        Properties config = new Properties();
        try (var in = Files.newBufferedReader(data.resolve("native.properties"))) {
            config.load(in);
        }
        // Defaults written on first start: 604800 s is a 7-day ban, 259200 s a 3-day cooldown.
        assertEquals("604800", config.getProperty("ban-seconds"));
        assertEquals("259200", config.getProperty("cooldown-seconds"));
        assertEquals("false", config.getProperty("consume-on-ban"));
        // The save was queued on the writer thread right before stop.
        Properties state = new Properties();
        try (var in = Files.newBufferedReader(data.resolve("native-state.properties"))) {
            state.load(in);
        }
        // Any cooldown.<uuid> entry proves the queued save was written.
        assertTrue(state.stringPropertyNames().stream().anyMatch(key -> key.startsWith("cooldown.")), state.toString());
        // Startup also creates updates.yml and metrics.yml.
        assertTrue(Files.isRegularFile(data.resolve("updates.yml")) && Files.isRegularFile(data.resolve("metrics.yml")));
    }
}
