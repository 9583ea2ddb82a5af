/* Stand-in for the Folia scheduler API (no Folia server can be had here): its tasks queue onto the stand-in main thread. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** Runs the task while the entity is still there, else the retired callback; null once it is gone already. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
