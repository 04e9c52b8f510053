/*
 * Creates an InternalEventRequest from a user name, an int locale code and a task id, reporting
 * failure with InternalEventException.
 */
package oracle.communications.ordermanagement.internalevent;

import oracle.communications.ordermanagement.request.InternalEventRequest;

public interface InternalEventRequestProvider
{
    public InternalEventRequest newInternalEventRequest( String userName,
                                                           int locale,
                                                           String taskId )
        throws InternalEventException;
}
