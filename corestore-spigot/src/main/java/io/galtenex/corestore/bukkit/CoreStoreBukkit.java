/*
 * Links a Bukkit server to a CoreStore store and drives the shop from there. onEnable builds the
 * scheduler, messenger and queue engine, registers the menu listener and commands, then calls
 * connect. connect rebuilds the API client from config and, on an async thread, fetches store
 * info, warms the listing cache and starts the queue engine; if linking fails it clears info and
 * stops the engine instead. The volatile api, info, listing and listingAt fields are written from
 * async tasks and read by commands and menus. The queue engine calls back through the Host
 * methods, and dispatch runs queued console commands on the main thread. Checkout requests go out
 * async and come back on the player's thread as a clickable link.
 */
package io.galtenex.corestore.bukkit;

import io.galtenex.corestore.api.ApiClient;
import io.galtenex.corestore.api.ApiException;
import io.galtenex.corestore.api.Models;
import io.galtenex.corestore.core.Host;
import io.galtenex.corestore.core.PlayerRef;
import io.galtenex.corestore.core.QueueEngine;
import io.galtenex.corestore.core.Text;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Edition-neutral CoreStore plugin: the chest menu, checkout-link flow and queue delivery.
 * Subclasses supply a {@link Sched}, a {@link Messenger} and, optionally, an alternate
 * shop renderer.
 */
public abstract class CoreStoreBukkit extends JavaPlugin implements Host {

    /**
     * Replaced on every connect call and null until onEnable reaches connect.
     */
    private volatile ApiClient api;
    /**
     * Null while the server is not linked; BuyCommand treats null as not linked, and openShop then
     * leaves the URL blank.
     */
    private volatile Models.StoreInfo info;
    private volatile Models.Listing listing;
    /**
     * Epoch millis of the last successful loadListing; 0 until then, which, together with a null
     * listing, keeps listingStale true.
     */
    private volatile long listingAt = 0;

    /**
     * Set in onEnable and null before it, which is why onDisable and the join handler check engine
     * for null.
     */
    private QueueEngine engine;
    private Sched sched;
    private Messenger messenger;
    /**
     * Maps a player's UUID to the millis of their last accepted checkout request; startCheckout
     * uses it to drop repeat clicks within 3 seconds.
     */
    private final Map<UUID, Long> checkoutCooldown = new ConcurrentHashMap<UUID, Long>();

    /** The edition, shown in startup logs and in the platform string. */
    public abstract String edition();

    /** Build the scheduler and messenger. Called from onEnable(). */
    protected Sched createScheduler() { return new BukkitSched(this); }
    /**
     * Subclasses override these two hooks to swap in platform threading and link delivery; the
     * defaults are the classic Bukkit scheduler and SpigotMessenger.
     */
    protected Messenger createMessenger() { return new SpigotMessenger(); }

    /** Optional alternate shop renderer; returns true if it opened the shop itself. */
    protected boolean openCustomShop(Player p, Models.Listing l) { return false; }

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the getConfig lookups below find
        // the expected keys.
        saveDefaultConfig();

        // Created first because the listener, commands and connect all reach the scheduler through
        // this instance.
        sched = createScheduler();
        messenger = createMessenger();
        // Must exist before connect, which calls engine.start or engine.stop without a null check.
        engine = new QueueEngine(this);

        getServer().getPluginManager().registerEvents(new MenuListener(this), this);

        // getCommand returns null when the command is missing from plugin.yml, so that
        // registration is skipped instead of throwing.
        PluginCommand buy = getCommand("buy");
        if (buy != null) buy.setExecutor(new BuyCommand(this));
        PluginCommand store = getCommand("store");
        if (store != null) {
            StoreCommand sc = new StoreCommand(this);
            store.setExecutor(sc);
            store.setTabCompleter(sc);
        }

        getLogger().info("CoreStore " + edition() + " " + getDescription().getVersion()
                + " on " + platform());
        // No sender to report to, so only the log hears how linking went.
        connect(null);
    }

    @Override
    public void onDisable() {
        // engine is still null if onEnable failed before creating it.
        if (engine != null) engine.shutdown();
    }

    /* --------------------------------------------------------------- Host -- */

    @Override public ApiClient api() { return api; }
    @Override public Logger logger() { return getLogger(); }
    @Override public File dataFolder() { return getDataFolder(); }
    /**
     * Read again for every dispatched command and defaults to true when the key is absent.
     */
    @Override public boolean logCommands() { return getConfig().getBoolean("log-commands", true); }

    /**
     * Looks the player up by UUID first and falls back to the exact name. A malformed UUID string
     * is swallowed, so uuid "abc" with name "Steve" ends in getPlayerExact("Steve"). Returns null
     * when neither matches.
     */
    @Override
    public PlayerRef findOnline(String name, String uuid) {
        Player p = null;
        if (uuid != null) {
            try { p = Bukkit.getPlayer(UUID.fromString(uuid)); } catch (IllegalArgumentException ignored) { }
        }
        if (p == null && name != null) {
            p = Bukkit.getPlayerExact(name);
        }
        return p == null ? null : ref(p);
    }

    /**
     * Blocks the calling thread until the batch has run on the main thread. Commands that require
     * the player online are skipped and left out of the result when the player is absent. Every
     * other command's id is returned, even if dispatchCommand found no such command or threw, so
     * failures still count as handled.
     */
    @Override
    public List<Integer> dispatch(final List<Models.QueuedCommand> commands, final PlayerRef online) throws Exception {
        return sched.callSync(new Callable<List<Integer>>() {
            @Override public List<Integer> call() {
                List<Integer> ran = new ArrayList<Integer>();
                for (Models.QueuedCommand c : commands) {
                    if (c.requireOnline() && (online == null || !online.isOnline())) continue;
                    // online may be null here for commands that don't require the player.
                    String cmd = Text.fill(c.command(), c, online);
                    try {
                        // Runs with console permissions; ok is false when no command matched.
                        boolean ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                        if (logCommands()) {
                            getLogger().info("Ran " + (ok ? "" : "(unknown command) ")
                                    + "for " + c.playerName() + ": " + cmd);
                        }
                    } catch (RuntimeException e) {
                        getLogger().log(Level.WARNING, "Command failed for " + c.playerName() + ": " + cmd, e);
                    }
                    ran.add(c.id());
                }
                return ran;
            }
        });
    }

    /* ----------------------------------------------------------------- API -- */

    public static PlayerRef ref(final Player p) {
        // Each accessor reads the live Player at call time, so isOnline reflects the current state
        // rather than a snapshot.
        return new PlayerRef() {
            @Override public String name() { return p.getName(); }
            @Override public UUID uuid() { return p.getUniqueId(); }
            @Override public boolean isOnline() { return p.isOnline(); }
        };
    }

    public Models.StoreInfo info() { return info; }
    public Models.Listing listing() { return listing; }
    public QueueEngine engine() { return engine; }
    public Sched sched() { return sched; }

    /**
     * Strips the snapshot suffix: a Bukkit version of X-R0.1-SNAPSHOT is reported as X, followed
     * by the edition in parentheses.
     */
    protected String platform() {
        return Bukkit.getName() + " " + Bukkit.getBukkitVersion()
                .replace("-R0.1-SNAPSHOT", "") + " (CoreStore " + edition() + ")";
    }

    /* --------------------------------------------------------------- Linking */

    /** Load config and re-link to the store on an async thread; reportTo hears the result. */
    public void connect(final CommandSender reportTo) {
        // Relies on sched and engine being set, so it is only safe to call after onEnable has
        // created them.
        String secret = getConfig().getString("secret", "");
        api = new ApiClient(getConfig().getString("api-url", "https://store-api.example"),
                secret, platform(), getDescription().getVersion());

        // Without a secret no request is made; clearing info makes /buy show the not-linked
        // message.
        if (!api.hasSecret()) {
            info = null;
            engine.stop();
            getLogger().warning("Not linked to a store yet. Run: store secret <key>  "
                    + "(key from your CoreStore dashboard -> Servers & plugin)");
            if (reportTo != null) msg(reportTo, "&cThat doesn't look like a CoreStore key (it starts with cs_).");
            return;
        }

        // Network calls stay off the main thread, and reportTo is only messaged back through
        // sched.sync.
        sched.async(new Runnable() {
            @Override public void run() {
                try {
                    final Models.StoreInfo i = api.information();
                    // info is published before the listing loads, so a /buy in between sees a
                    // linked store with a stale listing and loads one itself.
                    info = i;
                    loadListing(); // warms the menu cache and starts the head prefetch
                    // Reached only if both calls succeeded; an ApiException from either one goes
                    // to the catch, which clears info and stops the engine.
                    engine.start(i.pollSeconds());
                    getLogger().info("Linked to store \"" + i.name() + "\" as server \""
                            + i.serverName() + "\" (" + i.url() + ")");
                    if (reportTo != null) sched.sync(new Runnable() {
                        @Override public void run() {
                            msg(reportTo, "&aLinked to &f" + i.name()
                                    + "&a as server &f" + i.serverName() + "&a. Players can use /buy now.");
                        }
                    });
                    // A store that can't take payments still links; this only logs a warning.
                    if (!i.acceptingPayments()) {
                        getLogger().warning("This store can't take payments yet (connect Stripe, PayPal or Razorpay in the dashboard).");
                    }
                } catch (final ApiException e) {
                    info = null;
                    engine.stop();
                    getLogger().warning("Could not link to CoreStore: " + e.getMessage());
                    if (reportTo != null) sched.sync(new Runnable() {
                        @Override public void run() { msg(reportTo, "&c" + e.getMessage()); }
                    });
                }
            }
        });
    }

    /* --------------------------------------------------------------- Listing */

    public Models.Listing loadListing() throws ApiException {
        // The HTTP call runs on the calling thread, which is why connect and BuyCommand call this
        // from async tasks. listing and listingAt change only on success, so a thrown ApiException
        // leaves the previous cached copy in place.
        Models.Listing l = api.listing();
        listing = l;
        listingAt = System.currentTimeMillis();
        // Look up head owners for categories/packages up front so the menu renders with
        // real heads instead of pop-in.
        for (Models.Category c : l.categories()) {
            // substring(5) drops the five-character "head:" prefix, so "head:Steve" preloads the
            // owner for "Steve".
            if (c.icon() != null && c.icon().startsWith("head:")) Items.preloadHead(c.icon().substring(5));
            for (Models.Package p : c.packages()) {
                if (p.icon() != null && p.icon().startsWith("head:")) Items.preloadHead(p.icon().substring(5));
            }
        }
        return l;
    }

    public boolean listingStale() {
        // With listingAt = 1,000,000, a call at 1,300,000 is still fresh, while one at 1,300,001
        // is 300,001 ms later and counts as stale.
        return listing == null || System.currentTimeMillis() - listingAt > 300_000;
    }

    /* ------------------------------------------------------------------ Menu */

    /** Show the shop, through the alternate renderer if one handles it. */
    public void openShop(Player p, Models.Listing l) {
        // An empty listing gets a pointer to the store URL instead of an empty menu.
        if (l.categories().isEmpty()) {
            msg(p, "&7The store has no packages yet. Visit &f" + (info == null ? "" : info.url()));
            return;
        }
        // A subclass renderer that returns true replaces the built-in chest menu entirely.
        if (openCustomShop(p, l)) return;
        ShopMenu.openMain(this, p, l);
    }

    /* -------------------------------------------------------------- Checkout */

    /** Create a checkout link for the package and show it in chat. Never gives anything. */
    public void startCheckout(final Player p, final Models.Package pk) {
        long now = System.currentTimeMillis();
        Long last = checkoutCooldown.get(p.getUniqueId());
        // With a last request at t, a click at t+2999 is dropped and one at t+3000 is accepted.
        if (last != null && now - last < 3_000) return; // ignore rapid double-clicks
        // Stored before the request goes out, so a second click within the window is dropped even
        // if the first request later fails.
        checkoutCooldown.put(p.getUniqueId(), now);

        msg(p, getConfig().getString("messages.creating-checkout", "&7Creating your checkout link..."));
        // Name and UUID are read here so the async request carries plain values rather than
        // calling into the Player from another thread.
        final String name = p.getName();
        final UUID uuid = p.getUniqueId();

        sched.async(new Runnable() {
            @Override public void run() {
                try {
                    // Quantity is always 1.
                    final Models.Checkout c = api.checkout(pk.id(), 1, name, uuid);
                    sched.forPlayer(p, new Runnable() {
                        @Override public void run() {
                            // The player may have left while the request ran; in that case the
                            // link is dropped.
                            if (!p.isOnline()) return;
                            deliverCheckout(p, pk, c);
                        }
                    });
                } catch (final ApiException e) {
                    sched.forPlayer(p, new Runnable() {
                        // A 404 shows the API's own message, while a 500 falls back to
                        // messages.error.
                        @Override public void run() {
                            // 4xx messages are shown to the player as-is; anything else gets the generic error
                            msg(p, "&c" + (e.getStatus() >= 400 && e.getStatus() < 500 ? e.getMessage()
                                    : getConfig().getString("messages.error", "Something went wrong.")));
                        }
                    });
                }
            }
        });
    }

    /** Hand the checkout link, with its hover text, to the platform messenger. */
    protected void deliverCheckout(Player p, Models.Package pk, Models.Checkout c) {
        // The placeholders are replaced before color runs, so color codes inside a package name
        // are translated along with the rest of the text.
        String text = color(getConfig().getString("messages.prefix", "&b[CoreStore] &r")
                + getConfig().getString("messages.checkout-link",
                        "&aClick here to pay for &f{package}&a ({price})")
                .replace("{package}", pk.name())
                .replace("{price}", Text.money(c.total(), c.currency())));
        String hover = color(getConfig().getString("messages.checkout-hover",
                "&7Opens the store checkout in your browser"));
        // The messenger decides how the clickable link and its hover text are rendered on this
        // platform.
        messenger.sendLink(p, text, hover, c.url());
    }

    /* ----------------------------------------------------------------- Util */

    public String color(String s) {
        // A null string becomes empty before the &-codes are translated.
        return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s);
    }

    public void msg(CommandSender to, String text) {
        // Each message is prefixed before coloring, so the text may carry its own &-codes.
        to.sendMessage(color(getConfig().getString("messages.prefix", "&b[CoreStore] &r") + text));
    }
}
