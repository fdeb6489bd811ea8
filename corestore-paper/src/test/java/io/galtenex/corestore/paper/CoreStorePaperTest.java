/*
 * Boots the Paper plug-in in a StubServer, links it to a StoreApiServer with the store secret and
 * stops its engine before each test; the proxy and store are stopped after. Each test therefore
 * starts from a linked plug-in with no queue timer running. The tests check the info line, which
 * threads the plug-in's scheduler uses, and the clickable checkout messages sent to a joined
 * player.
 */
package io.galtenex.corestore.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.bukkit.StubServer;
import stub.store.StoreApiServer;

/** The Paper edition booted by the Bukkit stand-in against the store stand-in, linked (timer and join check off). */
class CoreStorePaperTest {

    @TempDir Path dir;
    StoreApiServer store;
    StubServer server;
    CoreStorePaper plugin;

    @BeforeEach
    void boot() throws Exception {
        store = new StoreApiServer(0, Path.of("../stubs/store-api/store.json"));
        store.start();
        server = new StubServer(dir);
        // The plug-in is loaded from its own code-source location, the jar or classes folder this
        // test runs against.
        plugin = (CoreStorePaper) server.load(Path.of(CoreStorePaper.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        plugin.getConfig().set("api-url", store.url());
        plugin.getConfig().set("check-on-join", false);
        server.console("store secret " + store.secret());
        server.await("Players can use /buy now.");
        // The engine is stopped only after the link message, so linking completes before timed
        // passes are halted.
        plugin.engine().stop();
    }

    @AfterEach
    void stop() {
        server.stop();
        store.stop();
    }

    @Test
    void paperEditionAndSchedulersRunOnMainAndPlayerThreads() throws Exception {
        server.console("store info");
        // The info line names the server as Lobby #7 and the edition as CoreStore Paper 1.0.0.
        server.await("Server: Lobby #7 · CoreStore Paper 1.0.0");
        Player steve = server.join("Steve");
        List<Boolean> onMain = new CopyOnWriteArrayList<>();
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Each hop records Bukkit.isPrimaryThread: async runs off the main thread, while sync and
        // forPlayer run on it, giving false, true, true in that order.
        plugin.sched().async(() -> {
            onMain.add(Bukkit.isPrimaryThread());
            plugin.sched().sync(() -> {
                onMain.add(Bukkit.isPrimaryThread());
                plugin.sched().forPlayer(steve, () -> {
                    onMain.add(Bukkit.isPrimaryThread());
                    done.complete(null);
                });
            });
        });
        // done is completed only by the innermost task, so this waits for all three hops; if any
        // hop never runs, the test fails after 10 seconds.
        done.get(10, TimeUnit.SECONDS);
        assertEquals(List.of(false, true, true), onMain);
        // callSync hands back the callable's result, which is true only when it ran on the main
        // thread.
        assertTrue(plugin.sched().callSync(Bukkit::isPrimaryThread));
    }

    @Test
    void clickingPackageSendsCheckoutLinkThroughAdventure() {
        server.console("join Steve");
        server.console("as Steve buy");
        // Two clicks on slot 0 lead from the store menu to VIP's checkout message.
        server.console("click Steve 0");
        server.console("click Steve 0");
        server.await("[to Steve] [CoreStore] Click here to pay for VIP ($4.99)"
                + " {show_text Opens the store checkout in your browser} {open_url https://shop.example/checkout/tx-");
        String url = server.await("[to Steve] https://shop.example/checkout/tx-");
        // The back-reference \1 requires the open_url target to equal the printed URL text
        // exactly.
        assertTrue(url.matches("\\[to Steve] (\\S+) \\{open_url \\1}"), url);
    }
}
