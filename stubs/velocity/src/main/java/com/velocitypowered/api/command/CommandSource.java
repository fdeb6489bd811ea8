package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/** Stand-in for Velocity's CommandSource: the console or a player, an Adventure audience. */
public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
