package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Stand-in for Bukkit's ItemStack: a material and a meta (handed out as copies); the amount isn't kept. */
public class ItemStack {

    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.meta = type == Material.AIR ? null : type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    /** The legacy (data value) form; the stand-in knows no data values. */
    public ItemStack(Material type, int amount, short damage) {
        this(type, amount);
    }

    public Material getType() { return type; }

    /** A copy of this item's meta; null for AIR. */
    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.clone();
    }

    public boolean setItemMeta(ItemMeta m) {
        this.meta = m == null ? null : m.clone();
        return true;
    }
}
