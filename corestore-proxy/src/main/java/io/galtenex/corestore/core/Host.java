package io.galtenex.corestore.core;

import io.galtenex.corestore.api.ApiClient;
import io.galtenex.corestore.api.Models;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

/**
 * What the queue engine needs from whichever server is running it: how to dispatch
 * commands, how to find players, and where to keep its files.
 */
public interface Host {

    /** The API client, or null when the server isn't linked to a store yet. */
    ApiClient api();

    /**
     * Receives the engine's warnings, including failed queue checks, rejected keys and exceptions
     * thrown by dispatch.
     */
    Logger logger();

    /** Folder for the executed-pending file. */
    File dataFolder();

    /**
     * QueueEngine does not read this flag itself.
     */
    boolean logCommands();

    /**
     * Run these commands and return the ids of the commands that actually ran. A null
     * or empty result leaves them to be retried on a later pass. {@code p} is non-null
     * only for online-player commands.
     */
    List<Integer> dispatch(List<Models.QueuedCommand> commands, PlayerRef p) throws Exception;

    /** The online player by name or UUID, or null. */
    PlayerRef findOnline(String name, String uuid);
}
