/*
 * Tests the update rules without network or server: UpdatePlan.compare's SemVer order,
 * UpdatePlan.select over Modrinth-shaped version maps, UpdatePlan.trusted's URL checks, and
 * UpdateDownload.stage's refusals, cancellation and refusal to overwrite, all on a temporary
 * folder.
 */
package fr.brilerio.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** UpdatePlan's version order and selection, UpdateDownload's refusals. */
class UpdateRulesTest {
    /**
     * CDN prefix under the project's path, the only form trusted accepts.
     */
    private static final String CDN = "https://cdn.modrinth.com/data/dyCqCua0/versions/";
    /**
     * 128 hex digits, the length of a SHA-512 hex digest.
     */
    private static final String HASH = "ab".repeat(64);

    @Test
    void versionsOrderBySemVer() {
        // Each neighbouring pair must compare in order both ways: numeric parts compare as numbers
        // (beta.2 < beta.11, 1.2.0 < 1.10.0), a numeric identifier sorts before an alphanumeric
        // one, and a pre-release sorts below its release.
        List<String> ascending = List.of("0.9.9", "1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta.2",
                "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0", "1.2.0", "1.10.0");
        for (int i = 1; i < ascending.size(); i++) {
            assertTrue(UpdatePlan.compare(ascending.get(i - 1), ascending.get(i)) < 0, ascending.get(i));
            assertTrue(UpdatePlan.compare(ascending.get(i), ascending.get(i - 1)) > 0, ascending.get(i));
        }
        // Build metadata after + is ignored.
        assertEquals(0, UpdatePlan.compare("1.2.0+b5", "1.2.0"));
        // Rejected: a missing patch number, a leading v and an empty pre-release.
        for (String bad : new String[] {"1.2", "v1.2.0", "1.2.0-"}) {
            assertThrows(IllegalArgumentException.class, () -> UpdatePlan.compare(bad, "1.0.0"), bad);
        }
    }

    /** A listed version; an edit "key=value" (value "-" for none) changes one field of it, its file or its hashes. */
    private static Map<String, Object> version(String number, String channel, String loaders, String... edits) {
        // Mutable HashMaps because edits replace values and may store null, which Map.of forbids.
        Map<String, Object> hashes = new HashMap<>(Map.of("sha512", HASH));
        Map<String, Object> file = new HashMap<>(Map.of("primary", true, "filename", "a.jar",
                "url", CDN + number + "/a.jar", "size", 1000, "hashes", hashes));
        Map<String, Object> version = new HashMap<>(Map.of("project_id", UpdatePlan.PROJECT, "status", "listed",
                "version_number", number, "version_type", channel, "game_versions", List.of("1.21.4"),
                "loaders", List.of(loaders.split(",")), "files", List.of(file)));
        // An edit goes to the version map if it holds the key, else to the file map, else to the
        // hashes map.
        for (String edit : edits) {
            String[] pair = edit.split("=", 2);
            (version.containsKey(pair[0]) ? version : file.containsKey(pair[0]) ? file : hashes)
                    .put(pair[0], pair[1].equals("-") ? null : pair[1]);
        }
        return version;
    }

    @Test
    void selectPicksTheNewestMatchingVersion() {
        // From 1.9.3 on, each version breaks one rule (other project, draft, no primary file, no
        // size, malformed hash, non-SemVer number) and must be skipped without an exception.
        List<Object> listed = List.of(version("1.1.0", "release", "bukkit"), version("1.2.0", "release", "bukkit,paper"),
                version("1.9.0", "alpha", "bukkit"), version("1.9.1", "release", "folia"), version("1.9.2", "release", "bukkit,folia"),
                version("1.9.3", "release", "bukkit", "project_id=x"), version("1.9.4", "release", "bukkit", "status=draft"),
                version("1.9.5", "release", "bukkit", "primary=-"), version("1.9.6", "release", "bukkit", "size=-"),
                version("1.9.7", "release", "bukkit", "sha512=abc"), version("latest", "release", "bukkit"));
        Set<String> release = Set.of("release", "beta");
        // For bukkit on release or beta, 1.2.0 wins: 1.9.0 is alpha, 1.9.1 is folia only, and
        // 1.9.2, which also lists folia, is not picked for bukkit.
        assertEquals(new UpdatePlan("1.2.0", HASH, URI.create(CDN + "1.2.0/a.jar"), 1000),
                UpdatePlan.select(listed, "1.1.0", "1.21.4", "bukkit", release, 1 << 20).orElseThrow());
        assertEquals("1.9.0", UpdatePlan.select(listed, "1.1.0", "1.21.4", "bukkit", Set.of("alpha"), 1 << 20).orElseThrow().version());
        // For folia, 1.9.2 is the newest valid match.
        assertEquals("1.9.2", UpdatePlan.select(listed, "1.1.0", "1.21.4", "folia", release, 1 << 20).orElseThrow().version());
        // Nothing newer than the current 1.2.0 qualifies.
        assertFalse(UpdatePlan.select(listed, "1.2.0", "1.21.4", "bukkit", release, 1 << 20).isPresent());
        assertFalse(UpdatePlan.select(listed, "1.1.0", "1.21.5", "bukkit", release, 1 << 20).isPresent());
        // A 999-byte cap is below the declared 1000 bytes.
        assertFalse(UpdatePlan.select(listed, "1.1.0", "1.21.4", "bukkit", release, 999).isPresent());
        String good = CDN + "a.jar";
        assertTrue(UpdatePlan.trusted(URI.create(good)));
        // Each URL breaks one rule: plain http, another host, a query, an explicit port, user
        // info, another project, a parent-directory step, a non-jar file.
        for (String url : new String[] {good.replace("https", "http"), good.replace("modrinth", "example"), good + "?x",
                good.replace(".com", ".com:8443"), good.replace("//", "//u@"), good.replace("dyCqCua0", "x"),
                good.replace("a.jar", "../a.jar"), good.replace("jar", "zip")}) {
            assertFalse(UpdatePlan.trusted(URI.create(url)), url);
        }
    }

    private static byte[] zip(String... entries) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Every entry holds the same minimal plugin.yml text, so metadata is present only
                // when an entry is named plugin.yml.
                zip.write("name: BrileRio\nversion: 1.0.0\n".getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private static String sha512(Path dir, byte[] jar) throws IOException {
        // Writes the bytes to a file named by their count and hashes it with the method under
        // test.
        return UpdateDownload.sha512(Files.write(dir.resolve(jar.length + ".jar"), jar));
    }

    @Test
    void stageRefusesWhatDoesNotMatchThePlan(@TempDir Path dir) throws IOException {
        byte[] jar = zip("plugin.yml"), noMetadata = zip("other.txt"), newer = zip("plugin.yml", "other.txt");
        String hash = sha512(dir, jar);
        URI uri = URI.create(CDN + "1.0.0/a.jar");
        Path target = dir.resolve("update/BrileRio.jar");
        // A validator that accepts any staged file.
        UpdateDownload.Validator none = staged -> { };
        // Each row is hash, URL, declared size, bytes served, expected message and an optional
        // size cap: a 10-byte cap below the declared size, a URL outside the project path, a
        // declared size one byte short or one byte over, a wrong hash, and an archive with no
        // plugin.yml.
        Object[][] refusals = {
            {hash, uri, jar.length, jar, "Invalid download plan", 10L},
            {hash, URI.create("https://cdn.modrinth.com/a.jar"), jar.length, jar, "Invalid download plan"},
            {hash, uri, jar.length - 1, jar, "Download exceeds declared size"},
            {hash, uri, jar.length + 1, jar, "Update checksum/size mismatch"},
            {HASH, uri, jar.length, jar, "Update checksum/size mismatch"},
            {sha512(dir, noMetadata), uri, noMetadata.length, noMetadata, "Missing plugin metadata"},
        };
        for (Object[] refusal : refusals) {
            var plan = new UpdatePlan("1.0.0", (String) refusal[0], (URI) refusal[1], (Integer) refusal[2]);
            // Rows without a sixth element use a 1 MiB cap.
            var error = assertThrows(IOException.class, () -> UpdateDownload.stage(plan, target, refusal.length > 5
                    ? (Long) refusal[5] : 1 << 20, () -> new ByteArrayInputStream((byte[]) refusal[3]), none, () -> false));
            assertEquals(refusal[4], error.getMessage());
            // A refused download leaves nothing at the target.
            assertFalse(Files.exists(target), error.getMessage());
        }
        var plan = new UpdatePlan("1.0.0", hash, uri, jar.length);
        // A cancel flag that is already true stops the stage.
        assertEquals("Update cancelled", assertThrows(IOException.class, () -> UpdateDownload.stage(plan, target, 1 << 20,
                () -> new ByteArrayInputStream(jar), none, () -> true)).getMessage());
        // This valid stage succeeds and creates the target.
        UpdateDownload.stage(plan, target, 1 << 20, () -> new ByteArrayInputStream(jar), none, () -> false);
        // A second stage does not replace an existing target, even with a different valid jar.
        assertThrows(FileAlreadyExistsException.class, () -> UpdateDownload.stage(new UpdatePlan("1.0.0", sha512(dir, newer),
                uri, newer.length), target, 1 << 20, () -> new ByteArrayInputStream(newer), none, () -> false));
        // The first jar is still in place.
        assertEquals(hash, UpdateDownload.sha512(target));
        try (var left = Files.list(target.getParent())) {
            // No temporary file is left beside the target.
            assertEquals(List.of(target), left.toList());
        }
    }
}
