/*
 * Runs the store's admin command and completes its subcommand names. Each use first requires the
 * corestore.admin permission, then picks the subcommand from the first argument, with info as the
 * default. secret saves the key to the config and asks the plugin to connect, info reports store,
 * server and queue status from plugin.info() and the engine, and refresh reloads the listing and
 * checks the queue off the main thread. onCommand always returns true, so Bukkit never prints the
 * command's usage message itself.
 */
package io.galtenex.corestore.bukkit;

import io.galtenex.corestore.api.ApiException;
import io.galtenex.corestore.api.Models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Admin command with the subcommands secret, info and refresh.
 */
public class StoreCommand implements CommandExecutor, TabCompleter {

    private final CoreStoreBukkit plugin;

    public StoreCommand(CoreStoreBukkit plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(final CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before everything, including the default info.
        if (!sender.hasPermission("corestore.admin")) {
            plugin.msg(sender, "&cYou don't have permission.");
            return true;
        }
        // The subcommand is lower-cased, so SECRET and Secret also match.
        String sub = args.length == 0 ? "info" : args[0].toLowerCase();

        if (sub.equals("secret")) {
            if (args.length < 2) {
                plugin.msg(sender, "&7Usage: &f/" + label + " secret <key>");
                return true;
            }
            if (sender instanceof Player) {
                plugin.msg(sender, "&eTip: set the key from the console next time, so it isn't seen in chat or logs.");
            }
            // The trimmed key is written to the config and saved before plugin.connect is called.
            plugin.getConfig().set("secret", args[1].trim());
            plugin.saveConfig();
            plugin.msg(sender, "&7Checking the key...");
            plugin.connect(sender);

        } else if (sub.equals("info")) {
            // A null info means the store is not linked yet.
            Models.StoreInfo i = plugin.info();
            if (i == null) {
                plugin.msg(sender, "&cNot linked. Run &f/" + label + " secret <key>&c.");
                return true;
            }
            plugin.msg(sender, "&fStore: &b" + i.name() + " &7(" + i.url() + ")");
            plugin.msg(sender, "&fServer: &b" + i.serverName() + " &7#" + i.serverId()
                    + " &8· CoreStore " + plugin.edition() + " " + plugin.getDescription().getVersion());
            plugin.msg(sender, "&fPayments: " + (i.acceptingPayments() ? "&aon" : "&coff (connect a payment method in the dashboard)")
                    + "&f · Store " + (i.online() ? "&aopen" : "&cclosed"));
            // A last run of 0 means the queue has not been checked; otherwise the age comes from
            // milliseconds, for example 125000 ms shows "125s ago".
            long last = plugin.engine().getLastRun();
            plugin.msg(sender, "&fLast queue check: &7" + (last == 0 ? "not yet"
                    : (System.currentTimeMillis() - last) / 1000 + "s ago")
                    + (plugin.engine().getLastError() != null ? " &c(" + plugin.engine().getLastError() + ")" : "")
                    + (plugin.engine().getUnconfirmedCount() > 0
                            ? " &e" + plugin.engine().getUnconfirmedCount() + " waiting to confirm" : ""));
            // With no listing loaded, the count shows 0.
            plugin.msg(sender, "&fPackages cached: &7" + (plugin.listing() == null ? 0 : plugin.listing().packageCount()));

        } else if (sub.equals("refresh")) {
            // Refresh, like info, needs a linked store.
            if (plugin.info() == null) {
                plugin.msg(sender, "&cNot linked. Run &f/" + label + " secret <key>&c.");
                return true;
            }
            plugin.msg(sender, "&7Refreshing...");
            // Reload the listing and check the queue off the main thread, then report back on it.
            plugin.sched().async(new Runnable() {
                public void run() {
                    try {
                        // If loadListing throws, pollNow is skipped and only the error is
                        // reported.
                        final Models.Listing l = plugin.loadListing();
                        plugin.engine().pollNow(); // also check the queue
                        // The result is sent back on the main thread before messaging the sender.
                        plugin.sched().sync(new Runnable() {
                            public void run() {
                                plugin.msg(sender, "&aLoaded " + l.packageCount() + " packages in "
                                        + l.categories().size() + " categories, and checked the queue.");
                            }
                        });
                    } catch (ApiException e) {
                        // Both success and failure are reported on the main thread.
                        plugin.sched().sync(new Runnable() {
                            public void run() {
                                plugin.msg(sender, "&c" + e.getMessage());
                            }
                        });
                    }
                }
            });

        } else {
            // Any other subcommand just prints the usage line.
            plugin.msg(sender, "&7Usage: &f/" + label + " <secret|info|refresh>");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, and only for admins; everyone else gets an empty
        // list.
        if (args.length == 1 && sender.hasPermission("corestore.admin")) {
            List<String> out = new ArrayList<String>();
            for (String s : Arrays.asList("secret", "info", "refresh")) {
                // Matching is by prefix on the lower-cased input, so an empty argument returns all
                // three names.
                if (s.startsWith(args[0].toLowerCase())) {
                    out.add(s);
                }
            }
            return out;
        }
        return Collections.emptyList();
    }
}
