/*
 * Sends internal event requests as JMS text messages, either to one queue or, for order-less
 * requests, to every server in a cluster. Each public method fixes the destination and delay, then
 * calls a protected or private helper, which builds the message with createTextMessage, sends it
 * through a JMSHelper and passes the assigned message ID to cacheRequest. cacheRequest records the
 * request in InternalEventRequestCache under that ID, so the send must come before the cache step.
 * JMS and parameter failures are wrapped in InternalEventException, except per-member send
 * failures during a cluster broadcast, which are only logged.
 */
package oracle.communications.ordermanagement.handler.internalevent;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.cluster.ClusterMember;
import com.brivanex.oms.handler.cluster.ClusteredHandlerFactory;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.security.HandlerFactoryProxy;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.util.Collection;
import java.util.Collections;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.internalevent.InternalEventException;
import oracle.communications.ordermanagement.internalevent.InternalEventMessageSender;
import oracle.communications.ordermanagement.request.InternalEventRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppServerInternalEventMessageSender
    implements InternalEventMessageSender
{
    private static final Log LOG = LogFactory.getLog( AppServerInternalEventMessageSender.class );
    /**
     * Used as the message of every wrapped exception, with the original failure kept as the cause.
     */
    private static final String ERROR_MESSAGE = "Fail to send the internal event request due to ";

    /**
     * Sends one message to the queue named by destinationName without waiting for a reply.
     * forBroadcast selects which cache map receives the request afterwards.
     */
    protected void sendMessageNoWait( final String destinationName,
                                      final InternalEventRequest request,
                                      final String eventType,
                                      final int priority,
                                      final long deliveryDelay,
                                      final boolean forBroadcast )
        throws InternalEventException {
        final JMSHelper jmsHelper = JMSHelper.instance( destinationName );

        try
        {
            final TextMessage msg = createTextMessage( jmsHelper, request, eventType, priority );
            jmsHelper.sendMessageNoResponse( msg, deliveryDelay );
            // The JMS message ID is read only after the send, because JMS assigns it during
            // sending; reading it earlier would cache the request under no ID.
            cacheRequest( msg.getJMSMessageID( ), request, forBroadcast );
        }
        catch ( JMSException jmsEx )
        {
            // A failure in any of the three steps stops the remaining steps, so a failed send
            // leaves nothing cached.
            throw new InternalEventException( ERROR_MESSAGE, jmsEx );
        }
        catch ( BadParameterException bpEx )
        {
            throw new InternalEventException( ERROR_MESSAGE, bpEx );
        }
    }

    /**
     * The message carries the request name and event type as string properties and the request
     * serialized as XML in its body; the priority is set in the JMS header.
     */
    private TextMessage createTextMessage( final JMSHelper jmsHelper, final InternalEventRequest request, final String eventType, final int priority ) throws JMSException, BadParameterException {
        final TextMessage msg = jmsHelper.createTextMessage( );
        msg.setStringProperty( "ENTITY_NAME_PROPERTY", request.getRequestName( ) );
        msg.setStringProperty( "ORACLE_CGBU_EVENT_TYPE", eventType );
        msg.setStringProperty( "ORACLE_OSM_INTERNAL_MSG_TYPE", "" );
        msg.setText( request.toXMLString( ) );
        msg.setJMSPriority( priority );
        return msg;
    }
    
    /**
     * Three cases: a broadcast with order ID -1 goes only into the broadcast map; any other
     * request is cached in both maps when its order is local to this server; a request for a
     * remote order is not cached at all. For example, forBroadcast true with order 42 still falls
     * through to the local-order check.
     */
    private void cacheRequest( final String jmsMsgId, final InternalEventRequest request, final boolean forBroadcast )
    {
        final long orderId = request.getOrderID( );
        
        if( forBroadcast && orderId == -1 )
        {
            InternalEventRequestCache.add( jmsMsgId, request, true );
        }
        else if( BusinessRequestBalancer.instance().isOrderLocal( orderId ) )
        {
            InternalEventRequestCache.add( jmsMsgId, request, false );
        }
    }
    
    /**
     * Overridable access to the balancer singleton; broadcastMessage reads it through this method.
     */
    protected BusinessRequestBalancer getBusinessRequestBalancer( )
    {
        return BusinessRequestBalancer.instance();
    }

    /**
     * The cast holds only when the handler factory is clustered, which broadcastMessage checks
     * before calling this. The returned view cannot be modified.
     */
    protected Collection<ClusterMember> getRemoteClusterMembers( ) throws OMSException
    {
        return
            Collections.<ClusterMember>unmodifiableCollection( 
                    ( ( ClusteredHandlerFactory )HandlerFactoryProxy.getHandlerFactory( ) ).getRemoteClusterMembers( ) );
    }
    
    /**
     * Resolves the distributed queue name to this server's own member queue.
     */
    protected String getLocalTargetQueueJNDIName( final String destinationName, final BusinessRequestBalancer balancer )
    {
        return balancer.lookupJNDINameFromDistributedJNDIName( destinationName, balancer.getServerName() );
    }
    
    /**
     * Delivers one copy of an order-less request to each remote cluster member's queue and then to
     * the local queue.
     */
    private void broadcastMessage( final String destinationName, 
                                   final InternalEventRequest request, 
                                   final String eventType, 
                                   final int priority, 
                                   final long deliveryDelay )
            throws InternalEventException {
        
        // Only requests with order ID -1 can be broadcast; any order-specific request is rejected
        // before anything is sent.
        if( request.getOrderID( ) != -1 )
            throw new InternalEventException( "Cannot broadcast an order specific request." );
        
        // Without a clustered factory there are no other members, so the message is sent once to
        // the fixed events queue.
        if( HandlerFactoryProxy.getHandlerFactory( ) instanceof ClusteredHandlerFactory )
        {
            try
            {
                final BusinessRequestBalancer balancer = getBusinessRequestBalancer( );
                final Collection<ClusterMember> members = getRemoteClusterMembers( );
                for( ClusterMember member : members )
                {
                    final String serverName = member.getServerName( );
                    // Each member has its own JNDI name for the same distributed destination,
                    // resolved from its server name.
                    final String targetQueueJNDIName = balancer.lookupJNDINameFromDistributedJNDIName( destinationName, serverName );

                    try
                    {
                        final JMSHelper jmsHelper = member.getJMSHelper( targetQueueJNDIName );
                        final TextMessage msg = createTextMessage( jmsHelper, request, eventType, priority );
                        jmsHelper.sendMessageNoResponse( msg, deliveryDelay );
                        // Every copy is cached under its own message ID with the broadcast flag,
                        // so each member's copy can be matched later.
                        cacheRequest( msg.getJMSMessageID( ), request, true );
                    }
                    catch ( JMSException e )
                    {
                        // A JMS failure for one member releases that member's helper for this name
                        // and is logged; the loop goes on, so one unreachable member does not stop
                        // the broadcast.
                        member.releaseJMSHelper( targetQueueJNDIName );
                        LOG.error( "Unable to send message to the remote JNDI name: " + targetQueueJNDIName, e );
                    }
                }

                final String targetQueueJNDIName = getLocalTargetQueueJNDIName( destinationName, balancer );
                // The local copy goes through the common send path, so a JMS failure here surfaces
                // as InternalEventException, unlike a remote failure.
                sendMessageNoWait( targetQueueJNDIName, request, eventType, priority, deliveryDelay, true );
            }
            catch( BadParameterException bpEx )
            {
                // A BadParameterException raised while building a remote copy ends the loop early,
                // and the local copy is then not sent.
                throw new InternalEventException( ERROR_MESSAGE, bpEx );
            }
            catch( OMSException omsEx )
            {
                throw new InternalEventException( ERROR_MESSAGE, omsEx );
            }
        }
        else
        {
            sendMessageNoWait( "mslv/oms/oms1/internal/jms/events",
                               request,
                               eventType,
                               priority,
                               deliveryDelay,
                               true );
        }
    }

    /**
     * Sends at once with no delivery delay, and the request is cached as not broadcast.
     */
    @Override
    public void sendMessageNoWait( final InternalEventRequest request, final String eventType, final int priority ) throws InternalEventException
    {
        sendMessageNoWait( "mslv/oms/oms1/internal/jms/events", request, eventType, priority, 0, false );
    }

    @Override
    public void sendMessageNoWait( final InternalEventRequest request, final String eventType, final int priority, long deliveryDelay ) throws InternalEventException
    {
        sendMessageNoWait( "mslv/oms/oms1/internal/jms/events", request, eventType, priority, deliveryDelay, false );
    }

    @Override
    public void broadcastMessage( final InternalEventRequest request, final String eventType, final int priority ) throws InternalEventException
    {
        broadcastMessage( "mslv/oms/oms1/internal/jms/events", request, eventType, priority, 0 );
    }

    @Override
    public void broadcastMessage( final InternalEventRequest request, final String eventType, final int priority, long deliveryDelay ) throws InternalEventException
    {
        broadcastMessage( "mslv/oms/oms1/internal/jms/events",
                            request, eventType, priority, deliveryDelay );
    }

    /**
     * Sends with zero delay and passes the unit-of-order name to the helper together with the
     * message; the request is cached as not broadcast.
     */
    @Override
    public void sendMessageNoWait( final InternalEventRequest request, final String eventType, final int priority, final String unitOfOrderName ) throws InternalEventException
    {
        final JMSHelper jmsHelper = JMSHelper.instance( "mslv/oms/oms1/internal/jms/events" );

        try
        {
            final TextMessage msg = createTextMessage( jmsHelper, request, eventType, priority );
            jmsHelper.sendMessageNoResponse( msg, 0L, unitOfOrderName );
            cacheRequest( msg.getJMSMessageID( ), request, false );
        }
        catch ( JMSException jmsEx )
        {
            throw new InternalEventException( ERROR_MESSAGE, jmsEx );
        }
        catch ( BadParameterException bpEx )
        {
            throw new InternalEventException( ERROR_MESSAGE, bpEx );
        }
    }
}
