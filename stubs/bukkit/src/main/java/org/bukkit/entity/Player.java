package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's Player; an Adventure {@link Audience} as on Paper. */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer, Audience {

    /** Spigot's BungeeCord-chat extras. */
    Spigot spigot();

    /** Paper's scheduler for this player's thread. */
    EntityScheduler getScheduler();

    /** Stand-in for Player.Spigot: BungeeCord chat messages. */
    interface Spigot {
        void sendMessage(BaseComponent component);
    }
}
