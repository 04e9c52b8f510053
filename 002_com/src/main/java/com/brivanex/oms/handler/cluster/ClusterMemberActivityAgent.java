/*
 * Runs on a cluster member and returns that member's local order activity map, taken from the
 * handler factory, which is cast to ClusteredHandlerFactory. Any failure yields an empty map
 * instead of an exception, so a failed member looks the same as one with no activity. Interruption
 * is not logged; every other error is.
 */
package com.brivanex.oms.handler.cluster;

import com.brivanex.oms.security.HandlerFactoryProxy;

import java.util.Collections;
import java.util.Map;

import oracle.communications.ordermanagement.util.coherence.AbstractTypeSafeInvocable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClusterMemberActivityAgent extends AbstractTypeSafeInvocable<Map<Long, Long>>{
    
    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog(ClusterMemberActivityAgent.class);
    
	public void run() {
        
        try{
            
            // If the factory is of another type, the cast fails and the generic catch below
            // returns an empty map.
            final ClusteredHandlerFactory factory = (ClusteredHandlerFactory)HandlerFactoryProxy.getHandlerFactory();
            
			setTypeSafeResult(factory.getLocalOrderActivity());
			
        } catch (final InterruptedException x) {
        	final Map<Long, Long> emptyResult = Collections.emptyMap();
        	setTypeSafeResult(emptyResult);
        } catch (final Exception x) {
			
			LOG.error("Failed to process request", x);
			
        	final Map<Long, Long> emptyResult = Collections.emptyMap();
        	setTypeSafeResult(emptyResult);
        }
    }
}
