package io.galtenex.corestore.bukkit;

import java.util.concurrent.Callable;

import org.bukkit.entity.Player;

/** Threading shim so the plugin can run on different server schedulers. */
public interface Sched {
    /** Run off the server thread (HTTP calls live here). */
    void async(Runnable r);

    /** Run on the server's main thread (inventory opens, global state). */
    void sync(Runnable r);

    /** Run on the given player's thread. */
    void forPlayer(Player p, Runnable r);

    /** Run on the main thread and wait for the result (command dispatch). */
    <T> T callSync(Callable<T> c) throws Exception;
}
