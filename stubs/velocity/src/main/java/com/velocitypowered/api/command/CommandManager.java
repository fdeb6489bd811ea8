package com.velocitypowered.api.command;

import java.util.concurrent.CompletableFuture;

/** Stand-in for Velocity's CommandManager: registers commands and runs command lines. */
public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);

    /** Runs the line (no leading slash) as the source; completes with false for an unknown command. */
    CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine);
}
