package fr.brilerio.listener;

import fr.brilerio.BrileRioPlugin;
import fr.brilerio.config.PluginConfig;
import fr.brilerio.storage.BanRecord;
import fr.brilerio.util.ColorUtil;
import fr.brilerio.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Owns the entire flow: attribute a PVP kill to its attacker, then, based on which
 * hammer they held (ban vs pardon), either BAN the victim or PARDON the bans the
 * victim placed. One listener, two actions, one attribution record per victim.
 */
public final class CombatListener implements Listener {

    private final BrileRioPlugin plugin;
    /** victim → the most recent hammer contact of the attacker who last hit them.
     *  Cleared after resolution or window expiry. */
    private final Map<UUID, KillContext> contexts = new ConcurrentHashMap<>();

    public CombatListener(BrileRioPlugin plugin) { this.plugin = plugin; }

    /**
     * MONITOR with ignoreCancelled, so only hits that actually went through are recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        if (!(event.getDamager() instanceof Player attacker)) return;

        // Pruning on every hit keeps stale contexts from piling up.
        prune();
        UUID victimId = victim.getUniqueId();
        ItemStack held = attacker.getInventory().getItemInMainHand();

        // A hit that is not allowed also wipes any earlier hammer contact, so that contact cannot
        // be credited later.
        if (!allowed(attacker, victim)) {
            contexts.remove(victim.getUniqueId());
            return;
        }

        long now = System.currentTimeMillis();
        // Only the attacker's latest hit counts. A hit with any other item clears the context.
        if (plugin.items().isBan(held)) {
            contexts.put(victimId, new KillContext(attacker.getUniqueId(), "ban", now));
        } else if (plugin.items().isPardon(held)) {
            contexts.put(victimId, new KillContext(attacker.getUniqueId(), "pardon", now));
        } else {
            contexts.remove(victimId);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player dead = event.getEntity();
        // The context is removed first, so it is used at most once even if a later check fails.
        KillContext ctx = contexts.remove(dead.getUniqueId());
        if (ctx == null) return;
        prune();

        // Reject stale contexts.
        long now = System.currentTimeMillis();
        // Example: with a 10000 ms window, a hit at t followed by death at t + 12000 is ignored.
        if (now - ctx.time() > plugin.pluginConfig().killAttributionWindowMs()) return;
        if (ctx.killer().equals(dead.getUniqueId())) return;

        Player killer = Bukkit.getPlayer(ctx.killer());
        if (killer == null || !killer.isOnline()) return;
        // The held item is read at death time. Switching hammers between the hit and the death
        // cancels the action.
        ItemStack held = killer.getInventory().getItemInMainHand();
        if (!allowed(killer, dead)) return;
        // When direct-kill-only is on, Bukkit's recorded killer must be the attributed attacker.
        if (plugin.getConfig().getBoolean("gameplay.direct-kill-only", false) && !killer.equals(dead.getKiller())) return;

        if ("ban".equals(ctx.type())) {
            if (!plugin.items().isBan(held)) return;
            handleBan(killer, dead);
        } else {
            if (!plugin.items().isPardon(held)) return;
            handlePardon(killer, dead);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        contexts.remove(event.getPlayer().getUniqueId());
    }

    private void prune() {
        long window = plugin.pluginConfig().killAttributionWindowMs();
        long now = System.currentTimeMillis();
        contexts.entrySet().removeIf(e -> now - e.getValue().time() > window);
    }

    // ---- BAN path ----

    private void handleBan(Player killer, Player victim) {
        if (!plugin.getConfig().getBoolean("gameplay.ban-enabled", true)) return;

        PluginConfig.HammerSettings bh = plugin.pluginConfig().brileRio();
        String vEsc = ColorUtil.escape(victim.getName());

        // Authorization and bypass checks.
        if (bh.requireUsePermission() && !killer.hasPermission("brilerio.use")) {
            plugin.messages().send(killer, "ban.blocked-permission", Map.of());
            return;
        }
        if (bh.respectBypassPermission() && victim.hasPermission("brilerio.bypass")) {
            plugin.messages().send(killer, "ban.blocked-bypass", Map.of("{victim}", vEsc));
            return;
        }
        if (victim.isBanned()) {
            plugin.messages().send(killer, "ban.already-banned", Map.of("{victim}", vEsc));
            return;
        }

        long now = System.currentTimeMillis();
        // Cooldown is read from the in-memory cache (no sync DB call).
        Long cooldownEnd = plugin.cooldownEnd(killer.getUniqueId());
        // A null cooldown means none is set. An end at or before now has expired.
        if (cooldownEnd != null && cooldownEnd > now) {
            plugin.messages().send(killer, "ban.blocked-cooldown",
                    Map.of("{time}", TimeUtil.format(cooldownEnd - now)));
            return;
        }

        // Effective duration, with the enchantment multiplier (0 = permanent).
        int level = plugin.items().enchant().level(killer.getInventory().getItemInMainHand());
        double perLevel = plugin.getConfig().getDouble("enchantment.duration-multiplier-per-level", 1.0);
        if (!Double.isFinite(perLevel) || perLevel < 0) perLevel = 1d;
        // Example: level 3 with 0.5 per level gives 1 + 2 * 0.5 = 2.0, so a 1 h ban lasts 2 h. A
        // non-finite or negative per-level value becomes 1, and it is capped at 1000.
        double multiplier = 1.0 + ((level - 1) * Math.min(perLevel, 1000.0));
        long durationMs = bh.banDuration().toMillis();
        // The product is computed as a double and capped at Long.MAX_VALUE before the cast.
        long effectiveMs = (long) Math.min(Long.MAX_VALUE, durationMs * multiplier);

        // A zero or negative configured duration is permanent, stored as expiresAt 0, regardless
        // of the multiplier.
        long expiresAt = bh.banDuration().isZero() || bh.banDuration().isNegative()
                ? 0L : safeEnd(now, effectiveMs);

        String expiryText = expiresAt == 0 ? "Permanent" : TimeUtil.formatDate(expiresAt);
        // The configured reason wins; otherwise fall back to the "ban.reason" message.
        String reasonTemplate = bh.banReason() != null && !bh.banReason().isBlank()
                ? bh.banReason()
                        .replace("{killer}", killer.getName())
                        .replace("{victim}", victim.getName())
                        .replace("{expires}", expiryText)
                : plugin.messages().getRaw("ban.reason", Map.of(
                        "{killer}", killer.getName(),
                        "{victim}", victim.getName(),
                        "{expires}", expiryText));
        // Translate '&' colour codes to '§' for the ban-list entry and kick message.
        String reason = reasonTemplate.replace("&", "§");

        // Apply the bukkit ban.
        Bukkit.getBanList(BanList.Type.NAME).addBan(victim.getName(), reason,
                expiresAt == 0 ? null : new Date(expiresAt), "BrileRio");

        // Kick the victim on the main thread (no-op if this player is offline).
        UUID victimUuid = victim.getUniqueId();
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player v = Bukkit.getPlayer(victimUuid);
            // The kick happens only if the victim is still online and still banned when the task
            // runs.
            if (v != null && v.isOnline() && v.isBanned()) v.kickPlayer(reason);
        });

        // Persist: history + cooldown, both off the main thread. We also overlay the
        // cooldown in memory synchronously so an immediate re-ban can't race it.
        BanRecord record = new BanRecord(0, victim.getUniqueId(), victim.getName(),
                killer.getUniqueId(), killer.getName(), now, expiresAt);
        // safeEnd saturates at Long.MAX_VALUE instead of overflowing on a huge cooldown.
        long newCooldownEnd = safeEnd(now, bh.cooldown().toMillis());
        // The in-memory cooldown is set before the async write, so the next ban attempt sees it
        // immediately.
        plugin.setCooldown(killer.getUniqueId(), newCooldownEnd);
        plugin.async(() -> {
            plugin.storage().insertBan(record);
            // Both writes run in one task, the ban history first.
            plugin.storage().setCooldown(killer.getUniqueId(), newCooldownEnd);
        });

        if (bh.useBehavior() == PluginConfig.UseBehavior.CONSUME) {
            plugin.items().consumeOne(killer);
        }

        // Feedback.
        plugin.messages().send(killer, "ban.success", Map.of("{victim}", vEsc));
        if (plugin.getConfig().getBoolean("gameplay.broadcast-ban", false)) {
            Bukkit.broadcastMessage(plugin.messages().getPrefixed("ban.success", Map.of("{victim}", vEsc)));
        }
        plugin.getLogger().info(killer.getName() + " banned " + victim.getName()
                + " with the Ban Hammer (expires: " + expiryText + ").");
        plugin.effects().playBan(victim.getLocation());
    }

    // ---- PARDON path ----

    private void handlePardon(Player killer, Player victim) {
        if (!plugin.getConfig().getBoolean("gameplay.pardon-enabled", true)) return;

        PluginConfig.HammerSettings ph = plugin.pluginConfig().pardonHammer();
        String vEsc = ColorUtil.escape(victim.getName());

        if (ph.requireUsePermission() && !killer.hasPermission("brilerio.use")) {
            plugin.messages().send(killer, "ban.blocked-permission", Map.of());
            return;
        }

        UUID victimId = victim.getUniqueId();
        String victimName = victim.getName();

        // Look up the active bans placed by the victim off the main thread, then act
        // on the main thread.
        plugin.async(() -> {
            List<BanRecord> bans = plugin.storage().getActiveBansByBanner(victimId);
            plugin.sync(() -> {
                // The killer may have logged out while the lookup ran.
                if (!killer.isOnline()) return;

                if (bans.isEmpty()) {
                    plugin.messages().send(killer, "pardon.no-bans", Map.of("{victim}", vEsc));
                    return;
                }

                // Without the GUI, every stored ban goes to pardonAll. unban skips the ones no
                // longer on the ban list.
                if (!plugin.pluginConfig().gui().enabled()) {
                    pardonAll(killer, victimName, bans);
                    return;
                }
                // Only offer bans that are still active on the Bukkit ban list.
                List<BanRecord> active = new ArrayList<>();
                for (BanRecord r : bans) {
                    OfflinePlayer off = Bukkit.getOfflinePlayer(r.bannedUuid());
                    if (off.isBanned()) active.add(r);
                }
                if (active.isEmpty()) {
                    plugin.messages().send(killer, "pardon.no-bans", Map.of("{victim}", vEsc));
                    return;
                }
                // The GUI receives only bans that are still active.
                plugin.pardonGui().openMain(killer, victimId, victimName, active);
            });
        });
    }

    /** Pardons every still-banned player in {@code records} and marks all of those
     *  records inactive in storage asynchronously. */
    public void pardonAll(Player killer, String bannerName, List<BanRecord> records) {
        // Every record id is collected, including already-unbanned ones, so all of them are marked
        // inactive in storage.
        List<Long> ids = new ArrayList<>(records.size());
        int pardoned = 0;
        for (BanRecord r : records) {
            ids.add(r.id());
            if (unban(r)) pardoned++;
        }

        plugin.async(() -> plugin.storage().markInactive(ids));

        Map<String, String> ph = new HashMap<>();
        ph.put("{amount}", Integer.toString(pardoned));
        ph.put("{victim}", ColorUtil.escape(bannerName));
        plugin.messages().send(killer, "pardon.done-all", ph);
        plugin.effects().playPardon(killer.getLocation());
        plugin.getLogger().info(killer.getName() + " pardoned " + pardoned
                + " player(s) banned by " + bannerName + " (Pardon Hammer).");
    }

    /** Pardons a single ban (the one picked in the GUI). */
    public void pardonOne(Player killer, BanRecord record) {
        // The record is marked inactive even when it was no longer on the ban list.
        boolean pardoned = unban(record);
        plugin.async(() -> plugin.storage().markInactive(List.of(record.id())));
        plugin.messages().send(killer,
                pardoned ? "pardon.done-one" : "pardon.already-unbanned",
                Map.of("{target}", ColorUtil.escape(record.bannedName())));
        plugin.effects().playPardon(killer.getLocation());
        plugin.getLogger().info(killer.getName() + " pardoned " + record.bannedName()
                + " (banned by " + record.bannerName() + ").");
    }

    /** Pardons a single ban record from the bukkit ban list only if it is still
     *  active. Returns true when an active ban was actually removed (already-unbanned
     *  bans are a no-op return false). */
    private boolean unban(BanRecord r) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(r.bannedUuid());
        // The banned state is checked by UUID, but the pardon uses the name stored on the record.
        if (!offline.isBanned()) return false;
        Bukkit.getBanList(BanList.Type.NAME).pardon(r.bannedName());
        return true;
    }

    private static long safeEnd(long now, long delta) {
        // Example: a delta larger than Long.MAX_VALUE - now returns Long.MAX_VALUE.
        return delta > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + delta;
    }

    private boolean allowed(Player attacker, Player victim) {
        // The excluded world and the operator check apply to the victim. The game-mode check
        // applies to the attacker.
        if (plugin.getConfig().getStringList("gameplay.excluded-worlds")
                .contains(victim.getWorld().getName())) return false;
        if (plugin.getConfig().getBoolean("gameplay.protect-operators", false) && victim.isOp()) return false;
        if (plugin.getConfig().getBoolean("gameplay.survival-only", false)
                && attacker.getGameMode() != GameMode.SURVIVAL) return false;
        return true;
    }

    private record KillContext(UUID killer, String type, long time) {}
}
