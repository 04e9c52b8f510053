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
 * An implementation of an EJB designated to support sending of JMS
 * messages for automations. Implementing automators override
 * {@link #makeRequest(String, AutomationContext, TextMessage)} method to make
 * automation request by setting appropriate request data.
 * 
 * <p>
 * This implementation supports the following configuration parameter:
 * 
 * <table border="1">
 * <tr>
 * <th>referenced by</th>
 * <th>parameter name</th>
 * <th>description</th>
 * </tr>
 * <tr>
 * <td>path</td>
 * <td>http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement -->
 * http://www.metasolv.com/OMS/AutomationMap/2001/11/23:to -->
 * http://www.metasolv.com/OMS/AutomationMap/2001/11/23:jndiName</td>
 * <td>JNDI name of JMS destination where automation requests will be sent by
 * this plugin. This configuration parameter is <b>REQUIRED</b>. If value is not
 * supplied the automation fails and no message is sent.</td>
 * </tr>
 * <tr>
 * <td>path</td>
 * <td>http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement -->
 * http://www.metasolv.com/OMS/AutomationMap/2001/11/23:replyTo -->
 * http://www.metasolv.com/OMS/AutomationMap/2001/11/23:jndiName</td>
 * <td>JNDI name of JMS destination, which will be used by receiving systems
 * as a replyTo destination. If value for this parameter is not specified no
 * replyTo destination is set on the message. This configuration parameter is <b>OPTIONAL</b></td>
 * </tr>
 * 
 * </table>
 * 
 * <h1>Overriding JMS provider</h1>
 * <p>
 * The AbstractSendAutomator plugin contains a private internal implementation of the 
 * {@link oracle.communications.ordermanagement.automation.plugin.AutomatorMessageSubSystemProvider AutomatorMessageSubSystemProvider}
 * interface, which creates text messages and sends them through this automator.
 * It can be replaced with
 * {@link #setAutomatorMessageSubSystemProvider(AutomatorMessageSubSystemProvider)}.
 */
public abstract class AbstractSendAutomator extends AbstractAutomator {        
    /**
     * Serial version uid.
     */
    private static final long serialVersionUID = 7504844278715499727L;

    /**
     * Prefix of the boolean JMS property named after the local server. With a server named "osm1",
     * createTextMessage sets the property "ORACLE_COMMS_OSM_SERVER_osm1" to true on every outbound
     * message.
     */
    public static final String OSM_JMS_MESSAGE_SERVER_PROPERTY_PREFIX = "ORACLE_COMMS_OSM_SERVER_";    
    
    /**
     * Configuration parameter to drive whether or not to optimize the outbound JMS replyTo property.
     * <p>
     * Optimized means that in a clustered environment the replyTo of each outbound message
     * is the local server's physical JMS destination of the configured distributed JMS destination.
     * Otherwise the replyTo will be the distributed JMS destination.
     */
    private static final String USE_REPLYTO_PHYSICAL_DESTINATION_CONFIG = "oracle.communications.ordermanagement.automation.UseReplyToPhysicalDestination";
    
    /**
     * Reply to destination for all outgoing JMS messages. Lazily initialized.
     */
    private Destination replyToDest = null;

    /**
     * Whether the lookup of {@link #replyToDest} has failed.
     */
    private boolean replyToDestDoesNotExist = false;

    // Automation CID (aka correlation ID)
    private static long cidCounter = 0;
    /**
     * The three prefixes below begin every generated correlation ID. They record which kind of
     * context the ID numbers came from, and sendRequest picks one per message.
     */
    private static final String TCCID = "TCCID:"; // used when automation triggered by task
    private static final String NCCID = "NCCID:"; // used when automation triggered by notification
    private static final String CID = "CID:"; // used in all other cases
    
    /**
     * JMS Property used to store local server name related to this automation request.
     */
    private String serverNameJMSProperty = null;      
    
    /**
     * The server name this plugin is currently running on.
     */
    private String serverName = null;     
    
    /** The provider used to create and send JMS messages. By default it is a private
     *  implementation that delegates to this automator.
     */    
    private AutomatorMessageSubSystemProvider jmsProvider = new AutomatorMessageSubSystemProvider(){

        @Override
        public TextMessage createJMSTextMessage() throws AutomationException{
            return AbstractSendAutomator.this.createTextMessage();
        }

        @Override
        public void sendJMSRequest(TextMessage outboundMessage, AutomationContext context) throws JMSException, AutomationException{
            try {
                // The destination is looked up again on each send. A naming failure is wrapped so
                // that the provider contract throws only JMS or automation exceptions.
                AbstractSendAutomator.this.sendRequest(outboundMessage, AbstractSendAutomator.this.getDestination(), context);
            }catch(NamingException e){
                throw new AutomationException(e);
            }
        }
        
    };    

    @Override
    public void ejbCreate() throws CreateException {
        super.ejbCreate();

        // Find the server name related to this automator's execution
        try { 
            // Any failure here is only logged. The server name and serverNameJMSProperty then stay
            // null, and createTextMessage then leaves the server name property off the message.
            J2EEService j2eeService = (new J2EEServiceFactory()).createJ2EEService();
            this.setServerName(j2eeService.getServerName());
            this.serverNameJMSProperty = OSM_JMS_MESSAGE_SERVER_PROPERTY_PREFIX + getServerName();
        } catch (Exception x) {
            log.warn("Failed to retrieve local server name. Unable to set outbound JMS message property", x);
        }    
    }

    @Override
    public void ejbRemove() {
        super.ejbRemove();
    }

    @Override
    public void ejbActivate() {
        super.ejbActivate();
    }

    @Override
    public void ejbPassivate() {
        super.ejbPassivate();
    }

    /**
     * Method that actually runs automation: creates the outbound message, lets the
     * automator populate it and sends it to the configured destination.
     */
    @Override
    public void run(String inputXML, AutomationContext context) throws AutomationException
    {
        // The destination is resolved once and the same name is used both to create the message
        // and to send it.
        try {
            String destination = getDestination();
            TextMessage message = createTextMessage(destination);
            makeRequest(inputXML, context, message);
                        
            // If resulting JMS message text is null check if we should send it anyway. 
            if (message.getText() == null) {
                // Null message, see if we are allowed to send it
                String sendNullMsg = null;
                try {
                    sendNullMsg = (String) getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:sendNullMessage");
                    if ("false".equalsIgnoreCase(sendNullMsg)) {
                        return;
                    }
                } catch (NamingException ex) {
                    log.warn(ex);
                }
            }
            sendRequest(message, destination, context);
        } catch (AutomationException ex) {
        	AutomationCatalogLogger.AutomationException("AbstractSendAutomator", ex);
            throw ex;
        } catch (Exception ex) {
            throw new AutomationException(ex.getMessage());
        }
    }

    /**
     * Method designated to be overridden by automators to populate outgoing
     * message with data.
     */
    protected abstract void makeRequest(String inputXML, AutomationContext context, TextMessage message) throws AutomationException;

    /**
     * Shared by all instances and guarded by the class lock. Two messages built in the same
     * millisecond from the same order and history IDs still get distinct correlation IDs.
     */
    private static synchronized long getNextCIDCounter() {
        return ++cidCounter; 
    }
    
    /**
     * Sets the correlation ID of the message, registers it with the correlator and
     * sends the message to the given destination.
     * @param outboundMessage
     * @param destination
     * @param context
     * @throws JMSException
     */
    protected void sendRequest(TextMessage outboundMessage, String destination, AutomationContext context) throws JMSException, AutomationException {
        // The correlation ID is chosen in this order: a non-empty JMSCorrelationID on the message,
        // then a non-empty JMSMessageID, then a generated ID. Only the generated form carries a
        // prefix and the counter.
        long id;
        long histId;
        StringBuilder cidbuf;
        // If client populated JMSCorrelationID is set use that instead
        String cid = outboundMessage.getJMSCorrelationID();
        if (StringUtils.isEmpty(cid)) {
            // If client populated JMSMessageID is set use that instead
            cid = outboundMessage.getJMSMessageID();
            if (StringUtils.isEmpty(cid)) {
                if (context instanceof TaskContext) {
                    id = ((TaskContext) context).getOrderId();
                    histId = ((TaskContext) context).getOrderHistoryId();
                    cidbuf = new StringBuilder(TCCID);
                } else if (context instanceof NotificationContext) {
                    // OrderNotificationContext is tested before the general NotificationContext
                    // branch so that order notifications are keyed by order ID rather than by
                    // notification ID.
                    if (context instanceof OrderNotificationContext) {
                    	id = ((OrderNotificationContext) context).getOrderId();                    	
                    } else {
                    	id = ((NotificationContext) context).getNotificationId();
                    }
                    histId = ((NotificationContext) context).getNotificationHistoryId();
                    cidbuf = new StringBuilder(NCCID);
                } else {
                    // Other contexts where IDs may or may not be known
                    id = System.currentTimeMillis();
                    histId = System.currentTimeMillis();
                    cidbuf = new StringBuilder(CID);
                }
                // Set automation CID (aka correlation ID)
                cidbuf.append(id).append(":").append(histId).append(":").append(System.currentTimeMillis()).append(":").append(getNextCIDCounter());
                cid = cidbuf.toString();
            }
        }
        // The ID is written back even when it was taken from JMSMessageID, so the correlator and
        // the message always carry the same value.
        outboundMessage.setJMSCorrelationID(cid);
        try {
            // The ID is registered with the correlator before the send, so a reply can only arrive
            // for an ID that is already known. A registration failure aborts the send.
            getCorrelator(context).add(cid);
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }
        // Sends message via JMS 
        JMSHelper.instance(destination).sendMessageNoResponse(outboundMessage);
    }

    /**
     * Returns the name of configured JNDI name of JMS destination as specified
     * by configuration parameter with path. For more information about this
     * config parameter refer to the documentation of 
     * {@link com.brivanex.oms.automation.plugin.AbstractSendAutomator} class.
     *
     * @exception NamingException
     *                configuration parameter not found
     * @return the name of destination.
     */
    private String getDestination() throws NamingException {
        // Returns whatever the config holds, possibly null or empty. No check is made here.
        return (String) getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:to-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:jndiName");
    }
    
    // -- The following create a text message with its reply-to destination set
    private TextMessage createTextMessage() throws AutomationException{
        try{
            return createTextMessage(getDestination());
        }catch(NamingException ex){
            throw new AutomationException(ex);
        }
    }
    
    private TextMessage createTextMessage(String destination) throws AutomationException {
        TextMessage jmsMessage = null;
        // The naming context is obtained before the JMS work and is used only for replyTo lookups.
        Context local_context = getNamingContext();
        // Create JMS Object Message
        try {
            jmsMessage = JMSHelper.instance(destination).createTextMessage();

            // Set the priority on the JMSMessage object
            jmsMessage.setJMSPriority(getPriority());

            // Set the server name property on this message
            if (this.serverNameJMSProperty != null) {
                jmsMessage.setBooleanProperty(this.serverNameJMSProperty, true);
            }
            try {
                // Look up the replyTo destination only once and cache it.
                if (replyToDest == null && !replyToDestDoesNotExist) {
                    // See if replyTo is specified by configuration.
                    String replyTo = (String) getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:replyTo-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:jndiName", null);
                    // A null or empty replyTo setting leaves replyToDest null and does not set the
                    // failure flag. The config is therefore read again for every message.
                    if (replyTo != null && !"".equals(replyTo)) {
                        replyToDest = (Destination) local_context.lookup(replyTo);
                        
                        // If configured (defaults to false) and running in a cluster, 
                        // then use the local physical JMS destination that maps to the distributed JMS destination. 
                        try { 
                            // This is a controller-level parameter, not a per-automation path. Any
                            // value other than "true", ignoring case, means false.
                            boolean useReplyToPhysicalDest = Boolean.valueOf(getController().getConfigParameter(USE_REPLYTO_PHYSICAL_DESTINATION_CONFIG, "false")).booleanValue();
                            if (useReplyToPhysicalDest) {
                                // The physical destination replaces the distributed one only
                                // inside a cluster and only after the distributed lookup
                                // succeeded.
                                if (replyToDest != null && BusinessRequestBalancer.instance().isCluster()) {
                                    String distReplyTo = replyTo;
                                    // A null result means this server has no local member, and the
                                    // distributed destination already cached in replyToDest is
                                    // kept.
                                    replyTo = BusinessRequestBalancer.instance().lookupJNDINameFromDistributedJNDIName(replyTo, this.getServerName());
                                    if (replyTo != null) {
                                        try { 
                                            replyToDest = (Destination) local_context.lookup(replyTo);
                                            log.info("JMSReplyTo has been optimized to use the local physical JMS destination[" + replyTo + "] for local server[" + this.getServerName() + "] for the distributed destination with JNDI name[" + distReplyTo + "] on automation plugin[" + this.getPluginJndiName() + "]");
                                        } catch (NamingException ex) {
                                            throw ex;
                                        }
                                    } else {
                                        // No local physical destination found; keep the distributed destination.
                                        replyTo = distReplyTo;
                                        log.warn("Failed to find local phsyical JMS destination for local server[" + this.getServerName() + "] for distributed JMS destination with JNDI name[" + replyTo + "]");
                                    }
                                }
                            }
                        } catch (Exception x) {
                            log.warn("Failed to find local phsyical JMS destination for local server[" + this.getServerName() + "] for distributed JMS destination with JNDI name[" + replyTo + "] due to " + x.getMessage(), x);
                        }
                    }
                }
                // On the lookup-failed path this is skipped. The message then goes out without a
                // replyTo.
                if (replyToDest != null) {
                    jmsMessage.setJMSReplyTo(replyToDest);
                }
                // When the replyTo lookup throws a NamingException, control jumps past this line.
                // That message therefore lacks APPLICATION_ID.
                jmsMessage.setStringProperty("APPLICATION_ID", "OMS");
            } catch (NamingException ex) {
                // Warn only once, then stop retrying the lookup.
                if (replyToDestDoesNotExist == false) {
                    replyToDestDoesNotExist = true;
                    log.warn(ex);
                }
            }
        } catch (JMSException je) {
            // JMS failures in creating or stamping the message surface as automation exceptions.
            // Naming failures of the replyTo do not.
            throw new AutomationException(je);
        }
        return jmsMessage;
    }

    /**Gets AutomatorMessageSubSystemProvider, where the default is the private internal JMS implementation 
     * of this class.
     */
    public AutomatorMessageSubSystemProvider getAutomatorMessageSubSystemProvider(){
        return this.jmsProvider;
    }
     
    /** 
     * Replaces the provider used to create and send JMS messages.
     */  
    public void setAutomatorMessageSubSystemProvider(AutomatorMessageSubSystemProvider provider){
        // The provider is not null-checked here. Setting null would break later uses of
        // getAutomatorMessageSubSystemProvider.
        this.jmsProvider = provider;
    }

    /**
     * @return the server on which the plugin is presently executing
     */
    private String getServerName() {
        return this.serverName;
    }

    /**
     * Set the server name on which the plugin has been started
     * @param serverName to set
     */
    private void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
