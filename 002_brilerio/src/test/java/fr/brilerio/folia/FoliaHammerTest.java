package fr.brilerio.folia;

import fr.brilerio.StandIn;

import static fr.brilerio.folia.FoliaCommandsTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Kills with the ban and the pardon hammer. */
class FoliaHammerTest {

    /**
     * Loads the plug-in's state file, whose ban.<uuid>, cooldown.<uuid> and history.* keys hold
     * the records read below.
     */
    static Properties state(Path dir) throws Exception {
        Properties state = new Properties();
        try (var in = Files.newBufferedReader(dir.resolve("plugins/BrileRio/native-state.properties"))) {
            state.load(in);
        }
        return state;
    }

    @Test
    void banHammerBansKicksAndRefuses() throws Exception {
        Path dir = StandIn.fresh("folia-ban");
        // Alice holds two ban hammers and selects slot 1; consume-on-ban is on and bans last 60
        // seconds. The first kill comes before any hit, so it must not ban.
        String out = StandIn.run(dir, "join Alice op", "join Bob", "join Carol", "join Dave op", "brilerio config consume-on-ban true",
                "brilerio config ban-seconds 60", "bh give Alice ban 2", "bh give Carol ban", "inv Alice", "select Alice 1",
                "kill Bob Alice", "hit Alice Bob", "kill Bob Alice", "wait 300", "bans", "inv Alice", "select Alice 0", "hit Alice Carol", "kill Carol Alice",
                "brilerio config protect-operators true", "hit Alice Dave", "kill Dave Alice",
                "brilerio config require-operator-use true", "hit Carol Alice", "kill Alice Carol", "wait 300");
        // The death message is followed straight by the next command, proving the kill without a
        // prior hit did nothing.
        assertTrue(out.contains("> kill Bob Alice\nBob died, killed by Alice\n> hit Alice Bob"), out);
        assertTrue(out.contains("[to Alice] BrileRio: banned Bob") && out.contains("Bob was kicked: Banned by Alice with the Ban Hammer"), out);
        // A 60-second ban shows an end time, never "forever".
        assertTrue(out.contains("[ban] Bob | Banned by Alice with the Ban Hammer | until ") && !out.contains("forever"), out);
        String before = out.substring(out.indexOf("[inv Alice]"), out.indexOf("> select Alice 1"));
        String after = out.substring(out.lastIndexOf("[inv Alice]"), out.indexOf("> select Alice 0"));
        // Takes the instance id of the hammer in slot 0 before the ban.
        String kept = before.substring(before.indexOf("instance=", before.indexOf("  0:")), before.indexOf("  1:"));
        // After the ban, slot 1's hammer has been consumed and slot 0 still holds the same
        // instance.
        assertTrue(after.contains("  0:") && after.contains(kept) && !after.contains("  1:"), before + after);
        // Alice's next attempt hits the default 259200-second cooldown; the later lines check
        // protect-operators and require-operator-use.
        assertTrue(out.contains("[to Alice] BrileRio cooldown: 259200s") && out.contains("[to Alice] BrileRio: protected operator.")
                && out.contains("[to Carol] BrileRio: operator use required."), out);
        Properties state = state(dir);
        // The third |-separated field of a ban record is its end time in milliseconds.
        long until = Long.parseLong(state.getProperty("ban." + id("Bob")).split("\\|")[2]);
        // Cooldown end minus ban end equals 259_200_000 - 60_000, so both were stamped from the
        // same instant.
        assertEquals(259_200_000L - 60_000L, Long.parseLong(state.getProperty("cooldown." + id("Alice"))) - until);
    }

    @Test
    void pardonHammerPardonsEveryoneTheVictimBanned() throws Exception {
        Path dir = StandIn.fresh("folia-pardon");
        // cooldown-seconds 0 lets Alice ban twice in a row; Dave then kills Alice with the pardon
        // hammer.
        String out = StandIn.run(dir, "join Alice op", "join Bob", "join Carol", "join Dave", "brilerio config cooldown-seconds 0",
                "bh give Alice ban", "bh give Dave pardon", "hit Alice Bob", "kill Bob Alice", "hit Alice Carol", "kill Carol Alice",
                "wait 300", "hit Dave Alice", "kill Alice Dave", "wait 300", "bans", "join Bob", "hit Dave Bob", "kill Bob Dave", "wait 300");
        // Killing the banner pardons every player that banner banned, here Bob and Carol.
        assertTrue(out.contains("[to Dave] Pardon Hammer: pardoned 2 player(s) banned by Alice."), out);
        // An empty ban list and Bob's rejoin show the pardons took effect.
        assertTrue(out.contains("> bans\n> join Bob\nBob joined the game"), out);
        // Bob banned nobody, so killing him pardons zero players.
        assertTrue(out.contains("[to Dave] Pardon Hammer: pardoned 0 player(s) banned by Bob."), out);
        Properties state = state(dir);
        // No ban record remains, yet both bans stay in the history under Alice's UUID.
        assertTrue(state.stringPropertyNames().stream().noneMatch(key -> key.startsWith("ban.")), state.toString());
        assertEquals(2, state.stringPropertyNames().stream().filter(key -> key.startsWith("history.")
                && state.getProperty(key).startsWith(id("Alice") + "|")).count(), state.toString());
    }
}
