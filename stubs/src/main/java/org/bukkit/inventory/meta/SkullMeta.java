/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private String owner;

    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player == null ? null : player.getUniqueId().toString();
        return true;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = super.serialize();
        if (owner != null) out.put("skull-owner", owner);
        return out;
    }

    static SkullMeta read(SkullMeta meta, Map<?, ?> in) {
        meta.owner = (String) in.get("skull-owner");
        return meta;
    }
}
