/*
 * Handles cluster JMS messages, delegating the source-specific steps to subclasses. Each message
 * passes through initialize, then a redelivery check for OSM unit-of-order messages, which may
 * divert it to poison handling or requeue it. Next a subclass builds a request context, which is
 * handled locally when not clusterable or else routed with a short destination name. The router is
 * created lazily and cleared after any failure, so the next message builds a fresh one. Failures
 * inside processing mark the transaction rollback-only; failures outside it escape as a
 * RuntimeException.
 */
package oracle.communications.ordermanagement.cluster.message;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.view.rule.helper.JMSHelper;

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

public abstract class ClusterMessageHandlerBean implements MessageListener, ExceptionListener {


    /**
     * The name of the message property that, when present, overrides the destination name derived
     * from the JMS destination.
     */
    protected static final String ORACLE_OSM_SHORT_JMS_DESTINATION = "ORACLE_OSM_SHORT_JMS_DESTINATION";
	public static final String ORACLE_OSM_JMS_JNDI_NAME = "ORACLE_OSM_JMS_JNDI_NAME";
	private static final Log LOG = LogFactory.getLog(ClusterMessageHandlerBean.class);
    /**
     * Created lazily in getBusinessRequestRouter and set to null after failures, so a broken
     * router is not reused.
     */
    private BusinessRequestRouter router = null;
    
    /**
     * {@inheritDoc}
     */
    public void onException(JMSException ex) {
        LOG.error(ex.getLocalizedMessage(), ex);
    }
    
    public void onMessage(Message msg) {
        try {
            // Runs for every message, before anything else. A CreateException reaches the outer
            // catch and is rethrown as a RuntimeException.
            initialize();
            
            if (LOG.isDebugEnabled()) {
            	logMessageProperties(msg);
            }
            
            // A false result means the message was already diverted, by poison handling or
            // requeue, so it is consumed without processing.
            if (!continueProcessMessageNormally(msg)){
                return;
            }
            
    		final ClusterRequestContext cctx = getClusterRequestContext(msg);
            if (cctx != null) {
            	// The order id is read before the inner try so the error log and rollback reason
            	// can name the order.
            	final long orderId = cctx.getOrderId();
            	try {
            		if (!cctx.isClusterable()) {
            			onLocalMessage(cctx);
            		}
            		else {
                        final String destination = getShortJMSDestination(msg);
                        getBusinessRequestRouter().routeRequest(cctx, destination);
            		}
            	}
            	catch (Throwable e) {
                    if (LOG.isErrorEnabled()) {
                    	LOG.error("Failed to process cluster request for order ID [" + orderId + "]",e);
                    	LOG.error("This is a " + this.getClass().getName());
                    }
                	// clear the cluster router in case it has become defunct
                	router = null;
                    // Rollback is only marked, not thrown, so onMessage returns normally and the
                    // transaction decides the message's fate.
                    setRollBackOnly("Failed to process cluster request for order ID [" + orderId + "]", e);
                }
            }
            else {
            	LOG.error("Failed to process cluster request due to unknown context.");
            	// A null context is treated like a failure: rollback is marked with an
            	// IllegalArgumentException as the reason.
            	setRollBackOnly("Failed to process cluster request due to unknown context.", 
            			new IllegalArgumentException("Unknown cluster request context")) ;
            }
        }
        catch (Throwable ce) {
            // clear the cluster router in case it has become defunct 
            router = null;
            // Failures from initialize, the redelivery check or building the context are wrapped
            // unchecked. The router is dropped first so the next message starts fresh.
            throw new RuntimeException(ce.getMessage(), ce);
        }
    }
    
    protected void logMessageProperties(Message msg) throws JMSException {
        if (LOG.isDebugEnabled()) {
            // A missing message id property is logged as an empty string.
            String orgMessageId = msg.propertyExists("ORACLE_OSM_MESSAGEID") ? msg.getStringProperty("ORACLE_OSM_MESSAGEID") : "";
            LOG.debug("JMS message: " + SystemUtils.LINE_SEPARATOR + JMSHelper.getMessageProperties(msg) + SystemUtils.LINE_SEPARATOR 
                    + "JMSRedeliveredMessage=" + msg.getJMSRedelivered() + SystemUtils.LINE_SEPARATOR
                    + "orgMessageId=" + orgMessageId);
        }

    }

    /**
     * The limit check comes before the redelivered flag, so a message past its limit goes to
     * poison handling even if it is also a redelivery. A message without an OSM unit of order
     * always continues.
     */
    private boolean continueProcessMessageNormally(Message message) throws JMSException, OMSException {
        if (hasOSMUnitOfOrder(message)) {
            String originatorQueueJndi = getOriginalSourceDestinationJndiName(message);
            if (JMSHelper.isBeyondRedeliveryLimit(message, originatorQueueJndi)) {
                JMSHelper.handlePoisonMessage(message, originatorQueueJndi);
                return false;
            }
            else if (message.getJMSRedelivered()) {
                // The delay comes from the originating queue's settings, and the requeued copy
                // keeps its unit of order so ordering is preserved.
                long redeliveryDelay = JMSHelper.getRedeliveryDelay(originatorQueueJndi);
                JMSHelper.requeueRedeliveredMessage(message, 
                        getRequeueTargetDestinationJndiName(message), 
                        redeliveryDelay, 
                        JMSHelper.getUnitOfOrder(message)
                        );
                return false;
            }
        }
        return true;

    }
    
    protected abstract String getOriginalSourceDestinationJndiName(Message message) throws JMSException;

    /**
     * Subclasses override this when requeued messages must go to a different destination than the
     * one they came from.
     */
    protected String getRequeueTargetDestinationJndiName(Message message) throws JMSException {
        // default implementation anticipates that original source destination and requeue target are one and the same;
        return getOriginalSourceDestinationJndiName(message);
    }
    
    
    /**
     * The message property, when set, wins over the name derived from the JMS destination.
     */
    private static String getShortJMSDestination(Message msg) throws JMSException {
        final String destinationProp = msg.getStringProperty(ORACLE_OSM_SHORT_JMS_DESTINATION);
        if (destinationProp != null) {
            return destinationProp;
        }
        else {
            return getDestinationConfigName(msg.getJMSDestination());
        }
    }

    
    protected BusinessRequestRouter getBusinessRequestRouter() {
    	if (router == null) {
    		router = new DefaultBusinessRequestRouterImpl(this);
    	}
        return router;
    }
    
    
    /**
     * Returns the token after the last "!" of the runtime name. For example, "Module!Queue" gives
     * "Queue", and a name with no "!" is returned whole. The name "!" splits into an empty array
     * and gives null, as does a null or unrecognised destination.
     */
    public static String getDestinationConfigName(Destination destination) throws JMSException {
        String configDestinationName;
        final String runTimeDestinationName = getJMSModuleAndDestName(destination);
        if (runTimeDestinationName != null) {
            final String [] tokens = runTimeDestinationName.split("!");
            if (tokens != null && tokens.length > 0) {
                configDestinationName = tokens[tokens.length-1];
            }
            else {
                configDestinationName = null;
            }
        }
        else {
            configDestinationName = null;
        }
        return configDestinationName;
    }
    
    public static String getJMSModuleAndDestName(Destination destination) throws JMSException {        
        if (destination == null) {
            return null;
        }
        String runTimeDestinationName;
        // Queue is tested before Topic; any other Destination type yields null.
        if (destination instanceof Queue) {
            runTimeDestinationName = ((Queue)destination).getQueueName();
        }
        else if (destination instanceof Topic) {
            runTimeDestinationName = ((Topic)destination).getTopicName();
        }
        else {
            runTimeDestinationName = null;
        }
        return runTimeDestinationName;
    }  

    
    
    protected abstract ClusterRequestContext getClusterRequestContext (final Message msg);
    protected abstract void onLocalMessage (final ClusterRequestContext cctx);

    protected abstract void initialize() throws CreateException;

    
    protected boolean isLastRedelivery(Message msg) throws JMSException {
        return JMSHelper.isLastRedelivery(msg, this.getOriginalSourceDestinationJndiName(msg));
    }
    
    protected boolean hasOSMUnitOfOrder(Message msg) throws JMSException {
        if (JMSHelper.hasUnitOfOrder(msg)){
            String unitOfOrderValue = JMSHelper.getUnitOfOrder(msg);
            return isOSMUnitOfOrder(unitOfOrderValue);
        }
        return false;
    }

    /**
     * By default every unit-of-order value counts as OSM; subclasses narrow this to limit which
     * messages get the redelivery handling.
     */
    protected boolean isOSMUnitOfOrder(String unitOfOrderValue) {
        return true;
    }
    
    /**
     * Marks the current transaction rollback-only through the shared helper and records why.
     */
    protected void setRollBackOnly(String reasonTxt, Throwable reasonThrowable) {
        TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason(reasonTxt, reasonThrowable);
    }

}
