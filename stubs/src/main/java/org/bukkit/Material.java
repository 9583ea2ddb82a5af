/* Stand-in for the Bukkit API (no Minecraft server can be had here): the material names the code,
   its config and a few recipes use, with their max stack sizes. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0), CAVE_AIR(0), VOID_AIR(0), WATER(-1), LAVA(-1), FIRE(-1),
    STONE, COBBLESTONE, DIRT, OAK_LOG, OAK_PLANKS, STICK, OBSIDIAN, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD,
    NETHERITE_INGOT, IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, NETHERITE_BLOCK, EMERALD_BLOCK, BLAZE_ROD,
    BREEZE_ROD, HEAVY_CORE, NETHER_STAR, AMETHYST_SHARD, REDSTONE, ARROW, PAPER, BOOK, CLOCK, HOPPER, IRON_BARS,
    BARRIER, PLAYER_HEAD, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, LIME_DYE, GRAY_DYE,
    ENDER_PEARL(16), SNOWBALL(16),
    MACE(1), NETHERITE_AXE(1), DIAMOND_AXE(1), IRON_AXE(1), GOLDEN_AXE(1), STONE_AXE(1), WOODEN_AXE(1),
    NETHERITE_SWORD(1), DIAMOND_SWORD(1), IRON_SWORD(1), GOLDEN_SWORD(1), STONE_SWORD(1), WOODEN_SWORD(1),
    TRIDENT(1), BOW(1), CROSSBOW(1);

    /** 0 for the air kinds, -1 for blocks that are no item. */
    private final int maxStack;

    Material() { this(64); }

    Material(int maxStack) { this.maxStack = maxStack; }

    public static Material matchMaterial(String name) {
        String value = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+|-", "_");
        if (value.startsWith("MINECRAFT:")) value = value.substring(10);
        try {
            return valueOf(value);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public boolean isAir() { return maxStack == 0; }

    public boolean isItem() { return maxStack > 0; }

    public int getMaxStackSize() { return maxStack > 0 ? maxStack : 64; }
}
