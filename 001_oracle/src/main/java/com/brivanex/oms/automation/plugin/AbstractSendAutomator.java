/*
 * Builds outbound JMS text messages for an automation plugin and sends them to a destination whose
 * JNDI name is read from the plugin configuration. run gets the destination and creates a message
 * carrying a priority, a boolean property named after the server, an optional reply-to destination
 * and an APPLICATION_ID property. It then lets the subclass fill the message through makeRequest
 * and passes it to sendRequest, which assigns a correlation ID, registers it with the context's
 * correlator and sends without waiting for a response. The reply-to lookup is cached in instance
 * fields, and ejbCreate must run first so the server name and property name are set.
 */
package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.NotificationContext;
import com.brivanex.oms.automation.OrderNotificationContext;
import com.brivanex.oms.automation.TaskContext;
import com.brivanex.oms.j2ee.J2EEService;
import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.logging.AutomationCatalogLogger;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import javax.ejb.CreateException;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.automation.plugin.AutomatorMessageSubSystemProvider;
import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;

import org.apache.commons.lang3.StringUtils;

/**
 *AbstractSendAutomator class. Builds a JMS text message and sends it
 *to the configured destination.
 */
public abstract class AbstractSendAutomator extends AbstractAutomator
{

	
    public static final String OSM_JMS_MESSAGE_SERVER_PROPERTY_PREFIX =
        "ORACLE_COMMS_OSM_SERVER_";
    private static final String USE_REPLYTO_PHYSICAL_DESTINATION_CONFIG =
        "oracle.communications.ordermanagement.automation.UseReplyToPhysicalDestination";
    private static final long serialVersionUID = 7504844278715499727L;
    private static final String TCCID = "TCCID:";
    private static final String NCCID = "NCCID:";
    private static final String CID = "CID:";
    private Destination replyToDest = null;
    /**
     * Set after a naming failure while resolving the reply-to destination; once true,
     * createTextMessage stops trying the lookup for the life of this instance.
     */
    private boolean replyToDestDoesNotExist = false;
    /**
     * Shared by every instance in the class loader and only advanced through the synchronized
     * getNextCIDCounter, so two generated correlation IDs within the same millisecond still
     * differ.
     */
    private static long cidCounter = 0L;
    /**
     * Property name built in ejbCreate from the prefix plus the server name: a server named ms1
     * gives the prefix with ms1 appended.
     */
    private String serverNameJMSProperty = null;

    private String serverName = null;
    /**
     * Default provider that routes the plugin message subsystem back to this class's own create
     * and send steps against the configured destination. It converts a NamingException from the
     * destination lookup into an AutomationException, and it can be swapped through the setter
     * below.
     */
    private AutomatorMessageSubSystemProvider jmsProvider =
        new AutomatorMessageSubSystemProvider() {
            public TextMessage createJMSTextMessage()
                throws AutomationException {
                return createTextMessage();
            }

            public void sendJMSRequest(TextMessage outboundMessage,
                                       AutomationContext context)
                throws JMSException, AutomationException {
                try {
                    sendRequest(outboundMessage, getDestination(), context);
                } catch (NamingException e) {
                    throw new AutomationException(e);
                }
            }
        };

    /**bean-initializer
     */
    public void ejbCreate() throws CreateException {
        super.ejbCreate();

        //init source info
        try {
            // A failure here is only logged, so the bean is still created, but the server name and
            // the property name stay null.
            J2EEService j2eeService =
                new J2EEServiceFactory().createJ2EEService();
            setServerName(j2eeService.getServerName());
            this.serverNameJMSProperty =
                    new StringBuilder(OSM_JMS_MESSAGE_SERVER_PROPERTY_PREFIX).append(getServerName()).toString();
        } catch (Exception x) {
            log.warn("Failed to retrieve local server name. Unable to set outbound JMS message property",
                     x);
        }
    }


    /**bean-remover
     */
    public void ejbRemove() {
        super.ejbRemove();
    }

    /**
     * bean-activator
     */
    public void ejbActivate() {
        super.ejbActivate();
    }

    /**
     * bean-deactivator
     */
    public void ejbPassivate() {
        super.ejbPassivate();
    }

    /**
     * Implementation of Plug-in Front end Automation interface
     * @param inputXML
     * @param context
     */
    public void run(String inputXML,
                    AutomationContext context) throws AutomationException {
        try {
            // The destination is read once and used both to create the message and to send it, so
            // both steps use the same JMS destination.
            String destination = getDestination();
            TextMessage message = createTextMessage(destination);

            // The subclass writes the request body and any properties into the message; it may
            // leave the text null.
            makeRequest(inputXML, context, message);

            // a message without text is skipped only if sendNullMessage is "false"
            if (message.getText() == null) {
                String sendNullMsg = null;
                try {
                    sendNullMsg =
                            (String)getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:sendNullMessage");
                    // Only the value "false", in any letter case, suppresses the send. A null, a
                    // missing value, any other value or a naming failure (logged as a warning)
                    // lets the null-text message be sent anyway.
                    if ("false".equalsIgnoreCase(sendNullMsg)) {
                        return;
                    }
                } catch (NamingException ex) {
                    log.warn(ex);
                }
            }

            sendRequest(message, destination, context);
        } catch (AutomationException ex) {
            // Automation failures are written to the catalog log and rethrown unchanged. Any other
            // exception, including JMS and naming errors, is wrapped in a new AutomationException
            // that carries only its message.
            AutomationCatalogLogger.AutomationException("AbstractSendAutomator",
                                                        ex);
            throw ex;
        } catch (Exception ex) {
            throw new AutomationException(ex.getMessage());
        }
    }

    protected abstract void makeRequest(String inputXML,
                                        AutomationContext context,
                                        TextMessage outboundMessage) throws AutomationException;

    /**
     * The pre-increment makes the first value returned 1.
     */
    private static synchronized long getNextCIDCounter() {
        return ++cidCounter;
    }

    protected void sendRequest(TextMessage outboundMessage, String destination,
                               AutomationContext context) throws JMSException,
                                                                 AutomationException {
        // Precedence for the ID: a correlation ID already on the message, then the message's JMS
        // message ID, then a generated value.
        String cid = outboundMessage.getJMSCorrelationID();
        if (StringUtils.isEmpty(cid)) {
            cid = outboundMessage.getJMSMessageID();
            if (StringUtils.isEmpty(cid)) {
                long id;
                long histId;
                StringBuilder cidbuf;
                // Task contexts use the order and order-history IDs, and notification contexts use
                // the notification history ID with either the order ID (order notifications) or
                // the notification ID. Any other context falls back to the current time for both
                // parts.
                if (context instanceof TaskContext) {
                    id = ((TaskContext)context).getOrderId();
                    histId = ((TaskContext)context).getOrderHistoryId();
                    cidbuf = new StringBuilder(TCCID);
                } else if (context instanceof NotificationContext) {
                    if (context instanceof OrderNotificationContext) {
                        id =
(((OrderNotificationContext)context).getOrderId());
                    } else {
                        id =
(((NotificationContext)context).getNotificationId());
                    }
                    histId =
 (((NotificationContext)context).getNotificationHistoryId()); 
                    cidbuf = new StringBuilder(NCCID);
                } else {
                    id = System.currentTimeMillis();
                    histId = System.currentTimeMillis();
                    cidbuf = new StringBuilder(CID);
                }
                // For a task on order 42 with history 7, this gives TCCID:42:7:<current
                // millis>:<next counter>, for example TCCID:42:7:1700000000000:3.
                cidbuf.append(id).append(":").append(histId).append(":").append(System.currentTimeMillis()).append(":").append(getNextCIDCounter());
                cid = cidbuf.toString();
            }
        }
        // The chosen ID is always written back, even when it came from the existing correlation ID
        // or the message ID.
        outboundMessage.setJMSCorrelationID(cid);
        try {
            // The ID is registered before the message goes out. A correlator failure is wrapped in
            // an AutomationException and the message is not sent.
            getCorrelator(context).add(cid);
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
        JMSHelper.instance(destination).sendMessageNoResponse(outboundMessage);
    }


    private String getDestination() throws NamingException {
        String destinationJNDI =
            (String)getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:to-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:jndiName");

        return destinationJNDI;
    }

    private TextMessage createTextMessage() throws AutomationException {
        try {
            return createTextMessage(getDestination());
        } catch (NamingException ex) {
            throw new AutomationException(ex);
        }
    }

    /**
     * Reply-to resolution happens at most once per instance until it succeeds or a naming failure
     * sets replyToDestDoesNotExist. A cached destination is reused on every later message.
     */
    private TextMessage createTextMessage(String destination) throws AutomationException {

        TextMessage jmsMessage = null;

        // get the JNDI context
        Context naming = getNamingContext();

        // Create JMS message

        try {
            jmsMessage = JMSHelper.instance(destination).createTextMessage();
            jmsMessage.setJMSPriority(getPriority());
            // The property value is always true; only its name varies, and it identifies the
            // sending server.
            jmsMessage.setBooleanProperty(this.serverNameJMSProperty, true);


            try {

                // we don't need to get the replyto object every time
                if (replyToDest == null && !replyToDestDoesNotExist) {

                    // The default of null means an absent replyTo entry leaves replyToDest null.
                    // Because the failure flag is not set in that case, the entry is read again on
                    // the next message.
                    String replyTo =
                        (String)getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:replyTo-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:jndiName",
                                          null);
                    if (replyTo != null && !"".equals(replyTo)) {
                        replyToDest = (Destination)naming.lookup(replyTo);
                        //optional configuration enable lookup of local physical queue if MDB JMSReplyTO points to
                        //a distributed JMS queue destination from local server
                        try {
                            // Boolean.valueOf gives true only for "true" in any letter case, so
                            // the optimization stays off unless the controller parameter is set to
                            // that value.
                            boolean useReplyToPhysicalDest =
                                Boolean.valueOf(getController().getConfigParameter(USE_REPLYTO_PHYSICAL_DESTINATION_CONFIG,
                                                                                   "false"));
                            if (useReplyToPhysicalDest ==
                                true &&  replyToDest != null) {
                                BusinessRequestBalancer bMgr =
                                    BusinessRequestBalancer.instance();
                                if (bMgr.isCluster()) {
                                    String distReplyTo = replyTo;
                                    // In a cluster, the distributed JNDI name is swapped for the
                                    // name of this server's local member of the destination. A
                                    // null result means no local member was found.
                                    replyTo =
                                            bMgr.instance().lookupJNDINameFromDistributedJNDIName(replyTo,
                                                                                                  getServerName());
                                    if (replyTo != null) {
                                        try {
                                            replyToDest =
                                                    (Destination)naming.lookup(replyTo);
                                            log.info(new StringBuilder("JMSReplyTo has been optimized to use the local physical JMS destination[").append(replyTo).append("] for local server[").append(getServerName()).append("] for the distributed destination with JNDI name[").append(distReplyTo).append("] on automation plugin[").append(getPluginJndiName()).append("]").toString());
                                        } catch (NamingException ex) {
                                            // The rethrown exception is caught by the catch
                                            // (Exception) below and logged as a warning, so
                                            // replyToDest keeps the distributed destination found
                                            // earlier.
                                            throw ex;
                                        }
                                    } else {
                                        replyTo = distReplyTo; //restore
                                        log.warn(new StringBuilder("Failed to find local phsyical JMS destination for local server[").append(getServerName()).append("] for distributed JMS destination with JNDI name[").append(replyTo).append("]").toString());
                                    }
                                }
                            }
                        } catch (Exception x) {
                            log.warn(new StringBuilder("Failed to find local phsyical JMS destination for local server[").append(getServerName()).append("] for distributed JMS destination with JNDI name[").append(replyTo).append("] due to ").append(x.getMessage()).toString(),
                                     x);
                        }
                    }

                }

                // When no reply-to is configured or its lookup failed, the message goes out
                // without JMSReplyTo.
                if (replyToDest != null) {
                    jmsMessage.setJMSReplyTo(replyToDest);
                }

                // set application JMS property
                jmsMessage.setStringProperty("APPLICATION_ID", "OMS");
            } catch (NamingException ex) {
                // The warning is logged only on the first naming failure, because the flag also
                // blocks any further lookup attempts.
                if (!replyToDestDoesNotExist) {
                    replyToDestDoesNotExist = true;
                    log.warn(ex);
                }
            }
        } catch (JMSException je) {
            throw new AutomationException(je);

        }
        return jmsMessage;
    }

    public AutomatorMessageSubSystemProvider getAutomatorMessageSubSystemProvider() {
        return jmsProvider;
    }

    public void setAutomatorMessageSubSystemProvider(AutomatorMessageSubSystemProvider provider) {
        jmsProvider = provider;
    }

    private String getServerName() {
        return serverName;
    }

    private void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
