/* Stand-in for the Bukkit API (no Minecraft server can be had here): the state of the stand-in
   server — players, bans, recipes, worlds, plug-ins and the scheduler. No game runs. */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginManager;
import standin.Scheduler;

/**
 * Unlike Bukkit, where Server is an interface, this is a concrete class, and join, quit, kick,
 * print, world, worlds and recipes have no counterpart in that interface.
 */
public final class Server {
    /** Known players, kept across restarts like a server's user cache. */
    private static final Path KNOWN = Path.of("known-players.txt");

    private final PluginManager pluginManager = new PluginManager();
    private final Scheduler scheduler = new Scheduler();
    private final BanList bans = new BanList();
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Map<UUID, String> known = new ConcurrentHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public Server() {
        try {
            if (Files.exists(KNOWN)) {
                for (String line : Files.readAllLines(KNOWN)) {
                    String[] parts = line.split(" ");
                    if (parts.length == 2) known.put(UUID.fromString(parts[0]), parts[1]);
                }
            }
        } catch (IOException failure) {
            print("[WARNING] Cannot read " + KNOWN + ": " + failure);
        }
    }

    public synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public Scheduler getScheduler() { return scheduler; }

    public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }

    /**
     * The type argument is ignored, so the single name ban list comes back for any type.
     */
    public BanList getBanList(BanList.Type type) { return bans; }

    public String getName() { return "StandIn"; }

    public String getVersion() { return "stand-in (MC: " + minecraft() + ")"; }

    public String getBukkitVersion() { return minecraft() + "-R0.1-SNAPSHOT"; }

    private static String minecraft() { return System.getProperty("standin.minecraft", "1.21.4"); }

    public boolean getOnlineMode() { return false; }

    public File getUpdateFolderFile() { return new File("plugins", "update"); }

    /**
     * A missing world is created on first request, while Bukkit's getWorld gives null for an
     * unknown name.
     */
    public World world(String name) { return worlds.computeIfAbsent(name, World::new); }

    public Collection<World> worlds() { return worlds.values(); }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    public Player getPlayerExact(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }

    public Player getPlayer(UUID id) {
        for (Player player : online.values()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    /** The online player, else a record that knows the name if this server ever saw it. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new Offline(id, known.get(id));
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return known.entrySet().stream().map(entry -> new Offline(entry.getKey(), entry.getValue())).toArray(OfflinePlayer[]::new);
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isBanned() { return Bukkit.getBanList(BanList.Type.NAME).isBanned(getName); }

        @Override
        public boolean isOnline() { return false; }
    }

    /** Offline-mode UUIDs: the same name always gets the same UUID. */
    public Player join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(id, name, new Location(world("world"), 0, 64, 0), op);
        online.put(name.toLowerCase(Locale.ROOT), player);
        if (known.put(id, name) == null) {
            try {
                Files.writeString(KNOWN, id + " " + name + "\n", StandardCharsets.UTF_8,
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (IOException failure) {
                print("[WARNING] Cannot write " + KNOWN + ": " + failure);
            }
        }
        return player;
    }

    public void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        print(player.getName() + " left the game");
    }

    public void kick(Player player, String reason) {
        if (!player.isOnline()) return;
        print(player.getName() + " was kicked: " + reason);
        quit(player);
    }

    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        // Every online player gets the message and is counted in the result, while Bukkit sends it
        // only to holders of the user broadcast permission.
        for (Player player : online.values()) player.sendMessage(message);
        return online.size();
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }

    public synchronized boolean addRecipe(Recipe recipe) {
        // Any recipe that is not a ShapedRecipe throws ClassCastException here, while Bukkit's
        // addRecipe accepts every recipe type.
        return recipes.putIfAbsent(((ShapedRecipe) recipe).getKey(), recipe) == null;
    }

    public synchronized boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }

    public synchronized Recipe getRecipe(NamespacedKey key) { return recipes.get(key); }

    public synchronized List<Recipe> recipes() { return new ArrayList<>(recipes.values()); }
}
