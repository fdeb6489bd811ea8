package io.galtenex.corestore.paper;

import io.galtenex.corestore.bukkit.Sched;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Scheduler built on Paper's async, global region and entity schedulers, which also
 *  work on Folia. */
public class PaperSched implements Sched {

    private final Plugin plugin;

    public PaperSched(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void async(Runnable r) {
        Bukkit.getAsyncScheduler().runNow(plugin, t -> r.run());
    }

    @Override
    public void sync(Runnable r) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, r);
    }

    @Override
    public void forPlayer(Player player, Runnable r) {
        // Runs on the thread owning the player; no callback if the player is removed first.
        player.getScheduler().run(plugin, t -> r.run(), null);
    }

    @Override
    public <T> T callSync(Callable<T> c) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        Bukkit.getGlobalRegionScheduler().execute(plugin, () -> {
            try {
                // Any Throwable is caught so the future always completes. Otherwise the waiting
                // caller would sit out the full timeout.
                future.complete(c.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        // Blocks the caller for up to 60 seconds. A failure in the callable comes back wrapped in
        // ExecutionException, and a timeout throws TimeoutException.
        return future.get(60, TimeUnit.SECONDS);
    }
}
