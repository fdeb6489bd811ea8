package io.galtenex.corestore.bukkit;

import io.galtenex.corestore.api.ApiException;
import io.galtenex.corestore.api.Models;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /buy opens the shop menu when the server is linked to a store. Unlinked servers get
 *  the configured not-linked message. */
public class BuyCommand implements CommandExecutor {
    private final CoreStoreBukkit plugin;

    public BuyCommand(CoreStoreBukkit plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can open the store menu.");
            return true;
        }
        final Player p = (Player) sender;

        // info stays null until a link succeeds, and is cleared again when linking fails or no
        // secret is set.
        if (plugin.info() == null) {
            plugin.msg(p, plugin.getConfig().getString("messages.not-linked",
                    "&cThe store isn't set up on this server yet."));
            return true;
        }

        // A listing under five minutes old opens straight away on the command thread.
        if (!plugin.listingStale()) {
            plugin.openShop(p, plugin.listing());
            return true;
        }

        // Stale or never loaded - reload on an async thread, then open back on the player's thread.
        plugin.sched().async(new Runnable() {
            @Override public void run() {
                Models.Listing l;
                try {
                    l = plugin.loadListing();
                } catch (ApiException e) {
                    // Falls back to the cached listing, which is still null if no load has ever
                    // succeeded.
                    l = plugin.listing(); // last good copy, if we have one
                }
                final Models.Listing show = l;
                plugin.sched().forPlayer(p, new Runnable() {
                    @Override public void run() {
                        // The reload can take a while, and the player may have logged out in the
                        // meantime.
                        if (!p.isOnline()) return;
                        if (show != null) {
                            plugin.openShop(p, show);
                        } else {
                            plugin.msg(p, plugin.getConfig().getString("messages.error",
                                    "&cSomething went wrong. Try again in a moment."));
                        }
                    }
                });
            }
        });
        return true;
    }
}
