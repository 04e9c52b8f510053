/*
 * Declares how internal event requests are sent to a named target cluster member, through either
 * sendMessageNoWait or broadcastMessage. Each call carries a methodType code, and the overloads
 * differ only by an optional message selector or timeout. Every method reports failure with
 * InternalEventException.
 */
package oracle.communications.ordermanagement.internalevent;

import oracle.communications.ordermanagement.request.InternalEventRequest;

public interface InternalEventMessageSender
{
    
    /**
     * JNDI name for the event queue, kept as a constant so that implementations and callers share
     * the same string.
     */
    public static final String EVENT_QUEUE_JNDI_NAME = "mslv/oms/oms1/internal/jms/events";

    public void sendMessageNoWait( InternalEventRequest request,
                                     String targetClusterMember,
                                     int methodType,
                                     String messageSelector )
        throws InternalEventException;
    
    public void sendMessageNoWait( InternalEventRequest request,
                                     String targetClusterMember,
                                     int methodType )
        throws InternalEventException;

    
    public void sendMessageNoWait( InternalEventRequest request,
                                     String targetClusterMember,
                                     int methodType,
                                     long timeout )
        throws InternalEventException;
    
    public void broadcastMessage( InternalEventRequest request,
                                      String targetClusterMember,
                                      int methodType,
                                      long timeout )
        throws InternalEventException;
    
    public void broadcastMessage( InternalEventRequest request,
                                      String targetClusterMember,
                                      int methodType )
        throws InternalEventException;
}
