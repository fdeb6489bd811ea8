package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Stand-in for Bukkit's PluginManager: loaded plug-ins and event dispatch. */
public interface PluginManager {
    /** The loaded plug-in of that name, or null. */
    Plugin getPlugin(String name);

    /** Registers the listener's @EventHandler methods. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Hands the event to every matching handler, lowest priority first. */
    void callEvent(Event event);
}
