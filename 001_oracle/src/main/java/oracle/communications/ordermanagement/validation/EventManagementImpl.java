/*
 * Implements EventManagement by forwarding every call to the single EventLogger instance. All
 * callers of the shared instance therefore store, count, clear and flush the same queue of fault
 * events.
 */
package oracle.communications.ordermanagement.validation;

class EventManagementImpl implements EventManagement
{
    /**
     * Fetched once at class load; store maps to add, and flushToLog maps to flushEventsToLog.
     */
    private static final EventLogger EVENT_STORE_INSTANCE = EventLogger.Factory.getInstance();
    private static EventManagementImpl eventControl = new EventManagementImpl();

    private EventManagementImpl()
    {
    }

    @Override
    public void store(FaultEvent event)
    {
        EVENT_STORE_INSTANCE.add(event);
    }

    @Override
    public void clear()
    {
        EVENT_STORE_INSTANCE.clear();
    }

    @Override
    public void flushToLog()
    {
        EVENT_STORE_INSTANCE.flushEventsToLog();
    }

    @Override
    public int getNumberOfEvents()
    {
        return EVENT_STORE_INSTANCE.getSize();
    }

    static class Factory {
        static EventManagement getInstance() {
            return eventControl;
        }

        private Factory() {

        }
    }
}
