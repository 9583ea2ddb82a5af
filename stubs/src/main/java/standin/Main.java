/* Stand-in server (no Minecraft server can be had here): loads plugins/*.jar like a server, then
   reads console lines from stdin (see README) until `stop` or the end of input. No game runs:
   players, hits, kills, clicks and crafts are typed lines that fire the events a server would. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main {
    private static Server server;

    private static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public void sendMessage(String message) { server.print(message); }

        // Every permission is granted to the console here, while in Bukkit the console counts as
        // op, so a permission whose default is false is still denied to it.
        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public String getName() { return "CONSOLE"; }
    };

    public static void main(String[] args) throws Exception {
        server = new Server();
        Bukkit.setServer(server);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) { server.print("[" + record.getLevel() + "] " + record.getMessage()); }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        File plugins = new File("plugins");
        plugins.mkdirs();
        server.print("[INFO] Stand-in server for Minecraft " + Bukkit.getBukkitVersion());
        server.getPluginManager().loadPlugins(plugins);
        for (JavaPlugin plugin : server.getPluginManager().getPlugins()) server.getPluginManager().enablePlugin(plugin);
        server.print("[INFO] Done; reading console lines");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            server.getScheduler().runPending();
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null || line.isBlank() || line.trim().startsWith("#")) continue;
            line = line.stripLeading();
            server.print("> " + line);
            if (line.trim().equals("stop")) break;
            try {
                handle(line);
            } catch (RuntimeException failure) {
                server.print("[error] " + failure);
            }
            server.getScheduler().runPending();
        }
        List<JavaPlugin> loaded = new ArrayList<>(server.getPluginManager().getPlugins());
        Collections.reverse(loaded);
        for (JavaPlugin plugin : loaded) server.getPluginManager().disablePlugin(plugin);
        server.print("[INFO] Server stopped");
        System.exit(0);
    }

    private static Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no online player " + name);
        return player;
    }

    private static void handle(String line) {
        String[] w = line.split("\\s+");
        String rest = w.length > 2 ? line.split("\\s+", 3)[2] : "";
        switch (w[0]) {
            case "join" -> {
                if (Bukkit.getBanList(org.bukkit.BanList.Type.NAME).isBanned(w[1])) {
                    server.print(w[1] + " cannot join: " + Bukkit.getBanList(org.bukkit.BanList.Type.NAME).reason(w[1]));
                    return;
                }
                Player player = server.join(w[1], w.length > 2 && w[2].equals("op"));
                server.print(player.getName() + " joined the game (" + player.getUniqueId() + ")");
                server.getPluginManager().callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> server.quit(player(w[1]));
            case "ban" -> {
                Bukkit.getBanList(org.bukkit.BanList.Type.NAME).addBan(w[1], w.length > 2 ? rest : "Banned by an operator", null, "Server");
                server.print(w[1] + " is on the ban list");
            }
            case "op", "deop" -> player(w[1]).setOp(w[0].equals("op"));
            case "perm" -> player(w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "as" -> dispatch(player(w[1]), rest);
            case "tab" -> {
                CommandSender sender = w[1].equalsIgnoreCase("console") ? CONSOLE : player(w[1]);
                String[] words = rest.split(" ", -1);
                PluginCommand command = command(words[0]);
                if (command == null) throw new IllegalArgumentException("unknown command " + words[0]);
                server.print("[tab] " + String.join(", ", command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length))));
            }
            case "hit" -> {
                Player attacker = player(w[1]), victim = player(w[2]);
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) victim.setLastDamageCause(event);
                server.print(attacker.getName() + " hit " + victim.getName() + (event.isCancelled() ? " (cancelled)" : ""));
            }
            case "kill" -> {
                Player victim = player(w[1]);
                victim.setKiller(w.length > 2 ? player(w[2]) : null);
                server.print(victim.getName() + " died" + (w.length > 2 ? ", killed by " + w[2] : ""));
                server.getPluginManager().callEvent(new PlayerDeathEvent(victim));
                victim.setKiller(null);
                victim.setLastDamageCause(null);
            }
            case "select" -> player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "give-item" -> {
                Material material = material(w[2]);
                server.print("left over: " + player(w[1]).getInventory().addItem(new ItemStack(material, w.length > 3 ? Integer.parseInt(w[3]) : 1)));
            }
            case "xp" -> player(w[1]).setLevel(Integer.parseInt(w[2]));
            case "gamemode" -> player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "world" -> player(w[1]).setLocation(new Location(server.world(w[2]), 0, 64, 0));
            case "cursor" -> player(w[1]).getOpenInventory().setCursor(w[2].equals("none") ? null : new ItemStack(material(w[2])));
            case "click" -> click(player(w[1]), Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
            case "drag" -> {
                InventoryView view = player(w[1]).getOpenInventory();
                InventoryDragEvent event = new InventoryDragEvent(view);
                server.getPluginManager().callEvent(event);
                // An uncancelled drag drops the whole cursor stack into the single typed raw slot,
                // while a server spreads the stack over every dragged slot.
                if (!event.isCancelled() && view.getCursor() != null) {
                    int raw = Integer.parseInt(w[2]);
                    view.getInventory(raw).setItem(view.convertSlot(raw), view.getCursor());
                    view.setCursor(null);
                }
                server.print("[drag] " + (event.isCancelled() ? "cancelled" : "done"));
            }
            case "close" -> player(w[1]).closeInventory();
            case "craft" -> craft(player(w[1]), Arrays.copyOfRange(w, 2, w.length));
            case "inv" -> {
                Player player = player(w[1]);
                server.print("[inv " + player.getName() + "] hand slot " + player.getInventory().getHeldItemSlot() + ", level " + player.getLevel()
                        + ", " + player.getGameMode() + ", world " + player.getWorld().getName());
                player.getInventory().describe().forEach((slot, item) -> server.print("  " + slot + ": " + item));
                if (!player.getDiscoveredRecipes().isEmpty()) server.print("  recipes: " + player.getDiscoveredRecipes());
            }
            case "view" -> {
                InventoryView view = player(w[1]).getOpenInventory();
                Inventory top = view.getTopInventory();
                server.print("[view " + w[1] + "] " + (top.getTitle() == null ? "" : top.getTitle()) + " (" + top.getSize() + " slots), cursor "
                        + (view.getCursor() == null ? "empty" : view.getCursor().describe()));
                top.describe().forEach((slot, item) -> server.print("  " + slot + ": " + item));
            }
            case "recipes" -> {
                for (Recipe recipe : server.recipes()) server.print("[recipe] " + recipe);
            }
            case "bans" -> {
                for (String ban : Bukkit.getBanList(org.bukkit.BanList.Type.NAME).describe()) server.print("[ban] " + ban);
            }
            case "ground" -> server.worlds().forEach(world -> world.groundItems().forEach(item -> server.print("[ground] " + item)));
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(w[1]);
                while (System.currentTimeMillis() < end) {
                    server.getScheduler().runPending();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            default -> dispatch(CONSOLE, line);
        }
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("unknown material " + name);
        return material;
    }

    private static PluginCommand command(String label) {
        String name = label.toLowerCase(Locale.ROOT);
        for (JavaPlugin plugin : server.getPluginManager().getPlugins()) {
            for (PluginCommand command : plugin.commands().values()) {
                if (command.getName().equalsIgnoreCase(name) || command.getAliases().contains(name)) return command;
            }
        }
        return null;
    }

    private static void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        PluginCommand command = command(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
    }

    /** Fires the click; when it is not cancelled, a left click swaps the cursor and the slot. */
    private static void click(Player player, int raw, String kind) {
        InventoryView view = player.getOpenInventory();
        ClickType type = switch (kind) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type);
        server.getPluginManager().callEvent(event);
        // Only an uncancelled left click moves items here: right and shift clicks fire their event
        // but change nothing, while a server would split the stack or move it to the other
        // inventory.
        if (!event.isCancelled() && type == ClickType.LEFT) {
            Inventory inventory = view.getInventory(raw);
            int slot = view.convertSlot(raw);
            ItemStack inSlot = inventory.getItem(slot);
            inventory.setItem(slot, view.getCursor());
            view.setCursor(inSlot);
        }
        server.print("[click] " + player.getName() + " " + kind + " raw slot " + raw + (event.isCancelled() ? " (cancelled)" : ""));
    }

    /** Matches the grid against the registered shaped recipes, then fires the two craft events. */
    private static void craft(Player player, String[] names) {
        if (names.length != 9) throw new IllegalArgumentException("craft needs nine materials");
        Material[] grid = new Material[9];
        for (int i = 0; i < 9; i++) grid[i] = material(names[i]);
        Recipe match = null;
        for (Recipe recipe : server.recipes()) if (recipe instanceof ShapedRecipe shaped && shaped.matches(grid)) match = recipe;
        if (match == null) {
            server.print("[craft] no recipe matches");
            return;
        }
        CraftingInventory table = new CraftingInventory(null);
        for (int i = 0; i < 9; i++) table.setItem(i + 1, grid[i].isAir() ? null : new ItemStack(grid[i]));
        table.setResult(match.getResult());
        InventoryView view = new InventoryView(table, player);
        server.getPluginManager().callEvent(new PrepareItemCraftEvent(match, view));
        if (table.getResult() == null) {
            server.print("[craft] no result shown");
            return;
        }
        CraftItemEvent event = new CraftItemEvent(match, view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("[craft] cancelled");
            return;
        }
        player.getInventory().addItem(table.getResult());
        server.print("[craft] " + player.getName() + " crafted " + table.getResult().describe());
    }
}
