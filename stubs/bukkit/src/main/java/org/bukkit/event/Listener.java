package org.bukkit.event;

/** Stand-in for Bukkit's Listener: a holder of @EventHandler methods. */
public interface Listener {
}
