/*
 * Implements RequestBalancer by wrapping each call in a serializable invocable, sending it through
 * the Coherence InvocationService to the one member given at construction, and returning what that
 * member reports. The ownership, JMS destination and local-request queries delegate on the target
 * to BusinessRequestBalancer.instance(). The JMS server and event poller switches call static
 * LifecycleListener methods there instead. Where a method reads the InvocableResult, a throwable
 * recorded on the target becomes an OMSException on the caller, with the original kept as cause.
 */
package oracle.communications.ordermanagement.cluster.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.j2ee.LifecycleListener;
import com.brivanex.oms.security.RequestBalancer;
import com.tangosol.net.InvocationService;
import com.tangosol.net.Member;

import java.io.Serializable;
import java.rmi.RemoteException;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.util.coherence.AbstractTypeSafeInvocable;
import oracle.communications.ordermanagement.util.coherence.BlockingInvocableExecutor;
import oracle.communications.ordermanagement.util.coherence.InvocableResult;

/**
 * RequestBalancer handlers that need to run as coherence invocables are exposed
 * from this class. Each invocable is executed on the given cluster member
 * through the invocation service.
 *
 */
public class AgentRequestBalancerImpl implements RequestBalancer, Serializable{
	private static final long serialVersionUID = 3596047929252996160L;
	/**
	 * These fields are transient, so a serialized copy of this object carries neither the service
	 * nor the member. The anonymous invocables below are inner classes of this instance and may
	 * carry a reference to it when serialized.
	 */
	private transient final InvocationService service;
    private transient final Member member;
	
    public AgentRequestBalancerImpl(final InvocationService service, final Member member){
    	this.service = service;
		this.member =member;
		
	}
	
	/* (non-Javadoc)
	 * @see com.brivanex.oms.security.RequestBalancer#releaseOrderOwnership(long[])
	 */
	public Long[] releaseOrderOwnership(final long[] orderIds) 
			throws OMSException{
		
		final BlockingInvocableExecutor<Long[]> executor = new BlockingInvocableExecutor<Long[]>();
		// orderIds is captured as a final local so it travels with the invocable. run executes on
		// the target member, where only an OMSException is caught and stored as the throwable.
		final AbstractTypeSafeInvocable<Long[]> invocable = new AbstractTypeSafeInvocable<Long[]>(){
			private static final long serialVersionUID = -4678689168891083249L;
			@Override
			public void run() {
				try{
		    		Long[] results = BusinessRequestBalancer.instance().releaseOrderOwnershipFromLocalServer(orderIds);
		    		setTypeSafeResult(results);
		    	}
		    	catch(OMSException e){
		    		setThrowable(e);
		    	}
			}
		};
		
		// execute gets the service, the invocable and the member fixed at construction. The
		// returned result holds whatever run stored: the value from setTypeSafeResult or the
		// throwable from setThrowable.
		InvocableResult<Long[]> result = executor.execute(service, invocable, member);
		if(result.getThrowable() != null){
			// The recorded throwable is rewrapped in a new OMSException that copies its message
			// and keeps it as cause, so the caller sees the failure raised on the target member.
			throw new OMSException(result.getThrowable().getMessage(), result.getThrowable());
		}
		return result.getValue();
	}
	
	/* (non-Javadoc)
	 * @see com.brivanex.oms.security.RequestBalancer#getRemotePhysicalJMSDestination(long, java.lang.String)
	 */
	@Override
	public String getRemotePhysicalJMSDestination(final long orderId, final String destinationConfigName)
			throws OMSException{

		final BlockingInvocableExecutor<String> executor = new BlockingInvocableExecutor<String>();
		final AbstractTypeSafeInvocable<String> invocable = new AbstractTypeSafeInvocable<String>(){
			private static final long serialVersionUID = -6088900765673529331L;
			@Override
			public void run() {
				try{
					// Both orderId and destinationConfigName are captured and resolved on the
					// target member, so the returned name is the one that member's
					// BusinessRequestBalancer computes.
					String queueJNDIName = BusinessRequestBalancer.instance().getRemotePhysicalJMSDestination(orderId, destinationConfigName);
					setTypeSafeResult(queueJNDIName);
				}catch(OMSException e){
					setThrowable(e);
				}
			}
		};
		InvocableResult<String> result = executor.execute(service, invocable, member);
		if(result.getThrowable() != null){
			throw new OMSException(result.getThrowable().getMessage(), result.getThrowable());
		}
		return result.getValue();

	}

	public void enableJMSServers() throws OMSException {
		BlockingInvocableExecutor<Object> executor = new BlockingInvocableExecutor<Object>();
		AbstractTypeSafeInvocable<Object> invocable = new AbstractTypeSafeInvocable<Object>() {
			private static final long serialVersionUID = -6088900766173529331L;
			
			@Override
			public void run() {
				LifecycleListener.enableJMSServers(true);
				
			}
		};
		// run records no value or throwable, so the returned InvocableResult is discarded. Passing
		// true to LifecycleListener.enableJMSServers switches the JMS servers on for the target
		// member.
		executor.execute(service, invocable, member);
	}

	public void disableJMSServers() throws OMSException {
		BlockingInvocableExecutor<Object> executor = new BlockingInvocableExecutor<Object>();
		AbstractTypeSafeInvocable<Object> invocable = new AbstractTypeSafeInvocable<Object>() {
			private static final long serialVersionUID = -6088900666173529331L;
			
			@Override
			public void run() {
				// Same pattern as enableJMSServers, with false passed so the target member's JMS
				// servers are switched off.
				LifecycleListener.enableJMSServers(false);
				
			}
		};
		executor.execute(service, invocable, member);
	}

	/**
	 * Runs LifecycleListener.startEventPoller on the target member. Like the JMS server switches,
	 * it reads no result back.
	 */
	public void startEventPoller() throws RemoteException, OMSException {
		BlockingInvocableExecutor<Object> executor = new BlockingInvocableExecutor<Object>();
		AbstractTypeSafeInvocable<Object> invocable = new AbstractTypeSafeInvocable<Object>() {
			private static final long serialVersionUID = -6088900766173529341L;
			
			@Override
			public void run() {
				LifecycleListener.startEventPoller();
				
			}
		};
		executor.execute(service, invocable, member);
		
	}

	/**
	 * Mirror of startEventPoller, calling LifecycleListener.stopEventPoller on the target member.
	 */
	public void stopEventPoller() throws RemoteException, OMSException {
		BlockingInvocableExecutor<Object> executor = new BlockingInvocableExecutor<Object>();
		AbstractTypeSafeInvocable<Object> invocable = new AbstractTypeSafeInvocable<Object>() {
			private static final long serialVersionUID = -6088900666173529342L;
			
			@Override
			public void run() {
				LifecycleListener.stopEventPoller();
				
			}
		};
		executor.execute(service, invocable, member);

	}
	

	/* (non-Javadoc)
	 * @see com.brivanex.oms.security.RequestBalancer#isLocalRequest(long)
	 */
	@Override
	public boolean isLocalRequest(final long orderId) throws OMSException{

		final AbstractTypeSafeInvocable<Boolean> invocable = new AbstractTypeSafeInvocable<Boolean>(){
			private static final long serialVersionUID = 2833537479804449232L;
			@Override
			public void run(){
				// Unlike the other lookups, this run catches no exception. The primitive result is
				// boxed to Boolean.TRUE or Boolean.FALSE before being stored, and the caller
				// unboxes it from the result.
				boolean result = BusinessRequestBalancer.instance().isLocalRequest(orderId);
				setTypeSafeResult((result ? Boolean.TRUE : Boolean.FALSE));
			}
		};
		
		final BlockingInvocableExecutor<Boolean> executor = new BlockingInvocableExecutor<Boolean>();
		
		InvocableResult<Boolean> result = executor.execute(service, invocable, member);
		
		return result.getValue().booleanValue();
	}

}
