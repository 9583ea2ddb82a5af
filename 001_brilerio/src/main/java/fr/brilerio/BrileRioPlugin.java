/*
 * Starts and stops the plugin. onEnable builds messages, settings, item and effect helpers and
 * SQLite storage in that order, loads saved cooldowns into memory, then registers the listeners
 * and the /brilerio command; onDisable shuts the same parts down and waits for the database thread
 * to finish before closing storage. The cooldownEnds map is the in-memory copy that callers change
 * right away, while async() queues the matching storage write on one worker thread and sync()
 * hands work back to the server thread.
 */
package fr.brilerio;

import fr.brilerio.command.BrileRioCommand;
import fr.brilerio.config.Messages;
import fr.brilerio.config.PluginConfig;
import fr.brilerio.craft.RecipeManager;
import fr.brilerio.gui.ConfigGui;
import fr.brilerio.gui.PardonGui;
import fr.brilerio.listener.CombatListener;
import fr.brilerio.metrics.BStatsSupport;
import fr.brilerio.storage.SQLiteStorage;
import fr.brilerio.storage.Storage;
import fr.brilerio.update.AutoUpdater;
import fr.brilerio.util.Effects;
import fr.brilerio.util.HammerItems;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class BrileRioPlugin extends JavaPlugin {
    private PluginConfig pluginConfig;
    private Messages messages;
    private HammerItems items;
    private Storage storage;
    private Effects effects;
    private CombatListener combatListener;
    private PardonGui pardonGui;
    private ConfigGui configGui;
    private RecipeManager recipes;
    private ExecutorService databaseWorker;
    private BStatsSupport metrics;
    private AutoUpdater updater;
    /**
     * Player UUID to cooldown end time in epoch milliseconds; a missing key means no cooldown is
     * recorded, and callers compare the value with System.currentTimeMillis() to see whether it is
     * still running.
     */
    private final Map<UUID, Long> cooldownEnds = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        /*
           Database work runs on a single daemon thread, away from the server thread.
        */
        databaseWorker = Executors.newSingleThreadExecutor(task -> {
            // One thread runs queued tasks one at a time in the order they were submitted, so a
            // set followed by a clear for the same player is written in that order; as a daemon it
            // does not keep the JVM alive.
            Thread worker = new Thread(task, "BrileRio-database");
            worker.setDaemon(true);
            return worker;
        });

        // saveDefaultConfig writes the bundled file only when none exists; copyDefaults plus
        // saveConfig then adds any keys that are missing from an existing file.
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        messages = new Messages(this);
        messages.load();
        pluginConfig = new PluginConfig(this);
        pluginConfig.load();
        items = new HammerItems(this);
        effects = new Effects(this);
        // Storage is created after pluginConfig.load() because the database file path comes from
        // the loaded settings.
        storage = new SQLiteStorage(this, pluginConfig.storageFile());
        // On failure the plugin disables itself and returns early, leaving the later fields null;
        // the null checks in onDisable cover this partial start.
        try {
            storage.init();
        } catch (Exception exception) {
            getLogger().severe("Could not initialize SQLite storage: " + exception.getMessage());
            getLogger().severe("The plugin is disabled to avoid any data loss.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        try {
            // Cooldowns are loaded before any listener or command is registered, so no handler
            // sees an empty map during startup.
            cooldownEnds.putAll(storage.loadCooldowns());
        } catch (Exception exception) {
            getLogger().severe("Could not load cooldowns: " + exception.getMessage());
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        combatListener = new CombatListener(this);
        pardonGui = new PardonGui(this);
        configGui = new ConfigGui(this);
        recipes = new RecipeManager(this);
        getServer().getPluginManager().registerEvents(combatListener, this);
        getServer().getPluginManager().registerEvents(pardonGui, this);
        getServer().getPluginManager().registerEvents(configGui, this);
        getServer().getPluginManager().registerEvents(recipes, this);
        recipes.reload();
        BrileRioCommand brileRioCommand = new BrileRioCommand(this);
        PluginCommand pluginCommand = getCommand("brilerio");
        // Metrics and the updater are only created when the command is declared; otherwise the
        // exception aborts enabling.
        if (pluginCommand != null) {
            pluginCommand.setExecutor(brileRioCommand);
            pluginCommand.setTabCompleter(brileRioCommand);
            metrics = new BStatsSupport(this);
            updater = new AutoUpdater(this, getFile(), "bukkit");
            getLogger().info("BrileRio v" + getDescription().getVersion() + " enabled (storage: SQLite, lang: " + pluginConfig.lang() + ").");
        } else {
            throw new IllegalStateException("Missing brilerio command in plugin.yml");
        }
    }

    @Override
    public void onDisable() {
        if (updater != null) updater.close();
        if (metrics != null) metrics.close();
        if (recipes != null) recipes.shutdown();
        if (configGui != null) configGui.clearSessions();
        if (pardonGui != null) pardonGui.clearSessions();
        // After shutdown the executor accepts no new tasks, and async() drops any later ones
        // because it checks isShutdown.
        if (databaseWorker != null) {
            databaseWorker.shutdown();
            try {
                /*
                   Let pending database writes finish before the storage is closed.
                */
                if (!databaseWorker.awaitTermination(30, TimeUnit.SECONDS)) {
                    getLogger().severe("Pending database writes did not finish in 30 seconds; inspect storage logs.");
                }
            } catch (InterruptedException ex) {
                // The interrupt flag is restored, and storage is still closed below even if the
                // wait was cut short.
                Thread.currentThread().interrupt();
            }
        }
        if (storage != null) {
            try {
                storage.close();
            } catch (Exception exception) {
                getLogger().warning("Error closing storage: " + exception.getMessage());
            }
        }
        // Removes any sync() tasks that are still scheduled, so none run after storage is closed.
        Bukkit.getScheduler().cancelTasks(this);
    }

    /**
     * Clears GUI sessions, rereads config.yml, then reloads messages and settings before the
     * components that read them; storage and the cooldown map are left untouched.
     */
    public void reloadAll() {
        if (configGui != null) {
            configGui.clearSessions();
        }
        reloadConfig();
        messages.load();
        pluginConfig.load();
        if (pardonGui != null) pardonGui.clearSessions();
        if (recipes != null) recipes.reload();
        if (metrics != null) metrics.reload();
        if (updater != null) updater.reload();
    }
    public ConfigGui configGui() { return configGui; }
    public RecipeManager recipes() { return recipes; }
    public PluginConfig pluginConfig() { return pluginConfig; }
    public Messages messages() { return messages; }
    public HammerItems items() { return items; }
    public Storage storage() { return storage; }
    public Effects effects() { return effects; }
    public CombatListener combatListener() { return combatListener; }
    public PardonGui pardonGui() { return pardonGui; }
    /**
     * Returns null when no cooldown is stored for the player.
     */
    public Long cooldownEnd(UUID uuid) { return cooldownEnds.get(uuid); }
    public void setCooldown(UUID uuid, long endMillis) { cooldownEnds.put(uuid, endMillis); }
    public void clearCooldown(UUID uuid) { cooldownEnds.remove(uuid); }

    /**
     * Silently drops the task once the worker is missing or shut down; a RuntimeException is
     * logged with its stack trace instead of escaping the worker thread, while Errors are not
     * caught.
     */
    public void async(Runnable runnable) {
        if (databaseWorker == null || databaseWorker.isShutdown()) return;
        databaseWorker.execute(() -> {
            try {
                runnable.run();
            } catch (RuntimeException ex) {
                getLogger().log(Level.SEVERE, "Database task failed", ex);
            }
        });
    }
    /**
     * Runs the task on the server thread at the next tick; does nothing once the plugin is
     * disabled.
     */
    public void sync(Runnable runnable) { if (isEnabled()) Bukkit.getScheduler().runTask(this, runnable); }

}
