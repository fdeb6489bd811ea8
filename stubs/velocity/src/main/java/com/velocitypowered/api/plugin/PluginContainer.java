package com.velocitypowered.api.plugin;

/** Stand-in for Velocity's PluginContainer: a loaded plug-in. */
public interface PluginContainer {

    PluginDescription getDescription();
}
