/*
 * Registers up to two shaped crafting recipes from the plugin config, keyed "ban_hammer" and
 * "pardon_hammer", and checks each use of them at craft time. reload removes both keys, then for
 * each enabled type validates its grid with parseGrid. It rejects a grid whose signature matches
 * the other one, registers the rest and records them in active, then lets online players discover
 * them; join does the same for players who arrive later. prepare empties the result slot and craft
 * cancels the click unless the recipe is still in active, still matches what the server holds
 * under its key, and the player has both permissions.
 */
package fr.brilerio.craft;

import fr.brilerio.BrileRioPlugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;

public final class RecipeManager implements Listener {
    private final BrileRioPlugin plugin;
    /**
     * Holds each key that Bukkit.addRecipe accepted during the last reload, mapped to its type;
     * enabled and discover read only this map, and shutdown empties it.
     */
    private final Map<NamespacedKey, String> active = new HashMap<>();

    public RecipeManager(BrileRioPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // Starting from a clean slate means a recipe that was disabled or made invalid in the
        // config does not stay registered from an earlier reload.
        shutdown();
        // Shared by both passes of the loop, so the pardon grid is compared against the ban grid;
        // ban is processed first, so on a clash the pardon recipe is the one disabled.
        Set<String> signatures = new HashSet<>();
        for (String type : List.of("ban", "pardon")) {
            if (!plugin.getConfig().getBoolean("crafts." + type + ".enabled", false)) continue;
            List<String> materials = plugin.getConfig().getStringList("crafts." + type + ".materials");
            try {
                Material[] grid = parseGrid(materials);
                if (!signatures.add(signature(grid))) throw new IllegalArgumentException("Recipe conflicts with the other hammer (including mirrored/shifted shapes)");
                NamespacedKey key = new NamespacedKey(plugin, type + "_hammer");
                ShapedRecipe recipe = new ShapedRecipe(key, result(type));
                // Each occupied cell gets its own letter, 'A' plus its index, so the centre cell
                // (index 4) becomes 'E'. A grid with only cells 1 and 4 gives the rows " B ", " E
                // ", "   ", and setIngredient below binds the same letters.
                String[] shape = {"   ", "   ", "   "};
                for (int row = 0; row < 3; row++) {
                    char[] chars = shape[row].toCharArray();
                    for (int col = 0; col < 3; col++) {
                        int index = row * 3 + col;
                        if (!grid[index].isAir()) chars[col] = (char) ('A' + index);
                    }
                    shape[row] = new String(chars);
                }
                recipe.shape(shape);
                for (int index = 0; index < 9; index++) {
                    if (!grid[index].isAir()) recipe.setIngredient((char) ('A' + index), grid[index]);
                }
                // When this returns false the key stays out of active, so prepare and craft treat
                // the type as disabled.
                if (Bukkit.addRecipe(recipe)) {
                    active.put(key, type);
                } else {
                    plugin.getLogger().warning("Could not register recipe " + key);
                }
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Disabled invalid crafts." + type + ": " + ex.getMessage());
            }
        }
        for (Player player : Bukkit.getOnlinePlayers()) discover(player);
    }

    /**
     * Expects nine names in row-major order, where index = row * 3 + col. Null entries, unknown
     * names and materials that are neither air nor an item throw, naming the 1-based cell. Every
     * air variant is stored as Material.AIR, so later isAir checks and signatures see one value. A
     * grid that is all air also throws.
     */
    public static Material[] parseGrid(List<String> values) {
        if (values.size() != 9) {
            throw new IllegalArgumentException("materials must contain exactly 9 entries (AIR for empty cells)");
        }
        Material[] grid = new Material[9];
        boolean nonempty = false;
        for (int i = 0; i < 9; i++) {
            Material material = values.get(i) == null ? null : Material.matchMaterial(values.get(i));
            if (material == null || (!material.isAir() && !material.isItem())) {
                throw new IllegalArgumentException("Invalid ingredient at cell " + (i + 1));
            }
            grid[i] = material.isAir() ? Material.AIR : material;
            nonempty |= !grid[i].isAir();
        }
        if (!nonempty) throw new IllegalArgumentException("Recipe cannot be empty");
        return grid;
    }

    // Trims the grid to its occupied bounds and picks the smaller of the shape and its mirror,
    // so shifted or mirrored layouts share one signature.
    public static String signature(Material[] grid) {
        // Bounds start inverted (min 3, max -1), so the first occupied cell sets them, and maxX
        // stays -1 only when no cell is occupied.
        int minX = 3, minY = 3, maxX = -1, maxY = -1;
        for (int i = 0; i < 9; i++) if (!grid[i].isAir()) {
            minX = Math.min(minX, i % 3); maxX = Math.max(maxX, i % 3);
            minY = Math.min(minY, i / 3); maxY = Math.max(maxY, i / 3);
        }
        if (maxX < 0) return "empty";
        StringBuilder forward = new StringBuilder(), mirrored = new StringBuilder();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                forward.append(grid[y * 3 + x].name()).append(',');
                // For column x, the mirror reads column maxX - (x - minX), which reverses each row
                // inside the trimmed box. With STICK at column 1 and IRON_INGOT at column 2 in one
                // row, forward is "STICK,IRON_INGOT,;" and mirrored is "IRON_INGOT,STICK,;", and
                // the mirrored string is kept because it sorts first.
                mirrored.append(grid[y * 3 + maxX - (x - minX)].name()).append(',');
            }
            forward.append(';'); mirrored.append(';');
        }
        String a = forward.toString(), b = mirrored.toString();
        return a.compareTo(b) <= 0 ? a : b;
    }

    /**
     * Uses the stack saved under crafts.<type>.result when it is non-null and not air. Otherwise
     * it builds the default item, where any type other than "ban" gets the pardon item. Either way
     * the template is passed through tagResult with the type.
     */
    public ItemStack result(String type) {
        ItemStack saved = plugin.getConfig().getItemStack("crafts." + type + ".result");
        ItemStack template = saved != null && !saved.getType().isAir() ? saved
            : (type.equals("ban") ? plugin.items().createBan(plugin.pluginConfig().brileRio().item())
                                  : plugin.items().createPardon(plugin.pluginConfig().pardonHammer().item()));
        return plugin.items().tagResult(template, type);
    }

    /**
     * True only when the recipe reached active during the last reload; ConfigGui uses this to
     * report whether a save took effect.
     */
    public boolean registered(String type) { return enabled(type); }

    private void discover(Player player) {
        for (NamespacedKey key : active.keySet()) player.discoverRecipe(key);
    }

    @EventHandler public void join(PlayerJoinEvent event) { discover(event.getPlayer()); }

    /**
     * Matches only by key against this plugin's two keys; any other recipe, or one that is not
     * shaped, yields null and the handlers ignore it.
     */
    private String type(Recipe recipe) {
        if (!(recipe instanceof ShapedRecipe)) return null;
        NamespacedKey key = ((ShapedRecipe) recipe).getKey();
        for (String candidate : List.of("ban", "pardon")) {
            if (key.equals(new NamespacedKey(plugin, candidate + "_hammer"))) return candidate;
        }
        return null;
    }

    private boolean enabled(String type) { return active.containsKey(new NamespacedKey(plugin, type + "_hammer")); }

    /**
     * Compares the recipe in the event with the one the server now holds under the same key: its
     * shape rows, ingredient map and result. If a reload changed or removed it while a crafting
     * grid still shows the old recipe, this returns false and the craft is blocked.
     */
    private boolean current(Recipe recipe) {
        if (!(recipe instanceof ShapedRecipe previous)) return false;
        Recipe registered = Bukkit.getRecipe(previous.getKey());
        if (!(registered instanceof ShapedRecipe latest)) return false;
        return Arrays.equals(previous.getShape(), latest.getShape())
            && previous.getIngredientMap().equals(latest.getIngredientMap())
            && previous.getResult().equals(latest.getResult());
    }

    private boolean permitted(Player player, String type) {
        return player.hasPermission("brilerio.craft") && player.hasPermission("brilerio.craft." + type);
    }

    @EventHandler public void prepare(PrepareItemCraftEvent event) {
        String type = type(event.getRecipe());
        if (type == null) return;
        // Emptying the result slot means nothing can be taken out; craft repeats the same checks
        // on the click itself.
        if (!enabled(type) || !current(event.getRecipe()) || !(event.getView().getPlayer() instanceof Player) || !permitted((Player) event.getView().getPlayer(), type)) {
            event.getInventory().setResult(null);
        }
    }

    @EventHandler(ignoreCancelled = true) public void craft(CraftItemEvent event) {
        String type = type(event.getRecipe());
        if (type == null) return;
        if (!enabled(type) || !current(event.getRecipe()) || !(event.getWhoClicked() instanceof Player) || !permitted((Player) event.getWhoClicked(), type)) {
            event.setCancelled(true);
            event.getWhoClicked().sendMessage("§cYou do not have permission to craft this hammer.");
        }
    }

    public void shutdown() {
        // Removes both keys whatever active holds, so a key registered on any earlier reload is
        // cleared as well.
        for (String type : List.of("ban", "pardon")) Bukkit.removeRecipe(new NamespacedKey(plugin, type + "_hammer"));
        active.clear();
    }
}
