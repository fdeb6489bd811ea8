package org.bukkit.event;

/** Stand-in for Bukkit's Event: what listeners' @EventHandler methods take. */
public abstract class Event {
}
