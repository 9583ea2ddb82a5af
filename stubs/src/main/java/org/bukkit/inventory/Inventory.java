/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

/** Slots hold copies of what is set; getItem returns the stored stack itself, so changing it changes the slot. */
public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public int getSize() { return slots.length; }

    public String getTitle() { return title; }

    public InventoryHolder getHolder() { return holder; }

    public ItemStack getItem(int slot) {
        ItemStack item = slots[slot];
        return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public void setItem(int slot, ItemStack item) { slots[slot] = item == null ? null : item.clone(); }

    public void clear() { java.util.Arrays.fill(slots, null); }

    /** Fills similar stacks up to their max stack size, then empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int amount = items[index].getAmount();
            int max = items[index].getMaxStackSize();
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present != null && present.isSimilar(items[index]) && present.getAmount() < max) {
                    int moved = Math.min(amount, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = items[index].clone();
                    placed.setAmount(Math.min(amount, max));
                    slots[slot] = placed;
                    amount -= placed.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = items[index].clone();
                rest.setAmount(amount);
                left.put(index, rest);
            }
        }
        return left;
    }

    /** Filled slots, one line each, for the console. */
    public Map<Integer, String> describe() {
        Map<Integer, String> lines = new java.util.TreeMap<>();
        for (int slot = 0; slot < slots.length; slot++) if (getItem(slot) != null) lines.put(slot, getItem(slot).describe());
        return lines;
    }
}
