package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's GlobalRegionScheduler: tasks on the global region's thread (the main thread). */
public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable task);
}
