package io.galtenex.corestore.paper;

import io.galtenex.corestore.bukkit.Messenger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

/** Clickable chat link via the Adventure API, bound to the cross-platform {@link Messenger} seam. */
public class AdventureMessenger implements Messenger {

    /**
     * Parses legacy section-sign colour codes, so both the text and the hover may carry them.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    @Override
    public void sendLink(Player player, String coloredText, String coloredHover, String url) {
        // The click and hover events apply to the whole deserialized text.
        Component msg = LEGACY.deserialize(coloredText)
                .clickEvent(ClickEvent.openUrl(url))
                .hoverEvent(HoverEvent.showText(LEGACY.deserialize(coloredHover)));
        player.sendMessage(msg);
        // Also print the URL itself, clickable, in dark gray.
        player.sendMessage(Component.text(url, NamedTextColor.DARK_GRAY).clickEvent(ClickEvent.openUrl(url)));
    }
}
