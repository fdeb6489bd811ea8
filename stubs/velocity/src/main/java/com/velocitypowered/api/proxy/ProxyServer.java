package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Optional;
import java.util.UUID;

/** Stand-in for Velocity's ProxyServer: what a plug-in reaches of the running proxy. */
public interface ProxyServer {

    Optional<Player> getPlayer(UUID uuid);

    Optional<Player> getPlayer(String username);

    CommandManager getCommandManager();

    ConsoleCommandSource getConsoleCommandSource();

    PluginManager getPluginManager();

    ProxyVersion getVersion();
}
