package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Stand-in for Velocity's CommandMeta: a command's aliases (the first is its name) and plug-in. */
public final class CommandMeta {

    private final List<String> aliases;
    private final Object plugin;

    private CommandMeta(List<String> aliases, Object plugin) {
        this.aliases = Collections.unmodifiableList(aliases);
        this.plugin = plugin;
    }

    public List<String> getAliases() {
        return this.aliases;
    }

    public Object getPlugin() {
        return this.plugin;
    }

    public static final class Builder {
        private final List<String> aliases = new ArrayList<>();
        private Object plugin;

        public Builder(String alias) {
            this.aliases.add(alias.toLowerCase(Locale.ROOT));
        }

        public Builder aliases(String... more) {
            for (String a : more) this.aliases.add(a.toLowerCase(Locale.ROOT));
            return this;
        }

        public Builder plugin(Object plugin) {
            this.plugin = plugin;
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(new ArrayList<>(this.aliases), this.plugin);
        }
    }
}
