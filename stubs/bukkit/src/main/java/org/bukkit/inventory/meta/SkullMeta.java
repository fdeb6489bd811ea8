package org.bukkit.inventory.meta;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** Stand-in for Bukkit's SkullMeta: a player head's owner. */
public class SkullMeta extends ItemMeta {

    private OfflinePlayer owner;

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    /** The owner's name, or null. */
    public String getOwner() { return owner == null ? null : owner.getName(); }

    public boolean setOwner(String name) {
        this.owner = name == null ? null : Bukkit.getOfflinePlayer(name);
        return true;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }
}
