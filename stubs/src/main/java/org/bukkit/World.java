/* Stand-in for the Bukkit API (no Minecraft server can be had here): a named world that prints
   sounds and particles and keeps dropped items for the `ground` console line. */
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final List<String> ground = new CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print("[sound] " + sound + " at " + location + " volume " + volume + " pitch " + pitch);
    }

    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double speed) {
        Bukkit.getServer().print("[particle] " + particle + " x" + count + " at " + location);
    }

    public void dropItem(Location location, ItemStack item) {
        ground.add(item.describe() + " at " + location);
        Bukkit.getServer().print("[drop] " + item.describe() + " at " + location);
    }

    public void dropItemNaturally(Location location, ItemStack item) { dropItem(location, item); }

    /** What lies on the ground, for the `ground` console line. */
    public List<String> groundItems() { return ground; }
}
