/*
 * Creates child orders from an XQuery expression configured on a create-child-order task.
 * getScriptResource supplies the script, getScriptPluginConfig supplies the cache and exception
 * settings, and the script's output goes to the inner transport. The transport parses that output
 * as a CreateOrder request, submits it through CreateOrderOperationImpl as an internal user, then
 * links the new order to the current one. Task metadata and the user manager come from static
 * accessors shared by all instances. The internal user is looked up in ejbCreate only if the user
 * accessor was set before then.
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
 * 
 * This class is used to create child order through XQuery expressions. The XQuery needs to return a
 * CreateOrderRequestType XmlObject. This creates a child order through the OMS service API
 * CreateOrderRequest.
 * 
 */
public class CreateOrderAutomator extends AbstractScriptSendAutomator {
	private static final long serialVersionUID = 7896584533435165448L;

	private static final Log LOG = LogFactory.getLog(CreateOrderAutomator.class);
	
	/**
	 * Built in ejbCreate, so it stays null until the container has called ejbCreate.
	 */
	private transient XQueryPluginImplementation pluginImpl;
	
	private final transient ScriptRunner pluginRunner;
	/**
	 * An inner-class instance, so sendRequest reads this automator's internalUserInfo.
	 */
	private final transient TransportSubSystem internalTransport = new OsmInternalTransport();
	
	/**
	 * Static and set through setUserInfoManagerAccessor, so one accessor serves every instance;
	 * ejbCreate tolerates it being null.
	 */
	private static MetaDataAccessor<UserInfoMgr> userInfoMgrAccessor;
	private static TaskMetaDataAccessor taskMetaDataAccessor;
	
	/**
	 * Resolved once in ejbCreate for the "oms-internal" user and passed as the caller on every
	 * child order request; it remains null if no user accessor was set.
	 */
	private transient UserInfo internalUserInfo;

	/**
	 * This method is called when the EJB container first initializes this EJB instance. It
	 * provides an initial place for EJB initialization.
	 */
	public CreateOrderAutomator() {
		// Assigned here because the field is final and cannot be set in ejbCreate.
		pluginRunner = new ScriptRunnerImpl();
	}

	public void ejbCreate() throws CreateException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Creating instance of CreateOrderAutomator");
		}
		super.ejbCreate();
		// Created after super.ejbCreate() so the plugin implementation is built only once the
		// superclass initialisation has run.
		pluginImpl = new XQueryPluginImplementation(this, new CreateOrderContextInvocation(), LOG);
		if(userInfoMgrAccessor != null){
			internalUserInfo = userInfoMgrAccessor.resolve().getUserInfo("oms-internal");
		}
	}

	public AbstractScriptPluginImplementation getScriptPluginImplementation() {
		return pluginImpl;
	}

	public ScriptRunner getScriptRunner() {
		return pluginRunner;
	}

	public TransportSubSystem getTransportSubSystem() throws AutomationException {
		return internalTransport;
	}
	
	/**
	 * Starts from a config holding only the logger. The defaults of 50 entries and a 15000 timeout
	 * apply when the task has no create-child-order element or it is nil. A RemoteException from
	 * the metadata lookup is logged, and the config is returned with just the logger set.
	 */
	@Override
	public ScriptPluginConfig getScriptPluginConfig(AutomationContext context){
		ScriptPluginConfig config = new ScriptPluginConfig();
		config.setLog(LOG);
		try {
			CreateOrderTask task = getTask(context);

			CreateChildOrderTaskType createChildOrderTask = task.getCreateChildOrderTaskType();
			if (createChildOrderTask == null || createChildOrderTask.isNil()) {
				// use default
				config.setCacheSize(50);
				config.setCacheTimeout(15000);
			} else {
				// Each setting falls back to its default on its own; for example, an unset
				// MaximumCacheSize with CacheTimeout 30000 gives size 50 and timeout 30000.
				config.setCacheSize((createChildOrderTask.isSetMaximumCacheSize()) ? createChildOrderTask
						.getMaximumCacheSize().intValue()
						: 50);
				config.setCacheTimeout((createChildOrderTask.isSetCacheTimeout()) ? createChildOrderTask
						.getCacheTimeout().longValue()
						: 15000);
				// A missing or empty exception value leaves the exception status unset, so "" is
				// treated the same as absent.
				if (createChildOrderTask.isSetException()
						&& createChildOrderTask.getException().getStringValue() != null
						&& createChildOrderTask.getException().getStringValue().length() > 0) {
					config.setExceptionStatus(createChildOrderTask.getException().getStringValue());
				}
			}
		} catch (RemoteException e) {
			LOG.error(e.getMessage(), e);
		}
		return config;
	}
	
	/**
	 * Plugin specific functionality for the create child order task.
	 */
	final class CreateOrderContextInvocation implements ScriptContextInvocation {
		/**
		 * Nothing is held between invocations, so there is nothing to clear.
		 */
		public void reset() {
		}
	}

	/** 
	 * OSM-internal "transport" to receive the create child order request
	 */
	final class OsmInternalTransport implements TransportSubSystem {

		/**
		 * No outbound namespace and no extra Java bindings are supplied; both this method and
		 * getJavaBindings return null.
		 */
		public String getOutboundMessageObjectNamespace() throws AutomationException {
			return null;
		}

		public Map<String, Object> getJavaBindings() throws AutomationException {
			return null;
		}
		
		/**
		 * The payload is the text produced by the script. It must parse as a CreateOrder document;
		 * it is submitted directly, and the returned order Id is then linked to the parent task's
		 * order.
		 */
		public void sendRequest(final AbstractScriptPluginImplementation plugin, final String logID,
			final AutomationContext context, final String payload,
			final Map<String, Object> javaBindings) throws AutomationException {
			// Whitespace-only text is stripped on load so indentation in the script output does
			// not become content.
			final XmlOptions xmlOptions = new XmlOptions().setLoadStripWhitespace();
			
			CreateOrderDocument createOrderDocument;
			CreateOrderResponseType response;
			try {
				createOrderDocument = CreateOrderDocument.Factory.parse(payload, xmlOptions);
				final CreateOrderRequestType createOrderRequest = createOrderDocument
						.getCreateOrder();
				response = CreateOrderOperationImpl.createOrder(internalUserInfo,
						createOrderRequest, true);
			} catch (Exception e) {
				// Any parse or order-creation failure, checked or unchecked, surfaces as an
				// AutomationException, and no association is created.
				throw new AutomationException(e);
			}
			final CreateOrderResponseDocument responseDoc = CreateOrderResponseDocument.Factory
					.newInstance();
			responseDoc.setCreateOrderResponse(response);

			// log the request and the response
			if (LOG.isInfoEnabled()) {
				// Both documents are serialised only when info logging is enabled, which avoids
				// building large strings otherwise.
				LOG.info("CreateOrderAutomator for task "
						+ ((TaskContext) context).getTaskMnemonic() + " sent request\n"
						+ createOrderDocument.xmlText() + "\n"
						+ " and received response\n" + responseDoc.xmlText());
			}
			
			try {
				// The response element's namespace is bound to prefix s so that the path matches
				// the namespace-qualified OrderSummary/Id elements.
				final String responseNs = CreateOrderResponseDocument.type.getDocumentElementName()
						.getNamespaceURI();
				final XmlObject[] responseArray = response.selectPath("declare namespace s='"
						+ responseNs + "'; ./s:OrderSummary/s:Id");
				
				// Only the first Id match is used. If there are no matches, or the Id has no text,
				// the failure is reported with the full response XML.
				if (responseArray.length > 0) {
					final String idStr = XMLHelper.getText(responseArray[0].getDomNode());
					if (idStr == null) {
						throw new AutomationException("Could not create child order for task "
								+ ((TaskContext) context).getTaskMnemonic() + "["
								+ responseDoc.xmlText() + "]");
					}
					// For example, an Id text of "12345" yields 12345L; non-numeric text raises
					// NumberFormatException, which is rethrown below with the response.
					long childOrderID = Long.parseLong(idStr);
					// Links the new order to this task's order, order history entry, task mnemonic
					// and cartridge. Remote and proxy failures are wrapped as link failures after
					// the child order already exists.
					CreateChildOrderProxy.createParentChildAssociation(childOrderID,
							((TaskContext) context).getOrderId(),
							((TaskContext) context).getOrderHistoryId(),
							((TaskContext) context).getTaskMnemonic(), 2,
							context.getCartridgeId());
				} else {
					throw new AutomationException("Could not create child order for task "
							+ ((TaskContext) context).getTaskMnemonic() + "["
							+ responseDoc.xmlText() + "]");
				}
			} catch (NumberFormatException ex) {
				throw new AutomationException(
						"Could not parse child order ID from response: " + responseDoc.xmlText(), ex);
			} catch (RemoteException ex) {
				throw new AutomationException("Fail to link to the child order, due to ", ex);
			} catch (ProxyException e) {
				throw new AutomationException("Fail to link to the child order, due to ", e);
			}
		}
	}

	/**
	 * XQuery Metadata resource.  This class is used to encapsulate a name and
	 * XQuery script to be used as the metadata resource for executing a particular
	 * XQuery script.
	 */
	final class MetadataResource extends AbstractResource {

		/**
		 * Serves as the cache lookup key, so the key depends only on the name and not on the
		 * script text.
		 */
		private final transient String xQueryScriptName;
		private final transient String xQueryScript;

		MetadataResource(final String xQueryScriptName, final String xQueryScript) {
			super();
			this.xQueryScriptName = xQueryScriptName;
			this.xQueryScript = xQueryScript;
		}

		public Object getCacheLookupKey() {
			return xQueryScriptName;
		}

		public String toString() {
			return new StringBuilder(String.valueOf(xQueryScriptName)).append(":").append(xQueryScript).toString();
		}

		public Reader getReader() throws IOException {
			// Returns null instead of throwing when no script text was given.
			return xQueryScript != null ? new StringReader(xQueryScript) : null;
		}

		/**
		 * Marks the script as inline text rather than a location to fetch.
		 */
		public boolean isURL() {
			return false;
		}
	}

	/**
	 * An inline XQuery rule becomes a MetadataResource named by the task mnemonic, and a URI rule
	 * becomes a URLResource. A missing expression, or any other rule type, is logged as an error
	 * and then thrown as an IOException, so callers never receive null.
	 */
	@Override
	public Resource getScriptResource(
			final AbstractScriptPluginImplementation scriptImpl,
			final AutomationContext context) throws IOException {
		Resource resource = null;
		final CreateOrderTask task = getTask(context);
		if (task.getCreateChildOrderTaskType().getCreateChildOrderExpression() == null) {
			if (LOG.isErrorEnabled()) {
				LOG.error(new StringBuilder(
						"XQuery create child order expression not defined for task ").append(
						task.getMnemonic()).toString());
			}
			throw new IOException(new StringBuilder(
					"XQuery create child order expression not defined for task ").append(
					task.getMnemonic()).toString());
		} else {
			final AbstractExpressionRuleType ruleType = task.getCreateChildOrderTaskType()
					.getCreateChildOrderExpression();
			if (ruleType instanceof XqueryExpressionRuleType) {
				final XqueryExpressionRuleType rule = (XqueryExpressionRuleType) ruleType;
				resource = new MetadataResource(task.getMnemonic(), XMLHelper.getText(rule
						.getXquery().getDomNode()));
			} else if (ruleType instanceof XqueryExpressionUriRuleType) {
				final XqueryExpressionUriRuleType rule = (XqueryExpressionUriRuleType) ruleType;
				resource = new URLResource(rule.getXqueryUri());
			}
		}
		if (resource == null) {
			if (LOG.isErrorEnabled()) {
				LOG.error(new StringBuilder(
						"XQuery create child order expression could not be found for task ")
						.append(task.getMnemonic()).toString());
			}
			throw new IOException(new StringBuilder(
					"XQuery create child order expression could not be found for task ")
					.append(task.getMnemonic()).toString());
		}
		return resource;
	}
	
	/**
	 * Returns null for any context that is not a TaskContext. Otherwise it resolves metadata by
	 * task mnemonic and cartridge id and casts it to CreateOrderTask, so other task types fail
	 * with ClassCastException.
	 */
	private CreateOrderTask getTask(AutomationContext context) throws RemoteException {
		// only task level context is supported for create child order automators
		if (!(context instanceof TaskContext)) {
			return null;
		}
		
		TaskContext taskContext = (TaskContext) context;
		return (CreateOrderTask) taskMetaDataAccessor.resolve(taskContext
				.getTaskMnemonic(), taskContext.getCartridgeId());
	}

	/**
	 * Sets the shared user-manager accessor for all instances; it must be set before ejbCreate for
	 * the internal user to be resolved.
	 */
	public final static void setUserInfoManagerAccessor(
			MetaDataAccessor<UserInfoMgr> userInfoMgrAccessor) {
		CreateOrderAutomator.userInfoMgrAccessor = userInfoMgrAccessor;
	}

	/**
	 * Sets the shared task-metadata accessor used by getTask on every configuration and script
	 * lookup.
	 */
	public final static void setTaskMetaDataAccessor(TaskMetaDataAccessor metaDataAccessor) {
		CreateOrderAutomator.taskMetaDataAccessor = metaDataAccessor;
	}
}
