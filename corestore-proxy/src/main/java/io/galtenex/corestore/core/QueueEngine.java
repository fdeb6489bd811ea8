package io.galtenex.corestore.core;

import io.galtenex.corestore.api.ApiClient;
import io.galtenex.corestore.api.ApiException;
import io.galtenex.corestore.api.Models;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Fetches the queue and delivers packages; the platform-specific bits are behind
 * {@link Host}.
 *
 * How deliveries stay safe:
 *  - Every ID that ran is written to a small pending file, then confirmed against the
 *    API; if a confirmation fails the ID survives a restart and is confirmed on a later
 *    pass.
 *  - Commands whose ID is still pending confirmation are never run again.
 *  - An overlapping pass is skipped.
 */
public class QueueEngine {

    private final Host host;
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Ids that ran but are not yet confirmed by the API. It is a concurrent set so
     * getUnconfirmedCount can be read from any thread.
     */
    private final Set<Integer> unconfirmed = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final File unconfirmedFile;

    private ScheduledExecutorService exec;
    private ScheduledFuture<?> timer;
    /**
     * 0 means no pass has finished yet; the info command shows "not yet" for it.
     */
    private volatile long lastRun = 0;
    private volatile String lastError = null;

    public QueueEngine(Host host) {
        this.host = host;
        this.unconfirmedFile = new File(host.dataFolder(), "executed-pending.txt");
        // Loaded in the constructor so ids stranded by a crash are skipped from the very first
        // pass.
        loadUnconfirmed();
    }

    private synchronized ScheduledExecutorService exec() {
        // Recreated after shutdown, so start, pollNow and async still work if they are called
        // again.
        if (exec == null || exec.isShutdown()) {
            exec = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "CoreStore-Queue");
                t.setDaemon(true); // must never keep a proxy/server alive
                return t;
            });
        }
        return exec;
    }

    /** (Re)starts the queue loop at this interval, clamped to 30-300 seconds. */
    public synchronized void start(int seconds) {
        // Cancel without interrupting, so a pass already in progress finishes and the new schedule
        // replaces the old one.
        if (timer != null) timer.cancel(false);
        // For example, 10 becomes 30 and 600 becomes 300. The first pass runs 5 seconds after
        // start. With a fixed delay, the interval counts from the end of each pass.
        int s = Math.max(30, Math.min(seconds, 300));
        timer = exec().scheduleWithFixedDelay(this::poll, 5, s, TimeUnit.SECONDS);
    }

    /** Stops future passes. */
    public synchronized void stop() {
        if (timer != null) timer.cancel(false);
        timer = null;
    }

    /** Stops the loop and the thread. Blocks briefly for a pass that's mid-flight. */
    public void shutdown() {
        // The lock is not held while waiting, because the pass being waited for takes it to save
        // its ids.
        ScheduledExecutorService exec;
        synchronized (this) {
            stop();
            exec = this.exec;
        }
        if (exec != null) {
            exec.shutdown();
            // Waits at most 5 seconds. A pass still running after that is left on the daemon
            // thread.
            try { exec.awaitTermination(5, TimeUnit.SECONDS); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
    }

    public long getLastRun() { return lastRun; }
    public String getLastError() { return lastError; }
    public int getUnconfirmedCount() { return unconfirmed.size(); }

    /** Runs a pass immediately on the exec thread. */
    public void pollNow() { exec().execute(this::poll); }

    /** Best-effort check for a single joining player. */
    public void checkPlayer(PlayerRef p) {
        // Delayed 3 seconds, then skipped if the player already left or the store is not linked.
        // Failures are only logged at fine level.
        exec().schedule(() -> {
            ApiClient api = host.api();
            if (api == null || !api.hasSecret() || !p.isOnline()) return;
            try {
                runOnline(api, p);
            } catch (ApiException e) {
                host.logger().fine("Join check failed: " + e.getMessage());
            }
        }, 3, TimeUnit.SECONDS);
    }

    /** One fetch → deliver → confirm pass. Normally driven by the timer. */
    void poll() {
        ApiClient api = host.api();
        if (api == null || !api.hasSecret()) return; // not linked yet
        if (!running.compareAndSet(false, true)) return; // previous pass still going
        try {
            confirmUnconfirmed(api); // clear anything stranded by an outage first

            Models.Queue q = api.queue();
            if (q.hasOfflineCommands()) {
                // Offline commands are dispatched with no PlayerRef.
                execute(api, api.offlineCommands(), null);
            }
            for (Models.DuePlayer dp : q.players()) {
                PlayerRef p = host.findOnline(dp.name(), dp.uuid());
                if (p != null) runOnline(api, p); // skip if they left between the two calls
            }
            // Only reached when the whole pass succeeded. An ApiException keeps its message for
            // the info command instead.
            lastError = null;
        } catch (ApiException e) {
            lastError = e.getMessage();
            // 401 means the key was rejected, so the log tells the admin how to set it again.
            if (e.getStatus() == 401) {
                host.logger().warning("CoreStore rejected the secret key: " + e.getMessage()
                        + " Set it again with: store secret <key>");
            } else {
                host.logger().warning("CoreStore queue check failed: " + e.getMessage());
            }
        } catch (RuntimeException e) {
            lastError = e.toString();
            host.logger().log(Level.WARNING, "CoreStore queue check crashed", e);
        } finally {
            lastRun = System.currentTimeMillis();
            running.set(false);
        }
    }

    private void runOnline(ApiClient api, PlayerRef p) throws ApiException {
        execute(api, api.onlineCommands(p.name(), p.uuid()), p);
    }

    /**
     * Dispatches the commands (skipping ids already run but not yet confirmed — so
     * packages are never run twice), remembers which ran, and tries to confirm them.
     */
    private void execute(ApiClient api, List<Models.QueuedCommand> cmds, PlayerRef online) throws ApiException {
        List<Models.QueuedCommand> todo = new ArrayList<>();
        for (Models.QueuedCommand c : cmds) {
            // Ids still in unconfirmed were already dispatched; running them again would deliver
            // twice.
            if (!unconfirmed.contains(c.id())) todo.add(c);
        }
        if (todo.isEmpty()) {
            // Everything is already executed and just waiting on confirmation.
            confirmUnconfirmed(api);
            return;
        }

        List<Integer> ran;
        try {
            ran = host.dispatch(todo, online);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (Exception e) {
            host.logger().log(Level.WARNING, "Could not run commands on the server thread", e);
            return; // retry next pass
        }
        // Null or empty means nothing is recorded, and the commands stay in the API queue for the
        // next pass.
        if (ran == null || ran.isEmpty()) return;

        unconfirmed.addAll(ran);
        saveUnconfirmed(); // durable BEFORE we tell the API, so a crash can't drop the ids
        confirmUnconfirmed(api);
    }

    /** Confirms the pending ids in batches; whatever the server accepts leaves the set. */
    private void confirmUnconfirmed(ApiClient api) throws ApiException {
        if (unconfirmed.isEmpty()) return;
        // Copy first, so ids added while confirming are not part of this batch and iteration stays
        // stable.
        List<Integer> ids = new ArrayList<>(unconfirmed);
        // Batches of 200: 450 ids go out as 200, 200 and 50. If complete throws, the loop stops
        // and the later chunks stay pending.
        for (int i = 0; i < ids.size(); i += 200) {
            List<Integer> chunk = ids.subList(i, Math.min(ids.size(), i + 200));
            api.complete(chunk);
            // Only ids in a chunk the API accepted leave the set.
            unconfirmed.removeAll(chunk);
        }
        saveUnconfirmed();
    }

    private void loadUnconfirmed() {
        if (!unconfirmedFile.exists()) return;
        try {
            for (String line : Files.readAllLines(unconfirmedFile.toPath(), StandardCharsets.UTF_8)) {
                try {
                    // Each valid line is one id. Blank or malformed lines are skipped.
                    unconfirmed.add(Integer.parseInt(line.trim()));
                } catch (NumberFormatException ignored) {}
            }
        } catch (IOException e) {
            host.logger().warning("Could not read " + unconfirmedFile.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Writes a .tmp file and moves it over the real one, so a crash mid-write leaves the old file
     * whole.
     */
    private synchronized void saveUnconfirmed() {
        try {
            File dir = unconfirmedFile.getParentFile();
            if (dir != null) dir.mkdirs();
            StringBuilder sb = new StringBuilder();
            for (Integer id : unconfirmed) sb.append(id).append('\n');
            File tmp = new File(unconfirmedFile.getPath() + ".tmp");
            Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(tmp.toPath(), unconfirmedFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(tmp.toPath(), unconfirmedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            host.logger().warning("Could not save " + unconfirmedFile.getName() + ": " + e.getMessage());
        }
    }

    /** Runs a task on this engine's thread (used by command handlers for blocking API calls). */
    public void async(Runnable r) {
        // Shares the single queue thread, so a task here runs strictly before or after a pass,
        // never alongside it.
        exec().execute(r);
    }
}
