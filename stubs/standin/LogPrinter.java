// Stand-in Minecraft server: the root-logger handler that prints log records as "[log LEVEL] message".
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** Replaces the root logger's handlers, so every logger (the plug-in's included) prints through {@link Out}. */
final class LogPrinter extends Handler {
    private final SimpleFormatter formatter = new SimpleFormatter();

    static void install() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new LogPrinter());
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) return;
        StringBuilder text = new StringBuilder("[log ").append(record.getLevel().getName()).append("] ")
                .append(formatter.formatMessage(record));
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            text.append('\n').append(trace.toString().stripTrailing());
        }
        Out.line(text.toString());
    }

    @Override
    public void flush() {}

    @Override
    public void close() {}
}
