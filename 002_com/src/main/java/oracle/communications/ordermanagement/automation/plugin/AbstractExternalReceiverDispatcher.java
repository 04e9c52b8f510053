/*
 * Receives inbound JMS messages for external automation plugins, ties each one to a stored
 * automation context, and runs the plugin against that context. createClusterRequestContext reads
 * a correlation id using the configured Correlation strategy. It then loads order, task and
 * notification fields through AutomationContextProxy into an AutomationInBoundOrderInfo.
 * processMessage rebuilds the automation context from that info and then parks the message, fails
 * the task on its last redelivery, or runs the automator. In INTERNAL dispatch mode, messages
 * carrying no order info and order id -1 are forwarded to the controller instead. A static refresh
 * listener keeps the default dispatch mode in step with a config parameter.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationDispatcher;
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

/**
 * Concrete subclasses supply getDispatchMode and set the correlation fields before messages
 * arrive; the inherited AutomationDispatcher state (automation id, plugin name, automation
 * context) is filled per message by loadAutomationContext.
 */
public abstract class AbstractExternalReceiverDispatcher extends AutomationDispatcher {

  /**
   * Shared by every instance and by the static refresh listener below.
   */
  private static Log LOG = LogFactory.getLog(AbstractExternalReceiverDispatcher.class);

  static {
    //Register a refresh listener to update the cached 'dispatch mode'
    RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
    // With no registry available, no listener is added and the default dispatch mode is never
    // refreshed from configuration.
    if (refreshListenerRegistry != null) {
      RefreshListener refreshListener = new RefreshListener() {

          // Runs on each registry refresh; a new J2EE service and controller are obtained every
          // time rather than cached.
          public void refresh() {
            try {
              J2EEService j2EEService = new J2EEServiceFactory().createJ2EEService();
              Controller controller = j2EEService.getController(ControllerRemote.class);
              // Falls back to the INTERNAL name when the parameter is not configured.
              String paramValue = controller.getConfigParameter(DEFAULT_DISPATCH_MODE, PluginDispatchMode.INTERNAL.name());
              try {
                // Enum valueOf is case-sensitive and throws on unknown names, so a value such as
                // "internal" is only logged below and the previous default mode stays in force.
                setDefaultDispatchMode(PluginDispatchMode.valueOf(paramValue));
              }
              catch (Exception x) {
                LOG.warn("Invalid value for config param " + DEFAULT_DISPATCH_MODE + "[" + paramValue + "].");
              }
            }
            catch (Exception x) {
              // Covers failures creating the service or reading the parameter; the dispatch mode
              // is left unchanged.
              LOG.error("Could not access Controller due to " + x.getMessage(), x);
            }
          }

        };
      refreshListenerRegistry.addListener(refreshListener);
    }

  }

  /**
   * Selects where createClusterRequestContext reads the correlation id from: a JMS property or
   * header, an XPath over the XML body, or the plugin's own extraction from the text message.
   */
  public enum Correlation {

    MSG_PROP_CORRELATION,
    XML_BODY_CORRELATION,
    TEXT_MSG_CORRELATION
  }

  /**
   * Read only for MSG_PROP_CORRELATION; the name "JMSCorrelationID" (any case) selects the JMS
   * header instead of a string property.
   */
  private String correlationIdPropName = null;
  private Correlation correlationType;
  /**
   * XPath evaluated against the message body for XML_BODY_CORRELATION.
   */
  private String xmlBodyCorrelationXpath;
  /**
   * Passed to the controller when an uncorrelated message is forwarded in INTERNAL dispatch mode.
   */
  private String destinationJndiName = null;
  /**
   * One manager per dispatcher instance, used both to park messages and to mark parking
   * candidates.
   */
  private final MessagePersistenceManager messagePersistenceManager = new MessagePersistenceManager();
  /**
   * Name of the java:comp/env entry that is copied into the forwarded property map.
   */
  protected static final String JMS_MESSAGE_SELECTOR = "messageSelector";

  /**
   * Forwards uncorrelated INTERNAL-mode messages to the controller. Otherwise it expects the
   * AutomationInBoundOrderInfo placed by createCluterRequestContext and dispatches the message
   * against it. Every non-AutomationException failure is wrapped in an AutomationException.
   */
  public void processMessage(ClusterRequestContext cctx) throws Exception {
    try {
      // Must run before any inherited state is read, including the namespace and version used by
      // getDispatchMode on the next line.
      initialize();
      Object obj = cctx.getObject("AutomationInBoundOrderInfo");
      // All three checks must hold; a message with order info, a real order id, or a non-INTERNAL
      // mode falls through to the correlated path.
      if (obj == null && cctx.getOrderId() == -1 && getDispatchMode(getNamespace(), getVersion()) == PluginDispatchMode.INTERNAL) {
        // The short destination name is added so the controller can tell which configured
        // destination the message came from.
        String shortDestination = getDestinationConfigName(cctx.getMessage().getJMSDestination());
        // Message properties are copied into a serializable map so they can travel with the text
        // body in the remote call.
        Map<String, Serializable> propMap = JMSHelper.copyMessagePropertiesAsMap(cctx.getMessage(), true, true);
        propMap.put("ORACLE_OSM_SHORT_JMS_DESTINATION", shortDestination);
        // assigns environment parameter to the properties map
        putContextValueInPropertyMap(propMap, JMS_MESSAGE_SELECTOR);
        ((ControllerRemote) getController()).processExternalListenerAutomationMessage(getDestinationJndiName(), ((TextMessage) cctx.getMessage()).getText(),
                                                                                      propMap);
        // Nothing else is run locally once the message has been handed to the controller.
        return;
      }

      // The instanceof test also rejects null, so a non-internal message without order info fails
      // here.
      if (!(obj instanceof AutomationInBoundOrderInfo)) {
        throw new AutomationException("Unable to get AutomationInBoundOrderInfo");
      }
      AutomationInBoundOrderInfo inboundOrderInfo = ((AutomationInBoundOrderInfo) obj);
      Message message = cctx.getMessage();
      // The raw body text is stored before the context is built so the automator can read it
      // later.
      setXmlData(((TextMessage) message).getText());
      // Fills the inherited dispatcher state from the order info; runAutomator and failTask below
      // depend on it.
      loadAutomationContext(inboundOrderInfo, message);
      try {
        // Parking is checked first. A parked message is stored under its original message id and
        // neither fails the task nor runs the automator.
        if (canParkMessage(inboundOrderInfo, message)) {
          getMessagePersistenceManager().storeMessage(inboundOrderInfo, getOriginalMessageId(message), message);
        } else if ((inboundOrderInfo.getCtxId() == 0) && failTaskOnException() && isLastRedelivery(message)) {
          // Failing the task is attempted only for task contexts (ctx id 0), only when
          // failTaskOnException allows it, and only on the final redelivery.
          String originalMessageId = getOriginalMessageId(message);
          failTask(originalMessageId, (TextMessage)message);
        } else {
          // The JMS priority of the inbound message is passed to the automator run.
          runAutomator(message.getJMSPriority());
        }
      } catch (Exception e) {
        // A failure may still mark the message as a parking candidate; the exception is then
        // rethrown so the message is redelivered or fails as before.
        checkIfParkingCandidate(inboundOrderInfo, e, message);
        throw e;
      }
    } catch (AutomationException x) {
      // Rethrown unchanged so it is not wrapped a second time by the next catch.
      throw x;
    } catch (Exception ex) {
      // Any other exception is wrapped, keeping its message and cause.
      throw new AutomationException(ex.getMessage(), ex);
    }
  }

  /**
   * With a null default, the property is left out of the map entirely when the lookup fails.
   */
  private void putContextValueInPropertyMap(Map<String, Serializable> propMap, String propertyName) {
    putContextValueInPropertyMap(propMap, propertyName, null);
  }

  /**
   * The value is looked up in the component's JNDI environment; any lookup or cast failure falls
   * back to defaultValue.
   */
  private void putContextValueInPropertyMap(Map<String, Serializable> propMap, String propertyName, String defaultValue) {

    String propertyValue = null;

    try {
      // obtains the environment parameter from JNDI
      Context env = (Context)getNamingContext().lookup("java:comp/env");
      // A non-String entry throws ClassCastException here, which the catch turns into the default.
      propertyValue = (String)env.lookup(propertyName);
    } catch (Exception eatMe) {
      // defaults to some value
      propertyValue = defaultValue;
    }

    // assigns environment parameter to the properties map
    if (propertyValue != null) {
      // Only non-null values are stored, so a missing entry never overwrites an existing key with
      // null.
      propMap.put(propertyName, propertyValue);
    }
  }

  /**
   * Copies ids from the order info into the dispatcher and creates the context type matching ctx
   * id: 0, 1 and 3 each have their own factory, and any other value builds a task notification
   * context.
   */
  private void loadAutomationContext(AutomationInBoundOrderInfo orderInfo, Message message) throws Exception {
    setAutomationId(orderInfo.getAutomationId());
    setCartridgeId(orderInfo.getCartridgeId());
    // Namespace and version must be set before the next line, which reads them back through
    // getNamespace and getVersion.
    setNamespaceVersion(orderInfo.getNamespace(), orderInfo.getVersion());
    setPluginJNDIName(orderInfo.getPluginName(), getNamespace(), getVersion());
    setPluginName(orderInfo.getPluginName());
    if (orderInfo.getCtxId() == 0) {
      // Only a task context gets the JMS message attached, which is what failTask later relies on.
      createTaskContext(getPluginJNDIName(), orderInfo.getOrderId(), orderInfo.getOrderHistId(), orderInfo.getTaskMnemonic(), orderInfo.getViewId());
      ((TaskContextBean) getAutomationContext()).setMessage((TextMessage) message);
    } else if (orderInfo.getCtxId() == 1) {
      // Order notification contexts are created with OrderState.Type.NO_STATE rather than a state
      // taken from the order info.
      createOrderNotificationContext(getPluginJNDIName(), orderInfo.getOrderId(), OrderState.Type.NO_STATE, orderInfo.getNotificationId(),
                                     orderInfo.getViewId(), orderInfo.getNotifName(), orderInfo.getNotifType(), orderInfo.getNotifHistId());
    } else if (orderInfo.getCtxId() == 3) {
      // Jeopardy details are read only for ctx id 3; the fields they supply are the component
      // cartridge, jeopardy date, postponement counters and timer event.
      AutomationInBoundOrderInfo.OrderJeopardyNotificationDetails details = orderInfo.getOrderJeopardyNotificationDetails();
      createOrderJeopardyNotificationContext(getPluginJNDIName(), orderInfo.getOrderId(), orderInfo.getNotificationId(), orderInfo.getViewId(),
                                             OrderState.Type.NO_STATE, orderInfo.getNotifName(), orderInfo.getNotifType(), orderInfo.getNotifHistId(),
                                             details.getComponentCartridgeId(), details.getJeopardyDate(), details.getPostponedCount(),
                                             details.getPostponedTotal(), details.getTimerEventId());
    } else {
      // Any ctx id other than 0, 1 or 3 is handled as a task notification.
      createTaskNotificationContext(getPluginJNDIName(), orderInfo.getOrderId(), orderInfo.getNotificationId(), orderInfo.getOrderHistId(),
                                    orderInfo.getViewId(), orderInfo.getTaskMnemonic(), orderInfo.getNotifName(), orderInfo.getNotifType(),
                                    orderInfo.getNotifHistId());
    }
  }

  protected void setCorrelationIdPropName(String correlationIdPropName) {
    this.correlationIdPropName = correlationIdPropName;
  }

  protected String getCorrelationIdPropName() {
    return correlationIdPropName;
  }

  /**
   * Parses the body as a DOM, evaluates the configured XPath and takes the item at index 0 of the
   * normalized result. stripToEmpty turns null or whitespace into "". The body is encoded with
   * String.getBytes(), which uses the platform default charset.
   */
  protected String getXmlMsgCorrelation(String xmlMessage) throws Exception {
    if (LOG.isDebugEnabled()) {
      LOG.debug("XmlBodyCorrelationXpath:" + getXmlBodyCorrelationXpath());
    }
    Document xmlDoc = XMLHelper.parse(new ByteArrayInputStream(xmlMessage.getBytes()), true, false, true);
    XPath xPath = XPathHelper.getXPath(getXmlBodyCorrelationXpath());
    Object result = XQueryHelper.normalizeQueryResult(xPath.evaluate(xmlDoc));
    if (LOG.isDebugEnabled()) {
      LOG.debug("correlation result class:" + result.getClass());
    }
    String cid = StringUtils.stripToEmpty(XQueryHelper.getNodeFromResult(result, 0, true));
    if (LOG.isDebugEnabled()) {
      LOG.debug("correlationId:" + cid);
    }

    return cid;
  }

  /**
   * Builds the lookup path from its parts; for example plugin "P", namespace "ns" and version
   * "1.0" give "/automation/plugin/external/ns/1.0/P".
   */
  protected void setPluginJNDIName(String pluginName, String namespace, String version) {
    setPluginJNDIName("/automation/plugin/external/" + namespace + "/" + version + "/" + pluginName);
  }

  /**
   * Derives the correlation id from the message using the given strategy, then resolves the stored
   * automation context for it. Any failure, including an AutomationException, is rewrapped as an
   * AutomationException.
   */
  protected ClusterRequestContext createClusterRequestContext(Message message, Correlation correlationType,
                                                              String pluginName) throws AutomationException {

    try {
      String ctxCorrelationId;
      switch (correlationType) {
      case MSG_PROP_CORRELATION:
        // Matched ignoring case, so "jmscorrelationid" also reads the JMS header rather than a
        // property.
        if (getCorrelationIdPropName().equalsIgnoreCase("JMSCorrelationID")) {
          ctxCorrelationId = message.getJMSCorrelationID();
        } else {
          ctxCorrelationId = message.getStringProperty(getCorrelationIdPropName());
        }
        break;
      case XML_BODY_CORRELATION:
        ctxCorrelationId = getXmlMsgCorrelation(((TextMessage) message).getText());
        break;
      case TEXT_MSG_CORRELATION:
        // The automator registered for pluginName decides how the id is found in the text body.
        ctxCorrelationId = getAutomator (pluginName).extractCorrelationId((TextMessage) message);
        break;
      default:
        // Reached only for a Correlation constant added without a matching case here.
        throw new AutomationException("Unknown correlation type[" + getCorrelationType() + "]");
      }
      return createCluterRequestContext(message, pluginName, ctxCorrelationId);
    } catch (Exception ex) {
      throw new AutomationException(ex.getMessage(), ex);
    }
  }

  /**
   * Looks up the automation context row for the correlation id and packs it into an
   * AutomationInBoundOrderInfo. The proxy is always closed, and any lookup failure becomes an
   * AutomationException naming the JMS id, correlation id and plugin.
   */
  protected ClusterRequestContext createCluterRequestContext(Message message, String pluginName,
                                                             String correlationId) throws AutomationException {
    AutomationContextProxy dataProxy = null;
    try {
      if (LOG.isDebugEnabled()) {
        // The placeholders keep the debug line readable when the message id is absent or cannot be
        // read.
        String messageId = "--empty--";
        try {
          messageId = message.getJMSMessageID();
        } catch (JMSException je) {
          messageId = "--invalid--";
        }
        String msgString = "JMS Message ID=(" + messageId + ") correlationId=(" + correlationId + ") pluginName=(" + pluginName + ")";
        LOG.debug("Attempting to find AutomationContext for [" + msgString + "].");
      }
      //Getting orderId using correlation id
      dataProxy = new AutomationContextProxy(correlationId);
      // The query must run before any getter on the proxy is read.
      dataProxy.execute();
      int ctxNotifType = -1;
      long ctxTaskState = -1;
      short ctxOrderState;
      short ctxTargetOrderState;
      long ctxNotifHistId;
      long ctxNotificationId;
      long ctxAutomationId;
      long ctxViewId;
      String ctxTaskExecutionMode;
      String ctxTaskMnemonic;
      String ctxNotifName;
      long ctxOrderId = dataProxy.getOrderID();
      int type = dataProxy.getContextID();
      ctxAutomationId = dataProxy.getAutomationID();
      long ctxOrderHistId;
      // context types: 0 = task, 1 = order notification, 3 = order jeopardy, otherwise task notification
      if (type == 0) {
        ctxOrderHistId = dataProxy.getOrderHistID();
        ctxTaskMnemonic = dataProxy.getTaskMnemonic();
        ctxViewId = dataProxy.getOrderViewID();
        ctxTaskState = dataProxy.getTaskState();
        ctxTaskExecutionMode = dataProxy.getTaskExecutionMode();
        ctxOrderState = dataProxy.getCurrentOrderState();
        ctxTargetOrderState = dataProxy.getTargetOrderState();
        // Task contexts carry no notification, so the notification id is 0 and the name and
        // history id get empty sentinels.
        ctxNotificationId = 0;
        ctxNotifName = null;
        ctxNotifHistId = -1;
      } else if(type == 1  || type == 3 ) {
        ctxViewId = dataProxy.getOrderViewID();
        ctxNotifName = dataProxy.getNotificationMnemonic();
        ctxNotifHistId = dataProxy.getNotificationHistID();
        ctxNotificationId = dataProxy.getNotificationID();
        // Only jeopardy contexts (type 3) carry a task mnemonic; order notifications get null.
        ctxTaskMnemonic = (type == 3 ? dataProxy.getTaskMnemonic() : null);
        ctxOrderHistId = -1L;
        ctxTaskState = -1;
        // Notification contexts get a fixed execution mode of "D" and the -1 sentinels for order
        // history and task state.
        ctxTaskExecutionMode = "D";
        ctxOrderState = dataProxy.getCurrentOrderState();
        ctxTargetOrderState = dataProxy.getTargetOrderState();
      }else{
        ctxViewId = dataProxy.getOrderViewID();
        ctxTaskMnemonic = dataProxy.getTaskMnemonic();
        ctxNotifName = dataProxy.getNotificationMnemonic();
        ctxNotifHistId = dataProxy.getNotificationHistID();
        ctxNotificationId = dataProxy.getNotificationID();
        ctxOrderHistId = dataProxy.getOrderHistID();
        ctxTaskState = dataProxy.getTaskState();
        ctxTaskExecutionMode = dataProxy.getTaskExecutionMode();
        ctxOrderState = dataProxy.getCurrentOrderState();
        ctxTargetOrderState = dataProxy.getTargetOrderState();
      }

      // The order info is built from these values in the constructor's positional order, so the
      // argument order must match its parameter list.
      AutomationInBoundOrderInfo automationInBoundOrderInfo =
        new AutomationInBoundOrderInfo(ctxOrderId, ctxOrderHistId, ctxViewId, ctxNotificationId, ctxAutomationId, ctxTaskMnemonic, ctxNotifName, ctxNotifType,
                                       ctxNotifHistId, correlationId, type, pluginName, dataProxy.getCartridgeID(), dataProxy.getNamespace(),
                                       dataProxy.getVersion(), ctxTaskState, ctxTaskExecutionMode, ctxOrderState, ctxTargetOrderState);
      // The resolved order id is also the id of the cluster request context, which processMessage
      // later checks against -1.
      return new AutomationClusterRequestContextImpl(ctxOrderId, message, automationInBoundOrderInfo);

    } catch (Exception e) {
      // The message id is read again here because the debug block above may not have run.
      String messageId = "--empty--";
      try {
        messageId = message.getJMSMessageID();
      } catch (JMSException je) {
        messageId = "--invalid--";
      }
      String msgString = "JMS ID=(" + messageId + ") correlationId=(" + correlationId + ") pluginName=(" + pluginName + ")";
      throw new AutomationException("Fail to find the automationContext for JMS message[" + msgString + "].", e);
    } finally {
      // Closing in finally releases the proxy on both paths; a close failure is only logged so it
      // cannot hide the result or the original exception.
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
   * Subclasses override this to auto-accept tasks; the default is off.
   */
  protected boolean isTaskAutoAccept() {
    //setting autoaccept as false by default.
    return false;
  }

  /**
   * Decides whether uncorrelated messages for this namespace and version are forwarded to the
   * controller (INTERNAL) or must carry order info.
   */
  protected abstract PluginDispatchMode getDispatchMode(String namespace, String version);

  /**
   * Fails the current task with a reason built from the order id and original message id. It is
   * used only when the automation context is a task context, as arranged by processMessage.
   */
  protected void failTask(String originalMessageId, TextMessage message) throws Exception {
    if (LOG.isDebugEnabled()){
      LOG.debug("fail task at last redelivery originalMessageId=" + originalMessageId);
    }
    TaskContext context = (TaskContext)getAutomationContext();
    SolutionContext sctx = null;
    try{
      // The solution context is entered using the task's cartridge id and the thread's class
      // loader; finally exits it even when a later step throws.
      sctx = SolutionContext.enterSolutionContext(Long.valueOf(context.getCartridgeId()), Thread.currentThread().getContextClassLoader());
      if (context instanceof OrderContextImpl) {
        ((OrderContextImpl) context).setController(getController());
      }
      // Only a TaskContextBean receives the message, the fail-on-exit reason and the final check;
      // other context types pass through unchanged.
      if (context instanceof TaskContextBean) {
        TaskContextBean taskContextBean = (TaskContextBean) context;
        taskContextBean.setMessage(message);
        taskContextBean.failTaskOnExit(getFailReason(context.getOrderId(), originalMessageId));
        taskContextBean._finalizeCheck();
      }
    }
    finally{
      // Receives null if entering the context itself failed.
      SolutionContext.exitSolutionContext(sctx);
    }
  }

  /**
   * Exposed so subclasses share the same manager that the parking checks use.
   */
  protected MessagePersistenceManager getMessagePersistenceManager(){
    return this.messagePersistenceManager;
  }


  /**
   * Returns true when the message is already a known parking candidate, or when the manager's
   * conditions hold for a task whose transaction is prohibited in the order's current state.
   * Nothing is parked while persistence is disabled.
   */
  private boolean canParkMessage(AutomationInBoundOrderInfo inboundOrderInfo, Message message) throws Exception {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Checking message parking eligiblity");
    }
    MessagePersistenceManager msgPersistenceMgr = getMessagePersistenceManager();
    boolean retval = false;
    if (msgPersistenceMgr.isEnabled()) {
      // Candidates are keyed by original message id, so redeliveries of a message already marked
      // are parked without re-evaluating conditions.
      retval = msgPersistenceMgr.isParkingCandidate(getOriginalMessageId(message));
      if (!retval) {
        // Only task contexts (ctx id 0) are checked against order lifecycle conditions; other
        // context types are never newly marked here.
        switch (inboundOrderInfo.getCtxId()) {
        case 0:

          TaskTransactionProhibitedInStateCondition condition =
            new TaskTransactionProhibitedInStateCondition(inboundOrderInfo.getOrderId(), inboundOrderInfo.getOrderHistId(),
                                                          OrderTransactionHelper.getTransTypeForExecMode(inboundOrderInfo.getTaskExecutionMode()),
                                                          inboundOrderInfo.getCurrentOrderState(), inboundOrderInfo.getTargetOrderState(),
                                                          inboundOrderInfo.getTaskState());
          retval = msgPersistenceMgr.checkConditions(condition);
          if (retval) {
            // Marks the message so later redeliveries are found by the isParkingCandidate check
            // above.
            msgPersistenceMgr.setIsParkingCandidate(getOriginalMessageId(message), MessagePersistenceManager.ParkingReason.ORDER_LIFECYCLE);
          }
          break;
        }
      }
    }
    return retval;
  }

  /**
   * Runs after a failed dispatch. If a TransactionProhibitedInStateException is anywhere in the
   * cause chain and the manager's conditions hold, it marks the message for parking on redelivery.
   */
  private void checkIfParkingCandidate(AutomationInBoundOrderInfo orderInfo, Exception e, Message message) throws Exception {
    MessagePersistenceManager msgPersistenceMgr = getMessagePersistenceManager();
    if (msgPersistenceMgr.isEnabled()) {
      // indexOfType walks the cause chain and returns -1 when no such exception is present.
      int transactionProhibitedIdx = ExceptionUtils.indexOfType(e, TransactionProhibitedInStateException.class);
      if (transactionProhibitedIdx >= 0) {
        TransactionProhibitedInStateException tpise = (TransactionProhibitedInStateException) ExceptionUtils.getThrowables(e)[transactionProhibitedIdx];
        // Unlike canParkMessage, the transaction type and order states here come from the thrown
        // exception, not from the order info.
        if (msgPersistenceMgr.checkConditions(new TaskTransactionProhibitedInStateCondition(orderInfo.getOrderId(), orderInfo.getOrderHistId(),
                                                                                            tpise.getTransaction(), tpise.getOrderState(),
                                                                                            tpise.getTargetOrderState(), orderInfo.getTaskState()))) {
          msgPersistenceMgr.setIsParkingCandidate(getOriginalMessageId(message), MessagePersistenceManager.ParkingReason.ORDER_LIFECYCLE);
        }
      }
    }
  }

}
