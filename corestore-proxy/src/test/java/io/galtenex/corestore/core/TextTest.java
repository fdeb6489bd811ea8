/*
 * Checks Text.fill. With a live player, {player} and {uuid} take that player's name and uuid over
 * the stored ones, {uuid_plain} is the uuid without dashes, the text is trimmed and only one
 * leading slash is removed. With no player, {name} takes the stored name, and a null stored uuid
 * leaves {uuid} as written.
 */
package io.galtenex.corestore.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.galtenex.corestore.api.Models;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class TextTest {

    /**
     * Differs from the uuid stored in the command, so the output shows which one fill used.
     */
    private static final UUID LIVE = UUID.fromString("11111111-2222-3333-4444-555555555555");

    private static PlayerRef live(String name) {
        return new PlayerRef() {
            public String name() { return name; }
            public UUID uuid() { return LIVE; }
            public boolean isOnline() { return true; }
        };
    }

    @Test
    void fillPrefersTheLivePlayerAndStripsOneSlash() {
        Models.QueuedCommand c = new Models.QueuedCommand(1, null, "Stored",
                "99999999-8888-7777-6666-555555555555", "online", true);
        // "  //give" loses its surrounding spaces and one of its two slashes, leaving "/give".
        assertEquals("/give Steve 11111111222233334444555555555555 11111111-2222-3333-4444-555555555555",
                Text.fill("  //give {player} {uuid_plain} {uuid} ", c, live("Steve")));
        // Offline: the stored name fills it; an unknown uuid leaves its placeholder as it is.
        Models.QueuedCommand off = new Models.QueuedCommand(2, null, "Alex", null, "offline", false);
        assertEquals("lp user Alex parent add vip {uuid}", Text.fill("/lp user {name} parent add vip {uuid}", off, null));
    }
}
