package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** Stand-in for Bukkit's InventoryView: an inventory open for a player. */
public class InventoryView {

    private final Inventory top;
    private final HumanEntity player;

    public InventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return top.getTitle(); }
}
