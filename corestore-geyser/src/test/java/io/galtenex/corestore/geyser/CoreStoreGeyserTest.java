/*
 * Boots the Geyser plug-in in a StubServer against a StoreApiServer and drives a player named
 * .Bedrock through console commands, passing only when the expected lines are printed. Each test
 * calls boot first. boot starts the store, loads Floodgate only when asked, waits for the matching
 * Floodgate log line, points the plug-in at the store, links it with the store secret and stops
 * its engine. Only then do .Bedrock join and run buy. The tests answer forms by button index with
 * "form .Bedrock n" and check that Java players, and all players when Floodgate is absent, get the
 * chest menu instead.
 */
package io.galtenex.corestore.geyser;

import java.nio.file.Path;

import org.geysermc.floodgate.api.FloodgateApi;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.bukkit.StubServer;
import stub.store.StoreApiServer;

/** The Geyser edition booted by the Bukkit stand-in, with or without the Floodgate stand-in plug-in. */
class CoreStoreGeyserTest {

    @TempDir Path dir;
    StoreApiServer store;
    StubServer server;

    /** Enables floodgate (when asked) and CoreStore, links to the store stand-in and joins {@code .Bedrock}. */
    void boot(boolean floodgate) throws Exception {
        store = new StoreApiServer(0, Path.of("../stubs/store-api/store.json"));
        store.start();
        server = new StubServer(dir);
        // Floodgate is loaded ahead of CoreStore, and the await below expects the found or
        // not-installed line that matches this choice.
        if (floodgate) server.load(source(FloodgateApi.class));
        CoreStoreGeyser plugin = (CoreStoreGeyser) server.load(source(CoreStoreGeyser.class));
        server.await(floodgate ? "[INFO] [CoreStore] Floodgate found" : "[WARN] [CoreStore] Floodgate isn't installed");
        // The settings are changed on the live config before the secret command links the plug-in;
        // check-on-join is off, so the joins below only open menus.
        plugin.getConfig().set("api-url", store.url());
        plugin.getConfig().set("check-on-join", false);
        server.console("store secret " + store.secret());
        server.await("Players can use /buy now.");
        // Stopping the engine after the link message keeps timed queue passes out of the menu flow
        // under test.
        plugin.engine().stop();
        server.console("join .Bedrock");
        // Every test therefore starts with .Bedrock's first buy screen open: the category form
        // with Floodgate, the chest without it.
        server.console("as .Bedrock buy");
    }

    /**
     * Resolves the jar or classes folder the class was loaded from, which is the path server.load
     * expects.
     */
    static Path source(Class<?> c) throws Exception {
        return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @AfterEach
    void stop() {
        // Both fields are null-checked because boot runs inside each test and may fail before
        // assigning them.
        if (server != null) server.stop();
        if (store != null) store.stop();
    }

    @Test
    void bedrockBuyGoesThroughFormsToCheckoutFormWhileJavaKeepsChest() throws Exception {
        boot(true);
        server.await("  [1] Crates | 2 packages");
        // Button 0 opens the first category, whose form lists two packages at 0 and 1, so Back
        // sits at index 2.
        server.console("form .Bedrock 0");
        server.await("  [2] « Back");
        // Button 0 here picks VIP, whose form shows the sale price against the old one and puts
        // Back at index 1.
        server.console("form .Bedrock 0");
        server.await("[form to .Bedrock] VIP");
        server.await("  $4.99  (was $9.99)");
        server.await("  [1] « Back");
        // Button 0 on the VIP form is the buy choice, which creates the checkout.
        server.console("form .Bedrock 0");
        server.await("[to .Bedrock] [CoreStore] Your checkout link for VIP is open on screen.");
        // The order id is cut from the text after "Order: " and must reappear as the end of the
        // payment link.
        String order = server.await("  Order: tx-").trim().substring("Order: ".length());
        server.await("  Payment link (tap, select all, copy): [https://shop.example/checkout/" + order + "]");
        // A Java player on the same server still gets the 9-slot chest from buy.
        server.console("join Steve");
        server.console("as Steve buy");
        server.await("[inventory to Steve] Store (9 slots)");
    }

    @Test
    void backReturnsFromConfirmToPackagesAndFromPackagesToCategories() throws Exception {
        boot(true);
        server.console("form .Bedrock 1");
        server.await("[form to .Bedrock] Crates");
        server.console("form .Bedrock 1");
        server.await("[form to .Bedrock] Starter Kit");
        // On Starter Kit's form index 1 is Back, which returns to the Crates package form, where
        // Back is index 2.
        server.console("form .Bedrock 1");
        server.await("  [2] « Back");
        // Index 2 leaves the packages for the category form, recognised by its first entry.
        server.console("form .Bedrock 2");
        server.await("  [0] Ranks | 2 packages");
    }

    @Test
    void withoutFloodgateBedrockPlayersGetChestMenu() throws Exception {
        // Without Floodgate, boot waits for the not-installed warning, and the buy that .Bedrock
        // ran during boot opens the chest.
        boot(false);
        server.await("[inventory to .Bedrock] Store (9 slots)");
    }
}
