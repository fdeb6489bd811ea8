package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Stand-in for Bukkit's HumanEntity: who can have an inventory open. */
public interface HumanEntity {
    String getName();
    UUID getUniqueId();
    InventoryView openInventory(Inventory inventory);
    /** The open view, or null when none is open (the stand-in shows no own inventory). */
    InventoryView getOpenInventory();
    void closeInventory();
}
