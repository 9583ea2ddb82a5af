/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public InventoryView getView() { return view; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    public Inventory getInventory() { return view.getTopInventory(); }

    /**
     * A click outside the window, given as a negative raw slot, yields the top inventory here,
     * unlike Bukkit, which yields null.
     */
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }

    public int getRawSlot() { return rawSlot; }

    public int getSlot() { return view.convertSlot(rawSlot); }

    public ClickType getClick() { return click; }

    public boolean isRightClick() { return click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT; }

    public ItemStack getCursor() { return view.getCursor(); }
}
