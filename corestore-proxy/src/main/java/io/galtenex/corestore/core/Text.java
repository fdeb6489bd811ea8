package io.galtenex.corestore.core;

import io.galtenex.corestore.api.Models;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Small string helpers. */
public final class Text {

    private Text() {}

    /** Prefixes a known currency with its symbol, else appends the raw code. */
    public static String money(double v, String currency) {
        String c = currency == null ? "" : currency;
        String sym;
        switch (c) {
            case "USD": sym = "$"; break;
            case "EUR": sym = "€"; break;
            case "GBP": sym = "£"; break;
            case "CAD": sym = "CA$"; break;
            case "AUD": sym = "A$"; break;
            case "INR": sym = "₹"; break;
            case "BRL": sym = "R$"; break;
            default: sym = "";
        }
        // Locale.ROOT keeps a dot separator on any server locale. For example, 3.5 with EUR gives
        // "€3.50", and with JPY it gives "3.50 JPY".
        String n = String.format(Locale.ROOT, "%.2f", v);
        return sym.isEmpty() ? (n + " " + c) : (sym + n);
    }

    /**
     * Fills a package command's placeholders with the player. The name/ID may be
     * omitted for offline deliveries; returns a command with no leading slash, trimmed.
     */
    public static String fill(String command, Models.QueuedCommand c, PlayerRef p) {
        String out = command == null ? "" : command;
        // A live player takes priority over the name and UUID stored on the command.
        String name = p != null ? p.name() : c.playerName();
        String uuid = p != null ? p.uuid().toString() : c.playerUuid();
        // A null value leaves its placeholders in the text untouched.
        if (uuid != null) {
            out = out.replace("{uuid}", uuid).replace("{uuid_plain}", uuid.replace("-", ""));
        }
        if (name != null) {
            out = out.replace("{name}", name).replace("{username}", name).replace("{player}", name);
        }
        out = out.trim();
        // Only one leading slash is removed, after trimming.
        return out.startsWith("/") ? out.substring(1) : out;
    }

    /** Word-wrap at a rough width, capped at {@code maxLines}, ellipsising any overflow. */
    public static List<String> wrap(String text, int width, int maxLines) {
        List<String> out = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) return out;
        StringBuilder line = new StringBuilder();
        for (String w : text.trim().split("\\s+")) {
            // The +1 counts the joining space. A single word longer than width still goes on its
            // own line, unbroken.
            if (line.length() + w.length() + 1 > width && line.length() > 0) {
                out.add(line.toString());
                line.setLength(0);
                // Once maxLines full lines exist, the rest is dropped and the last kept line gets
                // "…".
                if (out.size() == maxLines) {
                    out.set(maxLines - 1, out.get(maxLines - 1) + "…");
                    return out;
                }
            }
            if (line.length() > 0) line.append(' ');
            line.append(w);
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }
}
