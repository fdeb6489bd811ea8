package org.bukkit.inventory;

/** Stand-in for Bukkit's InventoryHolder: the owner of an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}
