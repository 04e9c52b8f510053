package oracle.communications.ordermanagement.util.jmx;

import javax.management.JMException;

/**
 * Common methods for timer task management.
 */
public interface JMXTimerTriggeredTask extends JMXTriggeredTask {

    /**
     * Sets the JMX name of the timer MBean used. Must be called prior to starting the task.
     *
     * @param timerName the name with which to register the timer MBean.
     * @throws JMException If the name is not a valid ObjectName.
     */
    void setTimerName(String timerName) throws JMException;

}
