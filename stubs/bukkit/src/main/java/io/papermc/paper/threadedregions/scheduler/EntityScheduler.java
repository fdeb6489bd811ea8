package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's EntityScheduler: tasks on the thread that owns one entity. */
public interface EntityScheduler {
    /**
     * Runs the task on the entity's thread; if the entity is removed first, {@code retired} runs
     * instead (when not null). Returns null when the entity is already removed.
     */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
