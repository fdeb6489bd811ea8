/*
 * Adapts the shared ProxyCore to a Velocity proxy, with the same shape as the BungeeCord edition.
 * onInit bridges java.util.logging to slf4j and resolves the plugin version. It then builds a
 * ProxyCore subclass, registers commands and finally calls connect. Queued commands run through
 * Velocity's asynchronous command manager, and dispatch blocks on each one in turn. Command
 * sources are wrapped as Sender objects using an ampersand legacy serializer.
 */
package io.galtenex.corestore.proxy.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import io.galtenex.corestore.api.Models;
import io.galtenex.corestore.core.PlayerRef;
import io.galtenex.corestore.core.Text;
import io.galtenex.corestore.proxy.JulBridge;
import io.galtenex.corestore.proxy.ProxyCore;
import io.galtenex.corestore.proxy.Sender;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

/** Velocity edition — a thin shim over ProxyCore; console runs via Velocity's command manager. */
public class CoreStoreVelocity {

    /**
     * Parses '&'-prefixed legacy colour codes into Adventure components for every outgoing
     * message.
     */
    private static final LegacyComponentSerializer AMP = LegacyComponentSerializer.legacyAmpersand();

    private final ProxyServer server;
    private final Logger log;
    private final Path dir;
    /**
     * Null until onInit runs, so the shutdown and join handlers check it.
     */
    private ProxyCore core;

    /**
     * Velocity's Guice injector supplies the server, logger and data directory.
     */
    @Inject
    public CoreStoreVelocity(ProxyServer server, Logger log, @DataDirectory Path dir) {
        this.server = server; this.log = log; this.dir = dir;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent e) {
        // route java.util.logging output to slf4j
        java.util.logging.Logger jul = JulBridge.create("CoreStore", (lvl, msg) -> {
            // Maps JUL levels to slf4j by threshold: SEVERE and above go to error, WARNING to
            // warn, INFO to info, and anything lower (e.g. CONFIG at 700, below INFO's 800) to
            // debug.
            if (lvl.intValue() >= Level.SEVERE.intValue()) log.error(msg);
            else if (lvl.intValue() >= Level.WARNING.intValue()) log.warn(msg);
            else if (lvl.intValue() >= Level.INFO.intValue()) log.info(msg);
            else log.debug(msg);
        });
        // The version falls back to "?" when the plugin container or its description has no
        // version.
        String version = server.getPluginManager().fromInstance(this)
                .flatMap(c -> c.getDescription().getVersion()).orElse("?");

        core = new ProxyCore(dir.toFile(), jul, version) {
            @Override protected String platform() {
                // Name and version are joined unchanged, without trimming or length capping.
                return server.getVersion().getName() + " " + server.getVersion().getVersion();
            }
            @Override public PlayerRef findOnline(String name, String uuid) {
                Optional<Player> p = Optional.empty();
                // The UUID lookup is tried first; a malformed UUID string is swallowed so the name
                // lookup still runs.
                if (uuid != null) { try { p = server.getPlayer(UUID.fromString(uuid)); } catch (IllegalArgumentException ignored) {} }
                if (!p.isPresent() && name != null) p = server.getPlayer(name);
                // Returns null when neither the UUID nor the name matches an online player.
                return p.map(CoreStoreVelocity::ref).orElse(null);
            }
            // Commands needing an online player are skipped and left out of the returned ids;
            // every other command's id is returned.
            @Override public List<Integer> dispatch(List<Models.QueuedCommand> cmds, PlayerRef online) throws Exception {
                List<Integer> ran = new ArrayList<>();
                for (Models.QueuedCommand c : cmds) {
                    if (c.requireOnline() && (online == null || !online.isOnline())) continue;
                    String cmd = Text.fill(c.command(), c, online);
                    boolean ok = false;
                    try {
                        // Waits up to 30 seconds per command; any exception, including a timeout,
                        // is logged and leaves ok false, so a slow command delays the rest of the
                        // batch.
                        ok = server.getCommandManager()
                                .executeAsync(server.getConsoleCommandSource(), cmd)
                                .get(30, TimeUnit.SECONDS);
                    } catch (Exception ex) { log.warn("Command failed for " + c.playerName() + ": " + cmd + " (" + ex + ")"); }
                    // A false result from the future is logged as an unknown command.
                    if (logCommands()) log.info("Ran " + (ok ? "" : "(unknown command) ") + "for " + c.playerName() + ": " + cmd);
                    // The id is added whether the command succeeded, failed or timed out.
                    ran.add(c.id());
                }
                return ran;
            }
        };

        // Registers "corestore" with alias "csproxy". hasPermission gates execution on
        // "corestore.admin", and suggest also returns nothing for sources without it.
        server.getCommandManager().register(server.getCommandManager()
                .metaBuilder("corestore").aliases("csproxy").plugin(this).build(), new SimpleCommand() {
            @Override public void execute(Invocation inv) { core.adminCommand(sender(inv.source()), inv.arguments()); }
            @Override public List<String> suggest(Invocation inv) {
                return inv.source().hasPermission("corestore.admin") ? core.adminComplete(inv.arguments()) : Collections.emptyList();
            }
            @Override public boolean hasPermission(Invocation inv) { return inv.source().hasPermission("corestore.admin"); }
        });
        if (core.buyEnabled()) {
            // The buy command keeps SimpleCommand's default hasPermission, so any source may run
            // it; it is registered only when buyEnabled is true.
            server.getCommandManager().register(server.getCommandManager()
                    .metaBuilder("buy").aliases("shop", "donate").plugin(this).build(),
                    (SimpleCommand) inv -> core.buyCommand(sender(inv.source()), inv.arguments()));
        }

        log.info("CoreStore Proxy " + version + " on "
                + server.getVersion().getName() + " " + server.getVersion().getVersion());
        // connect runs only after both commands are registered.
        core.connect(null);
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent e) { if (core != null) core.engine().shutdown(); }

    @Subscribe
    public void onJoin(PostLoginEvent e) {
        // Each login triggers a check only while checkOnJoin is true.
        if (core != null && core.checkOnJoin()) core.engine().checkPlayer(ref(e.getPlayer()));
    }

    /**
     * Holds the Player and reads it on each call; isOnline reflects isActive, so it turns false
     * once the player disconnects.
     */
    static PlayerRef ref(final Player p) {
        return new PlayerRef() {
            public String name() { return p.getUsername(); }
            public UUID uuid() { return p.getUniqueId(); }
            public boolean isOnline() { return p.isActive(); }
        };
    }

    private Sender sender(final CommandSource src) {
        return new Sender() {
            public void send(String t) { src.sendMessage(AMP.deserialize(t)); }
            public void sendAction(String t, String hover, String command, String url) {
                // A non-null url takes precedence over command for the click action; the hover
                // text is rendered with the same serializer.
                src.sendMessage(AMP.deserialize(t)
                        .hoverEvent(HoverEvent.showText(AMP.deserialize(hover)))
                        .clickEvent(url != null ? ClickEvent.openUrl(url) : ClickEvent.runCommand(command)));
            }
            public boolean hasPermission(String perm) { return src.hasPermission(perm); }
            public boolean isPlayer() { return src instanceof Player; }
            // The console and other non-player sources are named "CONSOLE".
            public String name() { return src instanceof Player ? ((Player) src).getUsername() : "CONSOLE"; }
            // Sources that are not players get a constant UUID instead of null.
            public UUID uuid() { return src instanceof Player ? ((Player) src).getUniqueId() : new UUID(0, 0); }
        };
    }
}
