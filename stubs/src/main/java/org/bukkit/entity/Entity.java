/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity {
    private final UUID id;
    private final String name;
    private Location location;

    protected Entity(UUID id, String name, Location location) {
        this.id = id;
        this.name = name;
        this.location = location;
    }

    public UUID getUniqueId() { return id; }

    public String getName() { return name; }

    public Location getLocation() { return location; }

    public void setLocation(Location location) { this.location = location; }

    public World getWorld() { return location.getWorld(); }

    public abstract boolean isValid();

    /** Folia's per-entity scheduler; here its tasks queue onto the main thread too. */
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> {
            if (!isValid()) return null;
            ScheduledTask handle = new ScheduledTask() {};
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (isValid()) task.accept(handle);
                else if (retired != null) retired.run();
            });
            return handle;
        };
    }
}
