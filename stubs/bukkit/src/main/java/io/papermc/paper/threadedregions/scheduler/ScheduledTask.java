package io.papermc.paper.threadedregions.scheduler;

/** Stand-in for Paper's ScheduledTask: a task handed to one of Paper's schedulers. */
public interface ScheduledTask {
}
