package org.bukkit.command;

/** Stand-in for Bukkit's ConsoleCommandSender: the server console (it has every permission). */
public interface ConsoleCommandSender extends CommandSender {
}
