/*
 * Loads settings from config.properties, builds an ApiClient from them, and serves as the Host for
 * its own QueueEngine. On first start the file is written from DEFAULTS, then read into an
 * in-memory Properties that setConfig keeps in step with the file. connect checks the key and
 * then, on the engine's thread, fetches the store info and listing before starting the queue loop
 * at the store's poll interval. The admin command sets the key, reports status or reloads the
 * listing. /buy prints the cached listing as clickable lines, and a click calls /buy again with a
 * package id to get a checkout link.
 */
package io.galtenex.corestore.proxy;

import io.galtenex.corestore.api.ApiClient;
import io.galtenex.corestore.api.ApiException;
import io.galtenex.corestore.api.Models;
import io.galtenex.corestore.core.Host;
import io.galtenex.corestore.core.QueueEngine;
import io.galtenex.corestore.core.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * All the platform-independent proxy behaviour: linking, the {@code corestore} admin
 * command, the chat [Buy] shop, and the queue engine. Platform subclasses supply the
 * remaining {@link Host} bits and call these.
 */
public abstract class ProxyCore implements Host {

    /**
     * Written verbatim only when config.properties is missing; Properties.load skips the '#'
     * lines. The defaults that bool() falls back to are passed separately, so they must be kept
     * equal to the values here.
     */
    private static final String[] DEFAULTS = {
            "# CoreStore proxy settings. Link this proxy with:  corestore secret <key>",
            "# (copy the key from your store's dashboard -> Servers & plugin; add the proxy as its own server)",
            "secret=",
            "api-url=https://store-api.example",
            "# Register /buy on the proxy (chat list with [Buy] buttons). Leave false if your game servers",
            "# run CoreStore too, so their chest menu keeps working.",
            "buy-command=false",
            "check-on-join=true",
            "log-commands=true"
    };

    private final File dataFolder;
    private final Logger logger;
    private final String version;
    /**
     * In-memory view that every getter reads; only setConfig changes it at runtime.
     */
    private final Properties cfg = new Properties();
    private final QueueEngine engine;

    /**
     * Player UUID mapped to the millisecond time of their last accepted checkout request.
     */
    private final Map<UUID, Long> cooldown = new ConcurrentHashMap<>();
    /**
     * These four are written on the engine thread and read from command threads, hence volatile.
     */
    private volatile ApiClient api;
    private volatile Models.StoreInfo info;
    private volatile Models.Listing listing;
    /**
     * Millisecond time of the last successful listing load, used for the five-minute refresh in
     * buyCommand.
     */
    private volatile long listingAt;

    protected ProxyCore(File dataFolder, Logger logger, String version) {
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.version = version;
        // dataFolder and logger are assigned first because QueueEngine's constructor calls
        // dataFolder() and logger() on this object while reading its pending file.
        loadConfig();
        this.engine = new QueueEngine(this);
    }

    /** Platform name, sent with API requests and shown in the info command. */
    protected abstract String platform();

    /**
     * Null until connect runs, which QueueEngine treats as "not linked" and skips its passes.
     */
    @Override public ApiClient api() { return api; }
    @Override public Logger logger() { return logger; }
    @Override public File dataFolder() { return dataFolder; }
    @Override public boolean logCommands() { return bool("log-commands", true); }

    public QueueEngine engine() { return engine; }
    public boolean buyEnabled() { return bool("buy-command", false); }
    public boolean checkOnJoin() { return bool("check-on-join", true); }

    // ---- config ---------------------------------------------------------

    private File configFile() {
        return new File(dataFolder, "config.properties");
    }

    /**
     * If writing the defaults fails, the read below fails as well and only logs a warning, so cfg
     * stays empty and every bool() call returns its default.
     */
    private void loadConfig() {
        File f = configFile();
        if (!f.exists()) {
            dataFolder.mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
                for (String line : DEFAULTS) w.write(line + "\n");
            } catch (IOException e) {
                logger.warning("Could not write config.properties: " + e.getMessage());
            }
        }
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            cfg.load(r);
        } catch (IOException e) {
            logger.warning("Could not read config.properties: " + e.getMessage());
        }
    }

    /**
     * A missing key gives def; any other value but "true" (in any case) counts as false, so "yes"
     * or "1" turns the option off.
     */
    private boolean bool(String k, boolean def) {
        String v = cfg.getProperty(k);
        return v == null ? def : v.trim().equalsIgnoreCase("true");
    }

    /**
     * Rewrites the file line by line so comments and order are kept. Every line whose trimmed text
     * starts with "key=" is replaced, and the pair is appended if none matched. For example, "
     * secret=old" becomes "secret=new".
     */
    private void setConfig(String key, String value) {
        cfg.setProperty(key, value);
        File f = configFile();
        List<String> out = new ArrayList<>();
        boolean found = false;
        try {
            if (f.exists()) {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    if (line.trim().startsWith(key + "=")) {
                        out.add(key + "=" + value);
                        found = true;
                    } else {
                        out.add(line);
                    }
                }
            }
            if (!found) out.add(key + "=" + value);
            // Lines are joined with '\n' and a trailing newline is added, whatever line endings
            // the file had before.
            Files.write(f.toPath(), (String.join("\n", out) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warning("Could not save config.properties: " + e.getMessage());
        }
    }

    // ---- linking --------------------------------------------------------

    /** (Re)builds the client from config and starts the queue; optional feedback target. */
    public void connect(Sender reportTo) {
        // A fresh client is built on every call, so a changed secret or api-url takes effect
        // immediately.
        api = new ApiClient(cfg.getProperty("api-url", "https://store-api.example"),
                cfg.getProperty("secret", ""), platform() + " (CoreStore Proxy)", version);
        // Clearing info makes the info and /buy commands report "not linked", and stopping the
        // engine ends any loop started with an older key.
        if (!api.hasSecret()) {
            info = null;
            engine.stop();
            logger.warning("Not linked to a store yet. Run in the proxy console: corestore secret <key>");
            if (reportTo != null) reportTo.send("&b[CoreStore] &cThat doesn't look like a CoreStore key (it starts with cs_).");
            return;
        }
        // The information call blocks, so it runs on the engine thread. The loop is started only
        // after it succeeds, so the interval comes from the store, and start clamps it to 30-300
        // seconds.
        engine.async(() -> {
            try {
                Models.StoreInfo i = api.information();
                info = i;
                // A failed listing load throws into the catch below, which clears info, so it
                // counts as a failed link too.
                loadListing();
                engine.start(i.pollSeconds());
                logger.info("Linked to store \"" + i.name() + "\" as server \""
                        + i.serverName() + "\" (" + i.url() + ")");
                if (reportTo != null) reportTo.send("&b[CoreStore] &aLinked to &f" + i.name()
                        + "&a as server &f" + i.serverName() + "&a.");
            } catch (ApiException e) {
                info = null;
                engine.stop();
                logger.warning("Could not link to CoreStore: " + e.getMessage());
                if (reportTo != null) reportTo.send("&b[CoreStore] &c" + e.getMessage());
            }
        });
    }

    /**
     * listing and listingAt change together and only on success; a thrown ApiException leaves the
     * old cached listing in place.
     */
    private Models.Listing loadListing() throws ApiException {
        Models.Listing l = api.listing();
        listing = l;
        listingAt = System.currentTimeMillis();
        return l;
    }

    // ---- /corestore -----------------------------------------------------

    public void adminCommand(Sender s, String[] args) {
        // Checked before any subcommand, including the default "info".
        if (!s.hasPermission("corestore.admin")) {
            s.send("&b[CoreStore] &cYou don't have permission.");
            return;
        }
        // No arguments means "info"; Locale.ROOT keeps lowercasing independent of the server
        // locale.
        String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "secret":
                if (args.length < 2) {
                    s.send("&b[CoreStore] &7Usage: &fcorestore secret <key>");
                    return;
                }
                if (s.isPlayer()) s.send("&b[CoreStore] &eTip: set the key from the proxy console next time.");
                // The key is saved before it is checked; connect later reports success or failure
                // to this sender from the engine thread.
                setConfig("secret", args[1].trim());
                s.send("&b[CoreStore] &7Checking the key...");
                connect(s);
                break;
            case "info":
                Models.StoreInfo i = info;
                if (i == null) {
                    s.send("&b[CoreStore] &cNot linked. Run &fcorestore secret <key>&c.");
                    return;
                }
                s.send("&b[CoreStore] &fStore: &b" + i.name() + " &7(" + i.url() + ")");
                s.send("&b[CoreStore] &fServer: &b" + i.serverName() + " &7#" + i.serverId()
                        + " &8· CoreStore Proxy " + version + " on " + platform());
                // A value of 0 means no pass has finished yet. Otherwise elapsed whole seconds are
                // shown, e.g. 12,500 ms gives "12s ago".
                long last = engine.getLastRun();
                s.send("&b[CoreStore] &fLast queue check: &7"
                        + (last == 0 ? "not yet" : ((System.currentTimeMillis() - last) / 1000) + "s ago")
                        + (engine.getLastError() != null ? " &c(" + engine.getLastError() + ")" : ""));
                s.send("&b[CoreStore] &f/buy on the proxy: " + (buyEnabled() ? "&aon" : "&7off (buy-command=false)"));
                break;
            case "refresh":
                if (info == null) {
                    s.send("&b[CoreStore] &cNot linked.");
                    return;
                }
                // pollNow queues the pass behind this task on the single engine thread, so the
                // reply is sent before that queue check actually runs.
                engine.async(() -> {
                    try {
                        Models.Listing l = loadListing();
                        engine.pollNow();
                        s.send("&b[CoreStore] &aLoaded " + l.packageCount()
                                + " packages and checked the queue.");
                    } catch (ApiException e) {
                        s.send("&b[CoreStore] &c" + e.getMessage());
                    }
                });
                break;
            default:
                s.send("&b[CoreStore] &7Usage: &fcorestore <secret|info|refresh>");
        }
    }

    /**
     * Completes only the first argument, by lowercase prefix; "RE" offers "refresh".
     */
    public List<String> adminComplete(String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length <= 1) {
            for (String c : new String[]{"secret", "info", "refresh"}) {
                if (args.length == 0 || c.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(c);
            }
        }
        return out;
    }

    // ---- /buy -----------------------------------------------------------

    public void buyCommand(Sender s, String[] args) {
        if (!s.isPlayer()) {
            s.send("Only players can buy.");
            return;
        }
        Models.StoreInfo i = info;
        if (i == null) {
            s.send("&b[CoreStore] &cThe store isn't set up yet.");
            return;
        }
        // The listing is read and possibly reloaded on the engine thread, so the player's command
        // thread never waits on the API.
        engine.async(() -> {
            Models.Listing l = listing;
            try {
                // Refresh every 5 minutes so new categories/packages show up.
                if (l == null || System.currentTimeMillis() - listingAt > 300_000) l = loadListing();
            } catch (ApiException e) {
                // fall through with the cached listing, if any
            }
            // Reached only when nothing was ever cached and the reload just failed.
            if (l == null) {
                s.send("&b[CoreStore] &cSomething went wrong. Try again in a moment.");
                return;
            }
            // An argument is treated as a package id, as sent by the [Buy] click below.
            if (args.length > 0) {
                checkout(s, l, args[0]);
                return;
            }

            // Header line whose click opens the store URL instead of running a command.
            s.sendAction("&b[CoreStore] &f" + i.name() + " &7· &bopen the web store", "&7" + i.url(), null, i.url());
            int shown = 0;
            for (Models.Category c : l.categories()) {
                s.send("&3" + c.name());
                for (Models.Package pk : c.packages()) {
                    // Counts packages across all categories, not category headers; the 41st
                    // package prints the "more" line instead and ends the listing.
                    if (++shown > 40) {
                        s.send("&7... and more on the web store.");
                        return;
                    }
                    // A price of zero or below shows as "Free"; others are formatted by
                    // Text.money, e.g. 4.5 USD gives "$4.50".
                    String price = pk.price() > 0 ? Text.money(pk.price(), l.currency()) : "Free";
                    // Clicking runs "/buy <id>", which comes back through buyCommand into
                    // checkout.
                    s.sendAction(" &8• &f" + pk.name() + " &7- &a" + price + " &e[Buy]",
                            "&7Click to get a checkout link", "/buy " + pk.id(), null);
                }
            }
        });
    }

    /**
     * If two packages share an id, the last one found in category order is used.
     */
    private void checkout(Sender s, Models.Listing l, String arg) {
        int id;
        try {
            id = Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            s.send("&b[CoreStore] &7Use &f/buy&7 and click a package.");
            return;
        }
        Models.Package pk = null;
        for (Models.Category c : l.categories()) {
            for (Models.Package p : c.packages()) if (p.id() == id) pk = p;
        }
        if (pk == null) {
            s.send("&b[CoreStore] &cThat package isn't available.");
            return;
        }
        Long last = cooldown.get(s.uuid());
        // Requests within 3,000 ms of the last accepted one are dropped without a reply. The time
        // is recorded before the API call, so a failed checkout still starts the wait.
        if (last != null && System.currentTimeMillis() - last < 3000) return; // one checkout per player every few seconds
        cooldown.put(s.uuid(), System.currentTimeMillis());
        try {
            // Always asks for quantity 1 for the sender's own name and UUID.
            Models.Checkout c = api.checkout(pk.id(), 1, s.name(), s.uuid());
            s.sendAction("&b[CoreStore] &aClick here to pay for &f" + pk.name() + "&a ("
                    + Text.money(c.total(), c.currency()) + ")", "&7Opens the checkout in your browser", null, c.url());
            s.send("&8" + c.url()); // also as a plain URL
        } catch (ApiException e) {
            // Client-side (4xx) errors carry a message worth showing the player; any other status
            // gets the generic text.
            if (e.getStatus() >= 400 && e.getStatus() < 500) {
                s.send("&b[CoreStore] &c" + e.getMessage());
            } else {
                s.send("&b[CoreStore] &cSomething went wrong. Try again in a moment.");
            }
        }
    }
}
