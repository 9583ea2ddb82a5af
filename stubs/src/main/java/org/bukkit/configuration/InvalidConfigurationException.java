/* Stand-in for the Bukkit API (no Minecraft server can be had here): only what the plug-ins call. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
