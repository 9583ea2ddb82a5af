/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends LivingEntity implements CommandSender {
    private final PlayerInventory inventory = new PlayerInventory(null);
    /** With nothing open, the view's top is the player's own small crafting grid. */
    private final InventoryView own = new InventoryView(new CraftingInventory(null), this);
    private InventoryView view = own;
    private GameMode gameMode = GameMode.SURVIVAL;

    protected HumanEntity(UUID id, String name, Location location) { super(id, name, location); }

    public PlayerInventory getInventory() { return inventory; }

    public InventoryView getOpenInventory() { return view; }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) { gameMode = mode; }

    /** Closes the open view first, firing its close event. */
    public InventoryView openInventory(Inventory top) {
        closeView();
        view = new InventoryView(top, this);
        return view;
    }

    public void closeInventory() {
        closeView();
        view = own;
    }

    private void closeView() {
        if (view != own) {
            InventoryView closing = view;
            view = own;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        }
    }
}
