package stub.bukkit;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Stand-in host part: an online player. What they receive is printed as {@code [to <name>] text}
 * (colours removed) with {@code {show_text ...}} and {@code {open_url ...}} for a hover and a click;
 * players hold no permissions.
 */
public class StubPlayer implements Player {

    private final StubServer server;
    private final String name;
    private final UUID uuid;
    private volatile boolean online = true;
    private volatile InventoryView view;

    StubPlayer(StubServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    void leave() {
        online = false;
        view = null;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    /**
     * Always false, so every permission check fails, whereas Bukkit answers from the player's
     * permissions and operator status.
     */
    @Override public boolean hasPermission(String permission) { return false; }

    @Override
    public void sendMessage(String message) {
        // Prints to the console output with colours removed instead of sending chat to a client.
        server.print("[to " + name + "] " + ChatColor.stripColor(message));
    }

    /** Adventure (Paper) chat. */
    @Override
    public void sendMessage(Component message) {
        String hover = null;
        String click = null;
        List<Component> todo = new ArrayList<>(List.of(message));
        for (int i = 0; i < todo.size(); i++) {
            Component c = todo.get(i);
            todo.addAll(c.children());
            // Only the first SHOW_TEXT hover and the first click event are kept, searching the
            // component and then its children breadth first; every later hover or click is dropped
            // from the print.
            if (hover == null && c.hoverEvent() != null && c.hoverEvent().action() == HoverEvent.Action.SHOW_TEXT) {
                hover = plain((Component) c.hoverEvent().value());
            }
            if (click == null && c.clickEvent() != null) click = action(c.clickEvent().action().name(), c.clickEvent().value());
        }
        sendRich(plain(message), hover, click);
    }

    /** BungeeCord chat (Spigot). */
    @Override
    public Spigot spigot() {
        return component -> {
            String hover = null;
            String click = null;
            List<BaseComponent> todo = new ArrayList<>(List.of(component));
            for (int i = 0; i < todo.size(); i++) {
                BaseComponent c = todo.get(i);
                if (c.getExtra() != null) todo.addAll(c.getExtra());
                if (hover == null && c.getHoverEvent() != null && c.getHoverEvent().getAction().name().equals("SHOW_TEXT")) {
                    StringBuilder sb = new StringBuilder();
                    for (Content content : c.getHoverEvent().getContents()) {
                        Object v = content instanceof Text ? ((Text) content).getValue() : "";
                        sb.append(v instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) v)
                                : v instanceof BaseComponent ? ((BaseComponent) v).toPlainText() : ChatColor.stripColor(v.toString()));
                    }
                    hover = sb.toString();
                }
                if (click == null && c.getClickEvent() != null) {
                    click = action(c.getClickEvent().getAction().name(), c.getClickEvent().getValue());
                }
            }
            sendRich(component.toPlainText(), hover, click);
        };
    }

    private void sendRich(String text, String hover, String click) {
        server.print("[to " + name + "] " + ChatColor.stripColor(text)
                + (hover == null ? "" : " {show_text " + hover + "}") + (click == null ? "" : " {" + click + "}"));
    }

    private static String action(String action, String value) {
        return action.toLowerCase() + " " + value;
    }

    private static String plain(Component c) {
        return ChatColor.stripColor(LegacyComponentSerializer.legacySection().serialize(c));
    }

    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> server.runFor(this, plugin, task, retired);
    }

    /* ---------------------------------------------------------- inventory */

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired here and nothing can cancel the opening, whereas Bukkit
        // fires that event first.
        view = new InventoryView(inventory, this);
        server.show(this, view);
        return view;
    }

    @Override public InventoryView getOpenInventory() { return view; }

    @Override
    public void closeInventory() {
        if (view == null) return;
        // Only clears the view and prints, whereas Bukkit also fires InventoryCloseEvent.
        view = null;
        server.print("[inventory closed for " + name + "]");
    }

    /** An item as the inventory print shows it: name (head owner) | lore lines. */
    static String describe(ItemStack item) {
        ItemMeta m = item.getItemMeta();
        StringBuilder sb = new StringBuilder(m == null || m.getDisplayName() == null
                ? item.getType().name() : ChatColor.stripColor(m.getDisplayName()));
        if (m instanceof SkullMeta && ((SkullMeta) m).getOwner() != null) sb.append(" (head of ").append(((SkullMeta) m).getOwner()).append(')');
        if (m != null && m.getLore() != null) {
            for (String line : m.getLore()) if (!ChatColor.stripColor(line).isBlank()) sb.append(" | ").append(ChatColor.stripColor(line));
        }
        return sb.toString();
    }
}
