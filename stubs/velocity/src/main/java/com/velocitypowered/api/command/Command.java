package com.velocitypowered.api.command;

/** Stand-in for Velocity's Command: anything the command manager can register. */
public interface Command {
}
