/* Stand-in for the Folia scheduler API (no Folia server can be had here): its tasks queue onto the stand-in main thread. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable task);
}
