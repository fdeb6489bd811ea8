/*
 * Runs QueueEngine against a StoreApiServer through TestHost, which records each dispatched
 * command as "id:player" and reports every id as run. The first test shows offline commands
 * running while Steve is away, and his online commands only once findOnline returns him. Every run
 * id is confirmed to the store, and executed-pending.txt ends empty. The second test stops the
 * store inside dispatch so the confirm fails. A fresh engine then reads the pending ids back, runs
 * nothing while the store is down, and confirms them without running them again once a new store
 * with the same queue is up.
 */
package io.galtenex.corestore.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.galtenex.corestore.api.ApiClient;
import io.galtenex.corestore.api.Models;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.store.StoreApiServer;

class QueueEngineTest {

    private static final Path DATA = Path.of("../stubs/store-api/store.json");
    /**
     * This reference always reports online; whether the engine sees Steve online is decided by
     * TestHost.findOnline.
     */
    private static final PlayerRef STEVE = new PlayerRef() {
        public String name() { return "Steve"; }
        public UUID uuid() { return UUID.fromString("5627dd98-e6be-3c21-b8a8-e92344183641"); }
        public boolean isOnline() { return true; }
    };

    @TempDir
    File dir;

    /** The engine's host: records what it runs as "id:player"; Steve is online when steveOnline. */
    class TestHost implements Host {
        /**
         * api is swapped to a new store part-way through the restart test; the engine reads it
         * through api() on each call.
         */
        ApiClient api;
        /**
         * When set, this store is stopped right after dispatch, so the commands count as run but
         * the confirm that follows cannot reach the store.
         */
        StoreApiServer cutOnDispatch;
        boolean steveOnline;
        /**
         * The run log accumulates across polls and engines sharing this host, so asserting it
         * unchanged proves that nothing ran again.
         */
        final List<String> ran = new ArrayList<>();

        public ApiClient api() { return api; }
        public Logger logger() { return Logger.getLogger("QueueEngineTest"); }
        public File dataFolder() { return dir; }
        public boolean logCommands() { return false; }
        /**
         * Only the name Steve, and only while steveOnline is true, returns a player; every other
         * lookup gets null, so those players' online commands stay queued.
         */
        public PlayerRef findOnline(String name, String uuid) { return steveOnline && name.equals("Steve") ? STEVE : null; }

        /**
         * Returns every id it was handed, so the engine treats the whole batch as run; a null
         * player is logged as "-".
         */
        public List<Integer> dispatch(List<Models.QueuedCommand> commands, PlayerRef p) {
            List<Integer> ids = new ArrayList<>();
            for (Models.QueuedCommand c : commands) {
                ran.add(c.id() + ":" + (p == null ? "-" : p.name()));
                ids.add(c.id());
            }
            if (cutOnDispatch != null) cutOnDispatch.stop(); // the store goes away before the confirm
            return ids;
        }
    }

    private static ApiClient client(StoreApiServer s) {
        return new ApiClient(s.url(), s.secret(), "test", "1.0.0");
    }

    /**
     * The engine keeps unconfirmed ids in executed-pending.txt inside dataFolder; trimming makes a
     * file holding only a line break compare equal to "".
     */
    private String pendingFile() throws Exception {
        return Files.readString(dir.toPath().resolve("executed-pending.txt")).trim();
    }

    @Test
    void ranIdsAreConfirmedAndOnlineCommandsWaitForThePlayer() throws Exception {
        StoreApiServer store = new StoreApiServer(0, DATA);
        store.start();
        try {
            TestHost host = new TestHost();
            host.api = client(store);
            QueueEngine engine = new QueueEngine(host);

            engine.poll(); // Steve is not online: only the offline commands run
            assertEquals(List.of("101:-", "102:-"), host.ran);
            assertTrue(host.api.offlineCommands().isEmpty());
            // Steve's two online commands are still queued on the store after the first poll.
            assertEquals(2, host.api.onlineCommands("Steve", STEVE.uuid()).size());

            host.steveOnline = true;
            engine.poll();
            assertEquals(List.of("101:-", "102:-", "201:Steve", "202:Steve"), host.ran);
            Models.Queue q = host.api.queue();
            assertTrue(q.players().isEmpty() && !q.hasOfflineCommands());
            assertEquals(0, engine.getUnconfirmedCount());
            // After a successful confirm the engine holds no ids and has emptied its pending file.
            assertEquals("", pendingFile());
        } finally {
            store.stop();
        }
    }

    @Test
    void unconfirmedIdsSurviveARestartAndAreNotRunAgain() throws Exception {
        StoreApiServer first = new StoreApiServer(0, DATA);
        first.start();
        TestHost host = new TestHost();
        host.api = client(first);
        host.cutOnDispatch = first;
        new QueueEngine(host).poll(); // runs 101 and 102, then cannot confirm them
        assertEquals(List.of("101:-", "102:-"), host.ran);
        // The file holds one id per line; sorting makes the check independent of the order they
        // were written.
        assertEquals(List.of("101", "102"), pendingFile().lines().sorted().toList());

        host.cutOnDispatch = null;
        // A new engine over the same dataFolder starts from the pending file, so it knows 101 and
        // 102 before any call to the store succeeds.
        QueueEngine restarted = new QueueEngine(host);
        restarted.poll(); // the store is still away: nothing runs, the ids stay pending
        // A poll against the unreachable store records the failure in getLastError instead of
        // throwing, and the 2 pending ids are kept.
        assertNotNull(restarted.getLastError());
        assertEquals(2, restarted.getUnconfirmedCount());

        StoreApiServer second = new StoreApiServer(0, DATA); // same queue: 101 and 102 were never confirmed
        second.start();
        try {
            host.api = client(second);
            restarted.poll();
            // The new store still offers 101 and 102, but they are in the pending set, so the
            // engine confirms them without dispatching, and the run log keeps its two entries.
            assertEquals(List.of("101:-", "102:-"), host.ran);
            assertTrue(host.api.offlineCommands().isEmpty());
            assertEquals("", pendingFile());
        } finally {
            second.stop();
        }
    }
}
