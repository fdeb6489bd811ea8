/*
 * Runs the BungeeCord proxy class stub.bungee.Main in a child JVM with the plug-in packed as a jar
 * in its plugins folder. It feeds console lines through the process's stdin and collects stdout
 * into out from a reader thread. start writes the store data, the server permissions and
 * config.properties as asked, then waits for the enable line and, when the key is set, for the
 * link line. await and waitFor poll out for up to 20 seconds. The tests cover /buy registration,
 * the console-only corestore command, queue passes, the join check and the clickable buy and
 * checkout lines.
 */
package io.galtenex.corestore.proxy.bungee;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import io.galtenex.corestore.api.ApiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.spi.ToolProvider;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.store.StoreApiServer;

/**
 * CoreStoreBungee in the BungeeCord stand-in (own process: the real PluginManager only enables a
 * plug-in its jar's loader defined, so the class path lacks this module's classes).
 */
class BungeeProxyTest {

    /**
     * The store accepts this key: start waits for the link line whenever the settings contain it,
     * and the queue test queries the store with it.
     */
    private static final String KEY = "cs_corestoreStandInKey0123456789abcdefghijk";
    private static final String LINKED = "secret=" + KEY + "\nbuy-command=true\n";
    private static final Path DATA = Path.of("../stubs/store-api/store.json");

    @TempDir Path dir;
    /**
     * The reader thread appends while tests scan the list, hence a copy-on-write list.
     */
    private final List<String> out = new CopyOnWriteArrayList<>();
    private StoreApiServer store;
    private Process proxy;
    private Writer console;

    @AfterEach
    void end() {
        // destroyForcibly ends proxies that a test left running as well as ones already stopped.
        proxy.destroyForcibly();
        store.stop();
    }

    @Test
    void enablesFromBungeeYmlAndRegistersBuyOnlyWhenAsked() throws Exception {
        // The first start writes the store, permissions and jar; the second passes null data,
        // reusing them and writing only the config.
        start(Files.readString(DATA), null);
        // "stop" ends the proxy process, which waitFor below must see exit within 20 seconds
        // before the restart.
        send("join Steve", "as Steve buy", "csproxy", "stop");
        await(1, "[Steve] unknown command: buy");
        await(1, "[to CONSOLE] [CoreStore] Not linked.");
        assertTrue(proxy.waitFor(20, TimeUnit.SECONDS));
        // With buy-command=true but no secret, buy, shop and donate each answer "not set up", so
        // three copies are awaited.
        start(null, "buy-command=true\n");
        send("join Steve", "as Steve buy", "as Steve shop", "as Steve donate");
        await(3, "[to Steve] [CoreStore] The store isn't set up yet.");
    }

    @Test
    void corestoreIsForTheConsoleAndNamesThePlatformWithoutBuild() throws Exception {
        start(Files.readString(DATA), LINKED);
        // Steve's corestore is refused for lack of permission, while the console's copy prints the
        // info.
        send("join Steve", "as Steve corestore info", "corestore info");
        await(1, "[to Steve] You do not have permission to execute this command!");
        // The info line names the proxy platform and its version with no build number after it.
        assertTrue(await(1, "Server: Lobby #7").endsWith("CoreStore Proxy 1.0.0 on BungeeCord (stand-in) 1.21"));
    }

    @Test
    void queuePassRunsCommandsAsTheConsoleAndConfirmsThem() throws Exception {
        // The first offline command is rewritten to "csproxy info", so running it shows the
        // plug-in's own command executed as the console.
        start(Files.readString(DATA).replace("lp user {name} parent add vip", "csproxy info"), LINKED);
        send("corestore refresh");
        await(1, "[INFO] [CoreStore] Ran for Alex: csproxy info");
        await(1, "[to CONSOLE] [CoreStore] Store: Galtenex Test Store");
        // A command the proxy doesn't know is still logged as run, and the offline queue ends
        // empty, checked through a separate ApiClient.
        await(1, "Ran (unknown command) for Alex: say Thanks Alex (36532b5e-c442-3dbb-a24c-c7e55d0f979a)");
        waitFor(() -> new ApiClient(store.url(), KEY, "t", "1").offlineCommands().isEmpty());
    }

    @Test
    void joiningPlayerGetsTheirCommands() throws Exception {
        start(Files.readString(DATA), LINKED);
        // After the first pass (5 s after linking) only the join check can deliver within a minute.
        waitFor(() -> {
            send("corestore info");
            return out.stream().anyMatch(l -> l.endsWith("s ago"));
        });
        send("join Steve");
        // Steve's online give command reaches him only through the check made when he joins.
        await(1, "Ran (unknown command) for Steve: give Steve tripwire_hook 3");
    }

    @Test
    void buyLineClickBuysAndCheckoutLineOpensTheUrl() throws Exception {
        start(Files.readString(DATA), LINKED);
        send("join Steve", "as Steve buy");
        String line = await(1, "VIP - $4.99 [Buy] {show_text Click to get a checkout link} {run_command ");
        // The click's command is cut from after "{run_command " (13 characters) up to the closing
        // brace and replayed as Steve.
        send("as Steve " + line.substring(line.indexOf("{run_command ") + 13, line.length() - 1));
        await(1, "[to Steve] [CoreStore] Click here to pay for VIP ($4.99) {show_text Opens the checkout in your"
                + " browser} {open_url https://shop.example/checkout/tx-1000}");
        await(1, "[to Steve] https://shop.example/checkout/tx-1000");
    }

    /** Starts the store (given data: and the plug-in jar) and the proxy with these settings. */
    private void start(String data, String settings) throws Exception {
        // The plug-in module's classes folder, packed into the jar below.
        Path classes = Path.of(CoreStoreBungee.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (data != null) {
            Files.writeString(dir.resolve("store.json"), data);
            store = new StoreApiServer(0, dir.resolve("store.json"));
            store.start();
            // Grants corestore.buy to the default group so joined players may run buy.
            Files.writeString(dir.resolve("config.yml"), "permissions:\n  default:\n  - corestore.buy\n");
            Files.createDirectories(dir.resolve("plugins/CoreStore"));
            // The JDK jar tool packs the whole classes folder into plugins/CoreStore.jar.
            ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf",
                    dir.resolve("plugins/CoreStore.jar").toString(), "-C", classes.toString(), ".");
        }
        if (settings != null) {
            // The api-url comes from the store started with the data, so settings without data
            // need a store from an earlier start.
            Files.writeString(dir.resolve("plugins/CoreStore/config.properties"), "api-url=" + store.url() + "\n" + settings);
        }
        // Drops every class path entry whose parent folder matches that of the classes folder, so
        // the child JVM sees the plug-in only through its jar.
        String cp = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(e -> !classes.getParent().equals(Path.of(e).getParent())).collect(Collectors.joining(File.pathSeparator));
        // Clearing out keeps awaits for the new process from matching lines printed by the
        // previous one.
        out.clear();
        proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
                "stub.bungee.Main").directory(dir.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(proxy.getOutputStream());
        BufferedReader in = new BufferedReader(new InputStreamReader(proxy.getInputStream()));
        // Reads until the process closes its output; lines from the merged stdout and stderr go
        // into out.
        new Thread(() -> in.lines().forEach(out::add)).start();
        await(1, "[INFO] Enabled plugin CoreStore version 1.0.0");
        // Only settings carrying KEY produce a link line, so other starts return right after the
        // enable line.
        if (settings != null && settings.contains(KEY)) await(1, "[INFO] [CoreStore] Linked to store");
    }

    private void send(String... lines) throws Exception {
        for (String l : lines) console.write(l + "\n");
        console.flush();
    }

    private String await(int n, String text) throws Exception {
        // Needs at least n matching lines, so a repeated message can be awaited by its count;
        // returns the last match.
        waitFor(() -> out.stream().filter(l -> l.contains(text)).count() >= n);
        return out.stream().filter(l -> l.contains(text)).reduce((a, b) -> b).get();
    }

    private void waitFor(Callable<Boolean> check) throws Exception {
        // Re-checks every 50 ms and fails after 20 seconds, printing everything the proxy wrote.
        for (long end = System.currentTimeMillis() + 20_000; !check.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out; the proxy printed:\n" + String.join("\n", out));
        }
    }
}
