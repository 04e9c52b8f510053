/*
 * Routes inbound JMS responses from external systems to the automation plugin waiting for them. An
 * incoming message is first matched to its stored automation context by a correlation ID. That ID
 * comes from a message property or header, an XPath over the XML body, or the plugin itself. The
 * matched order, task or notification details are wrapped in a cluster request context.
 * processMessage later either forwards the raw message to the controller (internal dispatch),
 * parks it, fails the task on its last redelivery, or runs the automator. A refresh listener keeps
 * the default dispatch mode in step with configuration.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationDispatcher;
import com.brivanex.oms.automation.AutomationDispatcherAspect;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.OrderContextImpl;
import com.brivanex.oms.automation.TaskContext;
import com.brivanex.oms.automation.TaskContextBean;
import com.brivanex.oms.automation.plugin.AutomationContextProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.TransactionProhibitedInStateException;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.j2ee.J2EEService;
import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.security.Controller;
import com.brivanex.oms.util.xml.XPathHelper;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.naming.Context;

import oracle.communications.ordermanagement.automation.PluginDispatchMode;
import oracle.communications.ordermanagement.automation.message.MessagePersistenceManager;
import oracle.communications.ordermanagement.automation.message.condition.Condition;
import oracle.communications.ordermanagement.automation.message.condition.TaskTransactionProhibitedInStateCondition;
import oracle.communications.ordermanagement.cluster.message.AutomationInBoundOrderInfo;
import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;
import oracle.communications.ordermanagement.cluster.message.impl.AutomationClusterRequestContextImpl;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.security.ControllerRemote;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.XPath;
import org.w3c.dom.Document;

public abstract class AbstractExternalReceiverDispatcher extends AutomationDispatcher
{
    private static Log LOG = org.apache.commons.logging.LogFactory.getLog(AbstractExternalReceiverDispatcher.class);
    /**
     * Serves both as the java:comp/env entry name looked up in putContextValueInPropertyMap and as
     * the key under which its value is added to the forwarded property map.
     */
    protected static final String JMS_MESSAGE_SELECTOR = "messageSelector";

    /**
     * Chooses how createClusterRequestContext extracts the correlation ID; subclasses set it
     * through setCorrelationType before messages arrive.
     */
    private Correlation correlationType;
    private String xmlBodyCorrelationXpath;
    private String correlationIdPropName = null;
    private String destinationJndiName = null;
    
    /**
     * One manager per dispatcher instance; canParkMessage and checkIfParkingCandidate share it, so
     * a message marked as a parking candidate after one failure is seen when it is redelivered.
     */
    private final MessagePersistenceManager messagePersistenceManager = new MessagePersistenceManager();
    
    /**
     * The three correlation sources: a named JMS property or the JMSCorrelationID header, an XPath
     * over the XML body, or the plugin's own extractCorrelationId on the text message.
     */
    protected enum Correlation {
        MSG_PROP_CORRELATION,
        XML_BODY_CORRELATION,
        TEXT_MSG_CORRELATION;
    }
    
    
    /**
     * Runs once when the class loads; if no refresh registry is available, no listener is added
     * and the default dispatch mode is never re-read.
     */
    static
    {
        // Re-read the default dispatch mode whenever the configuration is refreshed
        RefreshListenerRegistry rlr = ListenerRegistryFactory.getRefreshListenerRegistry();
        if(rlr != null) {
            rlr.addListener(new RefreshListener() {
                public void refresh() {
                    try {
                        J2EEService j2eeService = new J2EEServiceFactory().createJ2EEService();
                        Controller controller = j2eeService.getController(ControllerRemote.class);
                        // A missing parameter falls back to INTERNAL. A value that is not a
                        // PluginDispatchMode constant makes valueOf throw, which is logged below,
                        // and setDefaultDispatchMode is not called, so the previous mode stays in
                        // force.
                        String paramValue = controller.getConfigParameter(AutomationDispatcher.DEFAULT_DISPATCH_MODE, PluginDispatchMode.INTERNAL.name());
                        try {
                            AbstractExternalReceiverDispatcher.setDefaultDispatchMode(PluginDispatchMode.valueOf(paramValue));
                        } catch(Exception e){
                            LOG.warn("Invalid value for config param " + AutomationDispatcher.DEFAULT_DISPATCH_MODE + "[" + paramValue + "].");
                        }
                    } catch(Exception x) {
                        LOG.error("Could not access Controller due to " + x.getMessage(), x);
                    }
                }
            });
        }
    }
  
    @Override
    public void processMessage(ClusterRequestContext cctx) throws Exception {
        // Only the InnerEarExternalReceiverDispatcher subtype runs the AutomationDispatcherAspect
        // hook before the message is handled.
        if(this instanceof InnerEarExternalReceiverDispatcher ) {
            AutomationDispatcherAspect.aspectOf().ajc$before$com_brivanex_oms_automation_AutomationDispatcherAspect$2$8dd91e16((InnerEarExternalReceiverDispatcher)this, cctx);
        }
        try {
            initialize();
            Object obj = cctx.getObject("AutomationInBoundOrderInfo");
            // The internal-forwarding branch needs all three: no order info attached, order ID -1,
            // and INTERNAL mode. Namespace and version here are whatever the dispatcher holds at
            // this point, because loadAutomationContext runs only on the other branch. If the info
            // object is missing but the order ID is not -1, control falls to the else branch and
            // fails with "Unable to get AutomationInBoundOrderInfo".
            if(obj == null && cctx.getOrderId() == -1 && getDispatchMode(getNamespace(), getVersion()) == PluginDispatchMode.INTERNAL) {
                // The controller receives the message text plus all copied JMS properties, the
                // short destination name, and the messageSelector env entry when one exists. A
                // non-text message fails the TextMessage cast below, and that error is wrapped in
                // an AutomationException.
                String shortDestination = getDestinationConfigName(cctx.getMessage().getJMSDestination());
                Map propMap = JMSHelper.copyMessagePropertiesAsMap(cctx.getMessage(), true, true);
                propMap.put("ORACLE_OSM_SHORT_JMS_DESTINATION", shortDestination);
                putContextValueInPropertyMap(propMap, JMS_MESSAGE_SELECTOR);
                ((ControllerRemote)getController()).processExternalListenerAutomationMessage(getDestinationJndiName(), ((TextMessage)cctx.getMessage()).getText(), propMap);
            } else {
                if (!(obj instanceof AutomationInBoundOrderInfo)) {
                    throw new AutomationException("Unable to get AutomationInBoundOrderInfo");
                }
                AutomationInBoundOrderInfo inboundOrderInfo = (AutomationInBoundOrderInfo) obj;
                Message message = cctx.getMessage();
                // The XML data is set before the context is built, so the automation context
                // created in loadAutomationContext can already see the message body.
                setXmlData(((TextMessage)message).getText());
                loadAutomationContext(inboundOrderInfo, message);
                
                try {
                    // Three outcomes, in priority order. A parkable message is stored instead of
                    // processed. A task message on its final redelivery fails the task when
                    // failTaskOnException allows it. Anything else runs the automator at the
                    // message's JMS priority.
                    if(canParkMessage(inboundOrderInfo, message)) {
                        getMessagePersistenceManager().storeMessage(inboundOrderInfo, getOriginalMessageId(message), message);
                    } else {
                        // The failTask path is taken only for task contexts (ctxId 0), because
                        // failTask casts the automation context to TaskContext.
                        if(inboundOrderInfo.getCtxId() == 0 && failTaskOnException() && isLastRedelivery(message)) {
                            String originalMessageId = getOriginalMessageId(message);
                            failTask(originalMessageId, (TextMessage) message);
                        } else {
                            runAutomator(message.getJMSPriority());
                        }
                    }
                } catch(Exception e) {
                    // Before the error propagates, the message may be marked for parking so that
                    // its redelivery is stored by canParkMessage instead of failing again; the
                    // original exception is always rethrown.
                    checkIfParkingCandidate(inboundOrderInfo, e, message);
                    throw e;
                }
            }
            
        } catch (AutomationException x) {
            // AutomationExceptions pass through unchanged, while any other exception is wrapped
            // once, keeping its message and cause.
            throw x;
        } catch (Exception ex) {
            throw new AutomationException(ex.getMessage(), ex);
        } 
    }
  
    private void putContextValueInPropertyMap(Map<String, Serializable> propMap, String propertyName) {
        putContextValueInPropertyMap(propMap, propertyName, null);
    }

    /**
     * Any lookup failure, such as a missing env entry or a non-String value, yields defaultValue.
     * A null result leaves the map untouched, so with the one-argument overload an absent entry
     * adds nothing.
     */
    private void putContextValueInPropertyMap(Map<String,Serializable> propMap, String propertyName, String defaultValue) {
        String propertyValue = null;
        try {
            Context env = (Context) getNamingContext().lookup("java:comp/env");
            propertyValue = (String) env.lookup(propertyName);
        } catch(Exception e) {
            propertyValue = defaultValue;
        }
        if(propertyValue != null) {
            propMap.put(propertyName, propertyValue);
        }
    }

    
    /**
     * Restores dispatcher state from the inbound info in dependency order. setNamespaceVersion
     * must run before setPluginJNDIName, because the JNDI path is built from getNamespace and
     * getVersion.
     */
    private void loadAutomationContext(AutomationInBoundOrderInfo orderInfo, Message message) throws Exception {
        setAutomationId(orderInfo.getAutomationId());
        setCartridgeId(orderInfo.getCartridgeId());
        setNamespaceVersion(orderInfo.getNamespace(), orderInfo.getVersion());
       
        setPluginJNDIName(orderInfo.getPluginName(), getNamespace(), getVersion());
        setPluginName(orderInfo.getPluginName());
        
        // ctxId selects the context kind: 0 is a task, 1 an order notification, 3 an order
        // jeopardy notification, and any other value a task notification. Only the task context is
        // given the JMS message here.
        if (orderInfo.getCtxId() == 0) {
            createTaskContext(getPluginJNDIName(), orderInfo.getOrderId(),
                    orderInfo.getOrderHistId(), orderInfo.getTaskMnemonic(),
                    orderInfo.getViewId());
            ((TaskContextBean)getAutomationContext()).setMessage((TextMessage)message);
        } else if (orderInfo.getCtxId() == 1) {// Order level
            createOrderNotificationContext(getPluginJNDIName(), orderInfo
                    .getOrderId(), OrderState.Type.NO_STATE, orderInfo
                    .getNotificationId(), orderInfo.getViewId(), orderInfo
                    .getNotifName(), orderInfo.getNotifType(), orderInfo
                    .getNotifHistId());
        } else if (orderInfo.getCtxId() == 3) {
            // Jeopardy contexts need the extra timer and postponement details carried in the info
            // object for ctxId 3.
            AutomationInBoundOrderInfo.OrderJeopardyNotificationDetails details = orderInfo.getOrderJeopardyNotificationDetails();
            createOrderJeopardyNotificationContext(getPluginJNDIName(),
                    orderInfo.getOrderId(), orderInfo.getNotificationId(),
                    orderInfo.getViewId(), OrderState.Type.NO_STATE,
                    orderInfo.getNotifName(), orderInfo.getNotifType(),
                    orderInfo.getNotifHistId(), details.getComponentCartridgeId(),
                    details.getJeopardyDate(), details.getPostponedCount(),
                    details.getPostponedTotal(), details.getTimerEventId());
        } else {
            createTaskNotificationContext(getPluginJNDIName(),
                    orderInfo.getOrderId(), orderInfo.getNotificationId(),
                    orderInfo.getOrderHistId(), orderInfo.getViewId(),
                    orderInfo.getTaskMnemonic(), orderInfo.getNotifName(),
                    orderInfo.getNotifType(), orderInfo.getNotifHistId());
        }
    }
    /**
     * Parses the message body, evaluates the configured XPath, and takes the first node of the
     * normalized result as text. stripToEmpty trims whitespace and turns a null into "", so "
     * ABC123\n" yields "ABC123". Parse or XPath errors propagate to createClusterRequestContext,
     * which wraps them.
     */
    protected String getXmlMsgCorrelation(String xmlMessage) throws Exception
    {
    	if (LOG.isDebugEnabled()) LOG.debug("XmlBodyCorrelationXpath:"+getXmlBodyCorrelationXpath());
        Document xmlDoc = XMLHelper.parse(new ByteArrayInputStream(xmlMessage.getBytes()),true,false,true);
        XPath  xPath = XPathHelper.getXPath(getXmlBodyCorrelationXpath());
        Object result = XQueryHelper.normalizeQueryResult(xPath.evaluate(xmlDoc));
        if (LOG.isDebugEnabled()) LOG.debug("correlation result class:"+result.getClass());
        String cid = StringUtils.stripToEmpty(XQueryHelper.getNodeFromResult(result,0,true));
        if (LOG.isDebugEnabled()) LOG.debug("correlationId:"+cid);
        return cid;
    }

    protected void setPluginJNDIName(String pluginName, String namespace, String version) {
        // For namespace "ns", version "1.0" and plugin "P" this gives
        // "/automation/plugin/external/ns/1.0/P".
        setPluginJNDIName("/automation/plugin/external/"+namespace+"/"+version+"/"+pluginName);
    }

    /**
     * Obtains the correlation ID by the given strategy and delegates the context lookup to
     * createCluterRequestContext. Every exception, including an AutomationException from either
     * step, is wrapped in a new AutomationException.
     */
    protected ClusterRequestContext createClusterRequestContext(Message message, Correlation correlationType, String pluginName) throws AutomationException
    {
        try
        {
            String ctxCorrelationId ;
            switch(correlationType)
            {
                // The name comparison ignores case, so "jmscorrelationid" also reads the header.
                // The property name must be set before this strategy is used; otherwise the call
                // on a null name fails and the failure is wrapped below.
                case MSG_PROP_CORRELATION:
                    // JMSCorrelationID is read from the message header rather than as a property
                    if (getCorrelationIdPropName().equalsIgnoreCase("JMSCorrelationID"))
                        ctxCorrelationId = message.getJMSCorrelationID();
                    else
                        ctxCorrelationId = message.getStringProperty(getCorrelationIdPropName());
                    break;
                case XML_BODY_CORRELATION:
                    ctxCorrelationId = getXmlMsgCorrelation(((TextMessage)message).getText());
                    break;
                case TEXT_MSG_CORRELATION:
                    ctxCorrelationId = getAutomator(pluginName).extractCorrelationId((TextMessage)message);
                    break;
                default:
                    throw new AutomationException("Unknown correlation type["+getCorrelationType()+"]");
            }
            return createCluterRequestContext(message, pluginName, ctxCorrelationId);
        } 
        catch (Exception ex)
        { throw new AutomationException(ex.getMessage(),ex);}
    }

    /**
     * Looks up the stored automation context by correlation ID through AutomationContextProxy and
     * copies the fields needed for the context type into an AutomationInBoundOrderInfo. The proxy
     * is closed in finally whether the lookup succeeds or not. Any failure becomes an
     * AutomationException naming the JMS message ID, correlation ID and plugin.
     */
    protected ClusterRequestContext createCluterRequestContext(
            Message message, String pluginName, String correlationId) throws AutomationException{
        long ctxOrderId;
        long ctxAutomationId;
        long ctxViewId;
        long ctxCartridgeId;
        long ctxTaskState;
        String ctxTaskExecutionMode;
        short ctxOrderState;
        short ctxTargetOrderState;
        String ctxNamespace;
        String ctxVersion;
        int type;
        AutomationContextProxy dataProxy = null;
        try {
            if(LOG.isDebugEnabled()) {
                String messageId = "--empty--";
                try {
                    messageId = message.getJMSMessageID();
                } catch (JMSException e) {
                    messageId = "--invalid--";
                }
                String msgString = "JMS Message ID=(" + messageId + ") correlationId=(" + correlationId + ") pluginName=(" + pluginName + ")";
                LOG.debug("Attempting to find AutomationContext for [" + msgString + "].");
            }
            dataProxy = new AutomationContextProxy(correlationId);
            dataProxy.execute();
            ctxOrderId = dataProxy.getOrderID();
            ctxAutomationId = dataProxy.getAutomationID();
            type = dataProxy.getContextID();
            long notificationId;
            long orderHistId;
            String taskMnemonic;
            String notifname;
            long notifHistId;
            // Type 0 is a task context: it has no notification, so notificationId is 0 and
            // notifHistId is -1, and the task's history, mnemonic, state and execution mode are
            // read.
            if (type == 0) {
                notificationId = 0;
                orderHistId = dataProxy.getOrderHistID();
                taskMnemonic = dataProxy.getTaskMnemonic();
                notifname = null;
                notifHistId = -1;
                ctxViewId = dataProxy.getOrderViewID();
                ctxCartridgeId = dataProxy.getCartridgeID();
                ctxNamespace = dataProxy.getNamespace();
                ctxVersion = dataProxy.getVersion();
                ctxTaskState = dataProxy.getTaskState();
                ctxTaskExecutionMode = dataProxy.getTaskExecutionMode();
                ctxOrderState = dataProxy.getCurrentOrderState();
                ctxTargetOrderState = dataProxy.getTargetOrderState();
                ctxViewId = dataProxy.getOrderViewID();
            } else if (type == 1 || type == 3) {
                notificationId = dataProxy.getNotificationID();
                orderHistId = -1;
                ctxTaskState = -1;
                ctxTaskExecutionMode = "D";
                ctxOrderState = dataProxy.getCurrentOrderState();
                ctxTargetOrderState = dataProxy.getTargetOrderState();
                notifname = dataProxy.getNotificationMnemonic();
                notifHistId = dataProxy.getNotificationHistID();
                ctxViewId = dataProxy.getOrderViewID();
                ctxCartridgeId = dataProxy.getCartridgeID();
                ctxNamespace = dataProxy.getNamespace();
                ctxVersion = dataProxy.getVersion();
                if (type == 1) {
                    taskMnemonic = null;
                } else {
                    taskMnemonic = dataProxy.getTaskMnemonic();
                }
            } else {
                notificationId = dataProxy.getNotificationID();
                orderHistId = dataProxy.getOrderHistID();
                taskMnemonic = dataProxy.getTaskMnemonic();
                notifname = dataProxy.getNotificationMnemonic();
                notifHistId = dataProxy.getNotificationHistID();
                ctxViewId = dataProxy.getOrderViewID();
                ctxCartridgeId = dataProxy.getCartridgeID();
                ctxNamespace = dataProxy.getNamespace();
                ctxVersion = dataProxy.getVersion();
                ctxTaskState = dataProxy.getTaskState();
                ctxTaskExecutionMode = dataProxy.getTaskExecutionMode();
                ctxOrderState = dataProxy.getCurrentOrderState();
                ctxTargetOrderState = dataProxy.getTargetOrderState();
                ctxViewId = dataProxy.getOrderViewID();
            }
            AutomationInBoundOrderInfo aInBoundOrderInfo = new AutomationInBoundOrderInfo(ctxOrderId,
                    orderHistId, ctxViewId,
                    notificationId, ctxAutomationId, taskMnemonic, notifname,
                    // notification type is not known here
                    -1, notifHistId, correlationId, type, pluginName,
                    ctxCartridgeId, ctxNamespace, ctxVersion,
                    ctxTaskState, ctxTaskExecutionMode, ctxOrderState, ctxTargetOrderState);
            // The order ID read from the proxy becomes the cluster context's order ID; the inbound
            // info is attached for processMessage to retrieve.
            return new AutomationClusterRequestContextImpl(ctxOrderId, message, aInBoundOrderInfo);
        } catch (Exception e) {
            String messageId = "--empty--";
            try {
                messageId = message.getJMSMessageID();
            } catch (JMSException e1) {
                messageId = "--invalid--";
            }
            String msgString = "JMS ID=(" + messageId + ") correlationId=(" + correlationId + ") pluginName=(" + pluginName + ")";
            throw new AutomationException("Fail to find the automationContext for JMS message[" + msgString + "].",e);
        } finally {
            // A failure to close the proxy is only logged, so it never hides the lookup result or
            // the exception already being thrown.
            try {
                if (dataProxy != null) {
                    dataProxy.close();
                }
            } catch (ProxyException ex) {
                LOG.warn(ex.getLocalizedMessage(), ex);
            }
        }
    }

    protected void setCorrelationType(Correlation correlationType) {
        this.correlationType = correlationType;
    }

    protected Correlation getCorrelationType() {
        return correlationType;
    }

    protected void setCorrelationIdPropName(String correlationIdPropName) {
        this.correlationIdPropName = correlationIdPropName;
    }

    protected String getCorrelationIdPropName() {
        return correlationIdPropName;
    }

    protected void setXmlBodyCorrelationXpath(String xmlBodyCorrelationXpath) {
        this.xmlBodyCorrelationXpath = xmlBodyCorrelationXpath;
    }

    protected String getXmlBodyCorrelationXpath() {
        return xmlBodyCorrelationXpath;
    }

    protected void setDestinationJndiName(String destinationJndiName) {
        this.destinationJndiName = destinationJndiName;
    }

    protected String getDestinationJndiName() {
        return destinationJndiName;
    }

    /**
     * if task is auto accepted by the framework, the offspring
     * automator classes should subclass this method and return "true"
     *
     * @see com.brivanex.oms.automation.AutomationDispatcher#isTaskAutoAccept()
     */
    protected boolean isTaskAutoAccept(){
        // Returns false by default; subclasses override it to return true when the framework
        // auto-accepts the task.
        return false;
    }

    /**
     * Lets each subclass decide, per cartridge namespace and version, whether processMessage
     * forwards messages to the controller (INTERNAL) or handles them in this dispatcher.
     */
    protected abstract PluginDispatchMode getDispatchMode(String namespace, String version);

    
    /**
     * <p>Fails the task when the message reaches its last redelivery.</p>
     * 
     * @param originalMessageId the original message ID used to build the fail reason
     */
    protected void failTask (String originalMessageId, TextMessage message)
    throws Exception {
        // Must run with a task automation context already loaded, as processMessage ensures by
        // calling this only when ctxId is 0.
        if (LOG.isDebugEnabled())
            LOG.debug("fail task at last redelivery originalMessageId="+originalMessageId);
        TaskContext context = (TaskContext) getAutomationContext();
        SolutionContext sctx = null;
        try {
            // Switches into the cartridge's solution context using the thread's context class
            // loader. The finally block leaves it again even if failing the task throws.
            sctx = SolutionContext.enterSolutionContext(context.getCartridgeId(),
                    Thread.currentThread().getContextClassLoader());
            if (context instanceof OrderContextImpl) {
                ((OrderContextImpl)context).setController(getController());
            }
            if (context instanceof TaskContextBean)
            {
                ((TaskContextBean)context).setMessage(message);
                // The fail reason is built from the order ID and the original message ID;
                // _finalizeCheck then applies the fail-on-exit request.
                context.failTaskOnExit(getFailReason(context.getOrderId(), originalMessageId));
                context._finalizeCheck();
            }
        } finally {
            SolutionContext.exitSolutionContext(sctx);
        }
    }
    
    protected MessagePersistenceManager getMessagePersistenceManager() {
        return messagePersistenceManager;
    }
    
    /**
     * Returns true only when persistence is enabled and either the original message ID was already
     * marked (for example, by checkIfParkingCandidate on an earlier delivery) or, for task
     * contexts, the order's lifecycle currently prohibits the task's transaction. A new match is
     * marked with ORDER_LIFECYCLE, keyed by the original message ID.
     */
    private boolean canParkMessage(AutomationInBoundOrderInfo inboundOrderInfo, Message message) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Checking message parking eligiblity");
        }
        MessagePersistenceManager msgPersistenceMgr = getMessagePersistenceManager();
        boolean retval = false;
        if(msgPersistenceMgr.isEnabled()) {
            retval = msgPersistenceMgr.isParkingCandidate(getOriginalMessageId(message));
            if(!retval) {
                switch(inboundOrderInfo.getCtxId()) {
                    case 0:
                        // The transaction type is derived from the task's execution mode and
                        // checked against the current and target order states captured when the
                        // context was looked up.
                        TaskTransactionProhibitedInStateCondition condition =
                                new TaskTransactionProhibitedInStateCondition(inboundOrderInfo.getOrderId(), inboundOrderInfo.getOrderHistId(),
                                        OrderTransactionHelper.getTransTypeForExecMode(inboundOrderInfo.getTaskExecutionMode()),
                                        inboundOrderInfo.getCurrentOrderState(), inboundOrderInfo.getTargetOrderState(),inboundOrderInfo.getTaskState());
                        retval = msgPersistenceMgr.checkConditions(new Condition[] {condition});
                        if(retval) {
                            msgPersistenceMgr.setIsParkingCandidate(getOriginalMessageId(message), MessagePersistenceManager.ParkingReason.ORDER_LIFECYCLE);
                        }
                        break;
                    // Notification contexts are never newly classified here; they park only if
                    // already marked.
                    default: 
                        break;
                }
            }
        }
        return retval;
    }
    
    /**
     * Inspects the exception's cause chain for a TransactionProhibitedInStateException and, if
     * found, evaluates the same lifecycle condition as canParkMessage. It uses the transaction and
     * order states reported by the exception rather than those captured at lookup time.
     */
    private void checkIfParkingCandidate(AutomationInBoundOrderInfo orderInfo, Exception e, Message message) throws Exception {
        MessagePersistenceManager msgPersistenceMgr = getMessagePersistenceManager();
        if(msgPersistenceMgr.isEnabled()) {
            // indexOfType returns -1 when no throwable in the chain is of that type, so the mark
            // is skipped for unrelated failures.
            int transactionProhibitedIdx = ExceptionUtils.indexOfType(e, TransactionProhibitedInStateException.class);
            if(transactionProhibitedIdx >= 0) {
                Throwable[] throwables = ExceptionUtils.getThrowables(e);
                TransactionProhibitedInStateException tpise = (TransactionProhibitedInStateException) throwables[transactionProhibitedIdx];
                if(msgPersistenceMgr.checkConditions(new Condition[] {new TaskTransactionProhibitedInStateCondition(orderInfo.getOrderId(), orderInfo.getOrderHistId(),
                        tpise.getTransaction(), tpise.getOrderState(), tpise.getTargetOrderState(), orderInfo.getTaskState())})) {
                    // The mark is stored under the same original message ID that canParkMessage
                    // checks first, so the redelivered message is stored instead of processed.
                    msgPersistenceMgr.setIsParkingCandidate(getOriginalMessageId(message), MessagePersistenceManager.ParkingReason.ORDER_LIFECYCLE);
                }
            }
        }
    }
}
