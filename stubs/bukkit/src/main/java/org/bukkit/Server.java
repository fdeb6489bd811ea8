/*
 * Only part of Bukkit's Server; getAsyncScheduler and getGlobalRegionScheduler come from Paper's
 * Server, not from Bukkit's.
 */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Bukkit's Server: what {@link Bukkit} and plug-ins call; stub.bukkit.StubServer is it. */
public interface Server {
    String getName();
    String getBukkitVersion();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(String name);
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    boolean isPrimaryThread();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    AsyncScheduler getAsyncScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
    Inventory createInventory(InventoryHolder holder, int size, String title);
}
