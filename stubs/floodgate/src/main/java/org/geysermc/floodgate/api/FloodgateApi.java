package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;

import stub.bukkit.StubServer;

/**
 * Stand-in for the Floodgate API. A player whose name starts with "." (Floodgate's default
 * prefix) is a Bedrock player; a form sent to one is printed and kept as that player's open form.
 */
public class FloodgateApi {

    private static volatile FloodgateApi instance;

    private final Map<UUID, Form> open = new ConcurrentHashMap<>();

    /** The API while the floodgate plug-in is enabled; null otherwise. */
    public static FloodgateApi getInstance() {
        return instance;
    }

    /** Set by the floodgate plug-in stand-in (stub.floodgate) on enable, cleared on disable. */
    public static void setInstance(FloodgateApi api) {
        instance = api;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        return p != null && p.getName().startsWith(".");
    }

    /** Prints the form as "[form to name] title", then its lines indented, and keeps it open. */
    public boolean sendForm(UUID uuid, Form form) {
        Player p = Bukkit.getPlayer(uuid);
        if (p == null || !isFloodgatePlayer(uuid)) return false;
        this.open.put(uuid, form);
        StringBuilder sb = new StringBuilder("[form to " + p.getName() + "] " + form.title());
        for (String line : form.lines()) {
            for (String part : line.split("\n")) if (!part.isBlank()) sb.append("\n  ").append(part);
        }
        ((StubServer) Bukkit.getServer()).print(ChatColor.stripColor(sb.toString()));
        return true;
    }

    /** The player pressed a button of their open form: its handler runs and it closes. */
    public boolean press(UUID uuid, int button) {
        Form f = this.open.get(uuid);
        if (f == null || !f.press(button)) return false;
        this.open.remove(uuid, f);
        return true;
    }
}
