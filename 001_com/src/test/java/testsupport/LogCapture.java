/*
 * A Log4j appender that attaches itself to the root logger when built and detaches on close. It
 * collects each formatted message so a test can count those containing some text, and it is meant
 * to be used in try-with-resources.
 */
package testsupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

/** Collects the agent log's messages of INFO and above while open. */
public class LogCapture extends AbstractAppender implements AutoCloseable {
    /**
     * A copy-on-write list, because logging threads may append while a test reads the count.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final LoggerContext context = LoggerContext.getContext(false);
    private final LoggerConfig root = context.getConfiguration().getRootLogger();

    public LogCapture() {
        // close removes the appender by the name "capture". ignoreExceptions is true, so failures
        // in append are not passed to the logging caller.
        super("capture", null, null, true, Property.EMPTY_ARRAY);
        start();
        // close does not restore the earlier level, so the root logger stays at INFO afterwards.
        root.setLevel(Level.INFO);
        root.addAppender(this, Level.INFO, null);
        // Existing loggers keep their old configuration until updateLoggers, and would not reach
        // the appender without this call.
        context.updateLoggers();
    }

    @Override
    public void append(LogEvent event) {
        messages.add(event.getMessage().getFormattedMessage());
    }

    public long count(String part) {
        // A message containing the text twice still counts once.
        return messages.stream().filter(message -> message.contains(part)).count();
    }

    @Override
    public void close() {
        root.removeAppender(getName());
        context.updateLoggers();
    }
}
