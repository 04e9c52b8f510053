package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.Correlator;
import com.brivanex.oms.automation.OrderContext;
import com.brivanex.oms.automation.OrderUpdateException;
import com.brivanex.oms.automation.TaskContext;
import com.brivanex.oms.automation.plugin.AbstractAutomator;
import com.brivanex.oms.automation.plugin.Automator;
import com.brivanex.oms.automation.plugin.ExceptionHelper;
import com.brivanex.oms.util.io.Resource;
import com.brivanex.oms.util.xml.TemplateCache;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.naming.NamingException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;

import oracle.communications.ordermanagement.util.net.URLHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Supplies default functionality for running Script resources from automation plugins.
 * This class allows Automator implementers to easily support the following features:
 * <ul>
 * <li>Updating order data</li>
 * <li>Completing tasks</li>
 * <li>Pulling previous order data</li>
 * <li>Throwing exceptions</li>
 * <li>Caching Script resources</li>
 * </ul>
 */
public abstract class AbstractScriptPluginImplementation {
	
	/**
	 * Passed into the Script as the 'automator' param.
	 */
	private final ScriptContextInvocation invocationTarget;
	
	/**
	 * The Automator backing this plugin; used for configuration lookups and roll-back.
	 */
	private final Automator automator;
	
	/**
	 * Configuration of this plugin.
	 */
	private ScriptPluginConfig config;
	
	/**
	 * Passed into Script as $log; helpful for debugging.
	 */
	private final Log log;
	
	/**
	 * Additional parameters to pass into the Script
	 */
	private Map<String,? extends Object> addlParams;
	
	/**
	 * The AutomationContext to pass into the Script as the 'context' param
	 */
	private AutomationContext automationContext;
	
	/**
	 * The XML source to be transformed by the Script
	 */
	private Source inputXML;
	
	/**
	 * Used for logging
	 */
	private String logID = "";

	/**
	 * Result of the Script transformation
	 */
	private Result result;
	
	/**
	 * Resource for Script.
	 */
	private Resource scriptResource;
	
	/**
	 * If true, 'completeTaskOnExit' callback to the TaskContext will be invoked.
	 */
	private boolean completeTaskOnExit;
	
	/**
	 * Status to set when 'completeTask' callback is invoked. 'completeTaskOnExit'
	 * must be equal to true for 'exitStatus' to be used for completeTask.
	 */
	private String exitStatus;
	
	/**
	 * Map of snapshots taken of the order data, keyed by order change ID.
	 */
	private transient Map<Long, WeakReference<Document>> compensationPerspectivesAsMap;
	
	/**
	 * If an exception was thrown explicitly by the Script, it will be stored here.
	 */
	private Exception thrown;
	
	/**
	 * Whether the plugin should update order data after the Script transformation is complete. If 
	 * true, will update order data on Automator exit if:
	 * <ul>
	 * <li>Context is an order context
	 * <li>Transformation result is DOMResult or StreamResult.
	 * </ul>
	 */
	private boolean updateOrder;
	
	private ScriptResourceProvider scriptResProvider;
	
	protected abstract ScriptTemplatesFactory getScriptTemplatesFactory() ;
	
	/**
	 * The constructor requires a handle to an Automator, the invocation target passed to the Script
	 * and a specific Log reference.
	 * 
	 * @param automator
	 * @param invocationTarget
	 * @param log
	 * @throws CreateException if the automator or the invocation target is null
	 */
	AbstractScriptPluginImplementation(final Automator automator, final ScriptContextInvocation invocationTarget, 
			final Log log) throws CreateException {
		// The Automator and invocation target are mandatory. The log is not checked here, but most
		// methods call it directly.
		if (automator == null) {
			throw new CreateException("Automator reference is null.");
		}
		if (invocationTarget == null) {
			throw new CreateException("Invocation is null.");
		}
		this.automator = automator;
		this.invocationTarget = invocationTarget;
		this.log = log;
	}

	public void reset() {
		if (invocationTarget != null) {
			invocationTarget.reset();
		}
		addlParams = null;
		automationContext = null;
		inputXML = null;
		logID = "";
		setResult(null);
		scriptResource = null;
		completeTaskOnExit = false;
		exitStatus = null;
		// Dropping the snapshot map here keeps order snapshots from one invocation out of the next
		// one.
		compensationPerspectivesAsMap = null;
		thrown = null;
		// Restores the per-invocation default from configuration. The plugin config must therefore
		// be set before reset() is called, or this call throws a NullPointerException.
		updateOrder = getScriptPluginConfig().isUpdateOrder();
	}	
	
	/**
	 * Set the {@link Source} representing the XML input data to be made 
	 * available to the Script
	 * @param inputXML
	 */
	protected void setInputXML(final Source inputXML) {
		this.inputXML = inputXML;
	}
	
	/**
	 * Set the {@link AutomationContext} resulting from an invocation of this plugin.
	 * @param automationContext
	 */
	protected void setAutomationContext(AutomationContext automationContext) {
		this.automationContext = automationContext;
		
		// Pre-build log ID iff order-based context
		try {
			// The log prefix is built only for order contexts. For other contexts it stays at its
			// reset value, the empty string. Any exception from the context getters is only
			// logged, so a logging problem cannot stop the context from being set.
			if (this.automationContext instanceof OrderContext) {
				final StringBuilder builder = new StringBuilder("[");
				builder.append(" order ID=").append(((OrderContext) this.automationContext).getOrderId());
				if (this.automationContext instanceof TaskContext) {
					builder.append(" hist. ID=").append(((TaskContext) this.automationContext).getOrderHistoryId());
					builder.append(" task mnemonic=").append(((TaskContext) this.automationContext).getTaskMnemonic());
				}
				builder.append("] ");
				logID = builder.toString();
			}
		} catch (Exception ignore) {
			log.warn(ignore);
		}
	}
	
	/**
	 * A ScriptResourceProvider must be set first. The loaded resource is required by checkConfig()
	 * before each run.
	 */
	protected void loadScriptResource(AutomationContext context) throws IOException {
		if (getScriptResourceProvider() == null) {
			throw new IllegalStateException("ScriptResourceProvider is not set.");
		}
		scriptResource = getScriptResourceProvider().getScriptResource(this, context);
	}
	
	/**
	 * Set the {@link Map} of additional parameters to pass to the Script.
	 */
	protected void setAddlParams(Map<String,? extends Object> addlParams) {
		this.addlParams = addlParams;
	}
	
	/**
	 * Get any additional parameters set on this plugin.
	 * @return the additional parameters, or null if none are set
	 */
	protected final Map<String,? extends Object> getAddlParams() {
		return addlParams;
	}
	
	protected void runCommonFunctionality() throws AutomationException {
		checkConfig();
		try {
			if (log.isDebugEnabled()) {
				log.debug(logID + "Running transformation." );
			}
			transform();
						
			// A Script that calls throwException() has its exception stored in 'thrown' before it
			// propagates. It is checked right after transform() so that no order update or task
			// completion happens for a Script that asked to fail.
			if (thrown != null) {
				this.handleExceptionThrownFromScript(thrown);
				return;
			}
			if (updateOrder) {
				if (log.isDebugEnabled()) {
					log.debug(logID + "invocationContext.isUpdateOrder()==true; updating order data with results of transformation: [" + getResult() + "].");
				}
				// Only DOMResult and StreamResult results update the order. Any other Result type
				// is silently left alone.
				final Result result = getTransformationResult();
				if (result instanceof DOMResult) {
					this.updateOrderData(((DOMResult) result).getNode());
				} else if (result instanceof StreamResult) {
					this.updateOrderData(getTransformationResultAsString());
				}
			} else if (log.isDebugEnabled()) {
				log.debug(logID + "invocationContext.isUpdateOrder()==false; not updating order data.");
			}
			
			// Both conditions are needed. setExitStatus() keeps them in step, but
			// setCompleteTaskOnExit(true) alone, with no status, does not complete the task.
			if (completeTaskOnExit && exitStatus != null) {
				if (log.isDebugEnabled()) {
					log.debug(logID + "invocationContext.isCompleteTaskOnExit()==true; completing task with exit status '" + exitStatus + "'.");
				}
				completeTask(exitStatus);
			} else if (log.isDebugEnabled()) {
				String lexitStatus = "null";
				// An empty exit status is logged as "null", the same as an unset one.
				if (exitStatus != null && exitStatus.length() > 0) {
					lexitStatus = exitStatus;
				}
				log.debug(logID + "invocationContext.isCompleteTaskOnExit()==" + completeTaskOnExit + " and " +
						"exit status set to '" + lexitStatus + "'; not completing task (if applicable).");
			}
		} catch (AutomationException e) {
			// If the context is a TaskContext and an exception status is configured, the task is
			// completed with that status and the exception is swallowed. Otherwise it is rethrown
			// to the caller.
			handleAutomationException(e, true);
		}		
	}
	
	/**
	 * Returns the result of transformation. Abstracted to allow override per plugin if necessary.
	 */
	protected Result getTransformationResult() {
		return getResult();
	}
	
	/**
	 * Returns the result of transformation as a String-serialized XML document. Abstracted to allow override per plugin if necessary.
	 */
	protected String getTransformationResultAsString() {
		return getResultAsString(getResult());
	}
	
	/**
	 * Updates order data for this order. Only applies while the context is an
	 * {@link OrderContext}; otherwise a warning is logged.
	 * @param updateXml the XML data to be used for updating the order
	 * @throws AutomationException if updating the order data failed.
	 */
	protected void updateOrderData(String updateXml) throws AutomationException {
		// Outside an OrderContext, nothing is updated and no exception is thrown; a warning is
		// logged only.
		if (automationContext instanceof OrderContext) {
			OrderContext ctx = (OrderContext) automationContext;
			if (log.isDebugEnabled()) {
				String logMessage;
				if (ctx instanceof TaskContext) {
					logMessage = logID + "Updating order data for task [order ID=" + 
							ctx.getOrderId() + ", order history ID=" + ((TaskContext) ctx).getOrderHistoryId() + ", task mnemonic=" + ((TaskContext) ctx).getTaskMnemonic() +
							"] with XML [" + updateXml + "]";
				} else {
					logMessage = logID + "Updating order data for order ID " + ctx.getOrderId() + " with XML [" + updateXml + "]";
				}
				log.debug(logMessage);
			}
			try {
				ctx.updateOrderData(updateXml);				
			} catch (OrderUpdateException e) {
				String err;
				if (ctx instanceof TaskContext) {
					err = "Unable to update order data for task [order ID=" + 
							ctx.getOrderId() + ", order history ID=" + ((TaskContext) ctx).getOrderHistoryId() + ", task mnemonic=" + ((TaskContext) ctx).getTaskMnemonic() +
							"] with XML [" + updateXml + "]";
				} else {
					err = "Unable to update order data for order ID " + ctx.getOrderId() + " with XML [" + updateXml + "]";
				}
				log.error(logID + err, e);
				throw new AutomationException(err, e);
			}
		} else {
			String theClass = "null";
			if (automationContext != null) {
				theClass = automationContext.getClass().getName();
			}
			log.warn(logID + "Cannot update order data; context is not an instance of OrderContext (class=" + theClass + ")");
		}
	}
	
	protected void updateOrderData(Node updateXml) throws AutomationException {
		if (automationContext instanceof OrderContext) {
			OrderContext ctx = (OrderContext) automationContext;
			// A null node is an error for order contexts. For other contexts, the else branch only
			// logs a warning.
			if (updateXml == null) {
				if (ctx instanceof TaskContext) {
					throw new AutomationException("Unable to update order data for task [order ID=" +
							ctx.getOrderId() + ", order history ID=" + ((TaskContext) ctx).getOrderHistoryId()
							+ ", task mnemonic=" + ((TaskContext) ctx).getTaskMnemonic() +
							"], update document is null.");
				}
				throw new AutomationException("Unable to update order data for order ID " + ctx.getOrderId()
						+ ", update document is null.");
			}
			if (log.isDebugEnabled()) {
				String logMessage;
				if (ctx instanceof TaskContext) {
					logMessage = logID + "Updating order data for task [order ID=" +
							ctx.getOrderId() + ", order history ID=" + ((TaskContext) ctx).getOrderHistoryId()
							+ ", task mnemonic=" + ((TaskContext) ctx).getTaskMnemonic() +
							"] with XML [" + XMLHelper.prettyPrintXML(updateXml) + "]";
				} else {
					logMessage = logID + "Updating order data for order ID " + ctx.getOrderId() + " with XML [" +
							XMLHelper.prettyPrintXML(updateXml) + "]";
				}
				log.debug(logMessage);
			}
			try {
				// A Document is unwrapped to its root element, because the context only accepts
				// Element updates. Any other node type is rejected.
				if (updateXml.getNodeType() == Node.DOCUMENT_NODE) {
					ctx.updateOrderDataDom(((Document) updateXml).getDocumentElement());
				} else if (updateXml.getNodeType() == Node.ELEMENT_NODE) {
					ctx.updateOrderDataDom((Element) updateXml);
				} else {
					throw new AutomationException("Unexpected node type[" + updateXml.getNodeName()
							+ "] for updateXml. Expecting Element or Document."
							+ SystemUtils.LINE_SEPARATOR
							+ XMLHelper.prettyPrintXML(updateXml, true));
				}
			} catch (OrderUpdateException e) {
				String err;
				if (ctx instanceof TaskContext) {
					err = "Unable to update order data for task [order ID=" +
							ctx.getOrderId() + ", order history ID=" + ((TaskContext) ctx).getOrderHistoryId()
							+ ", task mnemonic=" + ((TaskContext) ctx).getTaskMnemonic() +
							"] with XML [" + XMLHelper.prettyPrintXML(updateXml) + "]";
				} else {
					err = "Unable to update order data for order ID " + ctx.getOrderId() + " with XML [" +
							XMLHelper.prettyPrintXML(updateXml) + "]";
				}
				log.error(logID + err, e);
				throw new AutomationException(err, e);
			}
		} else {
			String theClass = "null";
			if (automationContext != null) {
				theClass = automationContext.getClass().getName();
			}
			log.warn(logID + "Cannot update order data; context is not an instance of OrderContext (class=" + theClass + ")");
		}
	}	
	/**
	 * Completes the executing task.
	 * @param exitStatus the status to set on the task
	 * @throws AutomationException if completing task failed.
	 */
	protected void completeTask(String exitStatus) throws AutomationException {
		if (automationContext instanceof TaskContext) {
			TaskContext ctx = (TaskContext) automationContext;
			if (log.isDebugEnabled()) {
				log.debug(logID + "Completing task [order ID=" + ctx.getOrderId() + 
						", order history ID=" + ctx.getOrderHistoryId() + ", task mnemonic=" +
						ctx.getTaskMnemonic() + "] with exit status: " + exitStatus);
			}
			try {
				ctx.completeTaskOnExit(exitStatus);
			} catch (AutomationException e) {
				String err = "Unable to complete task [order ID=" + ctx.getOrderId() + 
						", order history ID=" + ctx.getOrderHistoryId() + ", task mnemonic=" +
						ctx.getTaskMnemonic() + "] with exit status: " + exitStatus;
				log.error(logID + err , e);
				throw e;
			}
		} else {
			String theClass = "null";
			if (automationContext != null) {
				theClass = automationContext.getClass().getName();
			}
			log.warn(logID + "Cannot update order data; context is not an instance of TaskContext (class=" + theClass + ")");
		}
	}
	
	/**
	 * Returns true only when the context is a TaskContext and an exception status is configured;
	 * the task is then completed with that status. Callers rethrow when this returns false.
	 */
	protected boolean completeTaskOnException(AutomationContext context) {
		if (context instanceof TaskContext) {
			if (this.getScriptPluginConfig().getExceptionStatus() != null) {
				ExceptionHelper.completeTaskOnException((TaskContext) context,
						getScriptPluginConfig().getExceptionStatus());
				return true;
			} else {
				log.warn(logID + "Cannot complete plugin on exception; exception status not set.");
				return false;
			}
		} else {
			String theClass = "null";
			if (context != null) {
				theClass = context.getClass().getName();
			}
			log.warn(logID + "Cannot complete plugin on exception; context is not TaskContext [" + theClass + "]");
			return false;
		}
	}
	
	/**
	 * Log configuration details of this plugin when 'debug' log is enabled.
	 */
	protected void logConfig() {
		if (log.isDebugEnabled()) {
			String nl = System.getProperty("line.separator");
			StringBuffer b = new StringBuffer();
			b.append(logID).append("plugin configuration:").append(nl);
			b.append("\tScript script URL: ").append(getScriptURL()).append(nl);
			// A cache size of zero or less means no caching, matching getTemplatesReference().
			boolean cache = getScriptPluginConfig().getCacheSize() > 0;
			b.append("\tcache: " + cache + nl);
			if (cache) {
				b.append("\tcache size: ").append(getScriptPluginConfig().getCacheSize()).append(nl);
				b.append("\tcache timeout: ").append(getScriptPluginConfig().getCacheTimeout()).append(nl);
			}
			String exceptionStatus = "<not set>";
			if (getScriptPluginConfig().getExceptionStatus() != null) {
				exceptionStatus = getScriptPluginConfig().getExceptionStatus();
			}
			if (automationContext instanceof TaskContext) {
				b.append("\texception status: ").append(exceptionStatus).append(" [").append("active: " +
						"context=TaskContext").append("]").append(nl);
			} else {
				b.append("\texception status: ").append(exceptionStatus).append(" [").append("ignored: " + 
						"context!=TaskContext").append("]").append(nl);			}
			if (automationContext instanceof OrderContext) {
				b.append("\tupdate order data: ").append(updateOrder).append(" (may be overridden by " +
						"Script) [").append("active: context=OrderContext").append("]")
						.append(nl);
			} else {
				b.append("\tupdate order data: ").append(updateOrder).append(" (may be overridden by " +
						"Script) [").append("ignored: context!=OrderContext").append("]").append(nl);
			}
			log.debug(b.toString());
		}
	}
	
	/**
	 * Pass through to the Automator's getConfig method.
	 * @param name The automation map entry name/key to retrieve
	 * @return the config value on success, null if the lookup failed or the config entry has a null value.
	 */
	public String getConfig(String name) {
		String value = null;
		try {
			// A failed lookup (NamingException) yields null with a warning. A RemoteException is
			// rethrown unchecked because this method declares no checked exceptions.
			value = (String) (automator.getConfig(name));
		} catch (NamingException e) {
			log.warn(e.getLocalizedMessage(), e);
		} catch (RemoteException e) {
			throw new RuntimeException(e.getLocalizedMessage(), e);
		}		
		return value;
	}
	
	/**
	 * Check whether the plugin has declared config params with the supplied key.
	 * @param name the key of the config param
	 * @return true if the config param exists and is not blank, false otherwise
	 */
	protected boolean hasConfig(String name) {
		try {
			String value = (String) (automator.getConfig(name));
			// A value that is null, empty or only whitespace counts as absent.
			if (StringUtils.isNotBlank(value)) {
				return true;
			} else {
				return false;
			}
		} catch (NamingException e) {
			// A lookup failure is treated as "not declared" rather than as an error.
			return false;
		} catch (RemoteException e) {
			throw new RuntimeException(e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Legacy method; subclasses should override it to return the URL of the Script resource.
	 * @return always null in this implementation
	 */
	public URL getScriptURL() {
		log.debug(logID + "Legacy getScriptURL() method called.  This implementation" +
				" always returns null. Subclasses should override this method.");
		return null;
	}

	/**
	 * Retrieve the Script file from the automation map entry 'fileUrl,' 
	 * against the {@link Automator}. This is a legacy feature.
	 * @return The Script file URL stored in the 'fileUrl' space in
	 * the automation map or null on error
	 */
	public URL getFileUrl() {
		String fileUrlName = null;
		try {
			// The legacy entry is looked up by its full namespaced automation map key.
			fileUrlName = (String) automator.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:fileUrl");
		} catch (NamingException ignore) {
			String debugMessage = "Unable to read location of legacy file URL. If " +
					"the Script was declared in a parameter other than 'fileUrl' " +
					"this message may be safely ignored. Returning null.";
			log.debug(logID + "Unable to read location of legacy file URL. If " +
					"the Script was declared in a parameter other than 'fileUrl' " +
					"this message may be safely ignored. Returning null.");
			return null;
		} catch (RemoteException e) {
			throw new RuntimeException(e.getLocalizedMessage(), e);
		}
		try {
			// Any failure to parse the stored value is logged and mapped to null, so callers only
			// need a null check.
			return URLHelper.createURL(fileUrlName);
		} catch (Exception e) {
			log.error(logID + "Unable to parse 'fileUrl' automation map entry [" +
					fileUrlName + "] into a URL.  Returning null.", e); 
			return null;
		}
	}
	
	/**
	 * With printStackTrace false, only the message is logged. This is used for exceptions the
	 * Script raised on purpose.
	 */
	protected void handleAutomationException(AutomationException exception, boolean printStackTrace) 
			throws AutomationException {
		String message = logID + "Automation exception thrown while running Script " +
				"plugin: " + exception.getMessage() + ".";
		if (printStackTrace) {
			log.error(message, exception);
		} else {
			log.error(message);
		}
		if (!completeTaskOnException(automationContext)) {
			throw exception;
		}		
	}
	
	protected void setUpdateOrder(boolean updateOrder) {
		this.updateOrder = updateOrder;
	}
	
	protected boolean isUpdateOrder() {
		return updateOrder;
	}
	
	protected void setCompleteTaskOnExit(boolean completeTaskOnExit) {
		if (log.isTraceEnabled()) {
			log.trace("setting 'completeTaskOnExit' to: " + completeTaskOnExit);
		}
		this.completeTaskOnExit = completeTaskOnExit;
	}
	
	protected boolean isCompleteTaskOnExit() {
		return completeTaskOnExit;
	}
	
	protected void setExitStatus(String exitStatus) {
		// A non-null status turns task completion on and null turns it off. A Script therefore
		// only needs to set the status.
		if (exitStatus != null) {
			setCompleteTaskOnExit(true);
		} else {
			setCompleteTaskOnExit(false);
		}
		if (log.isTraceEnabled()) {
			log.trace("setting 'exitStatus' to: " + exitStatus);
		}
		this.exitStatus = exitStatus;
	}
	
	protected String getExitStatus() {
		return exitStatus;
	}
	
	/**
	 * Retrieves the order as DOM for the context invoking this Automator.
	 * @return the order as DOM, or null if the context is not an {@link OrderContext}
	 * @throws AutomationException if retrieving the order data via DOM failed.
	 */
	protected Document getOrderAsDOM() throws AutomationException {
		if (automationContext instanceof OrderContext) {
			return ((OrderContext) automationContext).getOrderAsDom();
		}
		String theClass = "null";
		if (automationContext != null) {
			theClass = automationContext.getClass().getName();
		}
		log.warn("Cannot return order DOM; automation context is not " +
				"of type OrderContext [type=" + theClass + "]");
		return null;
		
	}
	
	/**
	 * Retrieves a copy of the order as DOM for the given order change ID, cached per order change ID.
	 */
	protected Document getOrderAsDOM(long orderChangeId) {
		// Snapshots by order change ID need TaskContext.getOrder(long), so any other context gets
		// null here.
		if (!(automationContext instanceof TaskContext)) {
			String theClass = "null";
			if (automationContext != null) {
				theClass = automationContext.getClass().getName();
			}
			log.warn("Cannot return order DOM; automation context is not " +
					"of type TaskContext [type=" + theClass + "]");
			return null;
		}
		// The map is created lazily because reset() clears it to null.
		if (compensationPerspectivesAsMap == null) {
			compensationPerspectivesAsMap = new HashMap<Long, WeakReference<Document>>();
		}
		WeakReference<Document> result = compensationPerspectivesAsMap.get(orderChangeId);
		if (result != null && result.get() != null) {
			// The cached snapshot is deep-cloned so that callers can modify their copy without
			// changing the cached one.
			return (Document) compensationPerspectivesAsMap.get(orderChangeId).get().cloneNode(true);
		} else {
			// A weak reference may have been cleared by garbage collection. In that case the order
			// is fetched and parsed again for that order change ID.
			return getOCMPerspectiveDocument(orderChangeId);	
		}
	}
	
	private Document getOCMPerspectiveDocument(long orderChangeId) {
		try {
			String order = ((TaskContext) automationContext).getOrder(orderChangeId);
			Document orderAsDom = XMLHelper.parseText(order, true, false, false);
			// Only the parsed original is cached, and a clone is returned. This matches the
			// cache-hit path.
			compensationPerspectivesAsMap.put(orderChangeId, new WeakReference<Document>(orderAsDom));
			return (Document) orderAsDom.cloneNode(true);			
		} catch (Exception e) {
			log.error("Unable to parse order data to DOM", e);
			return null;
		}
	}
	
	protected void throwException(Exception e) throws Exception {		
		String errorMessage = "null";
		if (e != null) {
			errorMessage = e.getMessage();
		}
		log.warn("Script is explicitly throwing an exception: [" + errorMessage + "].");
		// Only the first exception is kept. A later call rethrows that first exception, not the
		// one passed in.
		if (thrown == null) {
			thrown = e;
		}
		throw thrown;
	}	
	
	protected Correlator getCorrelator(AutomationContext context) {
        // The Automator passed to the constructor must be an AbstractAutomator here, or this cast
        // fails.
        return ((AbstractAutomator) automator).getCorrelator(context);
    }
	
	/**
	 * Checks happen in this order and only the first missing value is reported. For example, if
	 * both inputXML and the resource are null, only "inputXML" is named.
	 */
	private void checkConfig() {
		String missingParam = null;
		if (automationContext == null) {
			missingParam = "automationContext";
		} else if (inputXML == null) {
			missingParam = "inputXML";
		} else if (scriptResource == null) {
			missingParam = "ScriptResource";
		}
		if (missingParam != null) {
			throw new IllegalStateException("'" + missingParam + "' must be set before calling transform()");
		}
	}
	
	private void handleExceptionThrownFromScript(Exception exception) throws AutomationException {
		if (exception instanceof AutomationException) {
			this.handleAutomationException((AutomationException) exception, false);	
		} else {
			throw new AutomationException("Exception thrown from Script.", exception);
		}
	}
	
	/**
	 * Executes the associated Script resource using the configured context and 
	 * input XML, writing into the configured result.
	 * @throws AutomationException if transforming/executing this Script failed.
	 */
	public void transform() throws AutomationException {
		if (log.isDebugEnabled()) {
			log.debug(logID + "Running transformation with XQuery [" + 
					scriptResource + "]." );
		}
		// Register a namespace
		this.getScriptTemplatesFactory().registerContextNamespace(automationContext.getClass().getName());
		
		Templates templates = getTemplatesReference(scriptResource);
		Transformer transformer;
		try {
			transformer = templates.newTransformer();				
			if (log.isDebugEnabled()) {
				log.debug(logID + "Created new Transformer instance for Script " +
						"resource [" + scriptResource + "].");
			}
		} catch (TransformerException e) {
			final String err = "Unable to create Transformer object for " +
					"Script resource '" + scriptResource + "'; reported Script exception " +
					"location: " + e.getLocationAsString();
			log.error(logID + err, e);
			throw new AutomationException(err ,e);
		}
		if (invocationTarget != null) {
			transformer.setParameter("automator", invocationTarget);
		}
		transformer.setParameter("log", log);
		transformer.setParameter("context", automationContext);
		// Additional parameters are set after the built-in ones. A key named "automator", "log" or
		// "context" replaces the built-in value.
		if (getAddlParams() != null) {
			for (Map.Entry<String,? extends Object> e : getAddlParams().entrySet()) { 
				transformer.setParameter(e.getKey(), e.getValue());
			}			
		}
		
		// Warnings are only logged. Errors and fatal errors are rethrown so the transformation
		// stops and is wrapped in an AutomationException below.
		final ErrorListener elistener = new ErrorListener() {
			
			@Override
			public void warning(TransformerException ex) throws TransformerException {
				log.warn("Transformation Exception while running Script" + ex.getMessage());				
			}
			
			@Override
			public void fatalError(TransformerException ex) throws TransformerException {
				throw ex;
			}
			
			@Override
			public void error(TransformerException ex) throws TransformerException {
				throw ex;
			}
		};
		transformer.setErrorListener(elistener);
		if (log.isDebugEnabled()) {
			log.debug(logID + "Transforming input [" + inputXML + "].");
		}
		
		try {
			transformer.transform(inputXML, getResult());
		} catch (TransformerException e) {				
			String err = "Exception thrown while running Script resource [" + 
					scriptResource + "]; exception location: " +
					e.getLocationAsString();
			log.error(logID + err);
			throw new AutomationException(err, e);
		}
		if (log.isDebugEnabled()) {
			log.debug(logID + "Transformation result for Script[" + scriptResource + "]: " + getResultAsString(result));
		}	
	}
	
	private String getResultAsString(Result result) {
		String resultXML = "";
		if (result instanceof DOMResult) {
			DOMResult domResult = (DOMResult) result;
			// A DOMResult with no node yet, or a stream with no writer, yields the empty string
			// rather than null.
			if (domResult.getNode() != null) {
				resultXML = XMLHelper.asXML(((DOMResult) result).getNode(), false);			
			}
		} else if (result instanceof StreamResult) {				
			// A StreamResult is assumed to wrap a StringWriter. Any other writer type raises a
			// ClassCastException here.
			StringWriter writer = (StringWriter) ((StreamResult) result).getWriter();
			if (writer != null) {
				resultXML = writer.getBuffer().toString();	
			}
		}
		return resultXML;
	}

	private Templates getTemplatesReference(Resource scriptResource) throws AutomationException {
		try {
			Templates templates;
			// Caching is on only for a positive cache size. The cache is looked up per cartridge
			// ID, with the timeout narrowed to int.
			if (getScriptPluginConfig().getCacheSize() > 0) {
				TemplateCache cache = TemplateCache.getCache(automationContext.getCartridgeId(),
						getScriptPluginConfig().getCacheSize(),
						(int) getScriptPluginConfig().getCacheTimeout());
				if (getScriptPluginConfig().getCacheTimeout() > -1) {
					templates = cache.get(scriptResource,
							getScriptTemplatesFactory());
				} else {
					templates = cache.get(scriptResource, getScriptTemplatesFactory());
				}
				if (log.isDebugEnabled()) {
					log.debug(logID + "Got cached Templates reference for Script " +
							"resource [" + scriptResource + "].");
				}
			} else {
				// 0 or less cache size means no caching.
				templates = getScriptTemplatesFactory().newTemplates(scriptResource);
				if (log.isDebugEnabled()) {
					log.debug(logID + "Got non-cached Templates reference for XSLT " +
							"resource [" + scriptResource + "].");
				}
			}
			return templates;
		} catch (TransformerException e) {
			final String err = "Unable to create Templates object for XSLT " +
					"resource '" + scriptResource + "'; reported XSLT exception " +
					"location: " + e.getLocationAsString();
			log.error(logID + err, e);
			throw new AutomationException(err, e);	
		} catch (IOException e) {
			final String err = "Unable to create Templates object for XSLT " +
					"resource '" + scriptResource + "'; details=" +
					e.getMessage();
			log.error(logID + err, e);
			throw new AutomationException(err, e);
		}
	}
	
	/**
	 * Returns the log used by this implementation.
	 * @return the log
	 */
	protected final Log getLog() {
		return log;
	}
	
	public void setScriptResourceProvider(ScriptResourceProvider scriptResProvider) {
		this.scriptResProvider = scriptResProvider;
	}
	
	public ScriptResourceProvider getScriptResourceProvider() {
		return scriptResProvider;
	}
	
	public ScriptPluginConfig getScriptPluginConfig() {
		return config;
	}
	
	public void setScriptPluginConfig(ScriptPluginConfig config) {
		this.config = config;
	}
	
	protected void setRollbackOnly() throws RemoteException {
		// Marks the surrounding transaction for roll-back on the Script's request.
		automator._setRollbackOnly("Script-requested roll-back", new OMSException("Script-requested roll-back"));
	}

    public void setResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
