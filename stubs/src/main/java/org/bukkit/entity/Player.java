/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.entity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;

public class Player extends HumanEntity implements OfflinePlayer {
    private boolean op;
    private boolean online = true;
    private int level;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Set<NamespacedKey> discovered = new LinkedHashSet<>();

    public Player(UUID id, String name, Location location, boolean op) {
        super(id, name, location);
        this.op = op;
    }

    @Override
    public void sendMessage(String message) { Bukkit.getServer().print("[to " + getName() + "] " + message); }

    /** An explicit setting, else the plugin.yml default, else the op flag. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean explicit = permissions.get(permission);
        if (explicit != null) return explicit;
        return switch (Bukkit.getPluginManager().permissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    public boolean isOp() { return op; }

    public void setOp(boolean value) { op = value; }

    @Override
    public boolean isOnline() { return online; }

    /**
     * Only the online flag counts here, whereas in Bukkit a player who has died is not valid
     * either.
     */
    @Override
    public boolean isValid() { return online; }

    public void setOnline(boolean value) { online = value; }

    @Override
    public boolean isBanned() { return Bukkit.getBanList(BanList.Type.NAME).isBanned(getName()); }

    public void kickPlayer(String reason) { Bukkit.getServer().kick(this, reason); }

    public int getLevel() { return level; }

    public void setLevel(int value) { level = value; }

    /**
     * Does nothing in this stub, unlike Bukkit, where it resends the player's inventory to the
     * client.
     */
    public void updateInventory() {}

    public boolean discoverRecipe(NamespacedKey key) { return discovered.add(key); }

    public Set<NamespacedKey> getDiscoveredRecipes() { return discovered; }
}
