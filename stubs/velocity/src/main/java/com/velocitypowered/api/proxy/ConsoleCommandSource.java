package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

/** Stand-in for Velocity's ConsoleCommandSource: the proxy console. */
public interface ConsoleCommandSource extends CommandSource {
}
