package com.velocitypowered.api.event.proxy;

/** Stand-in for Velocity's ProxyInitializeEvent: the proxy has started and plug-ins may set up. */
public final class ProxyInitializeEvent {
}
