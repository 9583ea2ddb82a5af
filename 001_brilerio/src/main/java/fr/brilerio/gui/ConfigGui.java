/*
 * Runs chest menus for admins: a 54-slot settings menu that flips config values at once, and a
 * 27-slot editor for the ban or pardon recipe grid and result. Each open creates a Session that is
 * both the inventory holder and the per-player state kept in sessions; the handlers find their
 * inventories through that holder and cancel clicks and drags there. A click is captured at once
 * but applied one tick later through later, and handle then checks that the same session is still
 * open. A settings change saves and reloads the whole plugin immediately, while recipe edits stay
 * in the session until the save button writes config.yml and reloads.
 */
package fr.brilerio.gui;

import fr.brilerio.BrileRioPlugin;
import fr.brilerio.craft.RecipeManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ConfigGui implements Listener {
    /**
     * Top-inventory slots of the 3x3 editing grid, in the same row-major order parseGrid uses. A
     * chest row is nine slots wide, so slots 1-3, 10-12 and 19-21 form a square; RESULT and SAVE
     * are editor slots to its right.
     */
    private static final int[] GRID = {1, 2, 3, 10, 11, 12, 19, 20, 21};
    private static final int RESULT = 15, SAVE = 23;
    private final BrileRioPlugin plugin;
    /**
     * Latest session per player; opening again replaces the entry, and click and handle ignore any
     * session that is no longer the mapped one.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    /**
     * A null type means the settings menu; otherwise it is "ban" or "pardon". grid starts as all
     * AIR, and result holds the stack chosen for the output.
     */
    private static final class Session implements InventoryHolder {
        final UUID owner; final String type; Inventory inventory;
        final Material[] grid = new Material[9]; ItemStack result;
        Session(UUID owner, String type) { this.owner = owner; this.type = type; Arrays.fill(grid, Material.AIR); }
        @Override public Inventory getInventory() { return inventory; }
    }

    public ConfigGui(BrileRioPlugin plugin) { this.plugin = plugin; }
    public void open(Player player) { open(player, null); }

    public void openCraft(Player player, String type) {
        if (!"ban".equals(type) && !"pardon".equals(type)) throw new IllegalArgumentException("Unknown hammer recipe");
        open(player, type);
    }

    private boolean admin(Player player) {
        if (player.hasPermission("brilerio.admin")) return true;
        player.sendMessage("§cYou need brilerio.admin to configure BrileRio.");
        return false;
    }

    private void open(Player player, String type) {
        if (!admin(player)) return;
        Session session = new Session(player.getUniqueId(), type);
        // The Session is the holder, so session() can recover it from any view's top inventory.
        session.inventory = Bukkit.createInventory(session, type == null ? 54 : 27, type == null ? "BrileRio | Configuration" : "BrileRio | Craft: " + type);
        if (type != null) {
            session.result = plugin.recipes().result(type);
            List<String> stored = plugin.getConfig().getStringList("crafts." + type + ".materials");
            // Cells are loaded only when exactly nine names are stored. An unknown or non-item
            // name leaves that cell AIR instead of failing, unlike parseGrid.
            if (stored.size() == 9) for (int i = 0; i < 9; i++) {
                Material material = Material.matchMaterial(stored.get(i));
                if (material != null && (material.isAir() || material.isItem())) session.grid[i] = material;
            }
        }
        render(session);
        player.openInventory(session.inventory);
        // The close handler removes an entry only while it still maps to the closing session, so
        // closing the previous view cannot drop this one.
        sessions.put(player.getUniqueId(), session);
    }

    private ItemStack icon(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta();
        if (meta != null) { meta.setDisplayName(name); meta.setLore(Arrays.asList(lore)); item.setItemMeta(meta); }
        return item;
    }

    private void render(Session s) {
        // Every slot is first filled with a grey pane and the controls are drawn over it; in the
        // editor, empty cells and an empty result become empty slots.
        s.inventory.clear();
        ItemStack filler = icon(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < s.inventory.getSize(); i++) s.inventory.setItem(i, filler);
        if (s.type == null) {
            s.inventory.setItem(49, icon(Material.BARRIER, "§cClose"));
            toggleIcon(s, 10, "effects.enabled", "Effects", true); toggleIcon(s, 11, "effects.sounds", "Sounds", true); toggleIcon(s, 12, "effects.particles", "Particles", true);
            toggleIcon(s, 14, "ban-hammer.require-use-permission", "Ban: require use permission", false);
            toggleIcon(s, 15, "pardon-hammer.require-use-permission", "Pardon: require use permission", false);
            toggleIcon(s, 16, "ban-hammer.respect-bypass-permission", "Ban: respect bypass", true);
            s.inventory.setItem(19, icon(Material.CLOCK, "§eBan cooldown", "§7Current: " + plugin.getConfig().getString("ban-hammer.cooldown", "3d"), "§7Left: next preset | Right: previous"));
            s.inventory.setItem(21, icon(Material.IRON_BARS, "§eBan duration", "§7Current: " + plugin.getConfig().getString("ban-hammer.ban-duration", "7d"), "§7Left: next preset | Right: previous"));
            s.inventory.setItem(23, icon(Material.IRON_AXE, "§cCraft du Ban Hammer", "§7Enregistrer active directement la recette."));
            s.inventory.setItem(24, icon(Material.GOLDEN_AXE, "§aCraft du Pardon Hammer", "§7Enregistrer active directement la recette."));
            s.inventory.setItem(28, behavior("ban-hammer")); s.inventory.setItem(40, icon(Material.PAPER, "§bChanges save immediately", "§7Recipe edits only save with the emerald button."));
        } else {
            // Each cell shows a single item of its material. The result is cloned so the inventory
            // never shares the session's stack.
            for (int i = 0; i < 9; i++) s.inventory.setItem(GRID[i], s.grid[i].isAir() ? null : new ItemStack(s.grid[i]));
            s.inventory.setItem(RESULT, s.result == null ? null : s.result.clone());
            s.inventory.setItem(6, icon(Material.PAPER, "§eRecette → résultat", "§7Prends un objet dans ton inventaire,", "§7puis clique la grille ou le résultat.", "§7Clic droit : vider. Les objets restent à toi.", "§7Un objet par case ; ingrédients par matériau."));
            s.inventory.setItem(18, icon(Material.ARROW, "§eRetour sans enregistrer"));
            s.inventory.setItem(SAVE, icon(Material.EMERALD, "§aEnregistrer et activer", "§7Sauvegarde et ajoute le craft en jeu."));
            s.inventory.setItem(26, icon(Material.BARRIER, "§cFermer sans enregistrer"));
        }
    }

    private ItemStack behavior(String path) {
        return icon(Material.HOPPER, "§e" + path + ": " + plugin.getConfig().getString(path + ".use-behavior", "KEEP"), "§7Click to toggle KEEP / CONSUME");
    }
    private void toggleIcon(Session s, int slot, String path, String label, boolean fallback) {
        boolean enabled = plugin.getConfig().getBoolean(path, fallback);
        s.inventory.setItem(slot, icon(enabled ? Material.LIME_DYE : Material.GRAY_DYE, "§e" + label + ": " + enabled));
    }
    private Session session(Inventory inventory) {
        return inventory.getHolder() instanceof Session ? (Session) inventory.getHolder() : null;
    }

    @EventHandler public void click(InventoryClickEvent event) {
        // Cancels before any other check, so clicks anywhere in the view are blocked, including
        // the player's own inventory; only the editor case below re-enables them.
        Session s = session(event.getView().getTopInventory()); if (s == null) return; event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) return; Player player = (Player) event.getWhoClicked();
        // Ignores a view owned by another player, a session replaced by a newer open, and a player
        // who has lost admin rights.
        if (!s.owner.equals(player.getUniqueId()) || sessions.get(player.getUniqueId()) != s || !admin(player)) return;
        // Only plain left and right clicks pass; shift, number-key and double clicks do nothing.
        if (event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT) return;
        int slot = event.getRawSlot();
        // In the recipe editor the player's own inventory stays usable for picking up items.
        if (s.type != null && slot >= s.inventory.getSize()) { event.setCancelled(false); return; }
        boolean right = event.isRightClick();
        // A copy of the cursor stack is taken at click time for the deferred handler; because the
        // click stays cancelled, the item itself remains with the player.
        ItemStack clicked = event.getCursor() == null ? null : event.getCursor().clone();
        later(player, () -> handle(player, s, slot, right, clicked));
    }

    private void handle(Player player, Session s, int slot, boolean right, ItemStack clicked) {
        // A tick has passed, so this rechecks that the session is still current and still the open
        // top inventory.
        if (sessions.get(player.getUniqueId()) != s || player.getOpenInventory().getTopInventory() != s.inventory) return;
        if (slot < 0 || slot >= s.inventory.getSize()) return;
        // Slot 49 closes the settings menu and slot 26 closes the editor; the close event then
        // removes the session.
        if ((s.type == null && slot == 49) || (s.type != null && slot == 26)) { player.closeInventory(); return; }
        if (s.type != null) {
            for (int i = 0; i < 9; i++) if (slot == GRID[i]) {
                // A right click clears the cell. A left click keeps only the material of the
                // cursor item and drops its amount and meta; with an empty cursor it only redraws.
                if (right) s.grid[i] = Material.AIR;
                else if (clicked != null && !clicked.getType().isAir()) s.grid[i] = clicked.getType();
                render(s); player.updateInventory(); return;
            }
            if (slot == RESULT) {
                if (right) s.result = null;
                else if (clicked != null && !clicked.getType().isAir()) s.result = clicked.clone();
                render(s); player.updateInventory(); return;
            }
            // Slot 18 returns to the settings menu, which replaces this session and discards its
            // edits.
            if (slot == 18) { open(player); return; }
            if (slot == SAVE) { saveRecipe(player, s); return; }
            return;
        }
        String path = switch (slot) {
            case 10 -> "effects.enabled";
            case 11 -> "effects.sounds";
            case 12 -> "effects.particles";
            case 14 -> "ban-hammer.require-use-permission";
            case 15 -> "pardon-hammer.require-use-permission";
            case 16 -> "ban-hammer.respect-bypass-permission";
            default -> null;
        };
        if (path != null) {
            // Matches the fallbacks in render: require-use-permission defaults to false and the
            // others to true, so the first click flips the value that was shown.
            boolean fallback = slot != 14 && slot != 15;
            plugin.getConfig().set(path, !plugin.getConfig().getBoolean(path, fallback));
            saveSettings(player, s); return;
        }
        // Opens the editor one more tick later, through another call to later.
        if (slot == 23 || slot == 24) { String type = slot == 23 ? "ban" : "pardon"; later(player, () -> open(player, type)); return; }
        if (slot == 28) {
            path = "ban-hammer.use-behavior";
            // Any value other than CONSUME, missing included, becomes CONSUME, and CONSUME becomes
            // KEEP.
            plugin.getConfig().set(path, "CONSUME".equalsIgnoreCase(plugin.getConfig().getString(path)) ? "KEEP" : "CONSUME");
            saveSettings(player, s); return;
        }
        if (slot == 19 || slot == 21) {
            path = slot == 19 ? "ban-hammer.cooldown" : "ban-hammer.ban-duration";
            List<String> presets = slot == 21 ? List.of("1h","1d","3d","7d","30d","permanent") : List.of("0s","30s","5m","1h","1d","3d","7d");
            int index = presets.indexOf(plugin.getConfig().getString(path));
            // For the cooldown, "3d" is index 5 of seven presets: a left click gives index 6,
            // "7d", and another wraps to 0, "0s". A right click on "0s" gives floorMod(-1, 7) = 6.
            // A stored value not in the list jumps to the first preset.
            int next = index < 0 ? 0 : Math.floorMod(index + (right ? -1 : 1), presets.size());
            plugin.getConfig().set(path, presets.get(next));
            saveSettings(player, s);
        }
    }
    /**
     * Reopens the menu a tick later so the icons show the reloaded values.
     */
    private void saveSettings(Player player, Session s) { plugin.saveConfig(); plugin.reloadAll(); player.sendMessage("§aBrileRio configuration saved."); later(player, () -> open(player)); }

    private void saveRecipe(Player player, Session s) {
        List<String> materials = new ArrayList<>(); for (Material material : s.grid) materials.add(material.name());
        // parseGrid only validates here and its array is discarded; the names in materials are
        // what get saved.
        try { RecipeManager.parseGrid(materials); } catch (IllegalArgumentException ex) { player.sendMessage("§cAjoute au moins un ingrédient dans la grille."); return; }
        // The result must be a non-air stack whose amount is between 1 and its max stack size.
        if (s.result == null || s.result.getType().isAir() || s.result.getAmount() < 1 || s.result.getAmount() > s.result.getMaxStackSize()) { player.sendMessage("§cPlace l'objet à obtenir dans la case résultat (à droite)."); return; }
        String other = s.type.equals("ban") ? "pardon" : "ban";
        // Checks only against the other type when it is enabled. If the other stored grid is
        // invalid, its exception is swallowed and the save goes on; reload disables that recipe
        // anyway.
        if (plugin.getConfig().getBoolean("crafts." + other + ".enabled", false)) try {
            Material[] otherGrid = RecipeManager.parseGrid(plugin.getConfig().getStringList("crafts." + other + ".materials"));
            if (RecipeManager.signature(s.grid).equals(RecipeManager.signature(otherGrid))) { player.sendMessage("§cThis recipe conflicts with the enabled " + other + " hammer recipe. Change an ingredient or its shape."); return; }
        } catch (IllegalArgumentException ignored) {}
        // Snapshot of the in-memory config, used to roll back the three set calls below if writing
        // fails.
        String previous = plugin.getConfig().saveToString();
        plugin.getConfig().set("crafts." + s.type + ".enabled", true);
        plugin.getConfig().set("crafts." + s.type + ".materials", materials);
        plugin.getConfig().set("crafts." + s.type + ".result", plugin.items().tagResult(s.result, s.type));
        // Write to a temporary file first so a failed write never leaves a truncated config.yml.
        try {
            Path target = plugin.getDataFolder().toPath().resolve("config.yml");
            // The temporary file is created beside config.yml so the move stays on one file system
            // and can be atomic.
            Path temp = Files.createTempFile(target.getParent(), "craft-", ".tmp");
            try {
                Files.writeString(temp, plugin.getConfig().saveToString(), StandardCharsets.UTF_8);
                // Falls back to a plain replacing move when the file system cannot move
                // atomically.
                try { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException ex) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
            } finally { Files.deleteIfExists(temp); }
        } catch (IOException ex) {
            // Restores the in-memory config so it matches the file that was left untouched.
            try { plugin.getConfig().loadFromString(previous); } catch (InvalidConfigurationException ignored) {}
            plugin.getLogger().severe("Recipe save failed: " + ex.getMessage());
            player.sendMessage("§cSauvegarde impossible. Consulte les logs du serveur.");
            return;
        }
        // reloadAll re-registers the recipes, after which registered tells whether the server
        // accepted this one.
        plugin.reloadAll();
        if (plugin.recipes().registered(s.type)) player.sendMessage("§aRecette enregistrée et activée ! Utilise une table de craft.");
        else player.sendMessage("§cRecette enregistrée mais refusée par le serveur : consulte les logs.");
        // Reopens the editor a tick later, reading the cells back from the saved config.
        later(player, () -> open(player, s.type));
    }

    /**
     * Deferred actions run on the main thread next tick. They are dropped if the player went
     * offline or lost brilerio.admin meanwhile.
     */
    private void later(Player player, Runnable action) { Bukkit.getScheduler().runTask(plugin, () -> { if (player.isOnline() && player.hasPermission("brilerio.admin")) action.run(); }); }
    /**
     * Any drag while a session inventory is on top is cancelled, including drags inside the
     * player's own inventory.
     */
    @EventHandler public void drag(InventoryDragEvent event) { if (session(event.getView().getTopInventory()) != null) event.setCancelled(true); }
    @EventHandler public void close(InventoryCloseEvent event) {
        // The two-argument remove leaves a newer session for the same player in place.
        Session s = session(event.getInventory()); if (s != null) sessions.remove(event.getPlayer().getUniqueId(), s); }
    @EventHandler public void quit(PlayerQuitEvent event) { sessions.remove(event.getPlayer().getUniqueId()); }
    public void clearSessions() {
        // Iterates a copy of the keys because closeInventory fires the close handler, which
        // removes entries from sessions. A player is closed only while their top inventory is
        // still that session's.
        for (UUID id : new ArrayList<>(sessions.keySet())) { Player player = Bukkit.getPlayer(id); if (player != null && session(player.getOpenInventory().getTopInventory()) == sessions.get(id)) player.closeInventory(); }
        sessions.clear();
    }
}
