/*
 * Adapts the commons-logging interface onto java.util.logging. Each level method maps to a JUL
 * level (trace to FINEST, debug to FINE, info to INFO, warn to WARNING, error and fatal to SEVERE)
 * and funnels into one private log method. That method skips disabled levels and builds a
 * LogRecord carrying the logger name. When stack traces are switched off in LogFactory, it appends
 * the throwable's text to the message instead of attaching the throwable.
 */
package oracle.communications.ordermanagement.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Commons-logging Log handed out by {@link LogFactory}; it writes to the java.util.logging
 * logger of the same name. When {@link LogFactory#getLogStacktrace()} is false, a throwable is
 * logged by its text only, without its stack trace.
 */
public class Log implements org.apache.commons.logging.Log {

    private final Logger logger;

    /**
     * The JUL logger is looked up by name, so Log objects created with the same name write to the
     * same JUL logger.
     */
    public Log(final String name) {
        this.logger = Logger.getLogger(name);
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isLoggable(Level.WARNING);
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isLoggable(Level.SEVERE);
    }

    @Override
    public boolean isFatalEnabled() {
        // Fatal has no JUL level of its own, so it shares SEVERE with error and is enabled exactly
        // when error is.
        return logger.isLoggable(Level.SEVERE);
    }

    @Override
    public void trace(final Object message) {
        log(Level.FINEST, message, null);
    }

    @Override
    public void trace(final Object message, final Throwable t) {
        log(Level.FINEST, message, t);
    }

    @Override
    public void debug(final Object message) {
        log(Level.FINE, message, null);
    }

    @Override
    public void debug(final Object message, final Throwable t) {
        log(Level.FINE, message, t);
    }

    @Override
    public void info(final Object message) {
        log(Level.INFO, message, null);
    }

    @Override
    public void info(final Object message, final Throwable t) {
        log(Level.INFO, message, t);
    }

    @Override
    public void warn(final Object message) {
        log(Level.WARNING, message, null);
    }

    @Override
    public void warn(final Object message, final Throwable t) {
        log(Level.WARNING, message, t);
    }

    @Override
    public void error(final Object message) {
        log(Level.SEVERE, message, null);
    }

    @Override
    public void error(final Object message, final Throwable t) {
        log(Level.SEVERE, message, t);
    }

    @Override
    public void fatal(final Object message) {
        log(Level.SEVERE, message, null);
    }

    @Override
    public void fatal(final Object message, final Throwable t) {
        log(Level.SEVERE, message, t);
    }

    private void log(final Level level, final Object message, final Throwable t) {
        if (!logger.isLoggable(level)) {
            return;
        }
        // String.valueOf turns a null message into the text "null" instead of failing.
        String text = String.valueOf(message);
        Throwable thrown = t;
        // Example: with stack traces off, error("Save failed", new SQLException("timeout"))
        // records the text "Save failed java.sql.SQLException: timeout" with no throwable
        // attached.
        if (t != null && !LogFactory.getLogStacktrace()) {
            text = text + " " + t;
            thrown = null;
        }
        final LogRecord record = new LogRecord(level, text);
        // The name is set on the record so that handlers and filters reading the logger name see
        // this logger.
        record.setLoggerName(logger.getName());
        record.setThrown(thrown);
        logger.log(record);
    }
}
