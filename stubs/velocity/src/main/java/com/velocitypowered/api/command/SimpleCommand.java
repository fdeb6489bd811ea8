package com.velocitypowered.api.command;

import java.util.Collections;
import java.util.List;

/** Stand-in for Velocity's SimpleCommand: a command that gets its arguments split on spaces. */
public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return Collections.emptyList();
    }

    /** Without an override every source may run the command. */
    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    /** One run of the command: who ran it, with which arguments. */
    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
