package io.galtenex.corestore.bukkit;

import org.bukkit.entity.Player;

/** Sends a checkout link to a player, with hover text. */
public interface Messenger {
    /**
     * text and hover arrive already colour-translated by deliverCheckout.
     */
    void sendLink(Player p, String text, String hover, String url);
}
