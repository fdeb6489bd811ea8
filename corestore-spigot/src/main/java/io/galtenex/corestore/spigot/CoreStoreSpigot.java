package io.galtenex.corestore.spigot;

import io.galtenex.corestore.bukkit.CoreStoreBukkit;

/**
 * CoreStore for Spigot. The shared logic lives in CoreStoreBukkit; this only names the edition.
 */
public class CoreStoreSpigot extends CoreStoreBukkit {

    @Override
    public String edition() {
        // The info command shows this name next to the plugin version.
        return "Spigot";
    }
}
