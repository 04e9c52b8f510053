/*
 * Hands out the single shared EventManagement, backed by EventManagementImpl's one instance.
 */
package oracle.communications.ordermanagement.validation;

public class EventManagementFactory
{
    public static EventManagement getInstance()
    {
        return EventManagementImpl.Factory.getInstance();
    }
}
