/*
 * Implements Sched on the Bukkit scheduler. Async work goes to Bukkit's async task pool. Sync,
 * per-player and blocking calls all run on the main server thread, and run inline when the caller
 * is already on it.
 */
package io.galtenex.corestore.bukkit;

import java.util.concurrent.Callable;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Classic Bukkit scheduler. */
public class BukkitSched implements Sched {
    private final Plugin plugin;

    public BukkitSched(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override public void async(Runnable r) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, r);
    }

    @Override public void sync(Runnable r) {
        if (Bukkit.isPrimaryThread()) {
            r.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, r);
        }
    }

    /**
     * The player is ignored here: the task is always queued on the main thread for a later tick,
     * even when the caller is already on the main thread.
     */
    @Override public void forPlayer(Player p, Runnable r) {
        Bukkit.getScheduler().runTask(plugin, r);
    }

    @Override public <T> T callSync(Callable<T> c) throws Exception {
        // Running inline on the main thread avoids waiting on a future that only the main thread
        // itself could complete.
        if (Bukkit.isPrimaryThread()) return c.call();
        return Bukkit.getScheduler().callSyncMethod(plugin, c).get();
    }
}
