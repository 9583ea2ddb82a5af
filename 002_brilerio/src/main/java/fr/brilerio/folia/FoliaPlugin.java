/*
 * Connects the shared hammer engine to a Folia server by turning qualifying player kills and
 * /brilerio commands into engine calls, and by implementing the engine's Platform callbacks with
 * Bukkit APIs. Every engine call runs on the global region scheduler, and anything that touches a
 * Player is passed on to that player's own entity scheduler through owned. For a kill, the death
 * handler reads the weapon and permissions on the event thread and stores them in three per-kill
 * maps. The Platform callbacks read those maps back while engine.kill runs, and the maps are
 * cleared once it returns.
 */
package fr.brilerio.folia;

import fr.brilerio.metrics.BStatsSupport;
import fr.brilerio.mod.HammerEngine;
import fr.brilerio.update.AutoUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/** Folia runtime; the Bukkit GUI/crafting editor is not part of this edition. */
public final class FoliaPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    private HammerEngine engine;
    private BStatsSupport metrics;
    private AutoUpdater updater;
    /**
     * Weapon type for each killer, set just before engine.kill and removed right after it, so
     * Platform.held sees a value only while that kill is being processed.
     */
    private final Map<UUID, String> deathWeapons = new ConcurrentHashMap<>();
    /**
     * Instance token of the hammer used for the kill, read by Platform.consume to find the exact
     * stack to decrement.
     */
    private final Map<UUID, String> weaponTokens = new ConcurrentHashMap<>();
    /**
     * Permission snapshot for both players in a kill, taken on the event thread so the global task
     * can answer Platform.operator without touching Player objects.
     */
    private final Map<UUID, Boolean> operators = new ConcurrentHashMap<>();
    private final NamespacedKey typeKey = new NamespacedKey("brilerio", "type");
    /**
     * Each created hammer gets a random value under this key, so two hammers of the same type
     * never stack together and consume can target exactly one of them.
     */
    private final NamespacedKey tokenKey = new NamespacedKey("brilerio", "instance");

    private HammerEngine.Actor actor(Player p) {
        return new HammerEngine.Actor(p.getUniqueId(), p.getName());
    }

    private Player find(HammerEngine.Actor p) {
        return Bukkit.getPlayer(p.id());
    }

    /** Runs the action on the global region scheduler. */
    private void global(Runnable action) {
        Bukkit.getGlobalRegionScheduler().execute(this, action);
    }

    /**
     * Looks the player up and schedules the action on that player's entity scheduler. If the
     * player is offline at lookup, or has gone offline before the task runs, the action is
     * skipped. The retired callback does nothing.
     */
    private void owned(HammerEngine.Actor actor, java.util.function.Consumer<Player> action) {
        Player p = find(actor);
        if (p != null) {
            p.getScheduler().run(this, task -> {
                if (p.isOnline()) {
                    action.accept(p);
                }
            }, () -> {});
        }
    }

    /**
     * Returns the hammer type stored in the item's persistent data, or "" for null items, items
     * without meta, or items without the key. The death handler treats "" as "not a hammer".
     */
    private String type(ItemStack item) {
        return item != null && item.hasItemMeta()
                ? Objects.requireNonNullElse(item.getItemMeta().getPersistentDataContainer()
                .get(typeKey, PersistentDataType.STRING), "") : "";
    }

    private ItemStack item(String type) {
        // Falls back to a netherite axe when the server's Material enum has no MACE entry.
        org.bukkit.Material material = org.bukkit.Material.matchMaterial("MACE");
        if (material == null) {
            material = org.bukkit.Material.NETHERITE_AXE;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Any type other than "ban" gets the pardon display name, but the stored type value is the
        // raw argument.
        meta.setDisplayName(type.equals("ban") ? "Ban Hammer" : "Pardon Hammer");
        meta.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, type);
        meta.getPersistentDataContainer().set(tokenKey, PersistentDataType.STRING, UUID.randomUUID().toString());
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public void onEnable() {
        metrics = new BStatsSupport(this);
        updater = new AutoUpdater(this, getFile(), "folia");
        // The engine loads native.properties and native-state.properties from the plugin data
        // folder and may throw on bad config, which aborts enabling before the command executor is
        // registered.
        engine = new HammerEngine(getDataFolder().toPath().resolve("native.properties"),
                getDataFolder().toPath().resolve("native-state.properties"), new HammerEngine.Platform() {
                    public List<HammerEngine.Actor> online() {
                        return Bukkit.getOnlinePlayers().stream().map(FoliaPlugin.this::actor).toList();
                    }

                    public String held(HammerEngine.Actor p) {
                        // Empty unless called during the death handler's global task, which makes
                        // engine.kill a no-op outside a real hammer kill.
                        return deathWeapons.getOrDefault(p.id(), "");
                    }

                    public boolean operator(HammerEngine.Actor p) {
                        return operators.getOrDefault(p.id(), false);
                    }

                    public void give(HammerEngine.Actor actor, String type, int amount) {
                        // Adds hammers one at a time, each with a fresh token, and drops whatever
                        // the full inventory returns at the player's feet. For example, amount 3
                        // with one free slot keeps one hammer and drops two.
                        owned(actor, p -> {
                            for (int i = 0; i < amount; i++)
                                for (ItemStack left : p.getInventory().addItem(item(type)).values())
                                    p.getWorld().dropItemNaturally(p.getLocation(), left);
                        });
                    }

                    public void consume(HammerEngine.Actor actor) {
                        // The token is read immediately, while the kill's task still holds it; the
                        // finally block in death clears the map, so the scheduled lambda must keep
                        // its own copy.
                        String token = weaponTokens.get(actor.id());
                        if (token == null) {
                            return;
                        }
                        owned(actor, p -> {
                            // Scans every slot for the stack carrying this exact token and removes
                            // one item from it. A stack that reaches zero is replaced with null.
                            // Only the first match is changed.
                            for (int slot = 0; slot < p.getInventory().getSize(); slot++) {
                                ItemStack stack = p.getInventory().getItem(slot);
                                if (stack != null && stack.hasItemMeta() && token.equals(stack.getItemMeta()
                                        .getPersistentDataContainer().get(tokenKey, PersistentDataType.STRING))) {
                                    stack.setAmount(stack.getAmount() - 1);
                                    p.getInventory().setItem(slot, stack.getAmount() == 0 ? null : stack);
                                    break;
                                }
                            }
                        });
                    }

                    public void ban(HammerEngine.Actor p, long expires, String reason) {
                        // An expiry of 0 means permanent and is passed as a null date.
                        Bukkit.getBanList(BanList.Type.NAME).addBan(p.name(), reason,
                                expires == 0 ? null : new java.util.Date(expires), "BrileRio");
                    }

                    public void pardon(UUID id, String name) {
                        Bukkit.getBanList(BanList.Type.NAME).pardon(name);
                    }

                    public void kickLater(HammerEngine.Actor p, String reason) {
                        // Kicks only if the name ban is still in place when the player's task
                        // runs, so a pardon issued in between prevents the kick.
                        owned(p, player -> {
                            if (player.isBanned()) {
                                player.kickPlayer(reason);
                            }
                        });
                    }

                    public void message(HammerEngine.Actor p, String text) {
                        owned(p, player -> player.sendMessage(text));
                    }
                });
        // Fails with NullPointerException if the command is not declared in the plugin descriptor;
        // the second getCommand call relies on this check.
        Objects.requireNonNull(getCommand("brilerio")).setExecutor(this);
        getCommand("brilerio").setTabCompleter(this);
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("BRILERIO_FOLIA_READY 1.2.0-alpha.1; native gameplay edition, no Bukkit GUI/crafting editor");
    }

    /**
     * MONITOR priority runs after other plugins have handled the death event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void death(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        // Ignores deaths with no killer and self-kills. It also ignores deaths where the final
        // damage did not come directly from the killer entity, so a projectile, whose damager is
        // the arrow, never triggers a hammer.
        if (killer == null || killer.equals(victim)
                || !(victim.getLastDamageCause() instanceof EntityDamageByEntityEvent damage)
                || damage.getDamager() != killer) {
            return;
        }
        // Only the main hand counts; a hammer held in the off hand is ignored.
        ItemStack held = killer.getInventory().getItemInMainHand();
        String type = type(held);
        if (type.isEmpty()) {
            return;
        }
        HammerEngine.Actor killerActor = actor(killer), victimActor = actor(victim);
        String token = held.getItemMeta().getPersistentDataContainer().get(tokenKey, PersistentDataType.STRING);
        // Permissions and the token are read here, on the thread that owns both players, and only
        // these captured values enter the global task.
        boolean killerOperator = killer.hasPermission("brilerio.admin"), victimOperator = victim.hasPermission("brilerio.admin");
        // The maps are filled and cleared inside the same global task, so the Platform callbacks
        // see this kill's data. The finally block clears it even if engine.kill throws.
        global(() -> {
            deathWeapons.put(killerActor.id(), type);
            if (token != null) {
                weaponTokens.put(killerActor.id(), token);
            }
            operators.put(killerActor.id(), killerOperator);
            operators.put(victimActor.id(), victimOperator);
            try {
                engine.kill(killerActor, victimActor);
            } finally {
                deathWeapons.remove(killerActor.id());
                weaponTokens.remove(killerActor.id());
                operators.remove(killerActor.id());
                operators.remove(victimActor.id());
            }
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // The permission is checked on the caller's thread and passed as a flag, so the engine
        // never queries the sender.
        boolean admin = sender.hasPermission("brilerio.admin");
        String line = String.join(" ", args);
        global(() -> {
            String reply = engine.command(line, admin);
            if (sender instanceof Player p) {
                // Player replies go through the player's entity scheduler; console and other
                // senders get the reply directly from the global thread.
                owned(actor(p), player -> player.sendMessage(reply));
            } else {
                sender.sendMessage(reply);
            }
        });
        // Always returns true, so Bukkit never prints the descriptor's usage text; errors arrive
        // as engine replies.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> values = new ArrayList<>();
        boolean admin = sender.hasPermission("brilerio.admin");
        if (args.length == 1) {
            values.addAll(admin ? List.of("give", "cooldown", "reset", "config", "reload", "info", "help")
                    : List.of("info", "help"));
        } else if (admin && args.length == 2 && List.of("give", "cooldown", "reset").contains(args[0])) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                values.add(p.getName());
            }
        } else if (admin && args.length == 3 && args[0].equals("give")) {
            values.addAll(List.of("ban", "pardon"));
        }
        // Bukkit passes at least one argument, which is empty when the user has just typed a
        // space. Filtering is case-sensitive, so with args "give", "Al" only online names starting
        // with "Al" remain.
        String prefix = args[args.length - 1];
        return values.stream().filter(v -> v.startsWith(prefix)).toList();
    }

    @Override
    public void onDisable() {
        // Each service is null-checked because onEnable may have failed before creating it. The
        // engine is closed last so that its pending state writes can finish.
        if (metrics != null) {
            metrics.close();
        }
        if (updater != null) {
            updater.close();
        }
        if (engine != null) {
            engine.close();
        }
    }
}
