package io.galtenex.corestore.proxy;

import java.util.UUID;

/**
 * A command sender as the core sees it — a player running /buy, or whoever ran
 * /corestore (possibly the console).
 */
public interface Sender {

    /**
     * Messages carry &-prefixed colour codes, as in "&b[CoreStore] &c...".
     */
    void send(String message);

    /** A chat line with a hover text and either a command to run or a URL to open on click. */
    void sendAction(String text, String hoverText, String command, String url);

    boolean hasPermission(String permission);

    boolean isPlayer();

    String name();

    /**
     * Used as the checkout cooldown key and sent with the checkout request.
     */
    UUID uuid();
}
