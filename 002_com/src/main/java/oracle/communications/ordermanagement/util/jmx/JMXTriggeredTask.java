package oracle.communications.ordermanagement.util.jmx;

import com.brivanex.oms.OMSException;

import javax.management.NotificationListener;

/**
 * Common methods for JMX notification triggered task management.
 */
public interface JMXTriggeredTask extends NotificationListener {

    /**
     * Starts the task; must be called before any notifications are handled.
     */
    void start() throws OMSException;

    /**
     * Stops the task and releases its registrations.
     */
    void stop();

}
