/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command from a plugin.yml, run by its executor and completed by its tab completer. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String usage, Plugin owner) {
        super(name, aliases, usage);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Prints the usage when the executor answers false, as a server does. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage("Cannot execute command '" + label + "': plugin " + owner.getName() + " is disabled.");
        } else if (!executor.onCommand(sender, this, label, args) && getUsage() != null) {
            sender.sendMessage(getUsage().replace("<command>", label));
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || completer == null) return List.of();
        List<String> values = completer.onTabComplete(sender, this, label, args);
        return values == null ? List.of() : values;
    }
}
