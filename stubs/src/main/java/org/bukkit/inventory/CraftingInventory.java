/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.inventory;

/** The nine grid cells and the result of a crafting table. */
public class CraftingInventory extends Inventory {
    private ItemStack result;

    public CraftingInventory(InventoryHolder holder) { super(holder, 10, "Crafting"); }

    public ItemStack getResult() { return result; }

    public void setResult(ItemStack item) { result = item; }
}
