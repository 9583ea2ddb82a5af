/*
 * Holds the server-side ban and pardon hammer rules and the admin command set, and reaches the
 * game only through the Platform callbacks supplied by an adapter. Settings come from a validated
 * properties file. Cooldowns, name-to-id mappings, active bans and pardon history live in a second
 * properties file under "cooldown.", "known.", "ban." and "history." keys. Changes to that state
 * are written as snapshots on one background writer thread. If a write fails, the engine refuses
 * further hammer actions. close drains the queue, so it must run after the last call.
 */
package fr.brilerio.mod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Server-side ban/pardon hammer logic shared by the platform adapters. Hammers
 * act when a player is killed with them; there is no GUI or crafting editor.
 */
public final class HammerEngine implements AutoCloseable {
    public record Actor(UUID id, String name) {}

    /**
     * Callbacks the engine uses for player lookup, items, bans and messages; the adapter decides
     * which thread each one acts on.
     */
    public interface Platform {
        List<Actor> online();

        String held(Actor actor);

        void give(Actor actor, String type, int amount);

        void consume(Actor actor);

        void ban(Actor actor, long expires, String reason);

        /** Disconnects the banned player at a later point. */
        void kickLater(Actor actor, String reason);

        void pardon(UUID id, String name);

        void message(Actor actor, String text);

        boolean operator(Actor actor);
    }

    private final Platform platform;
    private final java.nio.file.Path configFile;
    private final java.nio.file.Path stateFile;
    private final Properties config = new Properties();
    private final Properties state = new Properties();
    private final java.util.concurrent.ExecutorService writer =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> new Thread(r, "BrileRio-save"));
    /**
     * Set by a failed background save. Nothing in this class clears it, so kill refuses every
     * later hammer use.
     */
    private volatile RuntimeException writeFailure;

    public HammerEngine(java.nio.file.Path configFile, java.nio.file.Path stateFile, Platform platform) {
        this.platform = platform;
        this.configFile = configFile;
        this.stateFile = stateFile;
        try {
            // Creates the parent directories first so that save can put its temp file beside the
            // target.
            java.nio.file.Files.createDirectories(configFile.getParent());
            java.nio.file.Files.createDirectories(stateFile.getParent());
            if (java.nio.file.Files.exists(stateFile)) {
                try (java.io.Reader in = java.nio.file.Files.newBufferedReader(stateFile)) {
                    state.load(in);
                }
            }
            // Loads and validates the config. A bad value propagates out of the constructor as
            // IllegalArgumentException.
            reload();
        } catch (IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
    }

    /** Atomically replace a data file; concurrent writers never touch the same temp file. */
    private static void save(java.nio.file.Path path, Properties values, String comment)
            throws IOException {
        java.nio.file.Path tmp =
                java.nio.file.Files.createTempFile(path.getParent(), "brilerio-", ".tmp");
        try {
            try (java.io.Writer out = java.nio.file.Files.newBufferedWriter(tmp)) {
                values.store(out, comment);
            }
            try {
                java.nio.file.Files.move(tmp, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException ex) {
                // Falls back to a plain replacing move when the filesystem cannot rename
                // atomically.
                java.nio.file.Files.move(tmp, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp file is already gone; this removes it only when
            // writing or moving failed.
            java.nio.file.Files.deleteIfExists(tmp);
        }
    }

    public void reload() throws IOException {
        Properties next = new Properties();
        // Defaults are 259200 seconds (3 days) of cooldown and 604800 seconds (7 days) of ban.
        // Values from the file override them.
        next.setProperty("cooldown-seconds", "259200"); next.setProperty("ban-seconds", "604800");
        next.setProperty("consume-on-ban", "false"); next.setProperty("protect-operators", "false");
        next.setProperty("require-operator-use", "false");
        if (java.nio.file.Files.exists(configFile)) {
            try (java.io.Reader in = java.nio.file.Files.newBufferedReader(configFile)) { next.load(in); }
        }
        for (String key : List.of("cooldown-seconds", "ban-seconds")) {
            // A non-numeric value throws NumberFormatException, itself an
            // IllegalArgumentException. Either way the live config below stays unchanged.
            long n = Long.parseLong(next.getProperty(key)); if (n < 0 || n > 315_360_000L) throw new IllegalArgumentException(key + ": 0..315360000 seconds");
        }
        for (String key : List.of("consume-on-ban", "protect-operators", "require-operator-use")) {
            // Only lowercase "true" or "false" are accepted, so "TRUE" or "yes" is rejected.
            if (!List.of("true", "false").contains(next.getProperty(key))) throw new IllegalArgumentException(key + ": true/false");
        }
        // The validated settings, with defaults filled in, are written back before the live config
        // is replaced, so a failed save also keeps the old settings.
        save(configFile, next, "BrileRio native mod ALPHA. Seconds: ban=0 means permanent. " +
                "GUI and recipes are not available in this alpha. Operator command level: 2. " +
                "Properties below control cooldown, ban expiry, consumption, bypass and use.");
        config.clear(); config.putAll(next);
    }
    private boolean flag(String key) { return Boolean.parseBoolean(config.getProperty(key)); }
    /**
     * The highest allowed value, 315360000 seconds, becomes 315360000000 ms, well within long
     * range.
     */
    private long millis(String key) { return Long.parseLong(config.getProperty(key)) * 1000L; }
    /** Snapshots the state and writes it on the single writer thread so callers don't block. */
    private void persist() {
        // Copying now means later mutations don't leak into the queued write. The single thread
        // writes snapshots in submission order, so the newest state lands last.
        Properties snapshot = new Properties(); snapshot.putAll(state);
        writer.execute(() -> {
            try {
                save(stateFile, snapshot, "BrileRio native state: cooldowns, known players, ban history");
            } catch (IOException ex) {
                writeFailure = new java.io.UncheckedIOException(ex);
                System.err.println("[BrileRio] STATE SAVE FAILED: " + ex);
            }
        });
    }

    public void kill(Actor killer, Actor victim) {
        String type = platform.held(killer);
        // An empty type means no hammer was used for this kill, and killing oneself never counts.
        if (type.isEmpty() || killer.id.equals(victim.id)) return;
        if (flag("require-operator-use") && !platform.operator(killer)) { platform.message(killer, "BrileRio: operator use required."); return; }
        if (writeFailure != null) { platform.message(killer, "BrileRio storage unavailable; action refused. Check server logs."); return; }
        long now = System.currentTimeMillis();
        if (type.equals("ban")) {
            if (flag("protect-operators") && platform.operator(victim)) { platform.message(killer, "BrileRio: protected operator."); return; }
            // Cooldowns are stored as absolute epoch milliseconds, and the remaining time is
            // rounded up. For example, 1500 ms left gives (1500+999)/1000 = 2 s.
            long cooldown = Long.parseLong(state.getProperty("cooldown." + killer.id, "0")); if (cooldown > now) { platform.message(killer, "BrileRio cooldown: " + ((cooldown-now+999)/1000) + "s"); return; }
            // A ban-seconds value of 0 stores an expiry of 0, which the platform treats as
            // permanent.
            long duration = millis("ban-seconds"); long until = duration == 0 ? 0 : now + duration;
            String reason = "Banned by " + killer.name + " with the Ban Hammer";
            platform.ban(victim, until, reason);
            // Each victim has one active ban record holding the killer's id, the victim's name and
            // the expiry, and a new ban overwrites the older one.
            state.setProperty("ban." + victim.id, killer.id + "|" + victim.name + "|" + until);
            state.setProperty("cooldown." + killer.id, Long.toString(now + millis("cooldown-seconds")));
            state.setProperty("known." + killer.name, killer.id.toString()); state.setProperty("known." + victim.name, victim.id.toString()); persist();
            if (flag("consume-on-ban")) platform.consume(killer);
            // The kick is queued on the writer thread behind the persist submitted above, so it
            // runs only after that state write.
            writer.execute(() -> platform.kickLater(victim, reason));
            platform.message(killer, "BrileRio: banned " + victim.name);
        } else if (type.equals("pardon")) {
            // No selection GUI: the hammer pardons every player the victim banned.
            int n = 0; for (String key: new ArrayList<>(state.stringPropertyNames())) if (key.startsWith("ban.")) { String[] value = state.getProperty(key).split("\\|"); if (value.length == 3 && value[0].equals(victim.id.toString())) { platform.pardon(UUID.fromString(key.substring(4)), value[1]); state.setProperty("history." + key.substring(4) + "." + now, state.getProperty(key)); state.remove(key); n++; } }
            persist(); platform.message(killer, "Pardon Hammer: pardoned " + n + " player(s) banned by " + victim.name + ". Alpha uses pardon-all; no selection GUI.");
        }
    }

    /**
     * The name match ignores case. If no online player matches, this throws, and command turns
     * that into an error reply.
     */
    private Actor online(String name) { return platform.online().stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElseThrow(() -> new IllegalArgumentException("Player must be online: " + name)); }
    /**
     * Online players are checked first and also refresh their stored name mapping, which is saved
     * the next time the caller persists. After that a literal UUID is tried, then stored names
     * ignoring case.
     */
    private UUID known(String name) {
        for (Actor p : platform.online()) if (p.name.equalsIgnoreCase(name)) { state.setProperty("known." + p.name, p.id.toString()); return p.id; }
        try { return UUID.fromString(name); } catch (IllegalArgumentException ignored) {}
        for (String key: state.stringPropertyNames()) if (key.startsWith("known.") && key.substring(6).equalsIgnoreCase(name)) return UUID.fromString(state.getProperty(key));
        throw new IllegalArgumentException("Unknown player; use an online name or UUID.");
    }
    public String command(String line, boolean admin) {
        // A blank line becomes "help", and runs of whitespace separate the arguments.
        String[] parts = line.isBlank() ? new String[] {"help"} : line.trim().split("\\s+");
        // Every exception, including a bad number, becomes a "BrileRio error:" reply. Non-admins
        // get the permission text for anything except info and help.
        try { switch (parts[0]) {
            case "info" -> { return "BrileRio native mod 1.2.2-alpha.1: server-only ban/pardon gameplay. " +
                    "Spigot/Paper GUI and crafting editor are not included in this alpha."; }
            // A hammer can only be given to an online player. The amount defaults to 1 and must be
            // 1..64, while a non-numeric amount becomes an error reply.
            case "give" -> { if (!admin) return "Administrator permission required (operator level 2)."; if (parts.length < 3 || parts.length > 4 || !List.of("ban", "pardon").contains(parts[2])) throw new IllegalArgumentException("give <online-player> <ban|pardon> [amount]"); int amount = parts.length == 4 ? Integer.parseInt(parts[3]) : 1; if (amount < 1 || amount > 64) throw new IllegalArgumentException("Amount: 1..64"); platform.give(online(parts[1]), parts[2], amount); return "Hammer(s) given."; }
            // With seconds, this sets an absolute expiry from now, and 0 clears the cooldown in
            // effect. Without seconds, it reports the remaining time rounded up and never below 0.
            case "cooldown" -> { if (!admin) return "Administrator permission required (operator level 2)."; if (parts.length < 2 || parts.length > 3) throw new IllegalArgumentException("cooldown <player> [seconds]"); UUID id = known(parts[1]); if (parts.length == 3) { long seconds = Long.parseLong(parts[2]); if (seconds < 0 || seconds > 315_360_000L) throw new IllegalArgumentException("Seconds: 0..315360000"); state.setProperty("cooldown." + id, Long.toString(System.currentTimeMillis() + seconds * 1000)); persist(); return "Cooldown saved."; } return "Cooldown: " + Math.max(0, (Long.parseLong(state.getProperty("cooldown." + id, "0")) - System.currentTimeMillis() + 999) / 1000) + "s"; }
            case "reset" -> { if (!admin) return "Administrator permission required (operator level 2)."; if (parts.length != 2) throw new IllegalArgumentException("reset <player>"); state.remove("cooldown." + known(parts[1])); persist(); return "Cooldown reset."; }
            // A failed reload keeps the previous settings and returns the validation message.
            case "reload" -> { if (!admin) return "Administrator permission required (operator level 2)."; reload(); return "BrileRio configuration reloaded."; }
            // Only existing keys can be set. The value is applied first, then validated and saved.
            // On any failure the copy in old is restored and the exception becomes an error reply.
            case "config" -> { if (!admin) return "Administrator permission required (operator level 2)."; if (parts.length == 1) return config.toString(); if (parts.length != 3 || !config.containsKey(parts[1])) throw new IllegalArgumentException("config <existing-key> <value>"); Properties old = new Properties(); old.putAll(config); config.setProperty(parts[1], parts[2]); try { if (parts[1].endsWith("-seconds")) { long value = Long.parseLong(parts[2]); if (value < 0 || value > 315_360_000L) throw new IllegalArgumentException("Seconds: 0..315360000"); } else if (!List.of("true", "false").contains(parts[2])) throw new IllegalArgumentException("Boolean: true/false"); save(configFile, config, "BrileRio native alpha configuration"); } catch (Exception e) { config.clear(); config.putAll(old); throw e; } return "Configuration saved."; }
            case "gui", "craft", "recipe" -> { if (!admin) return "Administrator permission required (operator level 2)."; return "Not available in the native mod alpha. Use /brilerio config; the full GUI/crafting editor belongs to Spigot/Paper 1.1.1."; }
            case "help" -> { return admin ? "/brilerio give <online-player> <ban|pardon> [1..64], cooldown <player> [seconds], reset <player>, config [key value], reload, info. Native alpha: no GUI/crafting editor." : "/brilerio info | help"; }
            default -> { if (!admin) return "Administrator permission required (operator level 2)."; throw new IllegalArgumentException("Unknown command; use /brilerio help."); }
        } } catch (Exception ex) { return "BrileRio error: " + ex.getMessage(); }
    }
    public List<String> suggestions(String line, boolean admin) {
        // The -1 limit keeps a trailing empty string, so "give " splits into "give" and "" and
        // every online name matches the empty prefix.
        String[] parts = line.split("\\s+", -1); List<String> values = new ArrayList<>();
        if (parts.length == 1) values.addAll(admin ? List.of("give", "cooldown", "reset", "config", "reload", "info", "help") : List.of("info", "help"));
        else if (admin && parts.length == 2 && List.of("give", "cooldown", "reset").contains(parts[0])) for (Actor p : platform.online()) values.add(p.name);
        else if (admin && parts.length == 3 && parts[0].equals("give")) values.addAll(List.of("ban", "pardon"));
        else if (admin && parts.length == 2 && parts[0].equals("config")) values.addAll(config.stringPropertyNames());
        return values.stream().filter(s -> s.startsWith(parts[parts.length - 1])).toList();
    }
    /** Drain asynchronous state writes during server stop. */
    @Override public void close() {
        writer.shutdown();
        // Shutdown lets queued saves and kicks run, waits up to 30 seconds, and then only logs if
        // the queue has not drained.
        try { if (!writer.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS)) System.err.println("[BrileRio] Pending writes did not drain"); }
        catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
    }
}
