package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** Stand-in for Bukkit's InventoryClickEvent: a click on one raw slot of the view. */
public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }
}
