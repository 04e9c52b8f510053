/*
 * Creates a child order from a task. The overridden getters supply the script resource, runner,
 * plug-in config and transport used to turn the task's XQuery expression into a create-order
 * request payload. The inner transport parses that payload, runs the create-order operation
 * directly as the internal user, reads the new order's Id from the response and records a
 * parent-child link to the task's order. Task metadata and the user manager come from two static
 * accessors shared by every instance, so the static setters must run before instances are created
 * or asked for tasks.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.metasolv.oms.orderModel.x2002.x06.x25.CreateChildOrderTaskType;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderDocument;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderResponseType;
import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.TaskContext;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.util.io.AbstractResource;
import com.brivanex.oms.util.io.Resource;
import com.brivanex.oms.util.io.URLResource;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.XqueryExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.XqueryExpressionUriRuleType;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.CreateException;

import oracle.communications.ordermanagement.metadata.TaskMetaDataAccessor;
import oracle.communications.ordermanagement.model.workgroup.CreateOrderTask;
import oracle.communications.ordermanagement.order.related.CreateChildOrderProxy;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.metadata.MetaDataAccessor;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.ordermanagement.ws.CreateOrderOperationImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Class CreateOrderAutomator is responsible for creating a child order as part of
 * a task. The automator uses an XQuery script to generate a CreateOrder request document.
 * This document is then sent internally to OSM to create the order.
 *
 */
public class CreateOrderAutomator extends AbstractScriptSendAutomator {
    private static final long serialVersionUID = 7896584533435165448L;
    private static final Log LOG = LogFactory.getLog(CreateOrderAutomator.class);
    /**
     * Built in ejbCreate rather than the constructor, so it stays null and
     * getScriptPluginImplementation returns null until ejbCreate has run.
     */
    private transient XQueryPluginImplementation pluginImpl;
    private final transient ScriptRunner pluginRunner;
    /**
     * Inner class instance, so sendRequest reads this automator's internalUserInfo when it runs.
     */
    private final transient TransportSubSystem internalTransport = new OsmInternalTransport();
    // references to static instances of WS component and related accessors
    private static MetaDataAccessor<UserInfoMgr> userInfoMgrAccessor;
    private static TaskMetaDataAccessor taskMetaDataAccessor;
    /**
     * Resolved once in ejbCreate; it stays null if the user manager accessor was not set by then.
     */
    private transient UserInfo internalUserInfo;

    /**
     * Create a new instance of CreateOrderAutomator.
     */
    public CreateOrderAutomator() {
        pluginRunner = new ScriptRunnerImpl();
    }

    public void ejbCreate() throws CreateException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Creating instance of CreateOrderAutomator");
        }
        // The superclass set-up runs before the plug-in implementation is built around this
        // instance.
        super.ejbCreate();
        pluginImpl = new XQueryPluginImplementation(this, new CreateOrderContextInvocation(), LOG);
        if (userInfoMgrAccessor != null) {
            internalUserInfo = userInfoMgrAccessor.resolve().getUserInfo("oms-internal");
        }
    }

    /**
     * {@inheritDoc}
     */
    public AbstractScriptPluginImplementation getScriptPluginImplementation() {
        return pluginImpl;
    }

    /**
     * {@inheritDoc}
     */
    public ScriptRunner getScriptRunner() {
        return pluginRunner;
    }

    /**
     * {@inheritDoc}
     */
    public TransportSubSystem getTransportSubSystem() throws AutomationException {
        return internalTransport;
    }

    /**
     * {@inheritDoc}
     */
    public ScriptPluginConfig getScriptPluginConfig(AutomationContext context) {
        // The log is set before the try block, so the caller always gets a config with logging
        // even when the task lookup fails.
        ScriptPluginConfig config = new ScriptPluginConfig();
        config.setLog(LOG);
        try {
            // Get the task templates, and retrieve the cache and timeout settings
            CreateOrderTask task = getTask(context);
            CreateChildOrderTaskType createChildOrderTask = task.getCreateChildOrderTaskType();
            // A missing or nil child-order element falls back to the same defaults as an absent
            // cache setting.
            if (createChildOrderTask != null && !createChildOrderTask.isNil()) {
                // Each setting falls back on its own: a task that sets only a maximum cache size
                // of 10 gets a cache size of 10 and a timeout of 15000.
                config.setCacheSize(createChildOrderTask.isSetMaximumCacheSize() ? createChildOrderTask
                        .getMaximumCacheSize().intValue() : 50);
                config.setCacheTimeout(createChildOrderTask.isSetCacheTimeout() ? createChildOrderTask
                        .getCacheTimeout().longValue() : 15000l);
                // Set the exception status if applicable
                if (createChildOrderTask.isSetException()
                        && createChildOrderTask.getException().getStringValue() != null
                        && createChildOrderTask.getException().getStringValue().length() > 0) {
                    config.setExceptionStatus(createChildOrderTask.getException().getStringValue());
                }
            } else {
                config.setCacheSize(50);
                config.setCacheTimeout(15000l);
            }
        } catch (RemoteException e) {
            LOG.error(e.getMessage(), e);
        }
        return config;
    }

    /**
     * Passed to the plug-in implementation in ejbCreate; reset has nothing to clear, because this
     * invocation keeps no state.
     */
    final class CreateOrderContextInvocation implements ScriptContextInvocation {
        
        @Override
        public void reset() {
        }
    }

    final class OsmInternalTransport implements TransportSubSystem {
        
        public String getOutboundMessageObjectNamespace() throws AutomationException {
            return null;
        }

        
        public Map<String, Object> getJavaBindings() throws AutomationException {
            return null;
        }

        
        public void sendRequest(AbstractScriptPluginImplementation plugin, String logID, AutomationContext context,
                String payload, Map<String, Object> javaBindings) throws AutomationException {
            // Whitespace-only text between elements is dropped while the generated payload is
            // parsed.
            XmlOptions xmlOptions = new XmlOptions().setLoadStripWhitespace();
            CreateOrderDocument createOrderDocument;
            CreateOrderResponseType response;
            try {
                createOrderDocument = CreateOrderDocument.Factory.parse(payload, xmlOptions);
                // Retrieve the CreateOrderRequestType and execute it internally
                CreateOrderRequestType createOrderRequest = createOrderDocument.getCreateOrder();
                // The request runs in-process under the internal user resolved in ejbCreate.
                response = CreateOrderOperationImpl.createOrder(internalUserInfo, createOrderRequest, true);
            } catch (Exception e) {
                // Parse and create-order failures of any kind are wrapped, so the caller only sees
                // AutomationException.
                throw new AutomationException(e);
            }
            // The response is wrapped in a document so its full XML can go into the log and into
            // the error messages below.
            CreateOrderResponseDocument responseDoc = CreateOrderResponseDocument.Factory.newInstance();
            responseDoc.setCreateOrderResponse(response);
            if (LOG.isInfoEnabled()) {
                LOG.info("CreateOrderAutomator for task " + ((TaskContext) context).getTaskMnemonic()
                        + " sent request\n" + createOrderDocument.xmlText() + "\n and received response\n"
                        + responseDoc.xmlText());
            }
            try {
                // Looks for the Id element under OrderSummary in the order-management namespace;
                // an empty result means no order summary came back.
                XmlObject[] responseArray = response.selectPath("declare namespace s='http://xmlns.oracle.com/communications/ordermanagement'; ./s:OrderSummary/s:Id");
                if (responseArray.length > 0) {
                    String idStr = XMLHelper.getText(responseArray[0].getDomNode());
                    if (idStr != null) {
                        // A response Id of "1234" gives child order 1234, linked to the current
                        // order, its history id, the task mnemonic and the cartridge; text that is
                        // not a number raises NumberFormatException, caught below.
                        long childOrderID = Long.parseLong(idStr);
                        CreateChildOrderProxy.createParentChildAssociation(childOrderID,
                                ((TaskContext) context).getOrderId(), ((TaskContext) context).getOrderHistoryId(),
                                ((TaskContext) context).getTaskMnemonic(), 2,
                                context.getCartridgeId());
                    } else {
                        throw new AutomationException("Could not create child order for task "
                                + ((TaskContext) context).getTaskMnemonic() + "[" + responseDoc.xmlText() + "]");
                    }
                } else {
                    throw new AutomationException("Could not create child order for task "
                            + ((TaskContext) context).getTaskMnemonic() + "[" + responseDoc.xmlText() + "]");
                }
            } catch (NumberFormatException ex) {
                throw new AutomationException("Could not parse child order ID from response: " + responseDoc.xmlText(),
                        ex);
            } catch (RemoteException ex) {
                throw new AutomationException("Fail to link to the child order, due to ", ex);
            } catch (ProxyException e) {
                throw new AutomationException("Fail to link to the child order, due to ", e);
            }
        }
    }

    /**
     * Holds an inline XQuery script taken from task metadata, so it can be served as a Resource
     * like a URL-based one.
     */
    final class MetadataResource extends AbstractResource {
        private final transient String xQueryScriptName;
        private final transient String xQueryScript;

        MetadataResource(String scriptName, String script) {
            xQueryScriptName = scriptName;
            xQueryScript = script;
        }

        
        /**
         * The cache key is the script name, which getScriptResource fills with the task mnemonic.
         */
        public Object getCacheLookupKey() {
            return xQueryScriptName;
        }

        
        public String toString() {
            return xQueryScriptName + ":" + xQueryScript;
        }

        
        public Reader getReader() throws IOException {
            // A null script yields a null reader rather than an empty one.
            return xQueryScript != null ? new StringReader(xQueryScript) : null;
        }

        
        public boolean isURL() {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public Resource getScriptResource(AbstractScriptPluginImplementation scriptImpl, AutomationContext context)
            throws IOException {
        Resource resource = null;
        CreateOrderTask task = getTask(context);
        // An inline XQuery is wrapped in a MetadataResource, and a URI rule in a URLResource
        // loaded from that URI.
        if (task.getCreateChildOrderTaskType().getCreateChildOrderExpression() != null) {
            AbstractExpressionRuleType ruleType = task.getCreateChildOrderTaskType().getCreateChildOrderExpression();
            if (ruleType instanceof XqueryExpressionRuleType) {
                XqueryExpressionRuleType rule = (XqueryExpressionRuleType) ruleType;
                resource = new MetadataResource(task.getMnemonic(), XMLHelper.getText(rule.getXquery().getDomNode()));
            } else if (ruleType instanceof XqueryExpressionUriRuleType) {
                XqueryExpressionUriRuleType rule = (XqueryExpressionUriRuleType) ruleType;
                resource = new URLResource(rule.getXqueryUri());
            }
            // Reached when the expression is some other rule type, which neither branch above
            // handles.
            if (resource == null) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("XQuery create child order expression could not be found for task " + task.getMnemonic());
                }
                throw new IOException("XQuery create child order expression could not be found for task "
                        + task.getMnemonic());
            }
            return resource;
        }
        // Reached when the task has no create-child-order expression at all; both failures are
        // logged and then thrown as IOException.
        if (LOG.isErrorEnabled()) {
            LOG.error("XQuery create child order expression not defined for task " + task.getMnemonic());
        }
        throw new IOException("XQuery create child order expression not defined for task " + task.getMnemonic());
    }

    /**
     * Returns null for any context that is not a TaskContext; otherwise it looks the task up by
     * mnemonic and cartridge id through the static accessor, which must already be set.
     */
    private CreateOrderTask getTask(AutomationContext context) throws RemoteException {
        if (!(context instanceof TaskContext)) {
            return null;
        }
        TaskContext taskContext = (TaskContext) context;
        return (CreateOrderTask) taskMetaDataAccessor.resolve(taskContext.getTaskMnemonic(), Long.valueOf(taskContext
                .getCartridgeId()));
    }

    /**
     * Set up the UserInfo manager accessor
     * 
     * @param userInfoMgrAccessor
     */
    public final static void setUserInfoManagerAccessor(MetaDataAccessor<UserInfoMgr> userInfoMgrAccessor) {
        // Shared by all instances, and read in ejbCreate, so it has to be set before instances are
        // created to get an internal user.
        CreateOrderAutomator.userInfoMgrAccessor = userInfoMgrAccessor;
    }

    /**
     * Set up the TaskMetadata manager accessor
     * 
     * @param taskMetaDataAccessor
     */
    public final static void setTaskMetaDataAccessor(TaskMetaDataAccessor taskMetaDataAccessor) {
        // Shared by all instances; getTask calls it with no null check, so it must be set before
        // any task lookup.
        CreateOrderAutomator.taskMetaDataAccessor = taskMetaDataAccessor;
    }
}
