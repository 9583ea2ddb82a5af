/*
 * Drives the Folia edition through StandIn with scripted console lines and checks the printed log
 * for /brilerio give, cooldown, reset, config, reload, info, help and tab completion. Each test
 * starts in a fresh server folder, so no state carries over between them, and "bh" is typed as a
 * second name for the same command. Every assertion passes the whole output as its message so a
 * failure shows the full log.
 */
package fr.brilerio.folia;

import fr.brilerio.StandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** /brilerio typed by the console and by players. */
class FoliaCommandsTest {

    /**
     * Builds the name-based UUID that offline-mode servers give a player, so tests can address a
     * player by UUID and find state entries; FoliaHammerTest reuses it.
     */
    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void giveAddsSeparateHammersAndDropsOverflow() throws Exception {
        // 2304 stone is 36 stacks of 64, filling Bob's inventory so his pardon hammers must fall
        // to the ground.
        String out = StandIn.run(StandIn.fresh("folia-give"), "join Alice op", "join Bob", "give-item Bob stone 2304",
                "bh give Alice ban 3", "bh give Bob pardon 2", "bh give Alice ban 65", "inv Alice", "ground");
        // Counts distinct instance ids among Alice's single maces: three hammers given at once
        // become three separate items, not one stack.
        assertEquals(3, Pattern.compile("  \\d+: MACE x1 .*type=ban, brilerio:instance=([0-9a-f-]+)").matcher(out).results()
                .map(m -> m.group(1)).distinct().count(), out);
        // Splitting on the marker yields one more piece than there are matches, hence the minus
        // one.
        assertEquals(2, out.split("\\[ground] MACE x1 \\{display-name=Pardon Hammer").length - 1, out);
        // 65 is above the 1..64 amount range, so that give is refused.
        assertTrue(out.contains("BrileRio error: Amount: 1..64"), out);
    }

    @Test
    void cooldownAndResetFindOfflinePlayers() throws Exception {
        String bob = id("Bob").toString();
        // Names resolve in any case and after the player quits, and the UUID form works too; -1 is
        // out of range, and Carol never joined, so she is unknown.
        String out = StandIn.run(StandIn.fresh("folia-cooldown"), "join Alice", "join Bob", "brilerio cooldown Alice 600",
                "brilerio cooldown bob 90", "quit Alice", "quit Bob", "brilerio cooldown alice", "brilerio cooldown " + bob,
                "brilerio cooldown Bob -1", "brilerio reset Alice", "brilerio cooldown Alice", "brilerio reset Carol");
        // The expected text joins each echoed command with its reply, so it also proves which
        // lookup produced which answer.
        assertTrue(out.contains("> brilerio cooldown alice\nCooldown: 600s\n> brilerio cooldown " + bob + "\nCooldown: 90s"), out);
        assertTrue(out.contains("BrileRio error: Seconds: 0..315360000") && out.contains("Cooldown reset.\n> brilerio cooldown Alice\nCooldown: 0s")
                && out.contains("BrileRio error: Unknown player; use an online name or UUID."), out);
    }

    @Test
    void configValidatesSavesAndReloads() throws Exception {
        Path dir = StandIn.fresh("folia-config");
        // The -5, the "yes" and the unknown key are each rejected; reload then reads the file back
        // before the final listing.
        String out = StandIn.run(dir, "brilerio config ban-seconds 60", "brilerio config consume-on-ban true",
                "brilerio config ban-seconds -5", "brilerio config protect-operators yes", "brilerio config nokey 1",
                "brilerio reload", "brilerio config");
        assertTrue(out.contains("BrileRio error: Seconds: 0..315360000") && out.contains("BrileRio error: Boolean: true/false")
                && out.contains("BrileRio error: config <existing-key> <value>") && out.contains("configuration reloaded"), out);
        // Only the listing printed after reload is searched, so earlier replies cannot satisfy the
        // checks.
        String list = out.substring(out.lastIndexOf("> brilerio config"));
        // protect-operators stays false because the "yes" was refused.
        assertTrue(list.contains("ban-seconds=60") && list.contains("consume-on-ban=true") && list.contains("protect-operators=false"), list);
        // The accepted values also reached the file on disk.
        String file = Files.readString(dir.resolve("plugins/BrileRio/native.properties"));
        assertTrue(file.contains("ban-seconds=60") && file.contains("consume-on-ban=true"), file);
    }

    @Test
    void infoHelpAndRefusals() throws Exception {
        // "bh give Alice ban x" has a non-numeric amount, whose parse error text is shown; Alice
        // is an operator and Bob is not.
        String out = StandIn.run(StandIn.fresh("folia-info"), "join Alice op", "join Bob", "brilerio info", "brilerio",
                "bh foo", "bh give Alice ban x", "as Alice brilerio recipe", "as Bob brilerio help", "as Bob brilerio gui");
        // A bare /brilerio prints the help, whose first line is the give usage.
        assertTrue(out.contains("> brilerio info\nBrileRio native mod 1.2.2-alpha.1") && out.contains("> brilerio\n/brilerio give"), out);
        assertTrue(out.contains("BrileRio error: Unknown command; use /brilerio help.") && out.contains("BrileRio error: For input string"), out);
        assertTrue(out.contains("[to Alice] Not available in the native mod alpha."), out);
        // A non-operator's help lists only info and help, and gui is refused for lack of
        // permission.
        assertTrue(out.contains("[to Bob] /brilerio info | help\n> as Bob brilerio gui\n[to Bob] Administrator permission required"), out);
    }

    @Test
    void tabCompletionByPermission() throws Exception {
        // Each "tab" line asks for completions of the text as the console or as a player; a
        // trailing space asks for the next word.
        String out = StandIn.run(StandIn.fresh("folia-tab"), "join Alice op", "join Bob", "tab console brilerio ",
                "tab Alice bh give A", "tab Alice brilerio give Bob ", "tab Bob brilerio ", "tab Bob brilerio give ", "tab console bh c");
        assertTrue(out.contains("[tab] give, cooldown, reset, config, reload, info, help\n"), out);
        // "A" narrows player names to Alice, and an operator can complete the hammer type after
        // the target.
        assertTrue(out.contains("[tab] Alice\n") && out.contains("[tab] ban, pardon\n") && out.contains("[tab] cooldown, config\n"), out);
        // Bob may not give, so completing its target yields an empty list.
        assertTrue(out.contains("[tab] info, help\n> tab Bob brilerio give \n[tab] \n"), out);
        // No completion request may raise an error.
        assertFalse(out.contains("[error]"), out);
    }
}
