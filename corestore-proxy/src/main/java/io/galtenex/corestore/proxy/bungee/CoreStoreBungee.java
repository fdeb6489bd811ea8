/*
 * Adapts the shared ProxyCore to a BungeeCord proxy. onEnable builds an anonymous ProxyCore
 * subclass that supplies the platform label, online-player lookup and console command dispatch. It
 * then registers the admin command, the optional buy command and the join listener, and only after
 * that calls connect. Command senders are wrapped as Sender objects that render ampersand colour
 * codes as chat components. Players are wrapped as PlayerRef views that read live state from the
 * ProxiedPlayer.
 */
package io.galtenex.corestore.proxy.bungee;

import io.galtenex.corestore.api.Models;
import io.galtenex.corestore.core.PlayerRef;
import io.galtenex.corestore.core.Text;
import io.galtenex.corestore.proxy.ProxyCore;
import io.galtenex.corestore.proxy.Sender;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.event.EventHandler;

/** BungeeCord/Waterfall edition — a thin shim over ProxyCore. */
public class CoreStoreBungee extends Plugin implements Listener {

    private ProxyCore core;

    @Override
    public void onEnable() {
        core = new ProxyCore(getDataFolder(), getLogger(), getDescription().getVersion()) {
            @Override protected String platform() {
                // The version string is split on ':' and the third part is used when there are at
                // least three parts; otherwise the whole string is used.
                String[] v = getProxy().getVersion().split(":");
                // "-SNAPSHOT" is stripped before the anchored "-R0.<digits>" pattern runs, so e.g.
                // "a:b:1.20-R0.1-SNAPSHOT:c" yields "1.20-R0.1", then "1.20".
                String ver = (v.length >= 3 ? v[2] : getProxy().getVersion()).replace("-SNAPSHOT", "").replaceAll("-R0\\.\\d+$", "");
                // The version part is capped at 20 characters so that long build strings cannot
                // bloat the label.
                return getProxy().getName() + " " + (ver.length() > 20 ? ver.substring(0, 20) : ver);
            }
            @Override public PlayerRef findOnline(String name, String uuid) {
                ProxiedPlayer p = null;
                // The UUID lookup is tried first; a malformed UUID string makes UUID.fromString
                // throw IllegalArgumentException, which is swallowed so the name lookup still
                // runs.
                if (uuid != null) { try { p = getProxy().getPlayer(UUID.fromString(uuid)); } catch (IllegalArgumentException ignored) {} }
                if (p == null && name != null) p = getProxy().getPlayer(name);
                return p == null ? null : ref(p);
            }
            // Returns the ids of the commands it attempted, including failed or unknown ones;
            // commands skipped for needing an online player are left out of the list.
            @Override public List<Integer> dispatch(List<Models.QueuedCommand> cmds, PlayerRef online) {
                List<Integer> ran = new ArrayList<>();
                for (Models.QueuedCommand c : cmds) {
                    if (c.requireOnline() && (online == null || !online.isOnline())) continue;
                    String cmd = Text.fill(c.command(), c, online);
                    boolean ok = false;
                    // dispatchCommand returns false when no command matches, which only changes
                    // the log label; a RuntimeException is logged and leaves ok false.
                    try { ok = getProxy().getPluginManager().dispatchCommand(getProxy().getConsole(), cmd); }
                    catch (RuntimeException ex) { getLogger().warning("Command failed for " + c.playerName() + ": " + cmd + " (" + ex + ")"); }
                    if (logCommands()) getLogger().info("Ran " + (ok ? "" : "(unknown command) ") + "for " + c.playerName() + ": " + cmd);
                    // The id is recorded whether or not the command succeeded.
                    ran.add(c.id());
                }
                return ran;
            }
        };

        // The admin command is always registered, but the buy command only when buyEnabled is true
        // at enable time.
        getProxy().getPluginManager().registerCommand(this, new Admin());
        if (core.buyEnabled()) {
            getProxy().getPluginManager().registerCommand(this, new Command("buy", "corestore.buy", "shop", "donate") {
                @Override public void execute(CommandSender s, String[] a) { core.buyCommand(sender(s), a); }
            });
        }
        getProxy().getPluginManager().registerListener(this, this);

        getLogger().info("CoreStore Proxy " + getDescription().getVersion() + " on "
                + getProxy().getName() + " " + getProxy().getVersion());
        // connect runs last, so commands and the listener already exist when the core starts
        // working.
        core.connect(null);
    }

    @Override
    public void onDisable() { if (core != null) core.engine().shutdown(); }

    @EventHandler
    public void onJoin(PostLoginEvent e) {
        // Each login triggers a check only while checkOnJoin is true.
        if (core != null && core.checkOnJoin()) core.engine().checkPlayer(ref(e.getPlayer()));
    }

    private final class Admin extends Command implements TabExecutor {
        /**
         * Registers "corestore" with alias "csproxy" and permission node "corestore.admin".
         */
        Admin() { super("corestore", "corestore.admin", "csproxy"); }
        @Override public void execute(CommandSender s, String[] a) { core.adminCommand(sender(s), a); }
        @Override public Iterable<String> onTabComplete(CommandSender s, String[] a) { return core.adminComplete(a); }
    }

    /**
     * The returned view holds the player object and queries it on each call, so isOnline turns
     * false after the player disconnects.
     */
    static PlayerRef ref(final ProxiedPlayer p) {
        return new PlayerRef() {
            public String name() { return p.getName(); }
            public UUID uuid() { return p.getUniqueId(); }
            public boolean isOnline() { return p.isConnected(); }
        };
    }

    private static TextComponent comp(String amp) {
        // '&' codes are translated to legacy colour codes, parsed into components, and wrapped in
        // a single parent component.
        return new TextComponent(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', amp)));
    }

    private Sender sender(final CommandSender s) {
        return new Sender() {
            public void send(String t) { s.sendMessage(comp(t)); }
            public void sendAction(String t, String hover, String command, String url) {
                TextComponent c = comp(t);
                // A non-null url takes precedence, so command is used only when url is null.
                c.setClickEvent(url != null ? new ClickEvent(ClickEvent.Action.OPEN_URL, url) : new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
                c.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new Content[]{new net.md_5.bungee.api.chat.hover.content.Text(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', hover)))}));
                s.sendMessage(c);
            }
            public boolean hasPermission(String perm) { return s.hasPermission(perm); }
            public boolean isPlayer() { return s instanceof ProxiedPlayer; }
            public String name() { return s.getName(); }
            // Senders that are not players get a constant UUID instead of null.
            public UUID uuid() { return s instanceof ProxiedPlayer ? ((ProxiedPlayer) s).getUniqueId() : new UUID(0, 0); }
        };
    }
}
