/*
 * Builds a two-level pardon menu: a main menu with pardon-one, pardon-all and cancel buttons, and
 * a paginated list of player heads drawn from the records passed to openMain. Each player has at
 * most one Session, keyed by UUID and holding the exact Inventory shown, and the click, drag and
 * close handlers act only when the event's inventory is that same object. A click is cancelled,
 * then resolved by slot inside plugin.sync, which checks the session again before handing the
 * chosen records to the combat listener's pardonOne or pardonAll.
 */
package fr.brilerio.gui;

import fr.brilerio.BrileRioPlugin;
import fr.brilerio.config.PluginConfig;
import fr.brilerio.storage.BanRecord;
import fr.brilerio.util.ColorUtil;
import fr.brilerio.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Tracks open pardon GUIs and routes clicks/closes through a per-player session
 * tied to the exact inventory, so decorative items are never trusted from the clicked
 * ItemStack. Records are snapshotted at open time; a click resolves against that
 * immutable snapshot.
 */
public final class PardonGui implements Listener {

    private final BrileRioPlugin plugin;
    /**
     * Opening either menu replaces the player's previous session, so an inventory shown earlier no
     * longer passes the identity checks in the handlers.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public PardonGui(BrileRioPlugin plugin) { this.plugin = plugin; }

    /** Opens the main pardon menu. */
    public void openMain(Player player, UUID banner, String bannerName, List<BanRecord> records) {
        PluginConfig.GuiSettings g = plugin.pluginConfig().gui();

        Inventory inv = Bukkit.createInventory(null, g.size(), toLegacy(g.title()));
        // Filler goes into every slot first and the buttons then overwrite their own slots; if two
        // buttons share a slot, the one set later (cancel last) wins.
        if (g.filler() != null) {
            for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, g.filler().clone());
        }
        inv.setItem(g.pardonOne().slot(), g.pardonOne().item().clone());
        inv.setItem(g.pardonAll().slot(), g.pardonAll().item().clone());
        inv.setItem(g.cancel().slot(), g.cancel().item().clone());

        // The records are copied with List.copyOf, so later changes to the caller's list do not
        // change what a click resolves to; list=false with page 0 marks the main menu.
        sessions.put(player.getUniqueId(), new Session(inv, banner, bannerName, List.copyOf(records), false, 0));
        player.openInventory(inv);
    }

    /** Opens (or re-renders) the paginated list of still-banned players for a session. */
    private void openList(Player player, Session parent, int page) {
        PluginConfig.ListSettings l = plugin.pluginConfig().gui().list();
        int size = l.size();
        // With size 54 this gives 45 heads per page, in slots 0 to 44.
        int perPage = size - 9; // bottom row reserved for navigation
        // Ceiling division: 46 records with 45 per page gives (46 + 44) / 45 = 2 pages, and zero
        // records still gives one page.
        int pages = Math.max(1, (parent.records().size() + perPage - 1) / perPage);
        // Clamps the requested page into 0..pages-1, so with 2 pages a request for 5 renders page
        // 1.
        int safePage = Math.max(0, Math.min(page, pages - 1));

        Inventory inv = Bukkit.createInventory(null, size, toLegacy(l.title()));
        if (l.filler() != null) {
            for (int i = 0; i < size; i++) inv.setItem(i, l.filler().clone());
        }
        // Page 1 starts at record 45; the loop stops at the end of the list, so the last page may
        // show filler in unused head slots.
        int start = safePage * perPage;
        for (int i = 0; i < perPage && start + i < parent.records().size(); i++) {
            inv.setItem(i, headItem(parent.records().get(start + i)));
        }
        // Navigation items are set after the heads and overwrite any head in the same slot; a null
        // configured item empties the slot.
        inv.setItem(l.closeSlot(), cloneOrNull(l.closeItem()));
        if (safePage > 0) inv.setItem(l.prevSlot(), cloneOrNull(l.prevItem()));
        if (safePage < pages - 1) inv.setItem(l.nextSlot(), cloneOrNull(l.nextItem()));

        // The new session is stored before openInventory. When the old menu closes, onClose sees
        // that it no longer matches the stored inventory, so the new session is kept.
        sessions.put(player.getUniqueId(), new Session(inv, parent.banner(), parent.bannerName(),
                parent.records(), true, safePage));
        player.openInventory(inv);
    }

    private ItemStack headItem(BanRecord rec) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = head.getItemMeta();
        // Without meta the head comes back with no name, lore or skin.
        if (meta == null) return head;
        meta.setDisplayName(ColorUtil.color("&e" + ColorUtil.escape(rec.bannedName())));

        List<String> lore = new ArrayList<>();
        lore.add(plugin.messages().get("pardon.gui-lore-banned-by",
                Map.of("{banner}", ColorUtil.escape(rec.bannerName()))));
        lore.add(plugin.messages().get("pardon.gui-lore-on",
                Map.of("{date}", TimeUtil.formatDate(rec.banTime()))));
        // An expiry of 0 or less is shown as permanent.
        if (rec.expiresAt() > 0) {
            lore.add(plugin.messages().get("pardon.gui-lore-expires",
                    Map.of("{date}", TimeUtil.formatDate(rec.expiresAt()))));
        } else {
            lore.add(plugin.messages().get("pardon.gui-lore-permanent", Map.of()));
        }
        lore.add(plugin.messages().get("pardon.gui-lore-click", Map.of()));
        meta.setLore(lore);

        // Sets the head's skin owner to the banned player, looked up by UUID.
        if (meta instanceof SkullMeta sm) {
            sm.setOwningPlayer(Bukkit.getOfflinePlayer(rec.bannedUuid()));
        }
        head.setItemMeta(meta);
        return head;
    }

    private static ItemStack cloneOrNull(ItemStack item) { return item == null ? null : item.clone(); }
    /**
     * Returns the title unchanged.
     */
    private static String toLegacy(String s) { return s; }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Session session = sessions.get(player.getUniqueId());
        // Compared by reference, so only the exact menu instance stored in the session is handled.
        if (session == null || event.getInventory() != session.inventory()) return;
        // Cancelled even when the click lands in the player's own inventory, so shift-clicks
        // cannot move items into or out of the menu.
        event.setCancelled(true);
        if (event.getClickedInventory() != session.inventory()) return;

        // Resolve the action by slot against the session snapshot, never the clicked item.
        int slot = event.getSlot();
        // Only the slot number is passed on; the clicked ItemStack is never read.
        plugin.sync(() -> handleClick(player, session, slot));
    }

    private void handleClick(Player player, Session session, int slot) {
        // handleClick runs after the event, so the player may have left, reopened a page or closed
        // the menu since the click; any such change makes the click do nothing.
        if (!player.isOnline() || sessions.get(player.getUniqueId()) != session
                || player.getOpenInventory().getTopInventory() != session.inventory()) return;
        PluginConfig.GuiSettings g = plugin.pluginConfig().gui();
        // The GUI switch and the pardon hammer's use permission are checked again at click time;
        // if either fails, the menu closes without acting.
        if (!g.enabled() || (plugin.pluginConfig().pardonHammer().requireUsePermission()
                && !player.hasPermission("brilerio.use"))) {
            sessions.remove(player.getUniqueId());
            player.closeInventory();
            return;
        }

        if (!session.list()) {
            // Main menu.
            if (slot == g.pardonOne().slot()) {
                // The list reuses this session's records snapshot, starting at page 0.
                openList(player, session, 0);
            } else if (slot == g.pardonAll().slot()) {
                // The session is removed before closeInventory, so onClose finds nothing to
                // remove, and pardonAll gets the records captured when the menu opened.
                sessions.remove(player.getUniqueId());
                player.closeInventory();
                plugin.combatListener().pardonAll(player, session.bannerName(), session.records());
            } else if (slot == g.cancel().slot()) {
                sessions.remove(player.getUniqueId());
                player.closeInventory();
            }
            return;
        }

        // List page.
        PluginConfig.ListSettings l = g.list();
        int perPage = l.size() - 9;
        int pages = Math.max(1, (session.records().size() + perPage - 1) / perPage);
        if (slot == l.closeSlot()) {
            sessions.remove(player.getUniqueId());
            player.closeInventory();
        } else if (slot == l.prevSlot() && session.page() > 0) {
            openList(player, session, session.page() - 1);
        } else if (slot == l.nextSlot() && session.page() < pages - 1) {
            openList(player, session, session.page() + 1);
        } else if (slot >= 0 && slot < perPage) {
            int index = session.page() * perPage + slot;
            if (index < session.records().size()) {
                BanRecord target = session.records().get(index);
                sessions.remove(player.getUniqueId());
                player.closeInventory();
                plugin.combatListener().pardonOne(player, target);
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Session session = sessions.get(player.getUniqueId());
        // Drags are cancelled because they would otherwise place items into the menu without
        // firing a click event.
        if (session != null && event.getInventory() == session.inventory()) event.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        Session session = sessions.get(player.getUniqueId());
        // Closing an old inventory while a newer session is stored leaves the newer session in
        // place.
        if (session != null && session.inventory() == event.getInventory()) {
            sessions.remove(player.getUniqueId());
        }
    }

    /** Closes any open pardon GUI and drops all sessions. */
    public void clearSessions() {
        // Iterates over a copy of the entries because closeInventory fires onClose, which removes
        // entries from the map.
        for (Map.Entry<UUID, Session> entry : new ArrayList<>(sessions.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.getOpenInventory().getTopInventory() == entry.getValue().inventory()) {
                player.closeInventory();
            }
        }
        // Clearing the map afterwards also drops sessions of players who are offline or whose open
        // inventory is no longer their menu.
        sessions.clear();
    }

    /** A pardon GUI session. When {@code list} is true, {@code inventory} shows the
     *  paginated list on {@code page}; otherwise it is the main pardon menu and
     *  {@code page} is unused. */
    private record Session(Inventory inventory, UUID banner, String bannerName,
                           List<BanRecord> records, boolean list, int page) {}
}
