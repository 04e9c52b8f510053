/*
 * Keeps sent internal event requests in two static named caches keyed by JMS message ID, from
 * which a request is taken out again by that ID. One map holds requests for specific orders and
 * the other holds broadcast requests; the cache names and the kind of broadcast cache are fixed
 * when the class loads.
 */
package oracle.communications.ordermanagement.handler.internalevent;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.util.Map;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.request.InternalEventRequest;

public final class InternalEventRequestCache 
{
    private static final String CACHE_PREFIX = "osm-local-simple-expiry-";
    private static final String INTERNAL_EVENT_REQUESTS = CACHE_PREFIX + InternalEventRequestCache.class + "-internalEventRequests";
    /**
     * Created during class loading, so the cache factory must be usable before this class is first
     * touched.
     */
    private static Map< String, InternalEventRequest > internalEventRequests = ( Map< String, InternalEventRequest > )CacheFactory.getCache( INTERNAL_EVENT_REQUESTS );
    
    /**
     * In a cluster the broadcast map uses the "near-" cache prefix instead of the local expiring
     * prefix used by the order map.
     */
    private static final String BROADCAST_CACHE_PREFIX = BusinessRequestBalancer.instance().isCluster() ? "near-" : CACHE_PREFIX;
    private static final String BROADCAST_INTERNAL_EVENT_REQUESTS = BROADCAST_CACHE_PREFIX + InternalEventRequestCache.class + "-internalEventRequestsForBroadcast";
    private static Map< String, InternalEventRequest > internalEventRequestsForBroadcast = ( Map< String, InternalEventRequest > )CacheFactory.getCache( BROADCAST_INTERNAL_EVENT_REQUESTS );
    
    private InternalEventRequestCache( ) {
        // Don't allow to instantiate
    }
    
    /**
     * Releases both caches; later calls to add or remove still use the same static map references.
     */
    public static void release( )
    {
        ( ( NamedCache )( Object )internalEventRequestsForBroadcast ).release( );
        ( ( NamedCache )( Object )internalEventRequests ).release( );
    }
    
    /**
     * A request that is not for broadcast is stored in both maps under the same message ID; a
     * broadcast request is stored only in the broadcast map.
     */
    public static void add( final String messageId, final InternalEventRequest request, final boolean forBroadcast )
    {
        if( !forBroadcast )
        {
            internalEventRequests.put( messageId, request );
        }

        internalEventRequestsForBroadcast.put( messageId, request );
    }
    
    /**
     * Looks in the order map first and falls back to the broadcast map; returns null when neither
     * holds the ID.
     */
    public static InternalEventRequest remove( final String messageId )
    {
        InternalEventRequest request = internalEventRequests.remove( messageId );

        if( request == null )
        {
            request = internalEventRequestsForBroadcast.remove( messageId );
        }

        return request;
    }
}
