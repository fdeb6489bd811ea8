/*
 * Runs ApiClient against a StoreApiServer loaded from the shared store.json and checks that each
 * endpoint's reply maps into the Models records. It also checks that failures surface as
 * ApiException carrying a status and a message. A fresh store and client are made before each
 * test, and the store is stopped after. The failure cases are an unknown key (401), a redirect
 * (302) and a closed port, which reports status 0.
 */
package io.galtenex.corestore.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.store.StoreApiServer;

class ApiClientTest {

    /**
     * The queue's first player must carry this uuid, and the online-command lookup uses it.
     */
    private static final UUID STEVE = UUID.fromString("5627dd98-e6be-3c21-b8a8-e92344183641");
    private StoreApiServer store;
    private ApiClient api;

    @BeforeEach
    void start() throws Exception {
        store = new StoreApiServer(0, Path.of("../stubs/store-api/store.json"));
        store.start();
        // This client's base URL ends in a slash; the unknown-key client below has none, and both
        // reach the store's endpoints.
        api = new ApiClient(store.url() + "/", store.secret(), "test", "1.0.0");
    }

    @AfterEach
    void stop() {
        store.stop();
    }

    @Test
    void repliesMapIntoModels() throws Exception {
        Models.StoreInfo i = api.information();
        // All fields are joined with | into one string, so a failing check prints every value
        // together.
        assertEquals("Galtenex Test Store|USD|https://shop.example|true|true|7|Lobby|60", i.name() + "|" + i.currency()
                + "|" + i.url() + "|" + i.online() + "|" + i.acceptingPayments() + "|" + i.serverId() + "|"
                + i.serverName() + "|" + i.pollSeconds());

        Models.Listing l = api.listing();
        assertEquals(2, l.categories().size());
        // packageCount spans both categories: 4 packages across the 2 categories.
        assertEquals(4, l.packageCount());
        Models.Package vip = l.categories().get(0).packages().get(0);
        // VIP has price 4.99 against an original 9.99, a 50 percent sale, quantity off and a
        // maximum of 1.
        assertEquals("VIP 4.99 9.99 50% false/1", vip.name() + " " + vip.price() + " " + vip.originalPrice() + " "
                + vip.salePercent() + "% " + vip.allowQuantity() + "/" + vip.maxQuantity());
        assertEquals("head:Steve", l.categories().get(0).packages().get(1).icon());

        Models.Queue q = api.queue();
        assertEquals(60, q.nextCheck());
        assertTrue(q.hasOfflineCommands());
        assertEquals(STEVE.toString(), q.players().get(0).uuid());
        Models.QueuedCommand off = api.offlineCommands().get(0);
        // Offline command 101 keeps the {name} placeholder unfilled, carries the stored player
        // name Alex and has requireOnline false.
        assertEquals("101 lp user {name} parent add vip Alex false", off.id() + " " + off.command() + " "
                + off.playerName() + " " + off.requireOnline());
        List<Models.QueuedCommand> on = api.onlineCommands("Steve", STEVE);
        assertEquals(2, on.size());
        assertTrue(on.get(0).requireOnline());

        Models.Checkout c = api.checkout(21, 3, "Steve", STEVE);
        assertEquals(4.5, c.total());
        assertEquals("USD", c.currency());
        // The checkout URL must end with the transaction id carried in the same reply.
        assertEquals("https://shop.example/checkout/" + c.transaction(), c.url());
    }

    @Test
    void failuresCarryStatusAndMessage() throws Exception {
        // A key that has the right shape but is unknown makes the store answer 401, and its
        // message is passed through unchanged.
        ApiException e = assertThrows(ApiException.class,
                () -> new ApiClient(store.url(), "cs_" + "x".repeat(40), "test", "1").queue());
        assertEquals(401, e.getStatus());
        assertEquals("Invalid secret key.", e.getMessage());

        // A loopback server on a free port answers every path with a 302, which the client must
        // report as an error with an api-url hint rather than as data.
        HttpServer moved = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        moved.createContext("/", x -> {
            x.getResponseHeaders().set("Location", "https://elsewhere.example/");
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        moved.start();
        try {
            e = assertThrows(ApiException.class, () -> new ApiClient("http://127.0.0.1:"
                    + moved.getAddress().getPort(), store.secret(), "test", "1").information());
            assertEquals(302, e.getStatus());
            assertTrue(e.getMessage().endsWith("(check api-url)"), e.getMessage());
        } finally {
            moved.stop(0);
        }

        store.stop(); // nothing listens on its port any more
        // With nothing listening, the connection itself fails, so the exception has no HTTP reply
        // and its status is 0.
        e = assertThrows(ApiException.class, () -> api.information());
        assertEquals(0, e.getStatus());
        assertTrue(e.getMessage().startsWith("Can't reach CoreStore"), e.getMessage());
    }
}
