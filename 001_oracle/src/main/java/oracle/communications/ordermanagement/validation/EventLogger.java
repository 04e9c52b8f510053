/*
 * Collects fault events in one shared, thread-safe queue and later writes them all as a single
 * error log entry. Callers get the one instance from the nested Factory and add events as they
 * occur. A flush formats each event with its own format method, places them under a title read
 * from the EventStore bundle, and then empties the queue.
 */
package oracle.communications.ordermanagement.validation;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @see EventManagement
 */
public class EventLogger
{
    private static final Log LOG = LogFactory.getLog(EventLogger.class);

    /**
     * Used to format the message being logged
     */
    private static final String RESOURCEFILEBASENAME = "EventStore";
    private static final String TITLENAME = "TitleTemplate";
    private static final String LOGRECORD = "LogRecord";
    private static final String TITLEUNDERLINE = "TitleUnderline";

    private static final MessageFormat formatter = new MessageFormat("");

    /**
     * Used to store all the events
     */
    private final ConcurrentLinkedQueue<FaultEvent> faultEvents = new ConcurrentLinkedQueue<>();

    /**
     * Sole instance, created at class load; the private constructor prevents any others.
     */
    private static final EventLogger instance = new EventLogger();

    private EventLogger() {
    }

    /**
     * @see EventManagement#store(FaultEvent)
     */
    public void add(FaultEvent event)
    {
        faultEvents.add(event);
    }

    /**
     * @see EventManagement#clear()
     */
    public void clear()
    {
        faultEvents.clear();
    }

    /**
     * @see EventManagement#flushToLog()
     */
    public void flushEventsToLog()
    {
        try
        {
            if (!CollectionUtils.isEmpty(faultEvents))
            {
                MessageFormat formatter = new MessageFormat("");
                // The title, underline and record patterns all come from the US English EventStore
                // bundle, and a missing bundle or key throws MissingResourceException before
                // anything is logged.
                ResourceBundle outputs = ResourceBundle.getBundle(RESOURCEFILEBASENAME, new Locale("en", "US")); // TODO: how do we get the locale?
                formatter.applyPattern(outputs.getString(TITLENAME));
                StringBuilder title = new StringBuilder(SystemUtils.LINE_SEPARATOR);
                title.append(formatter.format(null));
                title.append(SystemUtils.LINE_SEPARATOR);
                formatter.applyPattern(outputs.getString(TITLEUNDERLINE));
                title.append(formatter.format(null));
                title.append(SystemUtils.LINE_SEPARATOR);
                formatter.applyPattern(outputs.getString(LOGRECORD));

                // Records are numbered from 1 in insertion order, with argument 0 the number and
                // argument 1 the event text, so the second event is formatted with {2, text}.
                int i = 1;
                for (FaultEvent event : faultEvents)
                {
                    String eventLog = event.format();
                    // args array holding the arguments while formatting
                    Object args[] = {i, eventLog};
                    title.append(formatter.format(args));
                    title.append(SystemUtils.LINE_SEPARATOR);
                    i++;
                }

                // Everything goes out as one error entry, not one entry per event.
                LOG.error(title);
            }
        }
        finally
        {
            // Runs whether the queue was empty, was logged or threw, so each flush leaves the
            // queue empty.
            clear();
        }
    }

    /**
     * @return the number of stored events
     * @see EventManagement#getNumberOfEvents()
     */
    public int getSize()
    {
        return faultEvents.size();
    }

    static MessageFormat getFormatter()
    {
        return formatter;
    }

    public static final class Factory {

        public static EventLogger getInstance() {
            return instance;
        }

        private Factory() {

        }
    }
}
