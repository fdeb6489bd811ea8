/*
 * Runs CoreStoreVelocity inside the in-process Proxy from stub.velocity, sending console lines
 * with proxy.line and collecting every printed line in out. Before each test the store serves the
 * shared store.json plus a Gems category of 41 packages. boot writes config.properties when given
 * lines and starts a new proxy; linked boots with api-url, buy-command=true and
 * check-on-join=false and then links with the secret. upTo reads out from the cursor seen, which
 * only moves forward, so each expected line must appear after the one matched before it. The tests
 * cover the default config, linking, info, refresh, tab completion, the /buy list and checkout,
 * queue passes and the join check.
 */
package io.galtenex.corestore.proxy.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.galtenex.corestore.api.ApiClient;
import io.galtenex.corestore.api.Models;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.store.StoreApiServer;
import stub.velocity.Proxy;

/** The proxy jobs of CoreStoreVelocity, booted by the Velocity stand-in against the store stand-in. */
class VelocityProxyTest {

    private static final String STEVE_UUID = "5627dd98-e6be-3c21-b8a8-e92344183641";

    @TempDir
    Path dir;
    private StoreApiServer store;
    private Proxy proxy;
    private final List<String> out = new CopyOnWriteArrayList<>();
    /**
     * Index into out of the first line not yet consumed by upTo.
     */
    private int seen;

    @BeforeEach
    void startStore() throws Exception {
        // The shipped data plus 41 packages (ids 501-541); the store refuses to sell 541 (max_quantity 0).
        JsonObject data = JsonParser.parseString(Files.readString(Path.of("../stubs/store-api/store.json"))).getAsJsonObject();
        JsonArray pkgs = new JsonArray();
        for (int i = 1; i <= 41; i++) {
            // Gem i gets id 500 + i, price 1, quantity allowed and a maximum of 5, except Gem 41,
            // whose maximum is 0.
            pkgs.add(JsonParser.parseString("{\"id\":" + (500 + i) + ",\"name\":\"Gem " + i + "\",\"price\":1,"
                    + "\"original_price\":1,\"allow_quantity\":true,\"max_quantity\":" + (i == 41 ? 0 : 5) + "}"));
        }
        JsonObject gems = JsonParser.parseString("{\"id\":5,\"name\":\"Gems\"}").getAsJsonObject();
        gems.add("packages", pkgs);
        // Gems is added after the shipped categories, so it is listed last by /buy.
        data.getAsJsonArray("categories").add(gems);
        Files.writeString(dir.resolve("store.json"), data.toString());
        store = new StoreApiServer(0, dir.resolve("store.json"));
        store.start();
    }

    @AfterEach
    void stop() {
        if (proxy != null) proxy.stop();
        store.stop();
    }

    /** A new proxy over dir with the plug-in from the classes folder; config lines, if any, are written first. */
    private void boot(String... config) throws Exception {
        // The previous proxy is stopped first, so a test can reboot over the same dir with the
        // plug-in's written files kept.
        if (proxy != null) proxy.stop();
        if (config.length > 0) {
            Files.createDirectories(config().getParent());
            // Lines are joined with line breaks and the file ends with one.
            Files.writeString(config(), String.join("\n", config) + "\n");
        }
        proxy = new Proxy(dir, out::add);
        // load must report that the plug-in was accepted before the proxy starts.
        assertTrue(proxy.load(Path.of(CoreStoreVelocity.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
        proxy.start();
    }

    private void linked(String... config) throws Exception {
        // The three link defaults come first and any extra lines follow them.
        boot(Stream.concat(Stream.of("api-url=" + store.url(), "buy-command=true", "check-on-join=false"), Stream.of(config)).toArray(String[]::new));
        proxy.line("corestore secret " + store.secret());
        // Waits for the link reply so the test starts from a linked plug-in.
        line("Linked to");
    }

    private Path config() {
        return dir.resolve("plugins/corestore/config.properties");
    }

    /** The printed lines from the cursor up to the first containing text (waits up to 15 s); moves the cursor past it. */
    private List<String> upTo(String text) throws InterruptedException {
        // Polls every 20 ms for 15 seconds, rescanning from the cursor each time as the reader
        // adds lines.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (int i = seen; i < out.size(); i++) {
                if (out.get(i).contains(text)) {
                    List<String> lines = new ArrayList<>(out.subList(seen, i + 1));
                    seen = i + 1;
                    return lines;
                }
            }
        }
        // fail throws, so on timeout nothing is returned, and the message shows the unread lines.
        return fail("no line with \"" + text + "\" in " + out.subList(seen, out.size()));
    }

    private String line(String text) throws InterruptedException {
        List<String> lines = upTo(text);
        // The matching line is the last one upTo returned.
        return lines.get(lines.size() - 1);
    }

    @Test
    void enableWritesDefaultsAndRegistersBuyOnlyWhenAsked() throws Exception {
        boot();
        String cfg = Files.readString(config());
        // A first start writes defaults with an empty secret and buy-command=false, each on its
        // own line.
        assertTrue(cfg.contains("\nsecret=\n") && cfg.contains("\nbuy-command=false\n"), cfg);
        proxy.line("buy");
        // Without buy-command the proxy has no buy, but the csproxy alias of corestore answers.
        line("[console] unknown command: buy");
        proxy.line("csproxy");
        line("[to CONSOLE] [CoreStore] Not linked.");

        // With a key and buy-command=true, the next start links by itself and registers /buy's aliases.
        Files.writeString(config(), cfg.replace("secret=\n", "secret=" + store.secret() + "\n")
                .replace("https://store-api.example", store.url()).replace("buy-command=false", "buy-command=true")
                .replace("check-on-join=true", "check-on-join=false"));
        boot();
        String info;
        int tries = 0;
        do { // linking runs on the queue thread
            Thread.sleep(50);
            proxy.line("corestore info");
            info = line("[to CONSOLE] [CoreStore] ");
        } while (!info.contains("Store: ") && ++tries < 200);
        proxy.line("join Steve");
        // donate is one of /buy's aliases and opens the same shop header.
        proxy.line("as Steve donate");
        line("[to Steve] [CoreStore] Galtenex Test Store · open the web store");
    }

    @Test
    void secretLinksOrSaysWhyNot() throws Exception {
        boot("api-url=" + store.url(), "check-on-join=false");
        proxy.line("corestore secret");
        // With no key the command prints its usage.
        line("[to CONSOLE] [CoreStore] Usage: corestore secret <key>");
        proxy.line("corestore secret nope");
        // A key without the cs_ prefix is rejected before the store is asked.
        line("[to CONSOLE] [CoreStore] That doesn't look like a CoreStore key (it starts with cs_).");
        proxy.line("corestore secret cs_" + "x".repeat(40));
        // A well-formed unknown key is refused with the store's message.
        line("[to CONSOLE] [CoreStore] Invalid secret key.");
        proxy.line("join Steve");
        proxy.line("as Steve corestore secret " + store.secret());
        line("[Steve] no permission: corestore secret");
        // A player without permission is refused, and the config still lacks the key.
        assertFalse(Files.readString(config()).contains(store.secret()));

        proxy.line("corestore secret " + store.secret());
        line("[to CONSOLE] [CoreStore] Linked to Galtenex Test Store as server Lobby.");
        // A successful link saves the secret into config.properties.
        assertTrue(Files.readString(config()).contains("secret=" + store.secret() + "\n"));
    }

    @Test
    void infoBeforeAndAfterLinking() throws Exception {
        boot("api-url=" + store.url());
        proxy.line("corestore info");
        line("[to CONSOLE] [CoreStore] Not linked. Run corestore secret <key>.");
        proxy.line("corestore secret " + store.secret());
        line("Linked to");
        proxy.line("corestore");
        // upTo returns both lines in order, so no other line may be printed between them.
        assertEquals(List.of("[to CONSOLE] [CoreStore] Store: Galtenex Test Store (https://shop.example)",
                "[to CONSOLE] [CoreStore] Server: Lobby #7 · CoreStore Proxy 1.0.0 on Velocity stand-in 1.0.0"),
                upTo("Server: "));
        line("[to CONSOLE] [CoreStore] Last queue check: ");
        // buy-command stays false by default, which info reports.
        line("[to CONSOLE] [CoreStore] /buy on the proxy: off (buy-command=false)");
    }

    @Test
    void refreshReloadsTheListing() throws Exception {
        boot("api-url=" + store.url());
        proxy.line("corestore refresh");
        line("[to CONSOLE] [CoreStore] Not linked.");
        proxy.line("corestore secret " + store.secret());
        line("Linked to");
        proxy.line("corestore refresh");
        // 45 packages: the 4 shipped ones plus the 41 gems.
        line("[to CONSOLE] [CoreStore] Loaded 45 packages and checked the queue.");
    }

    @Test
    void tabCompletesTheSubcommands() throws Exception {
        boot();
        proxy.line("tab corestore ");
        // The subcommands are offered in order; the prefix RE matches refresh, and nothing is
        // offered after secret.
        assertEquals("[tab] secret, info, refresh", line("[tab]"));
        proxy.line("tab csproxy RE");
        assertEquals("[tab] refresh", line("[tab]"));
        proxy.line("tab corestore secret ");
        assertEquals("[tab] ", line("[tab]"));
    }

    @Test
    void buyListsTheShopUpTo40Packages() throws Exception {
        linked();
        proxy.line("buy");
        // The console is refused because only players can buy.
        line("[to CONSOLE] Only players can buy.");
        proxy.line("join Steve");
        proxy.line("as Steve buy");
        // Collects Steve's whole shop reply, from the header through the trailer line.
        List<String> shop = upTo("[to Steve] ... and more on the web store.");
        assertTrue(shop.contains("[to Steve] [CoreStore] Galtenex Test Store · open the web store"
                + " {show_text https://shop.example} {open_url https://shop.example}"), shop.toString());
        assertTrue(shop.contains("[to Steve] Crates"), shop.toString());
        assertTrue(shop.contains("[to Steve]  • VIP - $4.99 [Buy] {show_text Click to get a checkout link} {run_command /buy 11}"));
        assertTrue(shop.contains("[to Steve]  • Starter Kit - Free [Buy] {show_text Click to get a checkout link} {run_command /buy 22}"));
        // Exactly 40 of the 45 packages get a Buy line: the 4 shipped ones and Gems 1 to 36.
        assertEquals(40, shop.stream().filter(l -> l.contains("[Buy]")).count());
        // The trailer is the last line, so the line before it is the fortieth package, Gem 36.
        assertTrue(shop.get(shop.size() - 2).contains("Gem 36 "), shop.toString());
    }

    @Test
    void buyIdGivesTheCheckoutLinkOrSaysWhyNot() throws Exception {
        linked();
        proxy.line("join Steve");
        proxy.line("as Steve buy vip");
        // A non-numeric argument gets the usage hint.
        line("[to Steve] [CoreStore] Use /buy and click a package.");
        proxy.line("as Steve buy 999");
        // An unknown id is refused.
        line("[to Steve] [CoreStore] That package isn't available.");
        proxy.line("as Steve buy 11");
        line("[to Steve] [CoreStore] Click here to pay for VIP ($4.99) {show_text Opens the checkout in your browser}"
                + " {open_url https://shop.example/checkout/tx-1000}");
        line("[to Steve] https://shop.example/checkout/tx-1000");
        // A second try within 3 s gets no reply at all.
        proxy.line("as Steve buy 12");
        proxy.line("as Steve buy 999");
        // Up to the reply for 999, no line names MVP, so buy 12 got no answer.
        assertTrue(upTo("isn't available").stream().noneMatch(l -> l.contains("MVP")), out.toString());
        proxy.line("join Alex");
        proxy.line("as Alex buy 541");
        // Alex's first try goes through to the store, which refuses Gem 41 with the range from its
        // maximum of 0.
        line("[to Alex] [CoreStore] Quantity must be between 1 and 0.");
    }

    @Test
    void queuePassRunsCommandsAsTheConsoleAndConfirmsThem() throws Exception {
        linked();
        proxy.line("join Steve");
        proxy.line("corestore refresh");
        // Commands run as the proxy console; unknown ones are printed in queue order with their
        // placeholders filled.
        line("[console] unknown command: lp user Alex parent add vip");
        line("[console] unknown command: say Thanks Alex (36532b5e-c442-3dbb-a24c-c7e55d0f979a) for buying VIP!");
        line("[console] unknown command: give Steve tripwire_hook 3");
        line("[console] unknown command: crate give " + STEVE_UUID + " vote 3");
        // Stopping waits for the pass, which confirms the ids and empties the pending file.
        proxy.stop();
        // The pending file is empty and the store's queue holds neither offline nor player
        // commands.
        assertEquals("", Files.readString(dir.resolve("plugins/corestore/executed-pending.txt")));
        Models.Queue q = new ApiClient(store.url(), store.secret(), "test", "1.0.0").queue();
        assertFalse(q.hasOfflineCommands());
        assertTrue(q.players().isEmpty());
    }

    @Test
    void joiningPlayerGetsHisCommands() throws Exception {
        // check-on-join=true is given after the default false line.
        linked("check-on-join=true");
        // The first timed pass (5 s after linking) runs Alex's offline commands; Steve's wait, he is away.
        line("[console] unknown command: say Thanks Alex");
        proxy.line("join Steve");
        // Steve's online commands arrive once he joins, with his name and uuid filled in.
        line("[console] unknown command: give Steve tripwire_hook 3");
        line("[console] unknown command: crate give " + STEVE_UUID + " vote 3");
    }
}
