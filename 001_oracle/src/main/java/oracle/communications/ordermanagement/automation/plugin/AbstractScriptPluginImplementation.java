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

public abstract class AbstractScriptPluginImplementation {
	private final ScriptContextInvocation invocationTarget;

	private final Automator automator;

	// Configuration for the script automation plugin.
	private ScriptPluginConfig config;

	private final Log log;

	private Map<String, ? extends Object> addlParams;

	// special pseudo-variables
	private AutomationContext automationContext;
	private Source inputXML;
	// optional parameter to log context string such as order ID, task mnemonic
	private String logID = "";

	private Result result;

	/**
	 * XQuery resource constructed from XQuery URL.
	 */
	private Resource scriptResource;

	/**
	 * Flag indicating whether Script wants to complete task.
	 */
	private boolean completeTaskOnExit;

	/**
	 * String representing the name of the exit status that should result from
	 * the completion of this task.
	 */
	private String exitStatus;

	/*
	 * suppressing serial warnings b/c this map could contain unserializable
	 * objects but will only be used within single JVM life of this object (not
	 * a full "pseudo-serialization" problem).
	 */
	@SuppressWarnings("serial")
	private transient Map<Long, WeakReference<Document>> compensationPerspectivesAsMap;

	/**
	 * This is the exception thrown from within a Script. This could be null if
	 * Script did not explicitly throw an exception.
	 */
	private Exception thrown;

	private boolean updateOrder;

	private ScriptResourceProvider scriptResProvider;

	// NOTE: AbstractScriptPluginImplementation is not an Automator, therefore
	// it need not worry about Invocation checks, etc.
	AbstractScriptPluginImplementation(Automator automator,
			ScriptContextInvocation invocationTarget, Log log)
			throws CreateException {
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

	/**
	 * Returns the object to its pre-invocation state so one instance can serve several
	 * invocations; the script resource must be loaded again afterwards.
	 */
	public void reset() {
		if (invocationTarget != null) {
			invocationTarget.reset();
		}
		addlParams = null;
		automationContext = null;
		inputXML = null;
		logID = "";
		// The result is cleared as well, so callers must set a fresh Result for each run.
		setResult(null);
		this.scriptResource = null;
		completeTaskOnExit = false;
		exitStatus = null;
		compensationPerspectivesAsMap = null;
		thrown = null;
		// The update flag returns to the configured default on every reset, so a script's override
		// applies to one run only; the configuration must be set before reset() is called.
		updateOrder = getScriptPluginConfig().isUpdateOrder();
	}

	protected void setInputXML(Source inputXML) {
		this.inputXML = inputXML;
	}

	protected void setAutomationContext(AutomationContext automationContext) {
		this.automationContext = automationContext;
		try {
			// The log prefix is built only for order contexts; for other contexts logID keeps its
			// earlier value, which is "" after a reset.
			if (this.automationContext instanceof OrderContext) {
				StringBuilder sb = new StringBuilder("[");
				sb.append(" order ID=").append(
						((OrderContext) this.automationContext).getOrderId());
				// TaskContext is checked inside the OrderContext branch, so task details are added
				// only to order-scoped prefixes, for example "[ order ID=12 hist. ID=34 task
				// mnemonic=x] ".
				if (this.automationContext instanceof TaskContext) {
					sb.append(" hist. ID=")
							.append(((TaskContext) this.automationContext)
									.getOrderHistoryId())
							.append(" task mnemonic=")
							.append(((TaskContext) this.automationContext)
									.getTaskMnemonic());
				}
				sb.append("] ");
				this.logID = sb.toString();
			}
		} catch (Exception ignore) {
			log.warn(ignore);
		}
	}

	/**
	 * Loads the script resource through the configured
	 * {@link ScriptResourceProvider}.
	 * 
	 * @param context
	 *            the automation context, available to provide context in the
	 *            XQuery.
	 * 
	 * @throws IOException
	 */
	protected void loadScriptResource(AutomationContext context)
			throws IOException {
		// The provider must be set before loading; without it the script cannot be resolved.
		if (getScriptResourceProvider() == null) {
			throw new IllegalStateException(
					"ScriptResourceProvider is not set.");
		}
		scriptResource = getScriptResourceProvider().getScriptResource(this,
				context);
	}

	/**
	 * Set additional parameters to pass to the script.
	 * 
	 * @param addlParams
	 */
	protected void setAddlParams(Map<String, ? extends Object> addlParams) {
		this.addlParams = addlParams;
	}

	/**
	 * Get optional parameters to pass in to Script.
	 * 
	 * @return additional parameters to pass to script.
	 */
	protected final Map<String, ? extends Object> getAddlParams() {
		return addlParams;
	}

	/**
	 * Method which implements common functionality of a script-based automation
	 * plugin. Subclasses may override this method, but should at least consider
	 * the final state of the fields which otherwise define the behavior of this
	 * method.
	 * 
	 * @throws AutomationException
	 */
	protected void runCommonFunctionality() throws AutomationException {

		// Fails fast with IllegalStateException before any logging or transformation when context,
		// input or script resource has not been set.
		checkConfig();
		try {

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder(logID).append("Running transformation.").toString());
			}

			transform();

			// A script that called throwException() ends the run here, so the order is not updated
			// and the task is not completed with the script's exit status.
			if (thrown != null) {
				handleExceptionThrownFromScript(thrown);
				return;
			}

			if (this.updateOrder) {
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder(logID)
							.append("invocationContext.isUpdateOrder()==true; updating order data with results of transformation: [")
							.append(getResult()).append("].").toString());
				}

				// DOM results update the order from their node; stream results
				// update it from their serialized text.
				Result result = getTransformationResult();
				// The overridable getTransformationResult() decides the kind of update; a result
				// that is neither DOM nor stream updates nothing and raises no error.
				if (result instanceof DOMResult) {
					updateOrderData(((DOMResult) result).getNode());
				} else if (result instanceof StreamResult) {
					updateOrderData(getTransformationResultAsString());
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder(logID).append(
							"invocationContext.isUpdateOrder()==false; not updating order data.").toString());
				}
			}

			// The task is completed only when the flag is set and an exit status exists;
			// setExitStatus keeps the two in step, but setCompleteTaskOnExit(true) alone leaves
			// exitStatus null and nothing is completed.
			if (completeTaskOnExit && exitStatus != null) {
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder(logID)
							.append("invocationContext.isCompleteTaskOnExit()==true; completing task with exit status '")
							.append(exitStatus).append("'.").toString());
				}
				completeTask(exitStatus);
			} else {
				if (log.isDebugEnabled()) {

					// An empty exit status is logged as "null" too, so the log does not
					// distinguish between an empty and a missing status.
					String lexitStatus = "null";
					if (exitStatus != null && exitStatus.length() > 0) {
						lexitStatus = exitStatus;
					}

					log.debug(new StringBuilder(logID)
							.append("invocationContext.isCompleteTaskOnExit()==")
							.append(completeTaskOnExit).append(" and exit status set to ").append("'")
							.append(lexitStatus).append("'")
							.append("; not completing task (if applicable).")
							.toString());
				}
			}

		} catch (AutomationException e) {
			// Failures from transform, order update or task completion all arrive here; they are
			// rethrown only when the task cannot be completed with the configured exception
			// status.
			handleAutomationException(e, true);
		}

	}

	/**
	 * Method to return a {@link Result} instance to be used as the script
	 * result. By default, returns result set by caller.
	 */
	protected Result getTransformationResult() {
		return getResult();
	}

	/**
	 * Method to return the transformation result as a string, for logging,
	 * updating order, etc. Defaults to serializing the value of
	 * {@link #getResult()}.
	 */
	protected String getTransformationResultAsString() {
		return getResultAsString(getResult());
	}

	/**
	 * Method to encapsulate the update order method to take advantage of default
	 * exception format. When testing, override this method to check the behavior
	 * of an implementation (re. when/what gets called).
	 * 
	 * @param updateXml
	 *            - String form of update document.
	 * @throws AutomationException
	 */
	protected void updateOrderData(String updateXml) throws AutomationException {
		// Only order contexts can take an update; any other context, including null, is logged as
		// a warning and skipped without an error.
		if (automationContext instanceof OrderContext) {
			OrderContext ctx = (OrderContext) automationContext;

			if (log.isDebugEnabled()) {
				final String logMessage;
				if (ctx instanceof TaskContext) {
					logMessage = new StringBuilder(logID)
							.append("Updating order data for task [order ID=")
							.append(ctx.getOrderId())
							.append(", order history ID=")
							.append(((TaskContext) ctx).getOrderHistoryId())
							.append(", task mnemonic=")
							.append(((TaskContext) ctx).getTaskMnemonic())
							.append("] with XML [").append(updateXml)
							.append("]").toString();
				} else {
					logMessage = new StringBuilder(logID)
							.append("Updating order data for order ID ")
							.append(ctx.getOrderId()).append(" with XML [")
							.append(updateXml).append("]").toString();
				}
				log.debug(logMessage);
			}
			try {
				// OrderUpdateException is logged and rethrown as AutomationException so
				// runCommonFunctionality can apply the exception-status policy.
				ctx.updateOrderData(updateXml);
			} catch (OrderUpdateException e) {
				final String err;
				if (ctx instanceof TaskContext) {
					err = new StringBuilder(
							"Unable to update order data for task [order ID=")
							.append(ctx.getOrderId())
							.append(", order history ID=")
							.append(((TaskContext) ctx).getOrderHistoryId())
							.append(", task mnemonic=")
							.append(((TaskContext) ctx).getTaskMnemonic())
							.append("] with XML [").append(updateXml)
							.append("]").toString();
				} else {
					err = new StringBuilder(
							"Unable to update order data for order ID ")
							.append(ctx.getOrderId()).append(" with XML [")
							.append(updateXml).append("]").toString();
				}
				log.error(new StringBuilder(logID).append(err).toString(), e);
				// throw AutomationException to be caught up in the flow
				throw new AutomationException(err, e);
			}
		} else {
			String theClass = "null";
			if (automationContext != null) {
				theClass = automationContext.getClass().getName();
			}
			log.warn(new StringBuilder(logID)
					.append("Cannot update order data; context is not an instance of OrderContext (class=")
					.append(theClass).append(")").toString());
		}
	}

	/**
	 * Helper method to encapsulate the update order method to take advantage of
	 * default exception format. When testing, we can override this method to
	 * check the behavior of an implementation (re. when/what gets called).
	 * 
	 * @param updateXml
	 *            The order data with changes that have to be persisted
	 * @throws AutomationException
	 * @see {@link OrderContext#updateOrderDataDom(Element)}
	 */
	protected void updateOrderData(final Node updateXml) throws AutomationException {
		if (automationContext instanceof OrderContext) {
			OrderContext ctx = (OrderContext) automationContext;

			// A null node fails with an AutomationException rather than being skipped, unlike a
			// non-order context.
			if (updateXml == null) {
				if (ctx instanceof TaskContext) {
					throw new AutomationException(
							new StringBuilder(
									"Unable to update order data for task [order ID=")
									.append(ctx.getOrderId())
									.append(", order history ID=")
									.append(((TaskContext) ctx).getOrderHistoryId())
									.append(", task mnemonic=")
									.append(((TaskContext) ctx).getTaskMnemonic())
									.append("], update document is null.").toString());
				}
				throw new AutomationException(
						new StringBuilder(
								"Unable to update order data for order ID ")
								.append(ctx.getOrderId())
								.append(", update document is null.").toString());
			}

			if (log.isDebugEnabled()) {
				final String logMessage;
				if (ctx instanceof TaskContext) {
					logMessage = new StringBuilder(logID)
							.append("Updating order data for task [order ID=")
							.append(ctx.getOrderId())
							.append(", order history ID=")
							.append(((TaskContext) ctx).getOrderHistoryId())
							.append(", task mnemonic=")
							.append(((TaskContext) ctx).getTaskMnemonic())
							.append("] with XML [")
							.append(XMLHelper.prettyPrintXML(updateXml))
							.append("]").toString();
				} else {
					logMessage = new StringBuilder(logID).append(
							"Updating order data for order ID ")
							.append(ctx.getOrderId()).append(" with XML [")
							.append(XMLHelper.prettyPrintXML(updateXml))
							.append("]").toString();
				}
				log.debug(logMessage);
			}
			try {

				// A Document is unwrapped to its root element because the order update takes an
				// Element; other node types such as text or fragments are rejected.
				if (updateXml.getNodeType() == Node.DOCUMENT_NODE) {
					Document doc = (Document) updateXml;
					ctx.updateOrderDataDom(doc.getDocumentElement());
				} else if (updateXml.getNodeType() == Node.ELEMENT_NODE) {
					ctx.updateOrderDataDom((Element) updateXml);
				} else {
					throw new AutomationException(new StringBuilder(
							"Unexpected node type[").append(updateXml.getNodeName())
							.append("] for updateXml. Expecting Element or Document.")
							.append(SystemUtils.LINE_SEPARATOR)
							.append(XMLHelper.prettyPrintXML(updateXml, true)).toString());

				}
			} catch (OrderUpdateException e) {
				final String err;
				if (ctx instanceof TaskContext) {
					err = new StringBuilder(
							"Unable to update order data for task [order ID=")
							.append(ctx.getOrderId())
							.append(", order history ID=")
							.append(((TaskContext) ctx).getOrderHistoryId())
							.append(", task mnemonic=")
							.append(((TaskContext) ctx).getTaskMnemonic())
							.append("] with XML [")
							.append(XMLHelper.prettyPrintXML(updateXml))
							.append("]").toString();
				} else {
					err = new StringBuilder(
							"Unable to update order data for order ID ")
							.append(ctx.getOrderId()).append(" with XML [")
							.append(XMLHelper.prettyPrintXML(updateXml))
							.append("]").toString();
				}
				log.error(new StringBuilder(logID).append(err).toString(), e);
				// throw AutomationException to be caught up in the flow
				throw new AutomationException(err, e);
			}
		} else {
			String theClass = "null";
			if (automationContext != null) {
				theClass = automationContext.getClass().getName();
			}
			log.warn(new StringBuilder(logID)
					.append("Cannot update order data; context is not an instance of OrderContext (class=")
					.append(theClass).append(")").toString());
		}
	}

	/**
	 * Completes the task with the supplied exit status. This method is
	 * generally called internally from this class.
	 * 
	 * @see TaskContext#completeTaskOnExit(String)
	 * 
	 * @param exitStatus
	 *            the exit status of this task, which influences flow control.
	 * @throws AutomationException
	 */
	protected void completeTask(String exitStatus) throws AutomationException {
		// Completion needs a TaskContext; for other contexts a warning is logged and the call
		// returns normally.
		if (automationContext instanceof TaskContext) {
			TaskContext ctx = (TaskContext) automationContext;

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder(logID)
						.append("Completing task [order ID=")
						.append(ctx.getOrderId()).append(", order history ID=")
						.append(ctx.getOrderHistoryId())
						.append(", task mnemonic=")
						.append(ctx.getTaskMnemonic())
						.append("] with exit status: ").append(exitStatus)
						.toString());
			}
			try {
				ctx.completeTaskOnExit(exitStatus);
			} catch (AutomationException e) {
				String err = new StringBuilder(
						"Unable to complete task [order ID=")
						.append(ctx.getOrderId()).append(", order history ID=")
						.append(ctx.getOrderHistoryId())
						.append(", task mnemonic=")
						.append(ctx.getTaskMnemonic())
						.append("] with exit status: ").append(exitStatus)
						.toString();
				log.error(new StringBuilder(logID).append(err).toString(), e);

				// rethrow AutomationException
				throw e;
			}
		} else {
			String theClass = "null";
			if (automationContext != null) {
				theClass = automationContext.getClass().getName();
			}
			log.warn(new StringBuilder(logID)
					.append("Cannot update order data; context is not an instance of TaskContext (class=")
					.append(theClass).append(")").toString());

		}
	}

	/**
	 * Completes the plugin on exception. Used when an AutomationException is
	 * caught, since in these cases, order data will not be updated and
	 * exitStatus will remain null.
	 */
	protected boolean completeTaskOnException(AutomationContext context) {
		// Returns true only when the task was completed with the configured exception status;
		// false tells the caller to rethrow.
		if (context instanceof TaskContext) {
			if (getScriptPluginConfig().getExceptionStatus() != null) {
				ExceptionHelper.completeTaskOnException((TaskContext) context,
						getScriptPluginConfig().getExceptionStatus());
				return true;
			}
			log.warn(new StringBuilder(logID)
					.append("Cannot complete plugin on exception; exception status not set.")
					.toString());
			return false;
		}
		String theClass = "null";
		if (context != null) {
			theClass = context.getClass().getName();
		}
		log.warn(new StringBuilder(logID)
				.append("Cannot complete plugin on exception; context is not TaskContext [")
				.append(theClass).append("]").toString());
		return false;
	}

	/**
	 * Helper method to log configuration items relevant to script plugin
	 * implementations. Note, log level is DEBUG.
	 */
	protected void logConfig() {
		if (log.isDebugEnabled()) {

			final String nl = System.getProperty("line.separator");
			StringBuffer b = new StringBuffer();

			b.append(logID).append("plugin configuration:").append(nl); //$NON-NLS-1$

			b.append("\tScript script URL: ").append(getScriptURL()).append(nl);

			// A cache size of zero or less means templates are compiled fresh on every run, so
			// size and timeout are logged only when caching is on.
			boolean cache = getScriptPluginConfig().getCacheSize() > 0;

			b.append(new StringBuilder("\tcache: ").append(cache).append(nl)
					.toString());
			if (cache) {
				b.append("\tcache size: ")
						.append(getScriptPluginConfig().getCacheSize())
						.append(nl);
				b.append("\tcache timeout: ").append(
						getScriptPluginConfig().getCacheTimeout()).append(nl);
			}

			String exceptionStatus = "<not set>"; //$NON-NLS-1$

			if (getScriptPluginConfig().getExceptionStatus() != null) {
				exceptionStatus = getScriptPluginConfig().getExceptionStatus();
			}

			if (automationContext instanceof TaskContext) {
				b.append("\texception status: ").append(exceptionStatus)
						.append(" [").append("active: context=TaskContext")
						.append("]").append(nl);
			} else {
				b.append("\texception status: ").append(exceptionStatus)
						.append(" [")
						.append("ignored: context!=TaskContext").append("]")
						.append(nl);
			}

			if (automationContext instanceof OrderContext) {
				b.append("\tupdate order data: ").append(updateOrder)
						.append(" (may be overridden by Script) [")
						.append("active: context=OrderContext").append("]")
						.append(nl);
			} else {
				b.append("\tupdate order data: ").append(updateOrder)
						.append(" (may be overridden by Script) [")
						.append("ignored: context!=OrderContext").append("]")
						.append(nl);
			}

			log.debug(b.toString());
		}
	}

	/**
	 * Method to retrieve an entry from the automator's configuration. E.g. for
	 * <name, "value">, gets "value".
	 * 
	 * @param name
	 *            the name of the automation parameter to get
	 * @return the parameter value, or null if it cannot be looked up.
	 */
	public String getConfig(String name) {
		String value = null;
		try {
			// The configuration value is cast to String; a lookup failure gives null, while a
			// remote failure is rethrown unchecked.
			value = (String) automator.getConfig(name);
		} catch (NamingException e) {
			log.warn(e.getLocalizedMessage(), e);
		} catch (RemoteException e) {
			throw new RuntimeException(e.getLocalizedMessage(), e);
		}

		return value;
	}

	/**
	 * Check to see if a param value exists for a given parm name.
	 * 
	 * @param name
	 * @return true if param found
	 */
	protected boolean hasConfig(String name) {
		try {
			String value = (String) automator.getConfig(name);
			// Blank values, such as an empty or whitespace-only string, count as absent, the same
			// as a missing name.
			if (!StringUtils.isNotBlank(value)) {
				return false;
			} else {
				return true;
			}

		} catch (NamingException e) {
			// ignored...looks like there's no value again
			return false;
		} catch (RemoteException e) {
			throw new RuntimeException(e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Helper method to get XQuery url from a Script automator. Subclasses can
	 * override this method if required.
	 * 
	 * @return URL of the XQuery script.
	 */
	public URL getScriptURL() {
		// returning null by default unless there's a specific implementation
		// that returns it.
		log.debug(new StringBuilder(logID)
				.append("Legacy getScriptURL() method called.  This implementation always returns null. "
						+ "Subclasses should override this method.").toString());
		// Always null here; callers must handle null unless a subclass returns a URL.
		return null;
	}

	public URL getFileUrl() {

		String fileUrlName = null;
		try {
			// A NamingException means the parameter is not declared under this key, which is
			// expected when the script location comes from another parameter.
			fileUrlName = (String) automator
					.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:fileUrl");
		} catch (NamingException e) {
			log.debug(new StringBuilder(logID)
					.append("Unable to read location of legacy file URL. If the Script was declared in a parameter other than"
							+ " 'fileUrl' this message may be safely ignored. Returning null.")
					.toString());
			return null;
		} catch (RemoteException e) {
			throw new RuntimeException(e.getLocalizedMessage(), e);
		}
		try {
			// A missing or malformed value gives null after logging, so callers see the same
			// result for absent and unparsable entries.
			return URLHelper.createURL(fileUrlName);
		} catch (Exception e) {
			log.error(new StringBuilder(logID)
					.append("Unable to parse 'fileUrl' automation map entry [")
					.append(fileUrlName).append("] into a URL.  Returning null.").toString(), e);
			return null;
		}
	}

	/**
	 * Handle an {@link AutomationException} according to policy. By default,
	 * log, complete task if applicable, otherwise rethrow.
	 * 
	 * @param exception
	 *            the exception
	 * @param printStackTrace
	 *            whether stack trace should be logged or not.
	 */
	protected void handleAutomationException(AutomationException exception,
			boolean printStackTrace) throws AutomationException {

		final String message = new StringBuilder(logID).append("Automation exception thrown while running Script plugin: ")
				.append(exception.getMessage()).append(".").toString();

		// Script-thrown automation exceptions are logged without a stack trace, while failures
		// from the framework flow keep theirs.
		if (printStackTrace) {
			log.error(message, exception);
		} else {
			log.error(message);
		}

		// When the task cannot be completed on exception, the original exception propagates to the
		// caller unchanged.
		if (!completeTaskOnException(this.automationContext)) {
			throw exception;
		}
	}

	/**
	 * Sets whether the plugin implementation should update the order with its
	 * transformation result upon successful script run (default is configured
	 * in the plugin's configuration).
	 * <p/>
	 * Subclasses wishing to set a different way of determining this flag should
	 * do so prior to a call to the <code>runCommonFunctionality()</code> method.
	 * 
	 * @param updateOrder
	 *            whether order should be updated by the plugin implementation.
	 */
	protected void setUpdateOrder(boolean updateOrder) {
		// Overrides the configured default only until the next reset(); it must be called before
		// runCommonFunctionality to have an effect.
		this.updateOrder = updateOrder;
	}

	/**
	 * Returns whether order should be updated upon successful run completion
	 * (default is configured in the plugin implementation's configuration).
	 * 
	 * @return true, if order should be updated.
	 */
	protected boolean isUpdateOrder() {
		return this.updateOrder;
	}

	/**
	 * Set whether the plugin should complete the task on successful completion
	 * of invocation. The task is only completed if an exit status is also set.
	 * <p/>
	 * 
	 * @param completeTaskOnExit
	 *            whether task should be completed
	 */
	protected void setCompleteTaskOnExit(boolean completeTaskOnExit) {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder(
					"setting 'completeTaskOnExit' to: ").append(
					completeTaskOnExit).toString());
		}
		this.completeTaskOnExit = completeTaskOnExit;
	}

	/**
	 * Returns flag indicating whether script has requested that task be
	 * completed upon transformation completion. This may have been set
	 * internally by {@link #setExitStatus(String)} or could have been set by
	 * Script using {@link #setCompleteTaskOnExit(boolean)}.
	 * 
	 * @return true if the task should be completed on exit.
	 */
	protected boolean isCompleteTaskOnExit() {
		return completeTaskOnExit;
	}

	/**
	 * Set the exit status explicitly during the running of Script. By extension
	 * calling this method set setExitStatus with a non-null value can cause the
	 * script to complete the task upon successful completion of running Script.
	 * If exit status is non-null, "CompleteTaskOnExit" is automatically set to
	 * true; if exit status is null, "CompleteTaskOnExit" is automatically set
	 * to false.
	 * <p/>
	 * 
	 * @param exitStatus
	 *            the exit status to set
	 */
	protected void setExitStatus(String exitStatus) {

		// A non-null status turns on completion and null turns it off, so the last call decides
		// both values.
		if (exitStatus != null) {
			setCompleteTaskOnExit(true);
		} else {
			setCompleteTaskOnExit(false);
		}

		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder("setting 'exitStatus' to: ")
					.append(exitStatus).toString());
		}

		this.exitStatus = exitStatus;
	}

	protected String getExitStatus() {
		return this.exitStatus;
	}

	/**
	 * Get the order as DOM Document. This is only valid with orders; not
	 * applicable to other contexts, for which null is returned.
	 * <p/>
	 * 
	 * @return the order as Document
	 */
	protected Document getOrderAsDOM() throws AutomationException {
		// Order contexts only; other contexts log a warning and return null rather than throwing.
		if (automationContext instanceof OrderContext) {
			return ((OrderContext) automationContext).getOrderAsDom();
		}
		String theClass = "null";
		if (automationContext != null) {
			theClass = automationContext.getClass().getName();
		}
		log.warn(new StringBuilder(
				"Cannot return order DOM; automation context is not of type OrderContext [type=")
				.append(theClass).append("]").toString());
		return null;
	}

	/**
	 * Get a specific order perspective for the given order change ID.
	 *
	 * @param  orderChangeId the order change ID associated with the version of
	 *                       the order to return.
	 * @return a Document containing the perspective from the specified change
	 *         ID.
	 */
	protected Document getOrderAsDOM(final long orderChangeId) {
		// Perspectives by change ID need a TaskContext; any other context, including null, logs a
		// warning and yields null.
		if (automationContext instanceof TaskContext == false) {
			String theClass = "null";
			if (automationContext != null) {
				theClass = automationContext.getClass().getName();
			}
			log.warn(new StringBuilder(
					"Cannot return order DOM; automation context is not of type TaskContext [type=")
					.append(theClass).append("]").toString());
			return null;
		}

		// The cache map is created lazily on first use and dropped by reset(), so perspectives
		// never carry over from one invocation to the next.
		if (compensationPerspectivesAsMap == null) {
			compensationPerspectivesAsMap = new HashMap<Long, WeakReference<Document>>();
		}

		WeakReference<Document> result = compensationPerspectivesAsMap
				.get(orderChangeId);

		// A cached perspective may have been reclaimed by the garbage collector since only a weak
		// reference is kept, so a cleared reference is treated like a miss and the order is
		// fetched and parsed again.
		if (result == null || result.get() == null) {
			return getOCMPerspectiveDocument(orderChangeId);
		} else {
			// A deep clone is returned so the script can change its copy without altering the
			// cached perspective shared by later calls for the same change ID.
			return (Document) compensationPerspectivesAsMap.get(orderChangeId)
					.get().cloneNode(true);
		}
	}

	/**
	 * Gets a deep-cloned instance of the order object associated with the
	 * supplied order change ID, adds it to the internal cache, and returns it.
	 * This is the cache population helper method.
	 * 
	 * @param orderChangeId
	 *            the order_change ID associated with the order object to cache.
	 * @return the cloned order document (the clone, not the cached object, is
	 *         returned).
	 */
	private Document getOCMPerspectiveDocument(final long orderChangeId) {
		// Any failure while fetching or parsing is logged and turned into a null return, so
		// callers must handle null rather than an exception.
		String order;
		try {
			order = ((TaskContext) automationContext)
					.getOrder(orderChangeId);
			final Document orderAsDom = XMLHelper.parseText(order,
					true, false, false);
			// The map holds only a weak reference, so the cached document stays only while some
			// other reference keeps it reachable; each caller still gets its own clone.
			compensationPerspectivesAsMap.put(orderChangeId,
					new WeakReference<Document>(orderAsDom));
			return (Document) orderAsDom.cloneNode(true);
		} catch (Exception e) {
			log.error("Unable to parse order data to DOM", e);
			return null;
		}
	}

	/**
	 * If a Script needs to terminate script execution, it can use
	 * invocationContext.throwException() which will cause this method being
	 * called with the specified exception. The first exception thrown this way
	 * is kept and rethrown; later ones are ignored.
	 * <p/>
	 * 
	 * @param e the exception thrown from within Script
	 */
	protected void throwException(Exception e) throws Exception {
		// A null exception is logged as "null" here; when nothing was thrown before, the field
		// stays null and the throw statement then fails with a NullPointerException.
		String errorMessage = "null";
		if (e != null) {
			errorMessage = e.getMessage();
		}
		log.warn(new StringBuilder("Script is explicitly throwing an exception: [").
				append(errorMessage).append("].").toString());

		// once it is set, we do not allow it to be reset; the first exception
		// from Script is the one that is rethrown.
		if (this.thrown == null) {
			this.thrown = e;
		}
		throw this.thrown;
	}

	/**
	 * Returns Correlator for the current automation context.
	 * 
	 * @param context
	 *            the context
	 * @return a Correlator for the automation context.
	 */
	protected Correlator getCorrelator(AutomationContext context) {
		// The automator is cast to AbstractAutomator, so this needs an automator of that type.
		return ((AbstractAutomator) automator).getCorrelator(context);
	}

	/**
	 * Helper method to check required parameters are set. Throws
	 * IllegalStateException if not.
	 * 
	 * @throws IllegalStateException
	 */
	private void checkConfig() {

		String missingParam = null;
		// Checked in this order, so only the first missing item is reported even when several are
		// absent.
		if (automationContext == null) {
			missingParam = "automationContext";
		} else if (inputXML == null) {
			missingParam = "inputXML";
		} else if (scriptResource == null) {
			missingParam = "ScriptResource";
		}

		if (missingParam != null) {
			throw new IllegalStateException(new StringBuilder("'").append(missingParam)
					.append("' must be set before calling transform()").toString());
		}

	}

	private void handleExceptionThrownFromScript(Exception exception)
			throws AutomationException {
		// Script-thrown AutomationExceptions follow the normal exception-status policy; anything
		// else is wrapped and propagates without completing the task.
		if (exception instanceof AutomationException) {
			handleAutomationException((AutomationException) exception, false);
		} else {
			// wrap this exception whatever it is, pass it through.
			throw new AutomationException("Exception thrown from Script.",
					exception);
		}
	}

	/**
	 * Runs the script resource against the input XML, writing into the
	 * configured result.
	 * 
	 * @throws AutomationException
	 */
	public void transform() throws AutomationException {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder(logID)
					.append("Running transformation with XQuery [")
					.append(scriptResource).append("].").toString());
		}

		// The context class namespace is registered before templates are fetched so compiled
		// scripts can resolve calls on the context object.
		getScriptTemplatesFactory().registerContextNamespace(
				automationContext.getClass().getName());
		Templates templates = getTemplatesReference(scriptResource);

		Transformer transformer = null;

		try {
			transformer = templates.newTransformer();

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder(logID)
						.append("Created new Transformer instance for Script resource [")
						.append(scriptResource).append("].").toString());
			}
		} catch (TransformerException e) {
			String err = new StringBuilder("Unable to create Transformer object for Script resource '")
					.append(scriptResource).append("'; reported Script exception location: ")
					.append(e.getLocationAsString()).toString();
			log.error(new StringBuilder(logID).append(err).toString(), e);
			throw new AutomationException(err, e);
		}

		// The parameter names "automator", "log" and "context" are what scripts see; additional
		// parameters are set later and replace these if they share a name.
		if (invocationTarget != null) {
			transformer.setParameter("automator", invocationTarget);
		}
		transformer.setParameter("log", log);
		transformer.setParameter("context", automationContext);

		if (getAddlParams() != null) {
			for (Map.Entry<String, ? extends Object> e : getAddlParams()
					.entrySet()) {
				transformer.setParameter(e.getKey(), e.getValue());
			}
		}

		// Warnings are only logged, while errors and fatal errors are rethrown so the transform
		// fails and becomes an AutomationException.
		ErrorListener elistener = new ErrorListener() {

			public void warning(TransformerException ex)
					throws TransformerException {

				log.warn(new StringBuilder(
						"Transformation Exception while running Script")
						.append(ex.getMessage()).toString());
			}

			public void fatalError(TransformerException ex)
					throws TransformerException {
				throw ex;
			}

			public void error(TransformerException ex)
					throws TransformerException {
				throw ex;
			}
		};
		transformer.setErrorListener(elistener);

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder(logID).append("Transforming input [")
					.append(inputXML).append("].").toString());
		}
		try {
			// The output goes into the caller-supplied Result, which must be set beforehand.
			transformer.transform(inputXML, getResult());
		} catch (TransformerException e) {
			String err = new StringBuilder(
					"Exception thrown while running Script resource [")
					.append(scriptResource).append("]; exception location: ")
					.append(e.getLocationAsString()).toString();
			log.error(new StringBuilder(logID).append(err).toString());
			throw new AutomationException(err, e);
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder(logID)
					.append("Transformation result for Script[")
					.append(scriptResource).append("]: ")
					.append(getResultAsString(result)).toString());
		}
	}

	/**
	 * Common transform result serialization method.
	 */
	private String getResultAsString(Result result) {
		// A DOM result with no node, a stream without a writer, or any other kind of result
		// serializes to "".
		if (result instanceof DOMResult) {
			DOMResult domResult = (DOMResult) result;
			if (domResult.getNode() != null) {
				return XMLHelper.asXML(((DOMResult) result).getNode(), false);
			}
		} else if (result instanceof StreamResult) {
			StringWriter writer = (StringWriter) ((StreamResult) result)
					.getWriter();
			if (writer != null) {
				return writer.getBuffer().toString();
			}
		}
		return "";
	}

	/**
	 * This method tries to retrieve a Templates object based on the supplied
	 * XQuery resource.
	 * 
	 * @param scriptResource
	 * @return the retrieved or newly-constructed Templates object
	 * @throws AutomationException
	 *             if the underlying TemplateFactory should throw a
	 *             TransformerException. If the underlying TemplateCache should
	 *             throw an IOException, then it is wrapped in an
	 *             AutomationException with a description message.
	 */
	private Templates getTemplatesReference(
			Resource scriptResource) throws AutomationException {

		try {
			Templates templates = null;

			// A cache size of zero or less skips caching and compiles the script on every call.
			if (getScriptPluginConfig().getCacheSize() > 0) {
				// The cache is looked up per cartridge ID with the configured size and timeout.
				// The long timeout is narrowed to int, so for example a configured 30000 passes
				// through unchanged.
				TemplateCache cache = TemplateCache.getCache(automationContext
						.getCartridgeId(), getScriptPluginConfig()
						.getCacheSize(), (int) getScriptPluginConfig()
						.getCacheTimeout());

				// Both branches make the same call; the timeout already reached the cache through
				// TemplateCache.getCache, so its sign only decides which branch runs here.
				if (getScriptPluginConfig().getCacheTimeout() > -1) {
					templates = cache.get(scriptResource,
							getScriptTemplatesFactory());
				} else {
					templates = cache.get(scriptResource,
							getScriptTemplatesFactory());
				}
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder(logID)
							.append("Got cached Templates reference for Script resource [")
							.append(scriptResource).append("].").toString());
				}
			} else {
				templates = getScriptTemplatesFactory().newTemplates(scriptResource);
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder(logID)
							.append("Got non-cached Templates reference for XSLT resource [")
							.append(scriptResource).append("].").toString());
				}
			}
			return templates;
		} catch (TransformerException e) {
			String err = new StringBuilder("Unable to create Templates object for XSLT resource '")
					.append(scriptResource).append("'; reported XSLT exception location: ")
					.append(e.getLocationAsString()).toString();
			log.error(new StringBuilder(logID).append(err).toString(), e);
			throw new AutomationException(err, e);
		} catch (IOException e) {
			String err = new StringBuilder("Unable to create Templates object for XSLT resource '")
					.append(scriptResource).append("'; details=")
					.append(e.getMessage()).toString();
			log.error(new StringBuilder(logID).append(err).toString(), e);
			throw new AutomationException(err, e);
		}
	}

	// allow subclasses to access log using this "log" name.
	protected final Log getLog() {
		return this.log;
	}

	public void setScriptResourceProvider(
			ScriptResourceProvider scriptResProvider) {
		this.scriptResProvider = scriptResProvider;
	}

	public ScriptResourceProvider getScriptResourceProvider() {
		return this.scriptResProvider;
	}

	protected abstract ScriptTemplatesFactory getScriptTemplatesFactory();

	public ScriptPluginConfig getScriptPluginConfig() {
		return this.config;
	}

	public void setScriptPluginConfig(ScriptPluginConfig config) {
		this.config = config;
	}

	/**
	 * Set a roll back on the current transaction through the automator.
	 * @throws RemoteException
	 */
	protected void setRollbackOnly() throws RemoteException {
            // Marks the current transaction for rollback through the automator with a fixed reason
            // and exception.
            automator._setRollbackOnly("Script-requested roll-back", new OMSException("Script-requested roll-back"));
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public Result getResult() {
		return result;
	}
}
