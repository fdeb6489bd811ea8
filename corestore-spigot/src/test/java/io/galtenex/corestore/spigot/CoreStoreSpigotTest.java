/*
 * Tests the Spigot plug-in end to end by loading the built plug-in into StubServer against a local
 * StoreApiServer that serves a JSON store file, then driving it with console lines and waiting for
 * the output lines it should print. Each test calls boot first, which fills the store, server and
 * plugin fields that stop() tears down after the test. Console lines such as "join Steve", "as
 * Steve buy" and "click Steve 0" act for a player. Tests that need a modified store write a
 * changed copy of store.json into the temp folder and boot against that copy.
 */
package io.galtenex.corestore.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.galtenex.corestore.bukkit.CoreStoreBukkit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.bukkit.StubServer;
import stub.store.StoreApiServer;

/** The Spigot edition booted by the Bukkit stand-in against the store stand-in. */
class CoreStoreSpigotTest {

    /**
     * The path is relative to the working directory, so it resolves only when tests run from a
     * folder beside stubs, such as the module folder.
     */
    static final Path STORE = Path.of("../stubs/store-api/store.json");

    /**
     * JUnit gives each test a fresh folder; it is the server root, so the plug-in's config lands
     * at plugins/CoreStore/config.yml under it.
     */
    @TempDir Path dir;
    StoreApiServer store;
    StubServer server;
    CoreStoreBukkit plugin;

    /** Enables the plug-in against a store serving {@code data}; links it when asked (timer and join check off). */
    void boot(Path data, boolean link) throws Exception {
        // Port 0 is passed, so later code takes the address from store.url() rather than from a
        // fixed port.
        store = new StoreApiServer(0, data);
        store.start();
        server = new StubServer(dir);
        // The plug-in is loaded from wherever the compiled CoreStoreSpigot class came from, and
        // the cast requires its main class to be a CoreStoreBukkit.
        plugin = (CoreStoreBukkit) server.load(Path.of(CoreStoreSpigot.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        plugin.getConfig().set("api-url", store.url());
        plugin.getConfig().set("check-on-join", false);
        if (link) {
            server.console("store secret " + store.secret());
            // boot returns only after the link confirmation appears, and only then is the engine
            // stopped.
            server.await("Players can use /buy now.");
            plugin.engine().stop();
        }
    }

    @AfterEach
    void stop() {
        // Either field is null when boot threw before creating it.
        if (server != null) server.stop();
        if (store != null) store.stop();
    }

    @Test
    void storeSecretLinksAndRefusesBadKeysAndPlayers() throws Exception {
        boot(STORE, false);
        // The file still says true although boot set false in memory, so boot's in-memory settings
        // have not been saved at this point.
        assertTrue(Files.readString(dir.resolve("plugins/CoreStore/config.yml")).contains("check-on-join: true"));
        // A key this short is refused for its form, while "cs_" plus 40 characters (43 in all)
        // passes the form check and is then refused as invalid.
        server.console("store secret cs_short");
        server.await("doesn't look like a CoreStore key");
        server.console("store secret cs_" + "x".repeat(40));
        server.await("Invalid secret key.");
        server.console("join Steve");
        // A joined player without permission is refused, even with the right secret.
        server.console("as Steve store secret " + store.secret());
        server.await("[to Steve] [CoreStore] You don't have permission.");
        server.console("store secret " + store.secret());
        server.await("[CoreStore] Linked to Galtenex Test Store as server Lobby.");
        // A successful link writes the secret into config.yml.
        assertTrue(Files.readString(dir.resolve("plugins/CoreStore/config.yml")).contains(store.secret()));
    }

    @Test
    void storeInfoAndTabCompletion() throws Exception {
        boot(STORE, true);
        server.console("store info");
        server.await("Server: Lobby #7 · CoreStore Spigot 1.0.0");
        server.console("tab store r");
        server.await("[tab] refresh");
        // Steve gets no completions for "store ", while the console got "refresh" for "store r".
        assertEquals(List.of(), server.complete(server.join("Steve"), "store "));
    }

    @Test
    void buyOpensReadOnlyMenuWithCategoriesPackagesAndBack() throws Exception {
        boot(STORE, true);
        server.console("join Steve");
        server.console("as Steve buy");
        server.await("  [1] Crates | Keys and kits. | 2 packages | Click to open");
        // Clicking slot 0 is cancelled, which keeps the menu read-only, and still opens that
        // category's packages.
        server.console("click Steve 0");
        server.await("[click Steve 0] cancelled");
        server.await("  [0] VIP | $9.99 $4.99  -50% | Coloured name, /hat and two homes. | Click to buy");
        server.await("  [1] MVP (head of Steve) | $14.99");
        server.console("drag Steve 3");
        server.await("[drag Steve 3] cancelled");
        // Slot 9 of the category view returns the player to the 9-slot top menu.
        server.console("click Steve 9");
        server.await("[inventory to Steve] Store (9 slots)");
    }

    @Test
    void oneCategoryOpensStraightToPagedPackages() throws Exception {
        // Builds a store with one category holding 50 copies of its second package, with ids 1 to
        // 50 and names P1 to P50.
        JsonObject data = JsonParser.parseString(Files.readString(STORE)).getAsJsonObject();
        JsonObject cat = data.getAsJsonArray("categories").get(0).getAsJsonObject();
        JsonArray pkgs = new JsonArray();
        for (int i = 1; i <= 50; i++) {
            JsonObject p = cat.getAsJsonArray("packages").get(1).getAsJsonObject().deepCopy();
            p.addProperty("id", i);
            p.addProperty("name", "P" + i);
            pkgs.add(p);
        }
        cat.add("packages", pkgs);
        JsonArray cats = new JsonArray();
        cats.add(cat);
        data.add("categories", cats);
        Path file = dir.resolve("store.json");
        Files.writeString(file, data.toString());
        boot(file, true);
        server.console("join Steve");
        server.console("as Steve buy");
        // With 50 packages and 45 package slots per 54-slot page, there are 2 pages, and page 2
        // holds P46 to P50 in slots 0 to 4.
        server.await("[inventory to Steve] Store » Ranks (54 slots)");
        server.await("  [49] Page 1/2");
        // A lone category opens directly, so its page has no Back button.
        assertFalse(server.output().contains("  [45] Back"));
        server.console("click Steve 50");
        server.await("  [4] P50");
        server.await("  [12] Previous page");
    }

    @Test
    void clickingPackageSendsCheckoutLinkOnceWithinCooldown() throws Exception {
        boot(STORE, true);
        server.console("join Steve");
        Runnable buyVip = () -> List.of("as Steve buy", "click Steve 0", "click Steve 0").forEach(server::console);
        buyVip.run();
        server.await("[to Steve] [CoreStore] Click here to pay for VIP ($4.99)"
                + " {show_text Opens the store checkout in your browser} {open_url https://shop.example/checkout/tx-");
        server.await("[to Steve] https://shop.example/checkout/tx-");
        buyVip.run();
        server.sync(() -> null); // the deferred click has run
        assertFalse(String.join("\n", server.output()).contains("Creating"), "second click within 3 s is ignored");
    }

    @Test
    void refreshRunsQueuePassOnMainThreadAndConfirms() throws Exception {
        boot(STORE, true);
        server.console("store refresh");
        server.await("Loaded 4 packages in 2 categories, and checked the queue.");
        // The host refuses a dispatch off the main thread, which the plug-in would log as "Command failed".
        server.await("[INFO] [CoreStore] Ran (unknown command) for Alex: lp user Alex parent add vip");
        server.await("Ran (unknown command) for Alex: say Thanks Alex (36532b5e-c442-3dbb-a24c-c7e55d0f979a) for buying VIP!");
        // Polls for up to 200 × 25 ms = 5 s until every run command is confirmed and the offline
        // queue is empty.
        for (int i = 0; i < 200 && (plugin.engine().getUnconfirmedCount() > 0 || !plugin.api().offlineCommands().isEmpty()); i++) {
            Thread.sleep(25);
        }
        assertTrue(plugin.api().offlineCommands().isEmpty());
        assertEquals(0, plugin.engine().getUnconfirmedCount());
    }

    @Test
    void joiningPlayerGetsQueuedCommands() throws Exception {
        boot(STORE, true);
        // The join check is switched on only after boot, so only this join triggers it.
        plugin.getConfig().set("check-on-join", true);
        server.console("join Steve");
        server.await("Ran (unknown command) for Steve: give Steve tripwire_hook 3");
        server.await("Ran (unknown command) for Steve: crate give 5627dd98-e6be-3c21-b8a8-e92344183641 vote 3");
    }

    @Test
    void unlinkedServerAnswersBuyWithNotLinked() throws Exception {
        boot(STORE, false);
        server.console("join Steve");
        server.console("as Steve buy");
        server.await("[to Steve] [CoreStore] The store isn't set up on this server yet.");
    }
}
