/*
 * Abstract JMS listener that turns each message into a ClusterRequestContext and either handles it
 * locally or routes it through a lazily built BusinessRequestRouter. Each delivery runs initialize
 * and optional debug logging, then a gate that diverts poison, parked or redelivered unit-of-order
 * messages before the context is built. Subclasses supply the context, local handling,
 * initialization and the original source JNDI name. They may also override parking, the requeue
 * target and the unit-of-order test. Processing failures mark the transaction rollback-only and
 * drop the cached router so the next message builds a new one.
 */
package oracle.communications.ordermanagement.cluster.message;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.sql.SQLException;

import javax.ejb.CreateException;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Topic;

import oracle.communications.ordermanagement.cluster.BusinessRequestRouter;
import oracle.communications.ordermanagement.cluster.impl.DefaultBusinessRequestRouterImpl;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles JMS messages which are used as the vehicle for carrying requests through
 * the cluster infrastructure. Any requests received by this handler are
 * processed and forwarded to different servers that own their UOO's and processed there.
 *
 */
public abstract class ClusterMessageHandlerBean implements MessageListener, ExceptionListener{
	/**
	 * Message property whose value, when present, overrides the destination name derived from the
	 * JMS destination.
	 */
	protected static final String ORACLE_OSM_SHORT_JMS_DESTINATION = "ORACLE_OSM_SHORT_JMS_DESTINATION";

	public static final String ORACLE_OSM_JMS_JNDI_NAME = "ORACLE_OSM_JMS_JNDI_NAME";
	
    private static final Log LOG = LogFactory.getLog(ClusterMessageHandlerBean.class);
    /**
     * Cached per bean instance and set back to null after any failure in onMessage, so
     * getBusinessRequestRouter creates a fresh DefaultBusinessRequestRouterImpl on the next call.
     */
    private BusinessRequestRouter router = null;
    
    @Override
    public void onException(JMSException ex){
    	LOG.error(ex.getLocalizedMessage(), ex);
	}

    @Override
    public void onMessage(final Message msg){
    	try {
    		// initialize is called on every delivery, not once, before the message is examined.
    		initialize();
    		
    		if (LOG.isDebugEnabled()) {
    			logMessageProperties(msg);
    		}

    		// A false return means the gate already dealt with the message through poison
    		// handling, parking or requeue, so nothing more is done with it here.
    		if (!continueProcessMessageNormally(msg)) {
                return;
            }

    		final ClusterRequestContext cctx = getClusterRequestContext(msg);
        	if(cctx!=null){
    			long orderId = cctx.getOrderId();
    			try {
    				// Non-clusterable requests skip routing and go straight to the subclass; only
    				// clusterable ones need the destination name.
    				if(!cctx.isClusterable()){
    					onLocalMessage(cctx);
    				}else{
    					String destination = getShortJMSDestination(msg);
    					getBusinessRequestRouter().routeRequest(cctx, destination);
    				}
    			}catch(Throwable e){
        			if(LOG.isErrorEnabled()){
        				LOG.error("Failed to process cluster request for order ID [" + orderId +"]", e);
        				LOG.error("This is a " + getClass().getName());
        			}
        			router = null;
        			setRollBackOnly("Failed to process cluster request for order ID [" + orderId +"]", e);
    			}
        	}else{
            	LOG.error("Failed to process cluster request due to unknown context.");
            	// A null context is also treated as a failure, rolling back with an
            	// IllegalArgumentException as the reason.
            	setRollBackOnly("Failed to process cluster request due to unknown context.", new IllegalArgumentException("Unknown cluster request context"));
            }

    	} catch (Throwable ce) {
	    	// Reached for failures outside the per-request handling, such as in initialize, the
	    	// gate, getClusterRequestContext or setRollBackOnly. These are rethrown to the
	    	// listener's caller as a RuntimeException.
	    	router = null;
    		throw new RuntimeException(ce.getMessage(), ce);
    	}
    }

    protected void logMessageProperties(final Message msg) throws JMSException {
        if (LOG.isDebugEnabled()) {
            // Falls back to an empty string when the message lacks ORACLE_OSM_MESSAGEID, so the
            // debug line can still be built.
            String orgMessageId = msg.propertyExists("ORACLE_OSM_MESSAGEID") ? msg.getStringProperty("ORACLE_OSM_MESSAGEID"): "";
            LOG.debug("JMS message: " + SystemUtils.LINE_SEPARATOR + JMSHelper.getMessageProperties(msg)+
                    SystemUtils.LINE_SEPARATOR + "JMSRedeliveredMessage="+msg.getJMSRedelivered() +
            		SystemUtils.LINE_SEPARATOR + "orgMessageId=" + orgMessageId);
        }
    }

    private boolean continueProcessMessageNormally(Message message) throws JMSException, OMSException, SQLException, ProxyException {
    	// messages beyond the redelivery limit are handled as poison messages;
    	// redelivered messages are parked or requeued instead of being processed here.
    	if (hasOSMUnitOfOrder(message)) {
    		// The gate applies only when hasOSMUnitOfOrder is true; other messages, even
    		// redelivered ones, go straight to normal processing.
    		String originatorQueueJndi = getOriginalSourceDestinationJndiName(message);
	    	
			// The poison check comes before the redelivery check, so a message past its limit goes
			// to handlePoisonMessage rather than being requeued again.
			if (JMSHelper.isBeyondRedeliveryLimit(message, originatorQueueJndi)) {
	        	JMSHelper.handlePoisonMessage(message, originatorQueueJndi);
	        	
	        	return false;
	        }

	    	if (message.getJMSRedelivered()) {
	            if (shouldParkEvent(message)) {
	                return false;
	            }

	            long redeliveryDelay = JMSHelper.getRedeliveryDelay(originatorQueueJndi);
		    	// Requeues to getRequeueTargetDestinationJndiName, which defaults to the original
		    	// source. It uses the delay configured for the original source queue and keeps the
		    	// message's own unit of order.
		    	JMSHelper.requeueRedeliveredMessage(message, getRequeueTargetDestinationJndiName(message), redeliveryDelay, JMSHelper.getUnitOfOrder(message));
		    	return false;
	    	}
    	}
    	
    	return true;
    }
    
    /**
     * The default never parks; subclasses can override it to divert redelivered messages before
     * they are requeued.
     */
    protected boolean shouldParkEvent(Message message) throws JMSException, SQLException, OMSException, ProxyException {
        return false;
    }
    
    protected abstract String getOriginalSourceDestinationJndiName(Message messge) throws JMSException;
    
    protected String getRequeueTargetDestinationJndiName(Message message) throws JMSException {
    	return getOriginalSourceDestinationJndiName(message);
    }
        
    private static String getShortJMSDestination(final Message msg) throws JMSException {
    	// The property takes precedence; only when it is absent is the name taken from the
    	// message's JMS destination.
    	String destinationProp = msg.getStringProperty(ORACLE_OSM_SHORT_JMS_DESTINATION);
    	if (destinationProp != null) {
    		return destinationProp;
    	}
    	return getDestinationConfigName(msg.getJMSDestination());
    }
    
	protected BusinessRequestRouter getBusinessRequestRouter(){
		if(router==null){
			router = new DefaultBusinessRequestRouterImpl(this);
		}
		return router;
	}
	
    public static String getDestinationConfigName(final Destination destination) throws JMSException{
    	String runTimeDestinationName = getJMSModuleAndDestName(destination);
    	String configDestinationName = null;
    	if(runTimeDestinationName != null){
    		// Keeps only the text after the last "!", so "ModuleA!QueueB" gives "QueueB" and a
    		// name with no "!" is returned whole. split drops trailing empty tokens, so "A!B!"
    		// gives "B".
    		String[] tokens = runTimeDestinationName.split("!");
    		if(tokens != null && tokens.length > 0){
    			configDestinationName = tokens[tokens.length - 1];
    		}
    	}
    	return configDestinationName;
    }
    public static String getJMSModuleAndDestName(final Destination destination) throws JMSException{
    	// Returns null for a null destination and for any destination that is neither a Queue nor
    	// a Topic; getDestinationConfigName then passes that null on.
    	if (destination ==  null)
    		return null;
    	String runTimeDestinationName;
    	if(destination instanceof Queue){
    		runTimeDestinationName = ((Queue)destination).getQueueName();
    	}
    	else
		if(destination instanceof Topic){
			runTimeDestinationName = ((Topic)destination).getTopicName();
		}
		else{
			runTimeDestinationName = null;
		}
    	return runTimeDestinationName;
    }
    
    protected abstract ClusterRequestContext getClusterRequestContext(Message msg);

    protected abstract void onLocalMessage(ClusterRequestContext cctx);

    protected abstract void initialize() throws CreateException;
    
    protected boolean isLastRedelivery(final Message msg) throws JMSException{
    	return JMSHelper.isLastRedelivery(msg, getOriginalSourceDestinationJndiName(msg));
    }
    
    /**
     * isOSMUnitOfOrder accepts every value by default, so any message carrying a unit of order
     * qualifies unless a subclass narrows the test.
     */
    protected boolean hasOSMUnitOfOrder(Message msg) throws JMSException {
    	if(JMSHelper.hasUnitOfOrder(msg)){
    		String unitOfOrderValue = JMSHelper.getUnitOfOrder(msg);
    		return isOSMUnitOfOrder(unitOfOrderValue);
    	}else{
    		return false;
    	}    
    }
    
    protected boolean isOSMUnitOfOrder(String unitOfOrderValue){
    	return true;
    }

    /**
     * Marks the current transaction for rollback with a reason instead of throwing, leaving the
     * caller to return normally.
     */
    protected void setRollBackOnly(final  String reasonTxt, final Throwable reasonThrowable){
    	TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason(reasonTxt, reasonThrowable);
    }
}
