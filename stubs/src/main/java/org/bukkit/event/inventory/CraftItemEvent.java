/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends CancellableEvent {
    private final Recipe recipe;
    private final InventoryView view;

    public CraftItemEvent(Recipe recipe, InventoryView view) {
        this.recipe = recipe;
        this.view = view;
    }

    public Recipe getRecipe() { return recipe; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
}
