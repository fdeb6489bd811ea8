/*
 * Paper edition of the shared Bukkit plugin: its factory overrides supply the Paper scheduler and
 * the Adventure-based link messenger, and the edition string adds Folia when a Folia-only class
 * can be loaded.
 */
package io.galtenex.corestore.paper;

import io.galtenex.corestore.bukkit.CoreStoreBukkit;
import io.galtenex.corestore.bukkit.Messenger;
import io.galtenex.corestore.bukkit.Sched;

public class CoreStorePaper extends CoreStoreBukkit {

    // Folia = region-threaded Paper. Detected once via a Folia-only class; only affects
    // the reported edition.
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    @Override
    public String edition() {
        return FOLIA ? "Paper (Folia)" : "Paper";
    }

    @Override
    protected Sched createScheduler() {
        return new PaperSched(this);
    }

    @Override
    protected Messenger createMessenger() {
        return new AdventureMessenger();
    }

    private static boolean classExists(String name) {
        try {
            // Only ClassNotFoundException yields false; any other loading error escapes while the
            // FOLIA constant initializes.
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
