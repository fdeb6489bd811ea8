package org.bukkit;

import java.util.UUID;

/** Stand-in for Bukkit's OfflinePlayer: a known player, online or not. */
public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
