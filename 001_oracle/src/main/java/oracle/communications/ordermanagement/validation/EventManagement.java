package oracle.communications.ordermanagement.validation;

public interface EventManagement
{
    /**
     * <p>This method stores any fault events that have happened in the system.</p>
     *
     * @param event the event to store to be flushed to log later
     */
    void store(FaultEvent event);

    /**
     * <p>This method clears the <b>stored events</b> from the system</p>
     */
    void clear();

    /**
     * <p>This method sends the ALL stored fault events to the log.</p>
     * <p>It will also <b>clear</b> the stored events at the end</p>
     */
    void flushToLog();

    /**
     * @return the number of stored events
     */
    int getNumberOfEvents();
}
