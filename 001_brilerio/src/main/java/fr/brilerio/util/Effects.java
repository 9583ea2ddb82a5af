/*
 * Plays the configured sound and particle feedback at a location for a ban or a pardon. The
 * settings are read from the plugin config on every call, so a reload takes effect at once. A
 * master switch gates both outputs, sounds and particles have their own toggles, and a null sound
 * or particle or a count of zero or less skips that output.
 */
package fr.brilerio.util;

import fr.brilerio.BrileRioPlugin;
import fr.brilerio.config.PluginConfig;

import org.bukkit.Location;

public final class Effects {
    private final BrileRioPlugin plugin;

    public Effects(BrileRioPlugin plugin) {
        this.plugin = plugin;
    }

    public void playBan(Location location) {
        PluginConfig.EffectSettings effects = plugin.pluginConfig().effects();
        if (!effects.enabled()) return;
        if (effects.sounds() && effects.banSound() != null) {
            location.getWorld().playSound(location, effects.banSound(), effects.banVolume(), effects.banPitch());
        }
        if (effects.particles() && effects.banParticle() != null && effects.banCount() > 0) {
            // Particles spread 0.5 blocks on each axis with an extra value of 0.01; location must
            // have a world, or getWorld() would be null.
            location.getWorld().spawnParticle(effects.banParticle(), location, effects.banCount(), 0.5, 0.5, 0.5, 0.01);
        }
    }

    public void playPardon(Location location) {
        PluginConfig.EffectSettings effects = plugin.pluginConfig().effects();
        if (!effects.enabled()) return;
        if (effects.sounds() && effects.pardonSound() != null) {
            location.getWorld().playSound(location, effects.pardonSound(), effects.pardonVolume(), effects.pardonPitch());
        }
        if (effects.particles() && effects.pardonParticle() != null && effects.pardonCount() > 0) {
            location.getWorld().spawnParticle(effects.pardonParticle(), location, effects.pardonCount(), 0.5, 0.5, 0.5, 0.01);
        }
    }
}
