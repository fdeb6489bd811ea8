package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's BukkitScheduler: tasks on the main thread or on async threads. */
public interface BukkitScheduler {
    /** Runs the task on the main thread, on a later tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Runs the callable on the main thread; the future holds its result. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
}
