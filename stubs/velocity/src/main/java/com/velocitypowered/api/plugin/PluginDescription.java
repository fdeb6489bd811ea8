package com.velocitypowered.api.plugin;

import java.util.Optional;

/** Stand-in for Velocity's PluginDescription: what velocity-plugin.json says of a plug-in. */
public interface PluginDescription {

    Optional<String> getVersion();
}
