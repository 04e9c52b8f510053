/*
 * Executes a Request on cluster members through the invocation service instead of locally. process
 * wraps the request and the current user's name in a HandlerAgent and runs it through a shared
 * blocking executor against the target member set. It then turns the first returned result back
 * into a Response, or rethrows a remote OMSException, SQLException or ProxyException. Targets are
 * fixed at construction: null, one member in an unmodifiable set, or a caller-supplied set. A
 * failed execution, or a result carrying neither a value nor one of those exceptions, surfaces as
 * OMSException.
 */
package com.brivanex.oms.handler.cluster;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.Handler;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.util.Environment;
import com.tangosol.net.InvocationService;
import com.tangosol.net.Member;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.util.coherence.BlockingInvocableExecutor;
import oracle.communications.ordermanagement.util.coherence.InvocableResult;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClusteredHandler extends AbstractHandlerEJB implements Handler {
    
    private static final Log LOG = LogFactory.getLog(ClusteredHandler.class);
    
    private InvocationService invocationService;
    
    /**
     * Null when built by the single-argument constructor; the value is passed to the executor
     * unchanged and printed in error messages.
     */
    private Set<Member> targetMembers;
    
    /**
     * Static, so every ClusteredHandler instance submits through the same executor.
     */
    private static final BlockingInvocableExecutor<Response> requestExecutor = new BlockingInvocableExecutor<Response>();
    
    public ClusteredHandler(final InvocationService invocationService)  {
        this.setInvocationService(invocationService);
        this.setTargetMembers(null);
    }
    
    public ClusteredHandler(final InvocationService invocationService, final Member targetMember)  {
        this.setInvocationService(invocationService);
        final HashSet<Member> targetMembers = new HashSet<Member>();
        targetMembers.add(targetMember);
        // The single target is wrapped in an unmodifiable set, so it cannot be changed through the
        // getter.
        this.setTargetMembers(Collections.unmodifiableSet(targetMembers));
    }
    
    public ClusteredHandler(final InvocationService invocationService, final Set<Member> targetMember)  {
        this.setInvocationService(invocationService);
        // The caller's set is stored by reference, so later changes the caller makes to it change
        // the targets.
        this.setTargetMembers(targetMember);
    }
    
    @Override
    public Response process(final Request request) throws OMSException, SQLException, ProxyException {
        
        InvocableResult<Response> remoteResponse = null;
        
        try {
            
            // Blocks until the executor returns one InvocableResult per answering member, keyed by
            // member.
            final Map<Member, InvocableResult<Response>> results = 
                    ClusteredHandler.requestExecutor.execute(
                            this.getInvocationService(), new HandlerAgent(request, 
                                    this.getUserInfo().getName()), this.getTargetMembers());
            
            if (LOG.isDebugEnabled()) {
                for (final Member key : results.keySet()) {
                    final InvocableResult<Response> value = results.get(key);
                    if (LOG.isDebugEnabled()) {
                        LOG.info("result key[" + key + "] + value[" + value.getValue() + "]");
                    }
                }
            }

            // Only the first entry's result is used; with several targets, the map's iteration
            // order decides which one, and the rest are discarded.
            if ( MapUtils.isNotEmpty(results) ) {
                remoteResponse = results.values().iterator().next();
            }
        } catch (final Exception x) {
            // Any exception from the execution, including an OMSException, is wrapped in a new
            // OMSException carrying its localized message.
            throw new OMSException(x.getLocalizedMessage(), x);
        }
        
        // Still null when the executor returned no entries.
        if ( remoteResponse == null ) {
            throw new OMSException(
                    "Failed to invoke request on remote cluster member " + 
                            String.valueOf(this.getTargetMembers()) + Environment.LINE_SEPARATOR + request.toString());
        }
        
        // A value takes precedence over any throwable the result may also carry.
        if ( remoteResponse.hasValue() ) {
            return remoteResponse.getValue();
        }
        
        // The three checked types that process declares are rethrown unchanged, so callers see the
        // remote error as if it were raised locally; any other throwable is only logged and falls
        // through to the generic OMSException.
        if( remoteResponse.getThrowable() != null ) {
            if ( remoteResponse.getThrowable() instanceof OMSException ) {
                throw (OMSException)remoteResponse.getThrowable();
            }
            if ( remoteResponse.getThrowable() instanceof SQLException ) {
                throw (SQLException)remoteResponse.getThrowable();
            }
            if ( remoteResponse.getThrowable() instanceof ProxyException ) {
                throw (ProxyException)remoteResponse.getThrowable();
            }
            if (LOG.isErrorEnabled()) {
                LOG.error(remoteResponse.getThrowable().getMessage(), remoteResponse.getThrowable());
            }
        }
        
        // Reached when the result has neither a value nor a rethrowable throwable; the message
        // names the targets, the request and the result's class.
        throw new OMSException(
                "Unknown response type from cluster member: " + String.valueOf(this.getTargetMembers()) + 
                        Environment.LINE_SEPARATOR + request.toString() + Environment.LINE_SEPARATOR + remoteResponse.getClass().getName());
    }
    
    private void setInvocationService(final InvocationService invocationService) {
        this.invocationService = invocationService;
    }
    
    private InvocationService getInvocationService() {
        return this.invocationService;
    }
    
    private void setTargetMembers(final Set<Member> targetMembers) {
        this.targetMembers = targetMembers;
    }
    
    private Set<Member> getTargetMembers() {
        return this.targetMembers;
    }
}
