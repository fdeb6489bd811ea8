/*
 * Lower-cased aliases are kept as a list, so duplicates stay, unlike Velocity's meta, which holds
 * them as a set.
 */
package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Stand-in for Velocity's CommandMeta: a command's aliases (the first is its name). */
public final class CommandMeta {

    private final List<String> aliases;

    private CommandMeta(List<String> aliases) {
        this.aliases = Collections.unmodifiableList(aliases);
    }

    public List<String> getAliases() {
        return this.aliases;
    }

    public static final class Builder {
        private final List<String> aliases = new ArrayList<>();

        public Builder(String alias) {
            this.aliases.add(alias.toLowerCase(Locale.ROOT));
        }

        public Builder aliases(String... more) {
            for (String a : more) this.aliases.add(a.toLowerCase(Locale.ROOT));
            return this;
        }

        /** The owning plug-in; the stand-in keeps no per-plug-in state. */
        public Builder plugin(Object plugin) {
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(new ArrayList<>(this.aliases));
        }
    }
}
