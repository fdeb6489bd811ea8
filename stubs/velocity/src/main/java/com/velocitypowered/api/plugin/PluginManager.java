package com.velocitypowered.api.plugin;

import java.util.Optional;

/** Stand-in for Velocity's PluginManager. */
public interface PluginManager {

    /** The container of a loaded plug-in's main instance. */
    Optional<PluginContainer> fromInstance(Object instance);
}
