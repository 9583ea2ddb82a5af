/*
 * Handles the /brilerio command. onCommand lowercases the first argument and routes it to one
 * handler per subcommand; each handler checks its own permission, validates the remaining
 * arguments, and replies either through Messages keys or with fixed text. Cooldown edits change
 * the plugin's in-memory map first and then queue the storage write through plugin.async, so
 * replies and later lookups reflect the change before it is saved. onTabComplete builds candidates
 * under the same permission rules and keeps those matching the last typed argument.
 */
package fr.brilerio.command;

import fr.brilerio.BrileRioPlugin;
import fr.brilerio.config.PluginConfig;
import fr.brilerio.util.ColorUtil;
import fr.brilerio.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Dispatches /brilerio subcommands and tab completion. onCommand always returns true, so Bukkit
 * never prints the plugin.yml usage text.
 */
public final class BrileRioCommand implements CommandExecutor, TabCompleter {
    private final BrileRioPlugin plugin;

    public BrileRioCommand(BrileRioPlugin brileRioPlugin) {
        plugin = brileRioPlugin;
    }

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        // A bare /brilerio opens the configuration GUI for players; the console gets the help text
        // instead.
        if (args.length == 0) {
            openConfig(commandSender);
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // The whole args array, with "enchant" still at index 0, is handed to the enchant
            // handler, which does its own checks.
            case "enchant" -> plugin.items().enchant().command(commandSender, args);
            case "craft", "recipe" -> openCraft(commandSender, args);
            case "config", "gui" -> openConfig(commandSender);
            case "help" -> help(commandSender);
            case "give" -> give(commandSender, args);
            case "cooldown" -> cooldown(commandSender, args);
            case "reset" -> reset(commandSender, args);
            case "reload" -> reload(commandSender);
            case "info" -> info(commandSender);
            default -> {
                // Unknown subcommands get an error line followed by the full help text.
                commandSender.sendMessage("§cSous-commande inconnue. Utilisez /brilerio help.");
                help(commandSender);
            }
        }
        return true;
    }

    private void openConfig(CommandSender sender) {
        if (!(sender instanceof Player)) {
            help(sender);
            return;
        }
        if (!sender.hasPermission("brilerio.admin")) {
            sender.sendMessage("§cAccès administrateur requis.");
            return;
        }
        plugin.configGui().open((Player) sender);
    }

    private void openCraft(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("The crafting editor requires an in-game player: /bh craft [ban|pardon].");
            return;
        }
        if (!sender.hasPermission("brilerio.admin")) {
            sender.sendMessage("§cAccès administrateur requis.");
            return;
        }
        // The type defaults to "ban" and is matched case-insensitively, so "/bh craft Pardon"
        // opens the pardon editor, while "/bh craft ban x" is rejected because args.length is 3.
        String type = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "ban";
        if (args.length > 2 || (!type.equals("ban") && !type.equals("pardon"))) {
            sender.sendMessage("§cUtilisation : /bh craft [ban|pardon]");
            return;
        }
        plugin.configGui().openCraft((Player) sender, type);
    }

    /**
     * Expects give <player> <ban|pardon> [amount]. The target must be online with an exactly
     * matching name, and the amount defaults to 1.
     */
    private void give(CommandSender commandSender, String[] args) {
        if (!commandSender.hasPermission("brilerio.admin") && !commandSender.hasPermission("brilerio.give")) {
            plugin.messages().send(commandSender, "errors.no-permission", Map.of());
            return;
        }
        if (args.length < 3) {
            plugin.messages().send(commandSender, "errors.usage-give", Map.of());
            return;
        }
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            plugin.messages().send(commandSender, "errors.invalid-player", Map.of("{player}", ColorUtil.escape(args[1])));
            return;
        }
        String itemType = args[2].toLowerCase(Locale.ROOT);
        int amount = 1;
        if (args.length >= 4) {
            try {
                // "abc" gets the parse error, while "0" or "65" parse but fail the 1 to 64 range
                // check below.
                amount = Integer.parseInt(args[3]);
            } catch (NumberFormatException exception) {
                commandSender.sendMessage("§cQuantité invalide : entier entre 1 et 64 attendu.");
                return;
            }
            if (amount < 1 || amount > 64) {
                commandSender.sendMessage("§cLa quantité doit être entre 1 et 64.");
                return;
            }
        }
        ItemStack itemStack;
        String itemName;
        if (itemType.equals("ban")) {
            itemStack = plugin.items().createBan(plugin.pluginConfig().brileRio().item());
            itemName = plugin.pluginConfig().brileRio().item().nameRaw();
        } else if (itemType.equals("pardon")) {
            itemStack = plugin.items().createPardon(plugin.pluginConfig().pardonHammer().item());
            itemName = plugin.pluginConfig().pardonHammer().item().nameRaw();
        } else {
            plugin.messages().send(commandSender, "errors.invalid-type", Map.of());
            return;
        }
        // addItem returns what did not fit, keyed by stack index; those stacks are dropped at the
        // player's feet and the sender gets give.full instead of give.success.
        itemStack.setAmount(amount);
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(itemStack);
        if (leftovers.isEmpty()) {
            plugin.messages().send(commandSender, "give.success", Map.of("{player}", ColorUtil.escape(player.getName()), "{amount}", Integer.toString(amount), "{name}", itemName));
        } else {
            for (ItemStack remaining : leftovers.values()) {
                player.getWorld().dropItem(player.getLocation(), remaining);
            }
            plugin.messages().send(commandSender, "give.full", Map.of("{player}", ColorUtil.escape(player.getName())));
        }
    }

    /**
     * With a duration argument this sets or clears the player's cooldown; without one it reports
     * the time left. Players are found through resolvePlayer, so offline players and raw UUIDs
     * also work.
     */
    private void cooldown(CommandSender commandSender, String[] args) {
        if (!commandSender.hasPermission("brilerio.admin")) {
            plugin.messages().send(commandSender, "errors.no-permission", Map.of());
            return;
        }
        if (args.length < 2) {
            plugin.messages().send(commandSender, "errors.usage-cooldown", Map.of());
            return;
        }
        OfflinePlayer offlinePlayer = resolvePlayer(args[1]);
        if (offlinePlayer == null) {
            plugin.messages().send(commandSender, "errors.invalid-player", Map.of("{player}", ColorUtil.escape(args[1])));
            return;
        }
        UUID uuid = offlinePlayer.getUniqueId();
        if (args.length >= 3) {
            long duration;
            try {
                // Any exception from the parser, not only a format error, is reported as an
                // invalid duration.
                duration = TimeUtil.parseToMillis(args[2]);
            } catch (Exception exception) {
                plugin.messages().send(commandSender, "errors.invalid-duration", Map.of("{duration}", ColorUtil.escape(args[2])));
                return;
            }
            // A zero or negative duration, such as the suggested "0s", clears the cooldown rather
            // than setting an end time in the past.
            if (duration <= 0) {
                plugin.clearCooldown(uuid);
                plugin.async(() -> plugin.storage().clearCooldown(uuid));
                plugin.messages().send(commandSender, "cooldown.reset", Map.of("{player}", ColorUtil.escape(offlinePlayer.getName())));
            } else {
                // The end time is absolute: a duration of 1,800,000 ms entered at time 1,000,000
                // stores 2,800,000. The map is updated first, and the confirmation is sent before
                // the queued write runs.
                long endTime = System.currentTimeMillis() + duration;
                plugin.setCooldown(uuid, endTime);
                plugin.async(() -> plugin.storage().setCooldown(uuid, endTime));
                plugin.messages().send(commandSender, "cooldown.set", Map.of("{player}", ColorUtil.escape(offlinePlayer.getName()), "{time}", TimeUtil.format(duration)));
            }
            return;
        }
        // Only an end time in the future counts; an expired entry stays in the map but is reported
        // as no cooldown. The remaining time uses a fresh clock reading.
        Long cooldownEnd = plugin.cooldownEnd(uuid);
        if (cooldownEnd != null && cooldownEnd > System.currentTimeMillis()) {
            plugin.messages().send(commandSender, "cooldown.remaining", Map.of("{player}", ColorUtil.escape(offlinePlayer.getName()), "{time}", TimeUtil.format(cooldownEnd - System.currentTimeMillis())));
        } else {
            plugin.messages().send(commandSender, "cooldown.none", Map.of("{player}", ColorUtil.escape(offlinePlayer.getName())));
        }
    }

    /**
     * Does the same as a zero-duration cooldown: it clears the map entry, queues a storage clear
     * and sends cooldown.reset.
     */
    private void reset(CommandSender commandSender, String[] args) {
        if (!commandSender.hasPermission("brilerio.admin")) {
            plugin.messages().send(commandSender, "errors.no-permission", Map.of());
            return;
        }
        if (args.length < 2) {
            plugin.messages().send(commandSender, "errors.usage-reset", Map.of());
            return;
        }
        OfflinePlayer offlinePlayer = resolvePlayer(args[1]);
        if (offlinePlayer == null) {
            plugin.messages().send(commandSender, "errors.invalid-player", Map.of("{player}", ColorUtil.escape(args[1])));
            return;
        }
        plugin.clearCooldown(offlinePlayer.getUniqueId());
        plugin.async(() -> plugin.storage().clearCooldown(offlinePlayer.getUniqueId()));
        plugin.messages().send(commandSender, "cooldown.reset", Map.of("{player}", ColorUtil.escape(offlinePlayer.getName())));
    }

    private void reload(CommandSender commandSender) {
        if (!commandSender.hasPermission("brilerio.admin") && !commandSender.hasPermission("brilerio.reload")) {
            plugin.messages().send(commandSender, "errors.no-permission", Map.of());
            return;
        }
        plugin.reloadAll();
        plugin.messages().send(commandSender, "reload.done", Map.of());
    }

    /**
     * Has no permission check, so any sender can read the version, cooldown, ban duration and GUI
     * state; a zero ban duration is shown as permanent.
     */
    private void info(CommandSender commandSender) {
        PluginConfig pluginConfig = plugin.pluginConfig();
        commandSender.sendMessage("§8§m-------------------------------");
        commandSender.sendMessage("§c§lBrileRio §7v" + plugin.getDescription().getVersion());
        commandSender.sendMessage("§7 Stockage : §fSQLite");
        commandSender.sendMessage("§7 Cooldown masse de ban : §f" + TimeUtil.format(pluginConfig.brileRio().cooldown().toMillis()));
        commandSender.sendMessage("§7 Duree de ban : §f" + (pluginConfig.brileRio().banDuration().isZero() ? "Permanent" : TimeUtil.format(pluginConfig.brileRio().banDuration().toMillis())));
        commandSender.sendMessage("§7 GUI : §f" + (pluginConfig.gui().enabled() ? "activee" : "desactivee"));
        commandSender.sendMessage("§7/brilerio : configuration et crafts (admin). Alias : /banhamer, /bh, /masse.");
        commandSender.sendMessage("§8§m-------------------------------");
    }

    /**
     * Sends a fixed sequence of message keys, so adding a help line means adding both a key here
     * and its text in the messages file.
     */
    private void help(CommandSender commandSender) {
        plugin.messages().send(commandSender, "help.header", Map.of());
        plugin.messages().send(commandSender, "enchantment.usage", Map.of());
        plugin.messages().send(commandSender, "help.line-1", Map.of());
        plugin.messages().send(commandSender, "help.line-2", Map.of());
        plugin.messages().send(commandSender, "help.line-3", Map.of());
        plugin.messages().send(commandSender, "help.line-4", Map.of());
        plugin.messages().send(commandSender, "help.line-5", Map.of());
        plugin.messages().send(commandSender, "help.footer", Map.of());
    }

    // Online name first, then a UUID, then a case-insensitive match among known offline players.
    private static OfflinePlayer resolvePlayer(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player != null) {
            return player;
        }
        try {
            // A string that is not a UUID throws IllegalArgumentException and falls through to the
            // name search; a well-formed UUID returns a player object even if that player has
            // never joined.
            return Bukkit.getOfflinePlayer(UUID.fromString(name));
        } catch (IllegalArgumentException ignored) {
        }
        // Players with no stored name are skipped, and the first case-insensitive match wins.
        for (OfflinePlayer known : Bukkit.getOfflinePlayers()) {
            if (known.getName() != null && known.getName().equalsIgnoreCase(name)) {
                return known;
            }
        }
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender commandSender, Command command, String label, String[] args) {
        ArrayList<String> suggestions = new ArrayList<>();
        // First-argument candidates depend on permissions; info and help are offered to everyone.
        if (args.length == 1) {
            if (commandSender.hasPermission("brilerio.admin") || commandSender.hasPermission("brilerio.enchant")) {
                suggestions.add("enchant");
            }
            if (commandSender.hasPermission("brilerio.admin") || commandSender.hasPermission("brilerio.give")) {
                suggestions.add("give");
            }
            if (commandSender.hasPermission("brilerio.admin")) {
                suggestions.add("cooldown");
                suggestions.add("reset");
                suggestions.addAll(List.of("config", "gui", "craft", "recipe"));
            }
            if (commandSender.hasPermission("brilerio.admin") || commandSender.hasPermission("brilerio.reload")) {
                suggestions.add("reload");
            }
            suggestions.add("info");
            suggestions.add("help");
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if ((sub.equals("craft") || sub.equals("recipe")) && commandSender.hasPermission("brilerio.admin")) {
                suggestions.addAll(List.of("ban", "pardon"));
            }
            // && binds tighter than ||, so this covers two separate cases: give with the give or
            // admin permission, and cooldown or reset with admin only.
            if (sub.equals("give") && (commandSender.hasPermission("brilerio.give") || commandSender.hasPermission("brilerio.admin"))
                    || ((sub.equals("cooldown") || sub.equals("reset")) && commandSender.hasPermission("brilerio.admin"))) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    suggestions.add(player.getName());
                }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("give") && (commandSender.hasPermission("brilerio.admin") || commandSender.hasPermission("brilerio.give"))) {
            suggestions.add("ban");
            suggestions.add("pardon");
        } else if (args.length == 4 && args[0].equalsIgnoreCase("give") && (commandSender.hasPermission("brilerio.admin") || commandSender.hasPermission("brilerio.give"))) {
            suggestions.add("1");
            suggestions.add("64");
        }
        // This and the enchant block below are checked separately from the if/else chain above, so
        // their candidates are added alongside any earlier ones.
        if (args.length == 3 && args[0].equalsIgnoreCase("cooldown") && commandSender.hasPermission("brilerio.admin")) {
            suggestions.addAll(List.of("0s", "30m", "12h", "3d"));
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("enchant") && (commandSender.hasPermission("brilerio.admin") || commandSender.hasPermission("brilerio.enchant"))) {
            if (args.length == 2) {
                suggestions.addAll(List.of("ban", "pardon", "remove"));
                // on and off are offered only to admins, even when the sender holds
                // brilerio.enchant.
                if (commandSender.hasPermission("brilerio.admin")) suggestions.addAll(List.of("on", "off"));
            }
            if (args.length == 3) {
                suggestions.addAll(List.of("1", "2", "3"));
            }
        }
        // An empty args array returns early, since the prefix below reads args[args.length - 1].
        if (args.length == 0) {
            return List.of();
        }
        // Candidates are matched against the last argument by a lowercase prefix: an admin typing
        // "/bh c" is offered cooldown, config and craft.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return suggestions.stream().filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(prefix)).collect(Collectors.toList());
    }
}
