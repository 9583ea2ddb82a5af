/* Stand-in for the Bukkit API (no Minecraft server can be had here): the name ban list, with
   expiring bans that lapse. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike Bukkit, where BanList is an interface whose addBan returns a BanEntry, this is a concrete
 * class whose addBan returns nothing, and Type holds only NAME.
 */
public final class BanList {
    public enum Type { NAME }

    private record Entry(String target, String reason, Date expires, String source) {}

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public void addBan(String target, String reason, Date expires, String source) {
        entries.put(target.toLowerCase(Locale.ROOT), new Entry(target, reason, expires, source));
    }

    public boolean isBanned(String target) {
        if (target == null) return false;
        Entry entry = entries.get(target.toLowerCase(Locale.ROOT));
        if (entry != null && entry.expires() != null && entry.expires().getTime() <= System.currentTimeMillis()) {
            entries.remove(target.toLowerCase(Locale.ROOT));
            return false;
        }
        return entry != null;
    }

    public void pardon(String target) { entries.remove(target.toLowerCase(Locale.ROOT)); }

    public String reason(String target) {
        return isBanned(target) ? entries.get(target.toLowerCase(Locale.ROOT)).reason() : null;
    }

    /** One line a ban, for the `bans` console line. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (isBanned(entry.target())) {
                lines.add(entry.target() + " | " + entry.reason() + " | until " + (entry.expires() == null ? "forever" : entry.expires()) + " | by " + entry.source());
            }
        }
        return lines;
    }
}
