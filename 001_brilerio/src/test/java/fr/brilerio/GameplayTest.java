/*
 * Plays ban and pardon hammer kills, clicks through the configuration and recipe menus, and
 * crafts, each on a new directory whose config.yml is written by server. run pauses after each GUI
 * click, and reply cuts the output down to the reply to one typed line. sql reads the plugin's
 * SQLite file after the run has ended, to check stored ban lengths, pardons and cooldowns that the
 * printed text does not show.
 */
package fr.brilerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Ban hammer, pardon hammer, config GUI, craft editor and crafting. */
class GameplayTest {

    private static Path server(String name, String config) throws Exception {
        Path dir = StandIn.fresh(name);
        Files.createDirectories(dir.resolve("plugins/BrileRio"));
        Files.writeString(dir.resolve("plugins/BrileRio/config.yml"), config);
        return dir;
    }

    /** Runs the lines; GUI clicks are handled a tick later, so each click is followed by a short wait. */
    private static String run(Path dir, String... lines) throws Exception {
        // For example, click Alice 10 followed by view Alice becomes click Alice 10, wait 100,
        // view Alice, so the view shows the click's result.
        List<String> all = new ArrayList<>();
        for (String line : lines) {
            all.add(line);
            if (line.startsWith("click")) all.add("wait 100");
        }
        return StandIn.run(dir, all.toArray(String[]::new));
    }

    private static int count(String text, String part) { return text.split(Pattern.quote(part), -1).length - 1; }

    /** The output of the n-th (0-based) console line that starts with prefix. */
    private static String reply(String out, String prefix, int n) {
        // The output is cut at each newline followed by "> ", so each piece starts with one typed
        // line and holds its reply. && skips n-- on pieces that do not match, so n = 1 returns the
        // second matching command.
        for (String part : out.split("\n> ")) if (part.startsWith(prefix) && n-- == 0) return part;
        throw new AssertionError("no reply " + prefix);
    }

    /**
     * Opens the plugin's database file directly and returns the first two columns of each row as
     * "a b", with rows joined by ", ", so a query must select at least two columns.
     */
    private static String sql(Path dir, String query) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/BrileRio/data/brilerio.db"));
             ResultSet r = c.prepareStatement(query).executeQuery()) {
            List<String> rows = new ArrayList<>();
            while (r.next()) rows.add(r.getString(1) + " " + r.getString(2));
            return String.join(", ", rows);
        }
    }

    /**
     * With CONSUME and level 2 on Alice's sword, the sword bans Bob. The hammer in slot 1 is then
     * stopped by the 1h cooldown that this ban started, and once the cooldown is cleared it bans
     * Carol. Two bans mean two sounds and two particle bursts, and no x1 item is left.
     */
    @Test
    void banHammerBansKicksRecordsAndStartsTheCooldown() throws Exception {
        Path dir = server("ban", "ban-hammer:\n  cooldown: 1h\n  ban-duration: 1d\n  use-behavior: CONSUME\ngameplay:\n  broadcast-ban: true\n");
        String out = run(dir, "join Alice op", "join Bob", "join Carol", "bh enchant on", "give-item Alice DIAMOND_SWORD",
                "xp Alice 10", "as Alice bh enchant ban 2", "bh give Alice ban", "hit Alice Bob", "kill Bob Alice", "select Alice 1",
                "hit Alice Carol", "kill Carol Alice", "bh cooldown Alice 0s", "hit Alice Carol", "kill Carol Alice", "wait 300", "bans", "inv Alice");
        assertTrue(out.contains("Bob was kicked: §cBanned by Alice's Ban Hammer. §7Expires: "), out);
        assertTrue(out.contains("Carol was kicked: §cBanned by Alice's Ban Hammer."), out);
        assertTrue(out.contains("[broadcast] §8[§c§lBrileRio§8]§r §eCarol §chas been"), out);
        // The one-hour cooldown has just begun, so the remaining time rounds down to 59 minutes.
        assertTrue(out.contains("§cYour Ban Hammer is on cooldown for §e59 minutes"), out);
        assertEquals(2, count(out, "[sound] ENTITY_ENDERMAN_SCREAM"), out);
        assertEquals(2, count(out, "[particle] ANGRY_VILLAGER x40"), out);
        assertTrue(reply(out, "bans", 0).contains("[ban] Bob |") && reply(out, "bans", 0).contains("[ban] Carol |"), out);
        assertFalse(reply(out, "inv Alice", 0).contains(" x1"), out);
        // Level 2 of the enchanted sword doubles the one-day ban.
        assertEquals("Bob 172800000, Carol 86400000", sql(dir, "SELECT banned_name, expires_at - ban_time FROM hammer_bans WHERE active = 1 ORDER BY id"));
        // 172800000 ms is 2 × 86400000. A single cooldown row with an expiry still ahead shows
        // that the ban after the 0s clear started a fresh cooldown.
        String[] cooldown = sql(dir, "SELECT count(*), max(expires_at) FROM hammer_cooldowns").split(" ");
        assertTrue(cooldown[0].equals("1") && Long.parseLong(cooldown[1]) > System.currentTimeMillis(), String.join(" ", cooldown));
    }

    /**
     * Each block between a setup line and its undo adds one reason to refuse and tries a kill: the
     * excluded arena world, an operator victim, a creative attacker, a kill by Carol after Alice's
     * hit, a kill coming after wait 1100 beyond the attribution window, Alice without
     * brilerio.use, and Bob with brilerio.bypass. Dave was banned beforehand, and Carol's kill
     * after Bob's ban meets the cooldown.
     */
    @Test
    void banHammerRefusals() throws Exception {
        Path dir = server("ban-refusals", "kill-attribution-window: 1\nban-hammer:\n  cooldown: 1h\n  require-use-permission: true\n"
                + "gameplay:\n  direct-kill-only: true\n  excluded-worlds: [arena]\n  protect-operators: true\n  survival-only: true\n");
        String out = run(dir, "join Alice op", "join Bob", "join Carol", "join Dave", "bh give Alice ban",
                "world Bob arena", "hit Alice Bob", "kill Bob Alice", "world Bob world",
                "op Bob", "hit Alice Bob", "kill Bob Alice", "deop Bob",
                "gamemode Alice creative", "hit Alice Bob", "kill Bob Alice", "gamemode Alice survival",
                "hit Alice Bob", "kill Bob Carol", "hit Alice Bob", "wait 1100", "kill Bob Alice",
                "perm Alice brilerio.use false", "hit Alice Bob", "kill Bob Alice", "perm Alice brilerio.use true",
                "perm Bob brilerio.bypass true", "hit Alice Bob", "kill Bob Alice", "perm Bob brilerio.bypass false",
                "ban Dave", "hit Alice Dave", "kill Dave Alice",
                "hit Alice Bob", "kill Bob Alice", "hit Alice Carol", "kill Carol Alice", "bans");
        assertTrue(out.contains("§cYou are not allowed to use this hammer."), out);
        assertTrue(out.contains("§eBob §ccannot be banned with the Ban Hammer."), out);
        assertTrue(out.contains("§eDave §7is already banned."), out);
        assertTrue(out.contains("§cYour Ban Hammer is on cooldown"), out);
        // Only the last hit and kill on Bob counts; an earlier ban would have kicked him.
        assertEquals(1, count(out, "has been banned by the Ban Hammer!"), out);
        assertTrue(out.contains("Bob was kicked") && !out.contains("[error]"), out);

        // The edit needs the first run to have written ban-enabled: true into config.yml. Alice's
        // cooldown is then cleared, so only the disabled setting can stop the ban.
        Path config = dir.resolve("plugins/BrileRio/config.yml");
        Files.writeString(config, Files.readString(config).replace("ban-enabled: true", "ban-enabled: false"));
        out = run(dir, "join Alice", "join Carol", "bh cooldown Alice 0s", "bh give Alice ban", "hit Alice Carol", "kill Carol Alice", "bans");
        assertFalse(out.contains("Ban Hammer!") || out.contains("[ban]") || out.contains("on cooldown"), out);
    }

    /**
     * Bob bans V1 to V46, so the list holds 46 heads: 45 on page one in slots 0 to 44, then 1 on
     * page two. Page one has next at 50 and close at 45 but no previous; page two has previous at
     * 48 and no next. In the menu the pardon kill opens, 11 is expected to show the list, 13 to
     * pardon every remaining ban, and 15 to leave no menu open. Slot 0 on page two pardons the
     * single head there, leaving 45.
     */
    @Test
    void pardonHammerOpensPagedGuiAndPardons() throws Exception {
        Path dir = server("pardon", "ban-hammer:\n  cooldown: 0s\n");
        List<String> lines = new ArrayList<>(List.of("join Alice op", "join Bob", "join Eve", "bh give Bob ban", "bh give Alice pardon"));
        for (int i = 1; i <= 46; i++) lines.addAll(List.of("join V" + i, "hit Bob V" + i, "kill V" + i + " Bob"));
        String kill = "hit Alice Bob\nkill Bob Alice\nwait 500";
        lines.addAll(List.of("wait 1000", "hit Alice Eve", "kill Eve Alice", "wait 500",
                kill, "click Alice 11", "view Alice", "click Alice 50", "view Alice",
                "click Alice 48", "view Alice", "click Alice 45", "view Alice",
                kill, "click Alice 15", "view Alice",
                kill, "click Alice 11", "click Alice 50", "click Alice 0", "wait 300", "bans",
                kill, "click Alice 13", "wait 300", "bans", kill));
        String out = run(dir, lines.toArray(String[]::new));
        assertTrue(out.contains("§eEve §7has no active bans to pardon."), out);
        String first = reply(out, "view Alice", 0), second = reply(out, "view Alice", 1);
        assertEquals(45, count(first, "PLAYER_HEAD"), first);
        assertTrue(first.contains("50: ARROW") && first.contains("45: BARRIER") && !first.contains("48: ARROW"), first);
        assertEquals(1, count(second, "PLAYER_HEAD"), second);
        assertTrue(second.contains("48: ARROW") && !second.contains("50: ARROW"), second);
        assertEquals(45, count(reply(out, "view Alice", 2), "PLAYER_HEAD"), out);
        assertTrue(reply(out, "view Alice", 3).contains("Crafting") && reply(out, "view Alice", 4).contains("Crafting"), out);
        assertEquals(45, count(reply(out, "bans", 0), "[ban] V"), out);
        assertTrue(out.contains("§aPardoned §e45 §aplayer(s) banned by §eBob§a."), out);
        assertEquals(0, count(reply(out, "bans", 1), "[ban]"), out);
        assertTrue(out.contains("§eBob §7has no active bans to pardon."), out);
        assertEquals(2, count(out, "[particle] HAPPY_VILLAGER x30"), out);
        assertEquals(2, count(out, "[sound] ENTITY_VILLAGER_CELEBRATE"), out);
        // 46 rows with none active: pardoned bans stay in the table, marked inactive.
        assertEquals("46 0", sql(dir, "SELECT count(*), sum(active) FROM hammer_bans"));

        // A smaller list keeps the default buttons apart, each in its column of the bottom row.
        dir = server("pardon-small-list", "ban-hammer:\n  cooldown: 0s\ngui:\n  list:\n    size: 27\n"
                + "    previous: {slot: 48}\n    next: {slot: 50}\n    close: {slot: 45}\n");
        // Slots 45, 48 and 50 lie outside a 27-slot list and are expected in the matching column
        // of the bottom row 18 to 26: 45 % 9 = 0 gives 18, 48 % 9 = 3 gives 21, and 50 % 9 = 5
        // gives 23. With 18 head slots, 19 victims leave one head for page two.
        lines = new ArrayList<>(List.of("join Alice op", "join Bob", "bh give Bob ban", "bh give Alice pardon"));
        for (int i = 1; i <= 19; i++) lines.addAll(List.of("join V" + i, "hit Bob V" + i, "kill V" + i + " Bob"));
        lines.addAll(List.of("wait 1000", kill, "click Alice 11", "view Alice", "click Alice 23", "view Alice"));
        out = run(dir, lines.toArray(String[]::new));
        first = reply(out, "view Alice", 0);
        second = reply(out, "view Alice", 1);
        assertTrue(first.contains("18: BARRIER") && first.contains("23: ARROW") && !first.contains("26: ARROW"), first);
        assertTrue(second.contains("21: ARROW") && count(second, "PLAYER_HEAD") == 1, second);

        // With the GUI off, the pardon kill is expected to pardon all of Bob's bans at once, here
        // Carol's and Dave's.
        dir = server("pardon-no-gui", "ban-hammer:\n  cooldown: 0s\ngui:\n  enabled: false\n");
        out = run(dir, "join Alice", "join Bob", "join Carol", "join Dave", "bh give Bob ban", "bh give Alice pardon",
                "hit Bob Carol", "kill Carol Bob", "hit Bob Dave", "kill Dave Bob", kill, "bans");
        assertTrue(out.contains("§aPardoned §e2 §aplayer(s) banned by §eBob§a."), out);
        assertEquals(0, count(reply(out, "bans", 0), "[ban]"), out);
    }

    /**
     * Bob is refused the menu. Each of Alice's six clicks is expected to save once, leaving
     * effects off, a 1d cooldown, a 30d ban length and CONSUME, and slot 49 closes the menu. The
     * following ban then plays no sound or particles and uses up the mace.
     */
    @Test
    void configGuiSavesAndAppliesEachChange() throws Exception {
        Path dir = StandIn.fresh("config-gui");
        String out = run(dir, "join Alice op", "join Bob", "as Bob brilerio", "as Alice brilerio",
                "click Alice 10", "click Alice 19", "click Alice 19 right", "click Alice 19 right",
                "click Alice 21", "click Alice 28", "view Alice", "click Alice 49", "view Alice",
                "bh info", "bh give Alice ban", "hit Alice Bob", "kill Bob Alice", "inv Alice", "as Alice bh gui", "view Alice");
        assertTrue(out.contains("[to Bob] §cAccès administrateur requis."), out);
        assertEquals(6, count(out, "§aBrileRio configuration saved."), out);
        String menu = reply(out, "view Alice", 0);
        for (String shown : List.of("Effects: false", "Current: 1d", "Current: 30d", "ban-hammer: CONSUME")) assertTrue(menu.contains(shown), menu);
        assertTrue(reply(out, "view Alice", 1).contains("Crafting"), out);
        assertTrue(out.contains("Cooldown masse de ban : §f1 jour") && out.contains("Duree de ban : §f30 jours"), out);
        assertTrue(out.contains("Bob was kicked") && !out.contains("[sound]") && !out.contains("[particle]"), out);
        assertFalse(reply(out, "inv Alice", 0).contains("MACE"), out);
        assertTrue(reply(out, "view Alice", 2).contains("BrileRio | Configuration"), out);
        String config = Files.readString(dir.resolve("plugins/BrileRio/config.yml"));
        for (String saved : List.of("cooldown: 1d", "ban-duration: 30d", "use-behavior: CONSUME", "effects:\n  enabled: false")) {
            assertTrue(config.contains(saved), config);
        }
    }

    /**
     * bh craft with no type edits the ban recipe. Slots 1 to 3 are the grid's top row and 15 holds
     * the result. A diamond at 1 plus right clicks clearing 2 and 3 leave DIAMOND, AIR, AIR in the
     * saved grid, and the shape names each filled cell by its grid letter, A for top left. Slot 18
     * of the recipe menu opens the configuration menu. Slot 26 leaves the pardon editor without
     * saving its right click.
     */
    @Test
    void craftEditorSavesRegistersAndLeavesWithoutSaving() throws Exception {
        Path dir = StandIn.fresh("craft-editor");
        String out = run(dir, "join Alice op", "as Alice bh craft pardon x", "as Alice bh craft",
                "cursor Alice DIAMOND", "click Alice 1", "click Alice 2 right", "click Alice 3 right", "cursor Alice GOLDEN_AXE",
                "click Alice 15", "click Alice 23", "recipes",
                "as Alice bh recipe pardon", "click Alice 1", "click Alice 18", "view Alice",
                "as Alice bh craft pardon", "click Alice 2 right", "click Alice 26", "view Alice");
        assertTrue(out.contains("§cUtilisation : /bh craft [ban|pardon]"), out);
        assertTrue(out.contains("§aRecette enregistrée et activée !"), out);
        assertTrue(out.contains("[recipe] brilerio:ban_hammer [A  ,  E ,  H ] [DIAMOND x1, STICK x1, STICK x1] -> GOLDEN_AXE x1 {data={brilerio:hammer_type=ban}}"));
        assertTrue(reply(out, "view Alice", 0).contains("BrileRio | Configuration") && reply(out, "view Alice", 1).contains("Crafting"), out);
        String config = Files.readString(dir.resolve("plugins/BrileRio/config.yml"));
        assertTrue(config.contains("ban:\n    enabled: true\n    materials:\n    - DIAMOND\n    - AIR\n    - AIR\n    - AIR\n    - STICK"), config);
        assertTrue(config.contains("pardon:\n    enabled: false\n    materials:\n    - EMERALD_BLOCK\n    - EMERALD_BLOCK"), config);
    }

    /**
     * With the ban recipe enabled, the pardon editor first fails to save with an empty grid.
     * Refilled with a diamond top right and sticks down the middle, it fails again with no result.
     * With a golden axe added, it clashes with the mirrored ban shape. It only saves once a blaze
     * rod replaces the bottom stick.
     */
    @Test
    void craftEditorSaveChecks() throws Exception {
        Path dir = server("craft-checks", "crafts:\n  ban:\n    enabled: true\n    materials: [DIAMOND, AIR, AIR, AIR, STICK, AIR, AIR, STICK, AIR]\n");
        String out = run(dir, "join Alice op", "as Alice bh craft pardon",
                "click Alice 1 right", "click Alice 2 right", "click Alice 3 right", "click Alice 11 right", "click Alice 20 right", "click Alice 23",
                "cursor Alice DIAMOND", "click Alice 3", "cursor Alice STICK", "click Alice 11", "click Alice 20", "click Alice 15 right", "click Alice 23",
                "cursor Alice GOLDEN_AXE", "click Alice 15", "click Alice 23",
                "cursor Alice BLAZE_ROD", "click Alice 20", "click Alice 23", "recipes");
        assertTrue(out.contains("§cAjoute au moins un ingrédient dans la grille."), out);
        assertTrue(out.contains("§cPlace l'objet à obtenir dans la case résultat (à droite)."), out);
        // The mirrored shape of the enabled ban recipe.
        assertTrue(out.contains("§cThis recipe conflicts with the enabled ban hammer recipe."), out);
        assertEquals(1, count(out, "§aRecette enregistrée et activée !"), out);
        assertTrue(out.contains("[recipe] brilerio:pardon_hammer [  C,  E ,  H ] [DIAMOND x1, STICK x1, BLAZE_ROD x1]"), out);
    }

    /**
     * Bob gets no result without permissions, and still none with brilerio.craft alone;
     * brilerio.craft.ban lets him craft a mace that then bans Carol. The disabled pardon grid
     * matches no recipe. After Alice puts a diamond in the top-left cell, the netherite grid stops
     * matching and the diamond grid works.
     */
    @Test
    void craftingNeedsPermissionsAndGivesAWorkingHammer() throws Exception {
        Path dir = server("crafting", "crafts:\n  ban:\n    enabled: true\n");
        String ban = "craft %s NETHERITE_BLOCK NETHERITE_BLOCK NETHERITE_BLOCK AIR STICK AIR AIR STICK AIR";
        String out = run(dir, "join Alice op", "join Bob", "join Carol", "inv Alice", ban.formatted("Bob"),
                "perm Bob brilerio.craft true", ban.formatted("Bob"), "perm Bob brilerio.craft.ban true", ban.formatted("Bob"),
                "craft Alice EMERALD_BLOCK EMERALD_BLOCK EMERALD_BLOCK AIR STICK AIR AIR STICK AIR", "hit Bob Carol", "kill Carol Bob",
                "as Alice bh craft", "cursor Alice DIAMOND", "click Alice 1", "click Alice 23", "close Alice",
                ban.formatted("Alice"), "craft Alice DIAMOND NETHERITE_BLOCK NETHERITE_BLOCK AIR STICK AIR AIR STICK AIR");
        assertTrue(reply(out, "inv Alice", 0).contains("recipes: [brilerio:ban_hammer]"), out);
        assertEquals(2, count(out, "[craft] no result shown"), out);
        assertTrue(out.contains("[craft] Bob crafted MACE x1 {display-name=§c§lBan Hammer"), out);
        assertTrue(out.contains("Carol was kicked: §cBanned by Bob's Ban Hammer."), out);
        // The disabled pardon recipe and the replaced ban grid.
        assertEquals(2, count(out, "[craft] no recipe matches"), out);
        assertTrue(out.contains("[craft] Alice crafted MACE x1"), out);
    }
}
