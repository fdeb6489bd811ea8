package org.bukkit.scheduler;

/** Stand-in for Bukkit's BukkitTask: a task handed to the scheduler. */
public interface BukkitTask {
}
