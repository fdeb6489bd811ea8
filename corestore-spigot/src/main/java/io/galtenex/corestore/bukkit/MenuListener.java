/*
 * Locks down shop inventories: any click or drag while a ShopMenu is the top inventory is
 * cancelled. Clicks on the menu's own slots are handed to ShopMenu.click through the scheduler.
 * Joining players trigger a queue check when check-on-join is enabled.
 */
package io.galtenex.corestore.bukkit;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.InventoryHolder;

/** Cancels all interaction with open ShopMenus and routes top-inventory clicks to them. */
public class MenuListener implements Listener {
    private final CoreStoreBukkit plugin;

    public MenuListener(CoreStoreBukkit plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent e) {
        InventoryHolder h = e.getView().getTopInventory().getHolder();
        if (!(h instanceof ShopMenu)) return;
        // Cancelled before the slot check, so clicks in the player's own inventory below the menu
        // are blocked too.
        e.setCancelled(true); // shop menus are read-only
        final ShopMenu menu = (ShopMenu) h;
        final int slot = e.getRawSlot();
        // Raw slots 0 to size-1 belong to the top inventory. With a 27-slot menu, slots 0-26 pass,
        // while 27 and up (the player's inventory) and negative values are dropped.
        if (slot < 0 || slot >= e.getView().getTopInventory().getSize()) return;
        HumanEntity who = e.getWhoClicked();
        if (!(who instanceof Player)) return;
        final Player p = (Player) who;
        // BukkitSched queues this for a later tick rather than running it inside the event.
        plugin.sched().forPlayer(p, new Runnable() { // handle the click on the player's thread
            @Override public void run() { menu.click(p, slot); }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder() instanceof ShopMenu) {
            // Cancelled regardless of which slots the drag covers.
            e.setCancelled(true);
        }
    }

    /** Check for queued deliveries when a player joins. */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // engine is null until onEnable creates it, so joins before then are ignored.
        if (plugin.getConfig().getBoolean("check-on-join", true) && plugin.engine() != null) {
            plugin.engine().checkPlayer(CoreStoreBukkit.ref(e.getPlayer()));
        }
    }
}
