/*
 * Commands run synchronously on the caller's thread and the returned future is already complete,
 * whereas Velocity's executeAsync runs them on its own executor.
 */
package stub.velocity;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Velocity's command manager: commands registered by their meta's aliases, and
 * command lines run or completed through them. It has no commands of its own.
 */
final class Commands implements CommandManager {

    private final Proxy proxy;
    private final Map<String, SimpleCommand> byAlias = new ConcurrentHashMap<>();

    Commands(Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        // Only SimpleCommand is taken: any other Command type fails here with a
        // ClassCastException, where Velocity also registers Brigadier and raw commands.
        for (String a : meta.getAliases()) byAlias.put(a, (SimpleCommand) command);
    }

    @Override
    public CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine) {
        try {
            return CompletableFuture.completedFuture(run(source, cmdLine));
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Runs the line as the source; an unknown or forbidden command is printed and answers false. */
    boolean run(CommandSource source, String line) {
        String l = line.trim();
        if (l.startsWith("/")) l = l.substring(1);
        int sp = l.indexOf(' ');
        SimpleCommand cmd = byAlias.get((sp < 0 ? l : l.substring(0, sp)).toLowerCase(Locale.ROOT));
        String rest = sp < 0 ? "" : l.substring(sp + 1).trim();
        SimpleCommand.Invocation inv = invocation(source, rest.isEmpty() ? new String[0] : rest.split(" +"));
        if (cmd == null) {
            proxy.print("[" + proxy.nameOf(source) + "] unknown command: " + l);
            return false;
        }
        if (!cmd.hasPermission(inv)) {
            proxy.print("[" + proxy.nameOf(source) + "] no permission: " + l);
            return false;
        }
        cmd.execute(inv);
        return true;
    }

    /** Completions for a partial line: command aliases for the first word, else the command's suggest. */
    List<String> complete(CommandSource source, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        int sp = l.indexOf(' ');
        List<String> out = new ArrayList<>();
        if (sp < 0) {
            for (Map.Entry<String, SimpleCommand> e : byAlias.entrySet()) {
                if (e.getKey().startsWith(l.toLowerCase(Locale.ROOT))
                        && e.getValue().hasPermission(invocation(source, new String[0]))) out.add(e.getKey());
            }
            out.sort(null);
            return out;
        }
        SimpleCommand cmd = byAlias.get(l.substring(0, sp).toLowerCase(Locale.ROOT));
        SimpleCommand.Invocation inv = invocation(source, l.substring(sp + 1).split(" ", -1));
        if (cmd != null && cmd.hasPermission(inv)) out.addAll(cmd.suggest(inv));
        return out;
    }

    private static SimpleCommand.Invocation invocation(CommandSource source, String[] args) {
        return new SimpleCommand.Invocation() {
            public CommandSource source() { return source; }
            public String[] arguments() { return Arrays.copyOf(args, args.length); }
        };
    }
}
