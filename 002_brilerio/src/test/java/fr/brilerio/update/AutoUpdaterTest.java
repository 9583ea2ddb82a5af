package fr.brilerio.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.brilerio.StandIn;

/** Updates in the Folia edition, against the Modrinth stand-in (standin.UpdateServer on port 443). */
class AutoUpdaterTest {
    /**
     * The built plug-in jar: what each server runs and the template for every published update.
     */
    private static final Path JAR = Path.of(System.getProperty("plugin.jar"));

    private static void keytool(Path dir, String store, String args) throws Exception {
        // The arguments are split on spaces, so no value passed here may contain one.
        args = "keytool -storetype PKCS12 -storepass changeit -keystore " + store + " -alias modrinth " + args;
        // inheritIO shows keytool's own output; a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(args.split(" ")).directory(dir.toFile()).inheritIO().start().waitFor());
    }

    /** Serves a copy of the plug-in jar with that version and name in its plugin.yml. */
    private static void publish(Path jars, String version, String name, String properties) throws Exception {
        // Copies every entry of the plug-in jar into the new archive, changing only plugin.yml.
        try (var in = new ZipFile(JAR.toFile()); var zip = new ZipOutputStream(Files.newOutputStream(jars.resolve(version + ".jar")))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("plugin.yml")) {
                    // (?m) lets ^ match at each line start, so only the version: and name: lines
                    // are replaced.
                    data = new String(data, UTF_8).replaceFirst("(?m)^version: .*", "version: " + version)
                            .replaceFirst("(?m)^name: .*", "name: " + name).getBytes(UTF_8);
                }
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(data);
            }
        }
        Files.writeString(jars.resolve(version + ".jar.properties"), properties.replace(";", "\n"));
    }

    @Test
    void checksStagesReportsAndRefusesUpdates(@TempDir Path modrinth) throws Exception {
        // A self-signed key for both host names; its certificate then goes into a truststore the
        // servers are told to use.
        keytool(modrinth, "modrinth.p12", "-genkeypair -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.modrinth.com"
                + " -ext SAN=dns:api.modrinth.com,dns:cdn.modrinth.com -keypass changeit");
        keytool(modrinth, "modrinth.p12", "-exportcert -rfc -file modrinth.crt");
        keytool(modrinth, "truststore.p12", "-importcert -noprompt -file modrinth.crt");
        // With -Djdk.net.hosts.file, the servers resolve both Modrinth hosts to this machine.
        Files.writeString(modrinth.resolve("hosts"), "127.0.0.1 api.modrinth.com\n127.0.0.1 cdn.modrinth.com\n");
        Path jars = Files.createDirectories(modrinth.resolve("jars"));
        // Only 1.2.3-alpha.1 should win for the running 1.2.2-alpha.1 on 1.21.4/folia: 1.2.1 is
        // older, 1.2.9-beta.1 is outside the default alpha channel, 1.3.0-alpha.1 targets 1.21.5
        // and 1.5.0 lacks folia.
        publish(jars, "1.2.1-alpha.1", "BrileRio", "channel=alpha;game-versions=1.21.4;loaders=folia");
        publish(jars, "1.2.3-alpha.1", "BrileRio", "channel=alpha;game-versions=1.21.4;loaders=folia");
        publish(jars, "1.2.9-beta.1", "BrileRio", "channel=beta;game-versions=1.21.4;loaders=folia");
        // Its plugin.yml names Other, which the refused run must notice.
        publish(jars, "1.3.0-alpha.1", "Other", "channel=alpha;game-versions=1.21.5;loaders=folia");
        publish(jars, "1.5.0", "BrileRio", "channel=release;game-versions=1.21.4;loaders=bukkit,paper");
        Process server = new ProcessBuilder("java", "-cp", System.getProperty("standin.jar"), "standin.UpdateServer",
                "jars", "modrinth.p12", "changeit").directory(modrinth.toFile()).redirectErrorStream(true).start();
        try {
            String ready = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8)).readLine();
            assertTrue(ready != null && ready.startsWith("Update stand-in on"), ready);
            String[] names = {"stage", "report", "off", "kept", "refused"};
            // Per-run settings: stage keeps one backup, report only reports, off disables checks;
            // kept and refused use the defaults.
            String[] settings = {"max-backups: 1\n", "auto-download: false\n", "enabled: false\n", "", ""};
            List<Path> dirs = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                Path dir = StandIn.fresh("updates-" + names[i]);
                Files.createDirectories(dir.resolve("plugins/BrileRio/update-backups"));
                Files.createDirectories(dir.resolve("plugins/update"));
                // A 10-second startup delay lets the check happen within each run.
                Files.writeString(dir.resolve("plugins/BrileRio/updates.yml"), "startup-delay-seconds: 10\n" + settings[i]);
                dirs.add(dir);
            }
            Path backups = dirs.get(0).resolve("plugins/BrileRio/update-backups");
            // Two stale backups dated to the epoch, which max-backups 1 must prune.
            for (String old : new String[] {"BrileRio-0000000000000001.jar", "BrileRio-0000000000000002.jar"}) {
                Files.setLastModifiedTime(Files.writeString(backups.resolve(old), "old"), FileTime.fromMillis(0));
            }
            // A different file already staged under the plug-in's own name.
            Files.writeString(dirs.get(3).resolve("plugins/update").resolve(JAR.getFileName()), "other");
            // One thread per server so the five long runs overlap.
            var pool = Executors.newFixedThreadPool(names.length);
            List<Future<String>> runs = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                List<String> jvm = new ArrayList<>(List.of("-Djdk.net.hosts.file=" + modrinth.resolve("hosts"),
                        "-Djavax.net.ssl.trustStore=" + modrinth.resolve("truststore.p12"), "-Djavax.net.ssl.trustStorePassword=changeit"));
                // The refused run reports Minecraft 1.21.5, so 1.3.0-alpha.1 becomes its
                // candidate.
                if (i == 4) jvm.add("-Dstandin.minecraft=1.21.5");
                Path dir = dirs.get(i);
                // dir and jvm are fresh each iteration, so each task keeps its own values.
                runs.add(pool.submit(() -> StandIn.run(dir, jvm, "wait 20000")));
            }
            pool.shutdown();

            String stage = runs.get(0).get();
            assertTrue(stage.contains("BrileRio update available: 1.2.3-alpha.1 (1.21.4/folia).")
                    && stage.contains("Verified BrileRio update staged: 1.2.3-alpha.1."), stage);
            Path staged = dirs.get(0).resolve("plugins/update").resolve(JAR.getFileName());
            // The staged jar is byte for byte the published 1.2.3-alpha.1.
            assertEquals(-1, Files.mismatch(staged, jars.resolve("1.2.3-alpha.1.jar")));
            try (var left = Files.list(backups)) {
                // The one remaining backup is the running jar.
                assertEquals(-1, Files.mismatch(left.findFirst().get(), JAR));
            }
            String yml = Files.readString(dirs.get(0).resolve("plugins/BrileRio/updates.yml"));
            // updates.yml is rewritten with a header and the full defaults while keeping
            // max-backups 1.
            assertTrue(yml.startsWith("# BrileRio automatic updates") && yml.contains("allowed-channels:\n- alpha\n")
                    && yml.contains("max-backups: 1\n") && yml.contains("max-download-mib: 32\n"), yml);
            String report = runs.get(1).get();
            assertTrue(report.contains("download=false") && report.contains("update available: 1.2.3-alpha.1"), report);
            String off = runs.get(2).get();
            // With checks off, neither the enabled line nor an update notice appears.
            assertFalse(off.contains("Update checks enabled") || off.contains("update available"), off);
            String kept = runs.get(3).get();
            assertTrue(kept.contains("A different update is already staged; leaving it untouched"), kept);
            // The pre-staged file is left as it was.
            assertEquals("other", Files.readString(dirs.get(3).resolve("plugins/update").resolve(JAR.getFileName())));
            String refused = runs.get(4).get();
            // The download is refused because its plugin.yml names another plug-in, and the
            // current jar stays.
            assertTrue(refused.contains("update available: 1.3.0-alpha.1 (1.21.5/folia)")
                    && refused.contains("current plugin kept: Update plugin/edition/version mismatch"), refused);
            // Expected counts per run in the order of names: only stage and kept have a staged
            // file, and stage and refused each hold one backup.
            int[] stagedFiles = {1, 0, 0, 1, 0}, backupFiles = {1, 0, 0, 0, 1};
            for (int i = 0; i < names.length; i++) {
                try (var update = Files.list(dirs.get(i).resolve("plugins/update"));
                        var saved = Files.list(dirs.get(i).resolve("plugins/BrileRio/update-backups"))) {
                    assertEquals(stagedFiles[i] + " " + backupFiles[i], update.count() + " " + saved.count(), names[i]);
                }
            }
        } finally {
            server.destroy();
            server.waitFor();
        }
    }
}
