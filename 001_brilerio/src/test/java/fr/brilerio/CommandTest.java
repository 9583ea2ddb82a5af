/*
 * Checks the replies of /brilerio and its aliases by feeding scripted lines to StandIn.run on a
 * directory from StandIn.fresh and searching the printed text. has asserts required substrings,
 * and count asserts exact numbers of occurrences. Two runs on one directory check what survives a
 * restart. runEditing keeps one server process alive so that a file can change between two batches
 * of lines.
 */
package fr.brilerio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The /brilerio subcommands typed in the stand-in server. */
class CommandTest {
    /**
     * Typed in place of a name, so the cooldown lookup by this UUID string is expected to report
     * the same Alice whose cooldown was just set by name.
     */
    private static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7";
    private static final String DENIED = "You do not have permission to do that.";

    private static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + "\n" + out);
    }

    /**
     * Pattern.quote makes §, [ and | match literally, and the limit -1 keeps trailing empty
     * pieces, so the piece count minus one is the number of non-overlapping matches: "a|b|" split
     * on "|" gives a, b and an empty piece, and 3 - 1 = 2.
     */
    private static int count(String out, String part) {
        return out.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * Four lines are expected to print the header: the bare command, HELP in upper case, the
     * unknown foo (right after its error line, with the prefix in front) and the masse alias typed
     * by the non-operator Bob.
     */
    @Test
    void helpForNoArgumentHelpAndUnknownSubcommand() throws Exception {
        String out = StandIn.run(StandIn.fresh("help"), "brilerio", "bh HELP", "bh foo", "join Bob", "as Bob masse help");
        String header = "§6§lBrileRio §7commands (/brilerio, /bh):";
        assertEquals(4, count(out, header), out);
        has(out, "> bh foo\n§cSous-commande inconnue. Utilisez /brilerio help.\n§8[§c§lBrileRio§8]§r " + header,
                "[to Bob] §8[§c§lBrileRio§8]§r §e/bh enchant <ban|pardon> [level]", "§f0s §7clears a cooldown.");
    }

    @Test
    void infoShowsVersionSettingsAndAliases() throws Exception {
        Path dir = StandIn.fresh("info");
        Files.createDirectories(dir.resolve("plugins/BrileRio"));
        Files.writeString(dir.resolve("plugins/BrileRio/config.yml"), "ban-hammer:\n  cooldown: 12h\n  ban-duration: permanent\n");
        String out = StandIn.run(dir, "join Bob", "as Bob banhamer info");
        has(out, "[to Bob] §c§lBrileRio §7v1.1.1", "Stockage : §fSQLite", "Cooldown masse de ban : §f12 heures",
                "Duree de ban : §fPermanent", "GUI : §factivee", "Alias : /banhamer, /bh, /masse.");
    }

    /**
     * Alice gets 2 ban hammers, then 40 more. Each is listed as x1 in its own slot, so 36 fit and
     * 42 - 36 = 6 land on the ground as one MACE x6 stack. Bob is named in lower case with no
     * amount, so one pardon hammer is expected.
     */
    @Test
    void giveFillsTheInventoryAndDropsTheRest() throws Exception {
        String out = StandIn.run(StandIn.fresh("give"), "join Alice", "join Bob", "bh give Alice ban 2", "bh give bob pardon",
                "inv Bob", "bh give Alice ban 40", "inv Alice", "ground");
        has(out, "Gave §e2x §c§lBan Hammer§a to §eAlice§a.", "Gave §e1x §a§lPardon Hammer§a to §eBob§a.",
                "0: MACE x1 {display-name=§a§lPardon Hammer", "data={brilerio:hammer_type=pardon}",
                "§eAlice§7's inventory was full; the rest was dropped at their feet.", "[ground] MACE x6 {display-name=§c§lBan Hammer");
        assertEquals(36, count(out.substring(out.indexOf("[inv Alice]")), ": MACE x1 {display-name=§c§lBan Hammer"), out);
    }

    /**
     * Alice quits first, so lookups by name, by lower-case name and by UUID all concern an offline
     * player. Remaining time is rounded down, so 1h30m reads back as 1 heure 29 minutes once a
     * moment has passed. 0s is how Bob's 2d cooldown is cleared.
     */
    @Test
    void cooldownReportsSetsAndClearsAcrossARestart() throws Exception {
        Path dir = StandIn.fresh("cooldown");
        String out = StandIn.run(dir, "join Alice", "quit Alice", "bh cooldown Alice", "bh cooldown alice 1h30m", "bh cooldown " + ALICE,
                "join Bob", "bh cooldown Bob 2d", "bh cooldown Bob 0s", "bh cooldown Bob");
        has(out, "§eAlice §7has no ban cooldown.", "Ban cooldown of §eAlice §aset to §e1 heure 30 minutes§a.",
                "§eAlice §7can use the Ban Hammer again in §e1 heure 29 minutes", "set to §e2 jours", "§eBob §acleared.", "§eBob §7has no ban cooldown.");
        out = StandIn.run(dir, "bh cooldown Alice", "bh cooldown Bob");
        has(out, "§eAlice §7can use the Ban Hammer again in §e1 heure 29 minutes", "§eBob §7has no ban cooldown.");
    }

    /**
     * Alice is made an operator so that her reset of Bob is allowed. Both players got 3d, and
     * after the restart only Alice's remains, rounded down to 2 jours 23 heures.
     */
    @Test
    void resetClearsTheStoredCooldown() throws Exception {
        Path dir = StandIn.fresh("reset");
        String out = StandIn.run(dir, "join Alice op", "join Bob", "bh cooldown Alice 3d", "bh cooldown Bob 3d",
                "as Alice bh reset Bob", "bh cooldown Bob");
        has(out, "[to Alice] §8[§c§lBrileRio§8]§r §aBan cooldown of §eBob §acleared.", "§eBob §7has no ban cooldown.");
        out = StandIn.run(dir, "bh cooldown Bob", "bh cooldown Alice");
        has(out, "§eBob §7has no ban cooldown.", "§eAlice §7can use the Ban Hammer again in §e2 jours 23 heures");
    }

    /**
     * The server starts with lang fr and a Spanish messages file already present. runEditing waits
     * for the info reply before switching config.yml to es, a 30m cooldown and an enabled ban
     * recipe. Only output after bh reload may show the new values; before it, the 3 jours default
     * is shown.
     */
    @Test
    void reloadReadsConfigLanguageAndRecipesAgain() throws Exception {
        Path dir = StandIn.fresh("reload");
        Path data = Files.createDirectories(dir.resolve("plugins/BrileRio"));
        Files.writeString(data.resolve("config.yml"), "lang: fr\n");
        Files.writeString(data.resolve("messages_es.yml"), "reload:\n  done: \"&aRecargado.\"\n");
        String out = runEditing(dir, new String[] {"bh info", "recipes"}, "Alias :", () -> {
            File file = data.resolve("config.yml").toFile();
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("lang", "es");
            config.set("ban-hammer.cooldown", "30m");
            config.set("crafts.ban.enabled", true);
            config.save(file);
            return null;
        }, "bh reload", "bh info", "recipes", "bh help");
        // With no messages_fr.yml present at start, the plugin is expected to write one that opens
        // as an English template.
        assertTrue(Files.readString(data.resolve("messages_fr.yml")).startsWith("# BrileRio messages (English)."));
        has(out, "Created editable English template messages_fr.yml", "lang: fr).", "Cooldown masse de ban : §f3 jours");
        String after = out.substring(out.indexOf("> bh reload"));
        has(after, "Update checks enabled", "bStats initialized", "§aRecargado.", "Cooldown masse de ban : §f30 minutes",
                "[recipe] brilerio:ban_hammer", "§6§lBrileRio §7commands");
        assertFalse(out.contains("[recipe] brilerio:pardon_hammer"), out);
    }

    /**
     * Enchanting is switched on from the console first. Alice, with 12 levels, is refused level 3,
     * then gets level 2 on her iron axe, which bans Bob. Carol's enchanted mace opens the pardon
     * view on killing Alice. Finally, remove strips the tags from the axe.
     */
    @Test
    void enchantTagsTheHeldWeaponWhichThenActsAsAHammer() throws Exception {
        String out = StandIn.run(StandIn.fresh("enchant"), "bh enchant on", "join Alice op", "join Bob", "join Carol op",
                "give-item Alice IRON_AXE", "xp Alice 12", "as Alice bh enchant ban 3", "as Alice bh enchant ban 2", "inv Alice",
                "hit Alice Bob", "kill Bob Alice", "wait 300", "give-item Carol MACE", "xp Carol 5", "as Carol bh enchant pardon",
                "hit Carol Alice", "kill Alice Carol", "wait 300", "view Carol", "as Alice bh enchant remove", "inv Alice");
        has(out, "You do not have enough experience levels.", "[inv Alice] hand slot 0, level 2,",
                "0: IRON_AXE x1 {lore=[§cBan Hammer 2], data={brilerio:effect_type=ban, brilerio:effect_level=2",
                "§eBob §chas been banned by the Ban Hammer!", "Bob was kicked", "[view Carol] §8§lPardon Hammer",
                "Hammer effect removed from this item.");
        assertEquals(2, count(out, "Hammer effect applied to your weapon."), out);
        assertFalse(out.substring(out.lastIndexOf("[inv Alice]")).contains("effect_type"), out);
    }

    /**
     * The console sees all eleven subcommands, and co narrows them to cooldown and config.
     * Argument positions offer hammer types, amounts 1 and 64, sample durations and enchant
     * actions. Bob holds only brilerio.give, so he gets give, info and help plus player names, and
     * empty lists for enchant and cooldown.
     */
    @Test
    void tabCompletionFollowsPermissions() throws Exception {
        String out = StandIn.run(StandIn.fresh("tab"), "join Alice op", "join Bob", "perm Bob brilerio.give true",
                "tab console brilerio ", "tab console bh co", "tab console bh give Alice ", "tab console bh give Alice ban ",
                "tab console bh cooldown Bob ", "tab console bh enchant ", "tab Bob bh ", "tab Bob bh give A", "tab Bob bh enchant ",
                "tab Bob bh cooldown ");
        has(out, "[tab] enchant, give, cooldown, reset, config, gui, craft, recipe, reload, info, help\n", "[tab] cooldown, config\n",
                "[tab] ban, pardon\n", "[tab] 1, 64\n", "[tab] 0s, 30m, 12h, 3d\n", "[tab] ban, pardon, remove, on, off\n",
                "> tab Bob bh \n[tab] give, info, help\n", "[tab] Alice\n", "> tab Bob bh enchant \n[tab] \n", "> tab Bob bh cooldown \n[tab] \n");
    }

    /**
     * The seven denials are expected from Alice's give, cooldown, reset, reload and enchant and
     * from Bob's cooldown and enchant on; Bob's craft and Alice's config need admin access
     * instead. Amounts 0 and 65 are out of range, and 64 overflows Carol's inventory. Bob's held
     * ban hammer and then stone are refused for enchanting. Levels 0, 4 and two give the three
     * invalid-level replies.
     */
    @Test
    void refusalsAndErrorReplies() throws Exception {
        String out = StandIn.run(StandIn.fresh("refusals"), "join Alice", "join Bob", "join Carol",
                "perm Bob brilerio.give true", "perm Bob brilerio.reload true", "perm Bob brilerio.enchant true",
                "as Alice bh give Alice ban", "as Alice bh cooldown Alice", "as Alice bh reset Alice", "as Alice bh reload",
                "as Alice bh enchant ban", "as Bob bh cooldown Bob", "as Bob bh enchant on", "as Alice bh config", "as Bob bh craft",
                "as Bob bh reload", "as Bob bh give Carol ban 0", "as Bob bh give Carol ban 65", "as Bob bh give Carol ban x",
                "as Bob bh give Carol ban 64", "bh give Alice ban 1", "bh give Alice", "bh give Zed ban", "bh give Alice axe",
                "bh cooldown Alice 5x", "bh cooldown Zed", "bh reset", "bh enchant ban", "bh give Bob ban", "as Bob bh enchant ban",
                "bh enchant on", "as Bob bh enchant ban", "give-item Bob STONE", "select Bob 1", "as Bob bh enchant ban",
                "give-item Alice DIAMOND_SWORD", "select Alice 1", "op Alice",
                "as Alice bh enchant ban 0", "as Alice bh enchant ban 4", "as Alice bh enchant ban two", "as Alice bh enchant foo");
        assertEquals(7, count(out, DENIED), out);
        assertEquals(2, count(out, "§cAccès administrateur requis."), out);
        assertEquals(2, count(out, "§cLa quantité doit être entre 1 et 64."), out);
        assertEquals(2, count(out, "Hold exactly one allowed weapon that is not already a hammer."), out);
        assertEquals(3, count(out, "§cInvalid level."), out);
        has(out, "§cQuantité invalide : entier entre 1 et 64 attendu.", "§eCarol§7's inventory was full", "Gave §e1x §c§lBan Hammer§a to §eAlice",
                "[to Bob] §8[§c§lBrileRio§8]§r §aConfiguration and messages reloaded.", "Usage: /bh give <player> <ban|pardon> [amount]",
                "Player not found: §eZed", "Unknown hammer type: use ban or pardon.", "Invalid duration: §e5x§c.", "Usage: /bh reset <player>",
                "Only an in-game player can do this.", "[to Bob] §8[§c§lBrileRio§8]§r §7Hammer enchantment is §cdisabled§7.",
                "[to Alice] §8[§c§lBrileRio§8]§r §e/bh enchant <ban|pardon> [level]");
    }

    /** Types the first lines, waits for marker in the output, runs edit, then types the rest and stop. */
    private static String runEditing(Path dir, String[] before, String marker, Callable<?> edit, String... after) throws Exception {
        Process process = new ProcessBuilder("java", "-jar", System.getProperty("standin.jar")).directory(dir.toFile()).redirectErrorStream(true).start();
        // A hung server is killed after 60 seconds; its output then ends, so both read loops
        // finish instead of blocking forever.
        CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(process::destroyForcibly);
        Writer in = new OutputStreamWriter(process.getOutputStream(), UTF_8);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
        in.write(String.join("\n", before) + "\n");
        in.flush();
        StringBuilder out = new StringBuilder();
        // Reading up to the marker line ensures the first batch was handled before the edit; if
        // the marker never shows, the loop runs to the end of the output.
        for (String line; (line = reader.readLine()) != null; ) {
            out.append(line).append('\n');
            if (line.contains(marker)) break;
        }
        edit.call();
        // stop ends the run, and closing the writer tells the server no more input follows.
        in.write(String.join("\n", after) + "\nstop\n");
        in.close();
        for (String line; (line = reader.readLine()) != null; ) out.append(line).append('\n');
        return out.toString();
    }
}
