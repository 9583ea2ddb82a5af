/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] shape = {};
    private final Map<Character, ItemStack> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public NamespacedKey getKey() { return key; }

    /**
     * Rows are taken unchecked here. Bukkit rejects an empty shape, more than three rows or rows
     * of unequal length, and rebuilds the ingredient map for the new symbols.
     */
    public ShapedRecipe shape(String... rows) {
        shape = rows.clone();
        return this;
    }

    /**
     * A symbol that does not appear in the shape is stored without complaint, unlike Bukkit, which
     * throws IllegalArgumentException for it.
     */
    public ShapedRecipe setIngredient(char symbol, Material material) {
        ingredients.put(symbol, new ItemStack(material));
        return this;
    }

    public String[] getShape() { return shape.clone(); }

    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> copy = new LinkedHashMap<>();
        ingredients.forEach((symbol, item) -> copy.put(symbol, item.clone()));
        return copy;
    }

    @Override
    public ItemStack getResult() { return result.clone(); }

    /** The shape trimmed to its filled cells, as materials, row by row. */
    private Material[][] cells() {
        int top = 3, bottom = -1, left = 3, right = -1;
        for (int row = 0; row < shape.length; row++) {
            for (int col = 0; col < shape[row].length(); col++) {
                if (ingredients.containsKey(shape[row].charAt(col))) {
                    top = Math.min(top, row); bottom = Math.max(bottom, row);
                    left = Math.min(left, col); right = Math.max(right, col);
                }
            }
        }
        if (bottom < 0) return new Material[0][0];
        Material[][] cells = new Material[bottom - top + 1][right - left + 1];
        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                ItemStack item = col < shape[row].length() ? ingredients.get(shape[row].charAt(col)) : null;
                cells[row - top][col - left] = item == null ? Material.AIR : item.getType();
            }
        }
        return cells;
    }

    /** True when the 3x3 grid holds this shape, shifted anywhere and possibly mirrored. */
    public boolean matches(Material[] grid) {
        Material[][] cells = cells();
        if (cells.length == 0) return false;
        int height = cells.length, width = cells[0].length;
        for (boolean mirror : new boolean[] {false, true}) {
            for (int dy = 0; dy + height <= 3; dy++) {
                for (int dx = 0; dx + width <= 3; dx++) {
                    boolean same = true;
                    for (int i = 0; i < 9 && same; i++) {
                        int row = i / 3 - dy, col = i % 3 - dx;
                        Material wanted = row < 0 || row >= height || col < 0 || col >= width ? Material.AIR
                                : cells[row][mirror ? width - 1 - col : col];
                        Material found = grid[i] == null || grid[i].isAir() ? Material.AIR : grid[i];
                        same = wanted == found;
                    }
                    if (same) return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() { return key + " " + Arrays.toString(shape) + " " + ingredients.values() + " -> " + result.describe(); }
}
