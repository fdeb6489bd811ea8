package io.galtenex.corestore.bukkit;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * The Spigot edition of the Messenger: a clickable link through BungeeCord chat, falling back
 * to plain coloured text if that isn't available.
 */
public class SpigotMessenger implements Messenger {

    @Override
    public void sendLink(Player p, String coloredText, String coloredHover, String url) {
        // Catching Throwable also covers missing BungeeCord chat classes, where the API isn't
        // there at all.
        try {
            TextComponent link = new TextComponent(TextComponent.fromLegacyText(coloredText));
            link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
            link.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new BaseComponent[]{new TextComponent(TextComponent.fromLegacyText(coloredHover))}));
            p.spigot().sendMessage(link);
        } catch (Throwable noSpigotChat) {
            p.sendMessage(coloredText); // legacy fallback, the URL is sent below anyway
        }
        // The URL is always sent as plain text too.
        p.sendMessage(ChatColor.DARK_GRAY + url);
    }
}
