package stub.bungee;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

/**
 * Stand-in for a BungeeCord command sender (the console, or the sender part of a player): keeps
 * its permissions and prints what it receives as
 * {@code [to <name>] text {show_text ...} {run_command ...}}.
 */
class Sender implements CommandSender {

    private final Main proxy;
    private final String name;
    private final Map<String, Boolean> perms = new ConcurrentHashMap<>();

    Sender(Main proxy, String name) {
        this.proxy = proxy;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) { proxy.print("[to " + name + "] " + ChatColor.stripColor(message)); }
    @Override public void sendMessage(BaseComponent message) { sendMessage(new BaseComponent[]{message}); }
    /**
     * No PermissionCheckEvent is fired, unlike BungeeCord's player permission check, so listeners
     * cannot change the answer.
     */
    @Override public boolean hasPermission(String permission) { return perms.getOrDefault(permission.toLowerCase(Locale.ROOT), false); }
    @Override public void setPermission(String permission, boolean value) { perms.put(permission.toLowerCase(Locale.ROOT), value); }

    /** Gets the permissions that config.yml gives the groups. */
    @Override
    public void addGroups(String... names) {
        // Only the groups' permissions are added. The group names themselves are not kept, where
        // BungeeCord records them for getGroups.
        for (String g : names) {
            for (Object p : proxy.permissions(g)) setPermission(String.valueOf(p), true);
        }
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        StringBuilder sb = new StringBuilder("[to ").append(name).append("] ").append(BaseComponent.toPlainText(message));
        for (BaseComponent c : message) {
            HoverEvent hover = c.getHoverEvent();
            if (hover != null) {
                for (Content x : hover.getContents()) {
                    Object v = x instanceof Text ? ((Text) x).getValue() : x;
                    sb.append(" {").append(hover.getAction().name().toLowerCase(Locale.ROOT)).append(' ')
                            .append(v instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) v) : ChatColor.stripColor(String.valueOf(v))).append('}');
                }
            }
            if (c.getClickEvent() != null) {
                sb.append(" {").append(c.getClickEvent().getAction().name().toLowerCase(Locale.ROOT)).append(' ')
                        .append(c.getClickEvent().getValue()).append('}');
            }
        }
        proxy.print(sb.toString());
    }

    /**
     * Throws, where BungeeCord sends each message in turn. getGroups, removeGroups and
     * getPermissions below also throw.
     */
    @Override public void sendMessages(String... messages) { throw new UnsupportedOperationException("not in the BungeeCord stand-in"); }
    @Override public Collection<String> getGroups() { throw new UnsupportedOperationException("not in the BungeeCord stand-in"); }
    @Override public void removeGroups(String... names) { throw new UnsupportedOperationException("not in the BungeeCord stand-in"); }
    @Override public Collection<String> getPermissions() { throw new UnsupportedOperationException("not in the BungeeCord stand-in"); }
}
