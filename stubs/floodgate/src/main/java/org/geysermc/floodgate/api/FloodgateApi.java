package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;

/**
 * Stand-in for the Floodgate API. A player whose name starts with "." (Floodgate's default
 * prefix) is a Bedrock player; a form sent to one is printed and kept as that player's open form.
 */
public class FloodgateApi {

    private static volatile FloodgateApi instance;

    private final Map<UUID, Form> open = new ConcurrentHashMap<>();

    /** The API, once the floodgate plug-in is loaded; null before. */
    public static FloodgateApi getInstance() {
        return instance;
    }

    protected static void setInstance(FloodgateApi api) {
        instance = api;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        return p != null && p.getName().startsWith(".");
    }

    public boolean sendForm(UUID uuid, Form form) {
        Player p = Bukkit.getPlayer(uuid);
        if (p == null || !isFloodgatePlayer(uuid)) return false;
        this.open.put(uuid, form);
        StringBuilder sb = new StringBuilder("[form to " + p.getName() + "] " + form.title());
        for (String line : form.lines()) sb.append('\n').append("  ").append(line);
        System.out.println(sb);
        return true;
    }

    /** The form open for this player, or null. */
    public Form openForm(UUID uuid) {
        return this.open.get(uuid);
    }

    /** The player pressed a button: the form closes, then its handler runs. */
    public boolean press(UUID uuid, int button) {
        Form f = this.open.get(uuid);
        if (f == null) return false;
        this.open.remove(uuid, f);
        return f.press(button);
    }
}
