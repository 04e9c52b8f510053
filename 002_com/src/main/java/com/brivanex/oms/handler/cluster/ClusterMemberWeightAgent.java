/*
 * Runs on a cluster member and reports its server name, cluster weight and highest order ids as a
 * ClusterMemberInfo, the input used by ClusterMemberInfo.updateRelativeWeights and getMaxOrderIds.
 * On any exception it logs and returns an error-carrying ClusterMemberInfo instead, so the caller
 * still receives a record from this member.
 */
package com.brivanex.oms.handler.cluster;

import com.brivanex.oms.j2ee.J2EEService;
import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.security.HandlerFactoryProxy;

import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.order.OrderIdGeneratorKey;
import oracle.communications.ordermanagement.util.coherence.AbstractTypeSafeInvocable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClusterMemberWeightAgent extends AbstractTypeSafeInvocable<ClusterMemberInfo>{
    
    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog(ClusterMemberWeightAgent.class);
    
	public void run() {
        
        Context ctx = null;
        
        try{
            // The context is closed in finally, and a failure to close is only logged as a
            // warning, so it cannot replace the result already set.
            ctx = new InitialContext();
            
            final J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
            
            final Map<OrderIdGeneratorKey, Long> maxOrderIds = 
                    HandlerFactoryProxy.getHandlerFactory().getMaxOrderIds();
            
            // A weight outside 1..100 is reset to 100 by the constructor; if getClusterWeight
            // returns null, the unboxing throws and the catch reports an error record.
            setTypeSafeResult(
                    new ClusterMemberInfo(j2eeService.getServerName(), j2eeService.getClusterWeight().intValue(), maxOrderIds));
        } catch (final Exception x) {
			
			LOG.error("Failed to process request", x);
			setResult(new ClusterMemberInfo(x));
			
        } finally {
            if ( ctx != null) {
                try {
                    ctx.close();
                } catch (final NamingException x) {
                    LOG.warn(x.getMessage(), x);
                }
            }
        }

    }
}
