package io.galtenex.corestore.proxy;

import java.util.function.BiConsumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Funnels java.util.logging output into a platform logger. Each sink gets its own
 * logger, named after the sink's identity.
 */
public final class JulBridge {

    private JulBridge() {}

    /** Level -> message. */
    public static Logger create(String name, BiConsumer<Level, String> sink) {
        // The identity hash makes the name unique per sink, so two sinks given the same name don't
        // share one JUL logger and its handlers.
        Logger l = Logger.getLogger(name + "-" + Integer.toHexString(System.identityHashCode(sink)));
        // Without this, records would also reach the root handlers, such as the console.
        l.setUseParentHandlers(false);
        // getLogger returns the existing logger for a repeated name, so old handlers are removed
        // to avoid delivering records twice.
        for (Handler h : l.getHandlers()) l.removeHandler(h);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r == null || !isLoggable(r)) return;
                // Fills a parameterised message's {0}-style placeholders with its arguments.
                String msg = new SimpleFormatter().formatMessage(r);
                // Only the throwable's toString is passed on, not its stack trace.
                if (r.getThrown() != null) msg += " (" + r.getThrown() + ")";
                sink.accept(r.getLevel(), msg);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return l;
    }
}
