package io.galtenex.corestore.bukkit;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Builds GUI item stacks across old and new server versions:
 *
 *  - material names: the dashboard sends modern names (ENCHANTED_GOLDEN_APPLE, PLAYER_HEAD);
 *    where the server doesn't know them they map to their legacy equivalents (with the data
 *    value some need), and unknown names fall back to PAPER.
 *  - heads: "head:user" icons render a player head. Head owners are looked up ahead of time
 *    by {@link #preloadHead}, then applied via reflection where the API supports it.
 *  - item flags: guarded with Throwable in case the server lacks them.
 */
public final class Items {

    /**
     * Concurrent because preloadHead runs on the async listing thread while head() reads it on the
     * main thread.
     */
    private static final Map<String, OfflinePlayer> HEAD_OWNERS = new ConcurrentHashMap<String, OfflinePlayer>();

    private Items() { }

    /** Look up and cache the head owner for a player name. Called from the listing loader
     *  so the GUI builder only ever reads from the cache. */
    public static void preloadHead(String name) {
        // Lowercased so "Abc" and "abc" share one entry. head() looks the name up with the same
        // key.
        String k = name.toLowerCase(Locale.ROOT);
        if (HEAD_OWNERS.containsKey(k)) return;
        try {
            HEAD_OWNERS.put(k, Bukkit.getOfflinePlayer(name));
        } catch (Throwable ignored) { } // lookup failed: the head falls back to the name-based owner
    }

    /* ------------------------------------------------------------- materials */

    private static final Map<String, String> MODERN_TO_LEGACY = new HashMap<String, String>();
    static {
        MODERN_TO_LEGACY.put("PLAYER_HEAD", "SKULL_ITEM");
        MODERN_TO_LEGACY.put("ENCHANTED_GOLDEN_APPLE", "GOLDEN_APPLE");
        MODERN_TO_LEGACY.put("EXPERIENCE_BOTTLE", "EXP_BOTTLE");
        MODERN_TO_LEGACY.put("FIREWORK_ROCKET", "FIREWORK");
        MODERN_TO_LEGACY.put("CRAFTING_TABLE", "WORKBENCH");
        MODERN_TO_LEGACY.put("ENDER_EYE", "EYE_OF_ENDER");
        MODERN_TO_LEGACY.put("GOLDEN_SWORD", "GOLD_SWORD");
        MODERN_TO_LEGACY.put("WOODEN_SWORD", "WOOD_SWORD");
        MODERN_TO_LEGACY.put("CLOCK", "WATCH");
        MODERN_TO_LEGACY.put("WRITABLE_BOOK", "BOOK_AND_QUILL");
        MODERN_TO_LEGACY.put("TOTEM_OF_UNDYING", "TOTEM");
        MODERN_TO_LEGACY.put("NETHER_STAR", "NETHER_STAR");
        MODERN_TO_LEGACY.put("OAK_SIGN", "SIGN");
        MODERN_TO_LEGACY.put("SPAWNER", "MOB_SPAWNER");
        MODERN_TO_LEGACY.put("TRIPWIRE_HOOK", "TRIPWIRE_HOOK");
    }

    /** Data values that turn a legacy material into the modern item: a player skull, an enchanted apple. */
    private static final Map<String, Short> LEGACY_DATA = new HashMap<String, Short>();
    static {
        LEGACY_DATA.put("PLAYER_HEAD", (short) 3);
        LEGACY_DATA.put("ENCHANTED_GOLDEN_APPLE", (short) 1);
    }

    /** Resolve a material name from the dashboard to this server's Material, or null. */
    static Material material(String name) {
        if (name == null || name.isEmpty()) return null;
        // e.g. " minecraft:oak sign" becomes "MINECRAFT:OAK_SIGN", then "OAK_SIGN".
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replaceFirst("^MINECRAFT:", "");
        Material m = Material.matchMaterial(n);
        // The legacy name is tried only when the server doesn't know the modern one.
        if (m == null && MODERN_TO_LEGACY.containsKey(n)) m = Material.matchMaterial(MODERN_TO_LEGACY.get(n));
        // A GUI button cannot be AIR.
        if (m != null && (m.name().equals("AIR") || m.name().endsWith("_AIR"))) return null;
        return m;
    }

    /** The data value the legacy material resolved for a modern name needs, else 0. */
    private static short legacyData(String name, Material m) {
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replaceFirst("^MINECRAFT:", "");
        return LEGACY_DATA.containsKey(n) && m.name().equals(MODERN_TO_LEGACY.get(n)) ? LEGACY_DATA.get(n) : 0;
    }

    /* ------------------------------------------------------------ item stacks */

    /**
     * Build one button. Supported icon forms, in order:
     *   "head:<playerName>"  player head
     *   material name        modern or legacy names
     *   (anything else)      fallback spec, then PAPER
     */
    public static ItemStack make(String icon, String fallback, String name, List<String> lore) {
        ItemStack stack;
        // Head icons never use the fallback chain.
        if (icon != null && icon.startsWith("head:")) {
            stack = head(icon.substring(5));
        } else {
            Material m = material(icon);
            short data = m == null ? 0 : legacyData(icon, m);
            // Icon, then fallback, then PAPER, so a stack is always built.
            if (m == null) m = material(fallback);
            if (m == null) m = Material.PAPER;
            stack = data == 0 ? new ItemStack(m, 1) : new ItemStack(m, 1, data);
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            // Adding every flag hides the vanilla tooltip lines, so only the name and lore show.
            try {
                meta.addItemFlags(ItemFlag.values()); // may be missing on old servers; guarded
            } catch (Throwable ignored) { }
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private static ItemStack head(String owner) {
        // Modern servers have PLAYER_HEAD; older ones use SKULL_ITEM with data 3 (player skull).
        Material modern = Material.matchMaterial("PLAYER_HEAD");
        ItemStack stack = modern != null ? new ItemStack(modern, 1)
                : new ItemStack(Material.matchMaterial("SKULL_ITEM"), 1, (short) 3);

        ItemMeta meta = stack.getItemMeta();
        if (meta instanceof SkullMeta) {
            SkullMeta sm = (SkullMeta) meta;
            // A name never preloaded misses here and goes straight to the name-based setOwner.
            OfflinePlayer op = HEAD_OWNERS.get(owner.toLowerCase(Locale.ROOT));
            boolean done = false;
            if (op != null) {
                // setOwningPlayer via reflection, since older APIs don't have it
                try {
                    // On APIs without this method getMethod throws. The catch then leaves done
                    // false.
                    Method set = SkullMeta.class.getMethod("setOwningPlayer", OfflinePlayer.class);
                    set.invoke(sm, op);
                    done = true;
                } catch (Throwable ignored) { }
            }
            if (!done) {
                try {
                    sm.setOwner(owner); // name-based fallback
                } catch (Throwable ignored) { }
            }
            // getItemMeta returns a copy, so the changes only stick once they are set back on the
            // stack.
            stack.setItemMeta(sm);
        }
        return stack;
    }
}
