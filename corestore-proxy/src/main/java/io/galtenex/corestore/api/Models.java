/*
 * Immutable value holders that ApiClient fills from the JSON replies of the CoreStore API. Each
 * class takes every value in its constructor, stores it in final fields and returns it unchanged
 * from a getter with a matching name. There are no setters. Category and Listing wrap their lists
 * as unmodifiable views, while Queue keeps the list it is given. String fields can be null
 * wherever the parser read a missing or JSON-null field.
 */
package io.galtenex.corestore.api;

import java.util.Collections;
import java.util.List;

public final class Models {
    /**
     * Private so the class serves only as a namespace for the nested types.
     */
    private Models() {}

    /**
     * Store and server details from the information endpoint.
     */
    public static final class StoreInfo {
        private final int id;
        private final int serverId;
        /**
         * Seconds between polls. It is 75 when the reply omits poll_seconds.
         */
        private final int pollSeconds;
        private final String name;
        private final String currency;
        private final String url;
        private final String serverName;
        private final boolean online;
        private final boolean acceptingPayments;

        /**
         * The parameter order differs from the field order: serverId, serverName and pollSeconds
         * come last, so check call sites when adding values.
         */
        public StoreInfo(int id, String name, String currency, String url, boolean online,
                boolean acceptingPayments, int serverId, String serverName, int pollSeconds) {
            this.id = id;
            this.name = name;
            this.currency = currency;
            this.url = url;
            this.online = online;
            this.acceptingPayments = acceptingPayments;
            this.serverId = serverId;
            this.serverName = serverName;
            this.pollSeconds = pollSeconds;
        }

        public int id() {
            return this.id;
        }

        public String name() {
            return this.name;
        }

        public String currency() {
            return this.currency;
        }

        public String url() {
            return this.url;
        }

        public boolean online() {
            return this.online;
        }

        public boolean acceptingPayments() {
            return this.acceptingPayments;
        }

        public int serverId() {
            return this.serverId;
        }

        public String serverName() {
            return this.serverName;
        }

        public int pollSeconds() {
            return this.pollSeconds;
        }
    }

    /**
     * One storefront category and the packages listed under it.
     */
    public static final class Category {
        private final int id;
        private final String name;
        private final String description;
        private final String icon;
        private final List<Package> packages;

        public Category(int id, String name, String description, String icon, List<Package> packages) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.icon = icon;
            // This is an unmodifiable view, not a copy. Changes made to the caller's list later
            // still show through, but callers of packages() cannot modify it.
            this.packages = Collections.unmodifiableList(packages);
        }

        public int id() {
            return this.id;
        }

        public String name() {
            return this.name;
        }

        public String description() {
            return this.description;
        }

        public String icon() {
            return this.icon;
        }

        public List<Package> packages() {
            return this.packages;
        }
    }

    /**
     * A purchasable package as it appears in the listing.
     */
    public static final class Package {
        private final int id;
        /**
         * Taken from sale_percent; it is 0 when the reply omits it.
         */
        private final int salePercent;
        /**
         * Taken from max_quantity; it is 1 when the reply omits it.
         */
        private final int maxQuantity;
        private final String name;
        private final String description;
        private final String icon;
        private final double price;
        private final double originalPrice;
        private final boolean allowQuantity;

        public Package(int id, String name, String description, String icon, double price,
                double originalPrice, int salePercent, boolean allowQuantity, int maxQuantity) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.icon = icon;
            this.price = price;
            this.originalPrice = originalPrice;
            this.salePercent = salePercent;
            this.allowQuantity = allowQuantity;
            this.maxQuantity = maxQuantity;
        }

        public int id() {
            return this.id;
        }

        public String name() {
            return this.name;
        }

        public String description() {
            return this.description;
        }

        public String icon() {
            return this.icon;
        }

        public double price() {
            return this.price;
        }

        public double originalPrice() {
            return this.originalPrice;
        }

        public int salePercent() {
            return this.salePercent;
        }

        public boolean allowQuantity() {
            return this.allowQuantity;
        }

        public int maxQuantity() {
            return this.maxQuantity;
        }
    }

    /**
     * The full storefront: a currency code plus categories in reply order.
     */
    public static final class Listing {
        private final String currency;
        private final List<Category> categories;

        public Listing(String currency, List<Category> categories) {
            this.currency = currency;
            this.categories = Collections.unmodifiableList(categories);
        }

        public String currency() {
            return this.currency;
        }

        public List<Category> categories() {
            return this.categories;
        }

        /**
         * Sums the package counts of every category. For example, two categories holding 3 and 0
         * packages give 3, and an empty listing gives 0.
         */
        public int packageCount() {
            int n = 0;
            for (Category c : this.categories) {
                n += c.packages().size();
            }
            return n;
        }
    }

    /**
     * A player named in the queue reply. The uuid stays the string the server sent and is not
     * parsed.
     */
    public static final class DuePlayer {
        private final String name;
        private final String uuid;

        public DuePlayer(String name, String uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        public String name() {
            return this.name;
        }

        public String uuid() {
            return this.uuid;
        }
    }

    /**
     * The poll result: when to check again, whether offline commands are waiting, and which
     * players have commands due.
     */
    public static final class Queue {
        private final int nextCheck;
        private final boolean hasOfflineCommands;
        private final List<DuePlayer> players;

        public Queue(int nextCheck, boolean hasOfflineCommands, List<DuePlayer> players) {
            this.nextCheck = nextCheck;
            this.hasOfflineCommands = hasOfflineCommands;
            // Stored as given without wrapping, so the list stays mutable through players().
            this.players = players;
        }

        public int nextCheck() {
            return this.nextCheck;
        }

        public boolean hasOfflineCommands() {
            return this.hasOfflineCommands;
        }

        public List<DuePlayer> players() {
            return this.players;
        }
    }

    /**
     * A command the server has queued for execution. Its id is what ApiClient.complete later
     * reports back.
     */
    public static final class QueuedCommand {
        private final int id;
        private final String command;
        /**
         * Both player fields are null when the command came without a player object.
         */
        private final String playerName;
        private final String playerUuid;
        private final String kind;
        private final boolean requireOnline;

        public QueuedCommand(int id, String command, String playerName, String playerUuid,
                String kind, boolean requireOnline) {
            this.id = id;
            this.command = command;
            this.playerName = playerName;
            this.playerUuid = playerUuid;
            this.kind = kind;
            this.requireOnline = requireOnline;
        }

        public int id() {
            return this.id;
        }

        public String command() {
            return this.command;
        }

        public String playerName() {
            return this.playerName;
        }

        public String playerUuid() {
            return this.playerUuid;
        }

        public String kind() {
            return this.kind;
        }

        public boolean requireOnline() {
            return this.requireOnline;
        }
    }

    public static final class Checkout {
        private final String url;
        private final String transaction;
        private final String currency;
        private final double total;

        /**
         * The parameter order is url, transaction, total, currency, which differs from the field
         * order.
         */
        public Checkout(String url, String transaction, double total, String currency) {
            this.url = url;
            this.transaction = transaction;
            this.total = total;
            this.currency = currency;
        }

        public String url() {
            return this.url;
        }

        public String transaction() {
            return this.transaction;
        }

        public double total() {
            return this.total;
        }

        public String currency() {
            return this.currency;
        }
    }
}
