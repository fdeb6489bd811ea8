package io.galtenex.corestore.core;

import java.util.UUID;

/**
 * One online player as the engine sees it: enough to fill command placeholders and
 * poll the store.
 */
public interface PlayerRef {

    String name();

    /**
     * Its string form fills {uuid}; with dashes removed it fills {uuid_plain}.
     */
    UUID uuid();

    /** Still connected. */
    boolean isOnline();
}
