package stub.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in host part: a Minecraft server without a world. It loads plug-ins, runs one main thread
 * (console lines, sync tasks, Paper's global and entity schedulers) and async threads, fires
 * events, keeps the online players, and prints everything to one console output.
 * <p>
 * For tests: {@code new StubServer(dir)}, {@link #load}, {@link #console}, {@link #await}, {@link #stop}.
 * Another plug-in reaches it as {@code (StubServer) Bukkit.getServer()}: {@link #print} writes to the
 * console output, {@link #addConsoleHandler} takes console lines the host doesn't know (e.g. {@code form}).
 */
public class StubServer implements Server, PluginManager, BukkitScheduler, AsyncScheduler, GlobalRegionScheduler {

    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    private final Path dir;
    private volatile Thread mainThread;
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> {
        mainThread = new Thread(r, "Server thread");
        mainThread.setDaemon(true);
        return mainThread;
    });
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, StubPlayer> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<PluginLoader> loaders = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Registered> handlers = new CopyOnWriteArrayList<>();
    private final List<Predicate<String>> consoleHandlers = new CopyOnWriteArrayList<>();
    private final List<String> out = new ArrayList<>();
    private volatile int mark;

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { print(ChatColor.stripColor(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    private record Registered(Class<?> type, EventPriority priority, Method method, Listener listener) { }

    /** A handed-out task; the plug-ins keep none of them, so it holds nothing. */
    private static final class Task implements BukkitTask, ScheduledTask { }

    /** A server in this folder (plug-ins in dir/plugins); it becomes the one {@link Bukkit} serves. */
    public StubServer(Path dir) {
        this.dir = dir;
        Bukkit.setServer(this);
    }

    /* ------------------------------------------------------------ console */

    /** Prints to the console output (and keeps the lines for {@link #await}). */
    public void print(String text) {
        synchronized (out) {
            for (String line : text.split("\n")) {
                out.add(line);
                System.out.println(line);
            }
        }
    }

    /** Console lines whose handler returns true are taken by it, before the host's own lines. */
    public void addConsoleHandler(Predicate<String> handler) {
        consoleHandlers.add(handler);
    }

    /** Runs one console line on the main thread and waits for it; {@link #await} looks from here on. */
    public void console(String line) {
        synchronized (out) { mark = out.size(); }
        print("> " + line);
        sync(() -> {
            try {
                handle(line.stripLeading());
            } catch (RuntimeException e) {
                print("[ERROR] " + line + ": " + e);
            }
            return null;
        });
    }

    /** Waits (at most 10 s) for a line since the last console line that contains {@code part}. */
    public String await(String part) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            synchronized (out) {
                for (String line : out.subList(mark, out.size())) if (line.contains(part)) return line;
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("No line with \"" + part + "\" in:\n"
                            + String.join("\n", out.subList(mark, out.size())));
                }
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** Everything printed since the last console line. */
    public List<String> output() {
        synchronized (out) { return new ArrayList<>(out.subList(mark, out.size())); }
    }

    private void handle(String line) {
        if (line.isBlank()) return;
        for (Predicate<String> h : consoleHandlers) if (h.test(line)) return;
        String[] w = line.trim().split("\\s+", 3);
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(w[1]);
            case "quit" -> quit(w[1]);
            case "as" -> {
                StubPlayer p = online(w[1]);
                if (p != null) dispatchCommand(p, w[2]);
            }
            case "tab" -> {
                List<String> c = complete(console, rest);
                print("[tab] " + (c.isEmpty() ? "(none)" : String.join(", ", c)));
            }
            case "click", "drag" -> {
                StubPlayer p = online(w[1]);
                if (p == null) return;
                if (p.getOpenInventory() == null) { print(p.getName() + " has no inventory open"); return; }
                int slot = Integer.parseInt(w[2]);
                InventoryInteractEvent e = w[0].equalsIgnoreCase("click") ? new InventoryClickEvent(p.getOpenInventory(), slot)
                        : new InventoryDragEvent(p.getOpenInventory());
                callEvent(e);
                print("[" + w[0] + " " + p.getName() + " " + slot + "] " + (e.isCancelled() ? "cancelled" : "allowed"));
            }
            default -> dispatchCommand(console, line);
        }
    }

    private StubPlayer online(String name) {
        StubPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null) print("No player " + name + " online");
        return p;
    }

    /* ------------------------------------------------------------ players */

    /** A player connects (on the main thread): offline-mode UUID, then PlayerJoinEvent. */
    public StubPlayer join(String name) {
        return sync(() -> {
            if (players.containsKey(name.toLowerCase(Locale.ROOT))) { print(name + " is already online"); return null; }
            StubPlayer p = new StubPlayer(this, name, offlineUuid(name));
            players.put(name.toLowerCase(Locale.ROOT), p);
            print(name + " joined the game");
            callEvent(new PlayerJoinEvent(p));
            return p;
        });
    }

    /**
     * Runs on the calling thread and fires no PlayerQuitEvent, whereas join goes through the main
     * thread and fires PlayerJoinEvent; a real server fires PlayerQuitEvent when a player leaves.
     */
    public void quit(String name) {
        StubPlayer p = players.remove(name.toLowerCase(Locale.ROOT));
        if (p == null) { print("No player " + name + " online"); return; }
        p.leave();
        print(name + " left the game");
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StubPlayer p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        UUID id = offlineUuid(name);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return false; }
        };
    }

    /* ----------------------------------------------------------- commands */

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    /**
     * Runs a plug-in command (true); anything else is printed and refused (false). As on Spigot,
     * commands are dispatched on the main thread only.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch: " + commandLine);
        String[] w = commandLine.trim().replaceFirst("^/", "").split(" ");
        PluginCommand c = commands.get(w[0].toLowerCase(Locale.ROOT));
        if (c == null) {
            // The refusal goes to the console output, not to the sender, whereas Bukkit sends its
            // unknown-command message to the sender.
            print("Unknown command: " + commandLine);
            return false;
        }
        try {
            c.execute(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
        } catch (RuntimeException e) {
            print("[ERROR] Command /" + commandLine + " threw " + e);
            e.printStackTrace();
        }
        return true;
    }

    /** Tab completions for a partial command line, as {@code sender}. */
    public List<String> complete(CommandSender sender, String line) {
        String[] w = line.replaceFirst("^/", "").split(" ", -1);
        if (w.length == 1) {
            return commands.keySet().stream().filter(n -> n.startsWith(w[0].toLowerCase(Locale.ROOT))).sorted().toList();
        }
        PluginCommand c = commands.get(w[0].toLowerCase(Locale.ROOT));
        return c == null ? List.of() : c.tabComplete(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    /* ------------------------------------------------------------ plug-ins */

    /** Loads and enables every plug-in jar in dir/plugins, soft dependencies first. */
    public void loadPlugins() throws IOException {
        Path folder = dir.resolve("plugins");
        Files.createDirectories(folder);
        Map<Path, PluginDescriptionFile> left = new LinkedHashMap<>();
        try (Stream<Path> jars = Files.list(folder)) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try {
                    left.put(jar, describe(jar));
                } catch (IOException | RuntimeException e) {
                    print("[ERROR] Could not read plugin.yml of " + jar.getFileName() + ": " + e);
                }
            }
        }
        Set<String> names = left.values().stream().map(PluginDescriptionFile::getName).collect(Collectors.toSet());
        Set<String> done = new HashSet<>();
        while (!left.isEmpty()) {
            // The first whose (soft) dependencies present here are loaded; on a cycle, the first left.
            Path next = left.keySet().stream().filter(p -> {
                PluginDescriptionFile d = left.get(p);
                // A depend entry that names no plug-in found here counts as met, so that plug-in
                // is still loaded, whereas Bukkit refuses to load a plug-in whose hard dependency
                // is missing.
                return Stream.concat(d.getDepend().stream(), d.getSoftDepend().stream())
                        .allMatch(n -> !names.contains(n) || done.contains(n));
            }).findFirst().orElse(left.keySet().iterator().next());
            done.add(left.remove(next).getName());
            try {
                load(next);
            } catch (Exception e) {
                print("[ERROR] Could not load " + next.getFileName() + ": " + e);
            }
        }
    }

    /** Loads a plug-in from a jar or a folder holding plugin.yml (e.g. a module's target/classes) and enables it. */
    public JavaPlugin load(Path source) throws Exception {
        PluginDescriptionFile d = describe(source);
        PluginLoader loader = new PluginLoader(source.toUri().toURL(), StubServer.class.getClassLoader(), loaders);
        loaders.add(loader);
        JavaPlugin plugin = (JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, d, dir.resolve("plugins").resolve(d.getName()).toFile(), loader, logger(d.getName()));
        // Only the declared names are registered, and the first plug-in to claim a name keeps it;
        // Bukkit also registers plugin.yml aliases and the plugin-prefixed form of each command,
        // which this lookup never finds.
        for (String name : d.getCommands().keySet()) commands.putIfAbsent(name.toLowerCase(Locale.ROOT), plugin.getCommand(name));
        plugins.add(plugin);
        print("[INFO] Enabling " + d.getName() + " v" + d.getVersion());
        // Each plug-in is enabled right after it is loaded, before the next jar is read, whereas
        // Bukkit loads every plug-in first, calling onLoad, and enables them afterwards; no onLoad
        // step exists here.
        sync(() -> {
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                print("[ERROR] Error enabling " + d.getName() + ": " + t);
                t.printStackTrace();
            }
            return null;
        });
        return plugin;
    }

    private static PluginDescriptionFile describe(Path source) throws IOException {
        if (Files.isDirectory(source)) {
            try (InputStream in = Files.newInputStream(source.resolve("plugin.yml"))) {
                return new PluginDescriptionFile(in);
            }
        }
        try (JarFile jar = new JarFile(source.toFile())) {
            if (jar.getJarEntry("plugin.yml") == null) throw new IOException("no plugin.yml");
            try (InputStream in = jar.getInputStream(jar.getJarEntry("plugin.yml"))) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    /** A plug-in logger printing "[INFO] [Name] message". */
    private Logger logger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String level = r.getLevel() == Level.WARNING ? "WARN" : r.getLevel() == Level.SEVERE ? "ERROR" : r.getLevel().getName();
                print("[" + level + "] [" + name + "] " + FORMAT.formatMessage(r) + (r.getThrown() == null ? "" : ": " + r.getThrown()));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return l;
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods yields public methods only, so a private or package-private @EventHandler
        // method is never registered, whereas Bukkit also registers the listener class's declared
        // non-public handlers.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            handlers.add(new Registered(m.getParameterTypes()[0], h.priority(), m, listener));
        }
        handlers.sort(Comparator.comparing(Registered::priority));
    }

    @Override
    public void callEvent(Event event) {
        // There is no thread check: handlers run on whatever thread calls this, whereas Bukkit
        // throws when a synchronous event is called off the main thread.
        for (Registered r : handlers) {
            if (!r.type().isInstance(event)) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                print("[ERROR] " + event.getClass().getSimpleName() + " handler threw " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Disables the plug-ins (last loaded first) and ends the server's threads. */
    public void stop() {
        sync(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                JavaPlugin p = plugins.get(i);
                print("[INFO] Disabling " + p.getName());
                try {
                    p.setEnabled(false);
                } catch (Throwable t) {
                    print("[ERROR] Error disabling " + p.getName() + ": " + t);
                }
            }
            // Tasks still queued for the main thread never run, as on a real server's shutdown.
            for (Runnable r : main.shutdownNow()) if (r instanceof Future<?> f) f.cancel(false);
            return null;
        });
        async.shutdown();
    }

    /* ------------------------------------------------------------ threads */

    /** Runs {@code c} on the main thread (inline when already there) and waits for its result. */
    public <T> T sync(Callable<T> c) {
        try {
            return isPrimaryThread() ? c.call() : main.submit(c).get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Queues a task for the main thread (ignored once the server has stopped). */
    void onMain(Runnable r) {
        try {
            main.execute(guard(r));
        } catch (RejectedExecutionException ignored) { }
    }

    private Runnable guard(Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (Throwable t) {
                print("[ERROR] Task threw " + t);
                t.printStackTrace();
            }
        };
    }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public AsyncScheduler getAsyncScheduler() { return this; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return this; }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // There are no ticks here: the task runs as soon as the main thread is free, and the
        // returned task holds no id or state that could be queried or cancelled, unlike Bukkit's.
        onMain(task);
        return new Task();
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(guard(task));
        return new Task();
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        return main.submit(task);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task t = new Task();
        async.execute(guard(() -> task.accept(t)));
        return t;
    }

    @Override
    public void execute(Plugin plugin, Runnable task) {
        onMain(task);
    }

    /** Paper's entity scheduler for one player: their tasks run on the main thread while they are online. */
    ScheduledTask runFor(StubPlayer p, Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (!p.isOnline()) return null;
        Task t = new Task();
        onMain(() -> {
            if (p.isOnline()) task.accept(t);
            else if (retired != null) retired.run();
        });
        return t;
    }

    /* -------------------------------------------------------------- misc */

    @Override public String getName() { return "BukkitStandIn"; }
    /**
     * A fixed string, not read from any build, whereas Bukkit reports the running server's own
     * version.
     */
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public PluginManager getPluginManager() { return this; }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    /** Prints an inventory opened for a player: its title, then each filled slot. */
    void show(StubPlayer p, InventoryView view) {
        Inventory inv = view.getTopInventory();
        StringBuilder sb = new StringBuilder("[inventory to " + p.getName() + "] "
                + ChatColor.stripColor(inv.getTitle()) + " (" + inv.getSize() + " slots)");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) sb.append("\n  [").append(i).append("] ").append(StubPlayer.describe(inv.getItem(i)));
        }
        print(sb.toString());
    }
}
