/*
 * Runs plug-ins against a ProxyServer with no network. Players are created from console lines, and
 * many members throw UnsupportedOperationException where BungeeCord returns proxy state.
 */
package stub.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the BungeeCord proxy itself, over the real BungeeCord API: the ProxyServer for
 * which the API's own PluginManager loads the plug-ins in ./plugins, the console and the players
 * of the README. Settings come from ./config.yml ({@code permissions} of the {@code default} group,
 * {@code log_commands}). Members nothing calls throw UnsupportedOperationException.
 */
public final class Main extends ProxyServer {

    private static final String VERSION = "git:BungeeCord-stand-in:1.21-R0.4-SNAPSHOT:0000000:0";

    private final File folder;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final Sender console = new Sender(this, "CONSOLE") {
        @Override public boolean hasPermission(String permission) { return true; }
    };
    /** Online players by lower-case name. */
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<?, ?> groups;
    private final ProxyConfig config;
    private final PluginManager plugins;
    private boolean stopped;

    public Main(File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        Map<?, ?> cfg = Map.of();
        File f = new File(folder, "config.yml");
        if (f.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                Object o = new Yaml().load(r);
                if (o instanceof Map) cfg = (Map<?, ?>) o;
            }
        }
        groups = cfg.get("permissions") instanceof Map ? (Map<?, ?>) cfg.get("permissions") : Map.of();
        boolean logCommands = Boolean.TRUE.equals(cfg.get("log_commands"));
        // Only isLogCommands answers. Any other method on this config throws, Object methods such
        // as toString included, whereas BungeeCord's config returns values from config.yml.
        config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[]{ProxyConfig.class},
                (p, m, a) -> {
                    if (m.getName().equals("isLogCommands")) return logCommands;
                    throw new UnsupportedOperationException(m.getName());
                });
        Formatter fmt = new SimpleFormatter();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                print("[" + (r.getLevel() == Level.WARNING ? "WARN" : r.getLevel().getName()) + "] " + fmt.formatMessage(r)
                        + (r.getThrown() != null ? " (" + r.getThrown() + ")" : ""));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        setInstance(this);
        plugins = new PluginManager(this);
    }

    /** Runs in the current folder with the console on stdin, until {@code stop}. */
    public static void main(String[] args) throws IOException {
        Main proxy = new Main(new File("").getAbsoluteFile(), System.out);
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && proxy.line(line)) {
            // next line
        }
        proxy.stop();
        System.exit(0);
    }

    /** Lets the API's PluginManager find, load and enable the plug-in jars (bungee.yml) in ./plugins. */
    public void start() {
        getPluginsFolder().mkdirs();
        plugins.detectPlugins(getPluginsFolder());
        plugins.loadPlugins();
        plugins.enablePlugins();
    }

    /** Runs one console line (see the README); false once the line was {@code stop}. */
    public boolean line(String line) {
        String[] w = line.trim().split(" +", 3);
        Player p = w.length > 1 ? players.get(w[1].toLowerCase(Locale.ROOT)) : null;
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "":
                break;
            case "stop":
                stop();
                return false;
            case "join":
                if (w.length < 2 || p != null) {
                    print("[proxy] usage: join <name not online>");
                    break;
                }
                p = new Player(this, w[1]);
                // Only the default group is given. The groups section of config.yml, which
                // BungeeCord uses to assign groups per player, is not read.
                p.addGroups("default");
                players.put(w[1].toLowerCase(Locale.ROOT), p);
                print("[proxy] " + p.getName() + " joined");
                // The event gets a null target server and a callback that ignores completion, and
                // no server connection follows it.
                plugins.callEvent(new PostLoginEvent(p.api, null, (e, t) -> { }));
                break;
            case "quit":
                if (p == null) {
                    print("[proxy] usage: quit <online player>");
                    break;
                }
                players.remove(w[1].toLowerCase(Locale.ROOT));
                p.connected = false;
                print("[proxy] " + p.getName() + " left");
                break;
            case "as":
                if (p == null || w.length < 3) print("[proxy] usage: as <online player> <command line>");
                else run(p.api, w[2]);
                break;
            case "tab":
                List<String> found = new ArrayList<>();
                plugins.dispatchCommand(console, line.stripLeading().substring(3).stripLeading(), found);
                print("[tab] " + String.join(", ", found));
                break;
            default:
                run(console, line.trim());
        }
        return true;
    }

    /** Runs a command line through the PluginManager; one it does not know is printed. */
    private void run(CommandSender sender, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        if (!plugins.dispatchCommand(sender, l)) print("[" + sender.getName() + "] unknown command: " + l);
    }

    /** Disables the plug-ins once. */
    @Override
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        for (Plugin p : plugins.getPlugins()) {
            try {
                p.onDisable();
            } catch (RuntimeException | LinkageError e) {
                logger.log(Level.WARNING, "Could not disable " + p.getDescription().getName(), e);
            }
            plugins.unregisterCommands(p);
            plugins.unregisterListeners(p);
        }
        print("[proxy] stopped");
    }

    /**
     * The reason is ignored: nobody is disconnected with it and the JVM is not exited, whereas
     * BungeeCord kicks players with the reason and exits.
     */
    @Override public void stop(String reason) { stop(); }

    synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    /** The permissions that config.yml gives a group. */
    List<?> permissions(String group) {
        return groups.get(group) instanceof List ? (List<?>) groups.get(group) : List.of();
    }

    // ---- ProxyServer --------------------------------------------------

    @Override public String getName() { return "BungeeCord (stand-in)"; }
    @Override public String getVersion() { return VERSION; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return new File(folder, "plugins"); }
    @Override public ProxyConfig getConfig() { return config; }
    /**
     * Always empty, where BungeeCord returns the disabled_commands list from config.yml.
     */
    @Override public Collection<String> getDisabledCommands() { return List.of(); }

    @Override
    public String getTranslation(String name, Object... args) {
        // Only no_permission has a text. For any other key the key itself is used as the
        // MessageFormat pattern, where BungeeCord looks it up in its messages bundle.
        String s = name.equals("no_permission") ? "\u00a7cYou do not have permission to execute this command!" : name;
        return MessageFormat.format(s, args);
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        return p == null ? null : p.api;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        for (Player p : players.values()) if (p.uuid.equals(uuid)) return p.api;
        return null;
    }

    private static <T> T no() {
        throw new UnsupportedOperationException("not in the BungeeCord stand-in");
    }

    /**
     * Throws, although BungeeCord returns the online players.
     */
    @Override public Collection<ProxiedPlayer> getPlayers() { return no(); }
    @Override public Map<String, ServerInfo> getServers() { return no(); }
    @Override public ServerInfo getServerInfo(String name) { return no(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return no(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { no(); }
    @Override public ReconnectHandler getReconnectHandler() { return no(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { no(); }
    @Override public void registerChannel(String channel) { no(); }
    @Override public void unregisterChannel(String channel) { no(); }
    @Override public Collection<String> getChannels() { return no(); }
    @Override public String getGameVersion() { return no(); }
    @Override public int getProtocolVersion() { return no(); }
    @Override public ServerInfo constructServerInfo(String n, InetSocketAddress a, String m, boolean r) { return no(); }
    @Override public ServerInfo constructServerInfo(String n, SocketAddress a, String m, boolean r) { return no(); }
    @Override public TaskScheduler getScheduler() { return no(); }
    @Override public int getOnlineCount() { return no(); }
    @Override public void broadcast(String message) { no(); }
    @Override public void broadcast(BaseComponent... message) { no(); }
    @Override public void broadcast(BaseComponent message) { no(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { return no(); }
    @Override public Title createTitle() { return no(); }
    @Override public Unsafe unsafe() { return no(); }
}
