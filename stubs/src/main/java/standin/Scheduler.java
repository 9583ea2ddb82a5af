/* Stand-in server (no Minecraft server can be had here): one queue of tasks that the main thread
   runs between console lines; the Bukkit scheduler and the Folia global region scheduler share it. */
package standin;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler, GlobalRegionScheduler {
    public record Task(Plugin plugin, Runnable action) implements BukkitTask {}

    private final ConcurrentLinkedQueue<Task> queue = new ConcurrentLinkedQueue<>();

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable action) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, action);
        queue.add(task);
        return task;
    }

    @Override
    public void execute(Plugin plugin, Runnable action) { runTask(plugin, action); }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Iterator<Task> tasks = queue.iterator(); tasks.hasNext(); ) if (tasks.next().plugin() == plugin) tasks.remove();
    }

    /** Runs what is queued, and what those tasks queue, on the calling (main) thread. */
    public void runPending() {
        for (int count = 0; count < 10_000; count++) {
            Task task = queue.poll();
            if (task == null) return;
            if (!task.plugin().isEnabled()) continue;
            try {
                task.action().run();
            } catch (Throwable failure) {
                Bukkit.getServer().print("[SEVERE] Task of " + task.plugin().getName() + " generated an exception: " + failure);
                failure.printStackTrace(System.out);
            }
        }
    }
}
