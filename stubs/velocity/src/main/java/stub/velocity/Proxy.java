/*
 * Drives plug-ins on the calling thread: each event goes straight to the @Subscribe methods of
 * every main instance in load order, whereas Velocity dispatches events asynchronously, honours
 * listener order and lets plug-ins register further listeners.
 */
package stub.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.google.inject.Module;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Velocity proxy itself: loads plug-ins from their velocity-plugin.json, fires
 * their events, keeps the players and runs the console lines of the README. Everything a player or
 * the console receives is printed through one sink.
 */
public final class Proxy implements ProxyServer, PluginManager {

    private final Path folder;
    private final Consumer<String> out;
    private final Commands commands = new Commands(this);
    private final ConsoleCommandSource console = new Console();
    /**
     * A fixed name and version, not those of any Velocity build.
     */
    private final ProxyVersion version = new ProxyVersion("Velocity stand-in", "1.0.0");
    /** Plug-in main instance -> its container, in load order. */
    private final Map<Object, PluginContainer> plugins = new LinkedHashMap<>();
    /** Online players by lower-case name. */
    private final Map<String, ProxyPlayer> players = new ConcurrentHashMap<>();
    private boolean stopped;

    /** A proxy whose plug-in folders are under {@code folder}/plugins; every printed line goes to {@code out}. */
    public Proxy(Path folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
    }

    /**
     * Loads the plug-in in a jar or classes folder: reads its velocity-plugin.json, loads the main
     * class in its own class loader and creates it through Guice. False when it is no Velocity plug-in.
     */
    public boolean load(Path jarOrDir) throws Exception {
        URLClassLoader cl = new URLClassLoader(new URL[]{jarOrDir.toUri().toURL()}, Proxy.class.getClassLoader());
        URL json = cl.findResource("velocity-plugin.json");
        if (json == null) {
            cl.close();
            return false;
        }
        JsonObject d;
        try (Reader r = new InputStreamReader(json.openStream(), StandardCharsets.UTF_8)) {
            d = JsonParser.parseReader(r).getAsJsonObject();
        }
        String id = d.get("id").getAsString();
        Optional<String> ver = Optional.ofNullable(d.has("version") ? d.get("version").getAsString() : null);
        Logger log = LoggerFactory.getLogger(d.has("name") ? d.get("name").getAsString() : id);
        Path dir = folder.resolve("plugins").resolve(id);
        Class<?> main = cl.loadClass(d.get("main").getAsString());
        // Only ProxyServer, Logger and the @DataDirectory Path are bound; Velocity also injects
        // things such as the PluginContainer and EventManager, so a main class asking for those
        // cannot be created here.
        Object instance = Guice.createInjector((Module) b -> {
            b.bind(ProxyServer.class).toInstance(this);
            b.bind(Logger.class).toInstance(log);
            b.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dir);
        }).getInstance(main);
        // The description carries only the version; Velocity's also holds the id, name, authors
        // and dependencies, and dependencies play no part in load order here.
        PluginDescription desc = () -> ver;
        plugins.put(instance, () -> desc);
        print("[proxy] loaded " + id + " " + ver.orElse(""));
        return true;
    }

    /** Fires ProxyInitializeEvent. */
    public void start() {
        fire(new ProxyInitializeEvent());
    }

    /** Fires ProxyShutdownEvent once. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        fire(new ProxyShutdownEvent());
        print("[proxy] stopped");
    }

    /** Runs one console line (see the README); false once the line was {@code stop}. */
    public boolean line(String line) {
        String l = line.stripLeading();
        String[] w = l.trim().split(" +", 3);
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "":
                return true;
            case "stop":
                stop();
                return false;
            case "tab":
                print("[tab] " + String.join(", ", commands.complete(console, l.substring(3).stripLeading())));
                return true;
            case "join":
                if (w.length > 1) join(w[1]);
                else print("[proxy] usage: join <name>");
                return true;
            case "quit":
                // Leaving fires no DisconnectEvent, unlike Velocity; the player is only dropped
                // from the map and marked inactive.
                ProxyPlayer q = w.length > 1 ? players.remove(w[1].toLowerCase(Locale.ROOT)) : null;
                if (q != null) {
                    q.active = false;
                    print("[proxy] " + q.name + " left");
                } else print("[proxy] usage: quit <online player>");
                return true;
            case "as":
                ProxyPlayer p = w.length > 2 ? players.get(w[1].toLowerCase(Locale.ROOT)) : null;
                if (p != null) commands.run(p, w[2]);
                else print("[proxy] usage: as <online player> <command line>");
                return true;
            default:
                commands.run(console, l);
                return true;
        }
    }

    private void join(String name) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
            print("[proxy] " + name + " is already online");
            return;
        }
        ProxyPlayer p = new ProxyPlayer(name);
        players.put(name.toLowerCase(Locale.ROOT), p);
        print("[proxy] " + name + " joined");
        // Only PostLoginEvent is fired on join; Velocity also fires PreLoginEvent, LoginEvent and
        // others before it.
        fire(new PostLoginEvent(p));
    }

    private void fire(Object event) {
        for (Object plugin : plugins.keySet()) {
            for (Method m : plugin.getClass().getMethods()) {
                if (!m.isAnnotationPresent(Subscribe.class) || m.getParameterCount() != 1
                        || !m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    m.invoke(plugin, event);
                } catch (InvocationTargetException e) {
                    print("[proxy] " + m.getName() + " failed: " + e.getCause());
                } catch (ReflectiveOperationException e) {
                    print("[proxy] " + m.getName() + " failed: " + e);
                }
            }
        }
    }

    synchronized void print(String line) {
        out.accept(line);
    }

    String nameOf(CommandSource source) {
        return source instanceof Player ? ((Player) source).getUsername() : "console";
    }

    /** Prints a received message as {@code [to <name>] text {show_text ..} {open_url ..}}. */
    private void show(String to, Component c) {
        StringBuilder sb = new StringBuilder("[to ").append(to).append("] ").append(plain(c));
        HoverEvent<?> hover = c.hoverEvent();
        if (hover != null && hover.value() instanceof Component) {
            sb.append(" {").append(HoverEvent.Action.NAMES.key(hover.action())).append(' ')
                    .append(plain((Component) hover.value())).append('}');
        }
        ClickEvent click = c.clickEvent();
        if (click != null) {
            sb.append(" {").append(ClickEvent.Action.NAMES.key(click.action())).append(' ').append(click.value()).append('}');
        }
        print(sb.toString());
    }

    private static String plain(Component c) {
        StringBuilder sb = new StringBuilder(c instanceof TextComponent ? ((TextComponent) c).content() : "");
        for (Component child : c.children()) sb.append(plain(child));
        return sb.toString();
    }

    // ---- ProxyServer / PluginManager ----------------------------------

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.uuid.equals(uuid)).findFirst().map(p -> p);
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase(Locale.ROOT)));
    }

    @Override
    public CommandManager getCommandManager() {
        return commands;
    }

    @Override
    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ProxyVersion getVersion() {
        return version;
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return Optional.ofNullable(plugins.get(instance));
    }

    private final class Console implements ConsoleCommandSource {
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) { show("CONSOLE", message); }
    }

    /** A connected player with an offline-mode UUID and no permissions. */
    private final class ProxyPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private volatile boolean active = true;

        ProxyPlayer(String name) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override public String getUsername() { return name; }
        @Override public UUID getUniqueId() { return uuid; }
        @Override public boolean isActive() { return active; }
        @Override public boolean hasPermission(String permission) { return false; }
        @Override public void sendMessage(Component message) { show(name, message); }
    }
}
