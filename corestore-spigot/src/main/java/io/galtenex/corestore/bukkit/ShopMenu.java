/*
 * Builds a chest-style inventory that lists either the store's categories or one category's
 * packages, 45 per page, with an optional bottom row of controls. openMain picks the starting
 * view. open lays out the items, records what each slot points to in slots, and creates the
 * inventory with this object as its holder. click looks up a slot and either opens a fresh
 * ShopMenu for the new view or closes the inventory and starts checkout. Navigation always builds
 * a new menu, so slots only ever describes the inventory made by this instance's open.
 */
package io.galtenex.corestore.bukkit;

import io.galtenex.corestore.api.Models;
import io.galtenex.corestore.core.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * The store inventory menu.
 * <p>
 * The category overview shows the store's categories as chests, then clicking one shows the
 * packages within it. With a single category the overview is skipped and the packages are
 * shown directly.
 */
public class ShopMenu implements InventoryHolder {

    /**
     * Five rows of 9 slots, which leaves the sixth row of a 54-slot inventory for the control row.
     */
    private static final int PAGE_SIZE = 45;

    private final CoreStoreBukkit plugin;
    private final Models.Listing listing;
    private final Models.Category category; // null = the category overview
    private final int page;
    private final Map<Integer, Object> slots = new HashMap<>(); // slot -> Category, Package, or "back"/"prev"/"next"
    /**
     * Assigned by open and returned by getInventory; it stays null until open has run.
     */
    private Inventory inventory;

    private ShopMenu(CoreStoreBukkit plugin, Models.Listing listing, Models.Category category, int page) {
        this.plugin = plugin;
        this.listing = listing;
        this.category = category;
        this.page = page;
    }

    /**
     * Open the store for a player. A single-category catalogue goes straight to the packages.
     */
    public static void openMain(CoreStoreBukkit plugin, Player p, Models.Listing listing) {
        // Only exactly one category skips the overview; a listing with no categories still opens
        // the overview.
        if (listing.categories().size() == 1) {
            new ShopMenu(plugin, listing, listing.categories().get(0), 0).open(p);
        } else {
            new ShopMenu(plugin, listing, null, 0).open(p);
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    // Builds the inventory for the current category and page and opens it for the player.
    private void open(Player p) {
        List<?> items = category == null ? listing.categories() : category.packages();
        // Ceiling division: 46 items give (46 + 44) / 45 = 2 pages, and 0 items give 0, raised to
        // 1 so an empty list still shows one page.
        int pages = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the requested page into range, so page - 1 or page + 1 from click can never index
        // past the list; for example, page 5 with 2 pages shows page index 1.
        int pg = Math.max(0, Math.min(page, pages - 1));
        // With 46 items, page index 1 shows subList(45, 46), a single item.
        List<?> shown = items.subList(pg * PAGE_SIZE, Math.min(items.size(), (pg + 1) * PAGE_SIZE));

        // A control row is added for the back button (only when there is more than one
        // category to go back to) and for paging.
        int itemRows = Math.max(1, (shown.size() + 8) / 9);
        boolean controls = (category != null && listing.categories().size() > 1) || pages > 1;
        // itemRows rounds up and is at least 1, so 10 items give 2 rows, plus a control row for 27
        // slots; a full page of 5 rows plus controls fills exactly 54.
        int size = Math.min(54, (itemRows + (controls ? 1 : 0)) * 9);

        // The configured title may use & colour codes, which plugin.color converts.
        String base = plugin.color(plugin.getConfig().getString("menu.title", "&8Store"));
        String title = category == null ? base : base + ChatColor.DARK_GRAY + " » " + category.name();
        // Keep the title within 32 characters.
        if (title.length() > 32) {
            title = title.substring(0, 32);
        }

        // Passing this as the holder ties the inventory to this menu, so a click on it can be
        // routed back to click.
        inventory = Bukkit.createInventory(this, size, title);

        // Items fill slots 0 upward in list order; the slot number is the position within the
        // current page, not in the whole list.
        for (int i = 0; i < shown.size(); i++) {
            Object o = shown.get(i);
            if (o instanceof Models.Category) {
                Models.Category c = (Models.Category) o;
                // The lore shows the wrapped description, then the package count with a plural,
                // for example "1 package" or "3 packages".
                inventory.setItem(i, Items.make(c.icon(), "CHEST",
                        ChatColor.AQUA + "" + ChatColor.BOLD + c.name(),
                        lore(c.description(),
                                ChatColor.GRAY + "" + c.packages().size() + " package" + (c.packages().size() == 1 ? "" : "s"),
                                ChatColor.YELLOW + "Click to open")));
            } else {
                Models.Package pk = (Models.Package) o;
                List<String> l = new ArrayList<>();
                // On sale, the line shows the struck-through original price, the current price and
                // "-N%"; otherwise it shows the price, or "Free" when the price is 0 or below.
                l.add(pk.salePercent() > 0
                        ? ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + money(pk.originalPrice()) + ChatColor.RESET
                                + " " + ChatColor.GREEN + ChatColor.BOLD + money(pk.price()) + ChatColor.GOLD + "  -" + pk.salePercent() + "%"
                        : ChatColor.GREEN + "" + ChatColor.BOLD + (pk.price() > 0 ? money(pk.price()) : "Free"));
                for (String line : Text.wrap(pk.description(), 36, 6)) {
                    l.add(ChatColor.GRAY + line);
                }
                // This blank separator is always added, even when the description yields no lines,
                // unlike lore(), which adds it only after description text.
                l.add("");
                l.add(plugin.color(plugin.getConfig().getString("menu.click-to-buy", "&aClick to buy")));
                inventory.setItem(i, Items.make(pk.icon(), "PAPER", ChatColor.WHITE + "" + ChatColor.BOLD + pk.name(), l));
            }
            // The model object itself is stored, so click can tell a category from a package by
            // its type.
            slots.put(i, o);
        }

        if (controls) {
            // Start of the last row: with size 27 this is 18, so Back sits at 18, Previous at 21,
            // the page label at 22 and Next at 23.
            int row = size - 9;
            List<String> none = Collections.emptyList();
            // This is the same test as the first half of controls, so Back appears only inside a
            // category when there is an overview to return to.
            if (category != null && listing.categories().size() > 1) {
                inventory.setItem(row, Items.make("BARRIER", "REDSTONE", plugin.color(plugin.getConfig().getString("menu.back", "&cBack")), none));
                slots.put(row, "back");
            }
            if (pg > 0) {
                inventory.setItem(row + 3, Items.make("ARROW", "PAPER", ChatColor.YELLOW + "Previous page", none));
                slots.put(row + 3, "prev");
            }
            if (pg < pages - 1) {
                inventory.setItem(row + 5, Items.make("ARROW", "PAPER", ChatColor.YELLOW + "Next page", none));
                slots.put(row + 5, "next");
            }
            // The page label is never put in slots, so clicking it does nothing.
            inventory.setItem(row + 4, Items.make("BOOK", "PAPER", ChatColor.GRAY + "Page " + (pg + 1) + "/" + pages, none));
        }

        p.openInventory(inventory);
    }

    // Handles a click on the given slot of this inventory.
    void click(Player p, int slot) {
        // Slots with no entry, such as empty cells or the page label, are ignored.
        Object o = slots.get(slot);
        if (o == null) {
            return;
        }
        if (o instanceof Models.Category) {
            // A chosen category always opens at its first page.
            new ShopMenu(plugin, listing, (Models.Category) o, 0).open(p);
        } else if (o instanceof Models.Package) {
            // The menu is closed before checkout starts.
            p.closeInventory();
            plugin.startCheckout(p, (Models.Package) o);
        } else if ("back".equals(o)) {
            // Back always returns to the first page of the overview.
            new ShopMenu(plugin, listing, null, 0).open(p);
        } else if ("prev".equals(o)) {
            // This uses the stored page, not the clamped one; the new menu's open clamps it again.
            new ShopMenu(plugin, listing, category, page - 1).open(p);
        } else if ("next".equals(o)) {
            new ShopMenu(plugin, listing, category, page + 1).open(p);
        }
    }

    // Prices are formatted in the listing's currency.
    private String money(double v) {
        return Text.money(v, listing.currency());
    }

    /**
     * Gray wrapped description lines, then a blank line only if the description produced any
     * lines, then the extra lines in the order given.
     */
    private static List<String> lore(String desc, String... extra) {
        List<String> l = new ArrayList<>();
        for (String line : Text.wrap(desc, 36, 6)) {
            l.add(ChatColor.GRAY + line);
        }
        if (!l.isEmpty()) {
            l.add("");
        }
        l.addAll(Arrays.asList(extra));
        return l;
    }
}
