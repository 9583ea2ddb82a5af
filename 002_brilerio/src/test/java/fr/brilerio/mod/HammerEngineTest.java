/*
 * Builds a HammerEngine on temporary files with a proxy Platform and calls its suggestions and
 * command methods directly. The tests check which completions each permission level gets, and that
 * a rejected config change or reload keeps the last good values both in memory and on disk.
 */
package fr.brilerio.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Suggestions and the engine's config validation and rollback, without a server. */
class HammerEngineTest {
    @TempDir
    Path dir;

    /**
     * The proxy answers every Platform call with the same online list.
     */
    private HammerEngine engine() {
        // Two fixed online players feed name completion.
        List<HammerEngine.Actor> online = List.of(new HammerEngine.Actor(UUID.randomUUID(), "Alice"),
                new HammerEngine.Actor(UUID.randomUUID(), "Bob"));
        // Only online() is called by these commands.
        return new HammerEngine(dir.resolve("native.properties"), dir.resolve("state.properties"), (HammerEngine.Platform) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {HammerEngine.Platform.class}, (proxy, method, args) -> online));
    }

    @Test
    void suggestionsByPermission() {
        HammerEngine engine = engine();
        // true means administrator: the full subcommand list, against only info and help.
        assertEquals(List.of("give", "cooldown", "reset", "config", "reload", "info", "help"), engine.suggestions("", true));
        assertEquals(List.of("info", "help"), engine.suggestions("", false));
        assertEquals(List.of("Alice", "Bob"), engine.suggestions("cooldown ", true));
        assertEquals(List.of("pardon"), engine.suggestions("give Bob p", true));
        // Sorted so the check does not depend on the order config keys come back in.
        assertEquals(List.of("consume-on-ban", "cooldown-seconds"), engine.suggestions("config c", true).stream().sorted().toList());
        // Without permission, give offers nothing.
        assertEquals(List.of(), engine.suggestions("give ", false));
    }

    @Test
    void badValuesLeaveTheConfigUnchanged() throws Exception {
        HammerEngine engine = engine();
        Path file = dir.resolve("native.properties");
        // A valid change is written to the file at once.
        assertEquals("Configuration saved.", engine.command("config cooldown-seconds 5", true));
        String saved = Files.readString(file);
        assertEquals("BrileRio error: Seconds: 0..315360000", engine.command("config ban-seconds 315360001", true));
        assertEquals("BrileRio error: Boolean: true/false", engine.command("config consume-on-ban maybe", true));
        // Out-of-range and non-boolean values leave the file exactly as it was.
        assertEquals(saved, Files.readString(file));
        Files.writeString(file, "ban-seconds=0\n");
        // Reload accepts a file holding only ban-seconds and writes the missing keys back with
        // their defaults.
        assertEquals("BrileRio configuration reloaded.", engine.command("reload", true));
        assertTrue(engine.command("config", true).contains("ban-seconds=0") && Files.readString(file).contains("cooldown-seconds=259200"));
        Files.writeString(file, "ban-seconds=10\nprotect-operators=yes\n");
        // A bad value on reload is reported with its key name.
        assertEquals("BrileRio error: protect-operators: true/false", engine.command("reload", true));
        // The failed reload leaves the previous values in force.
        assertTrue(engine.command("config", true).contains("ban-seconds=0"), engine.command("config", true));
        // A new engine reading the same bad file throws from its constructor.
        assertThrows(IllegalArgumentException.class, this::engine);
        engine.close();
    }
}
