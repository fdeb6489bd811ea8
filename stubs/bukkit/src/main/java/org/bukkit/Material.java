package org.bukkit;

/** Stand-in for Bukkit's Material: a modest set of modern item names (no legacy ones). */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, PAPER, CHEST, ENDER_CHEST, REDSTONE, BARRIER, ARROW, BOOK, WRITABLE_BOOK,
    PLAYER_HEAD, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, NETHER_STAR, BREAD, GOLDEN_APPLE,
    ENCHANTED_GOLDEN_APPLE, EXPERIENCE_BOTTLE, FIREWORK_ROCKET, CRAFTING_TABLE, ENDER_EYE, DIAMOND_SWORD,
    GOLDEN_SWORD, WOODEN_SWORD, CLOCK, TOTEM_OF_UNDYING, OAK_SIGN, SPAWNER, TRIPWIRE_HOOK, NAME_TAG, BEACON;

    /** The material of that name, or null; its caller (Items) has already normalised the name. */
    public static Material matchMaterial(String name) {
        for (Material m : values()) {
            if (m.name().equals(name)) return m;
        }
        return null;
    }
}
