package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.plugin.Automator;
import com.brivanex.oms.util.io.Resource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.rule.impl.BaseXMLRuleContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This plugin implementation is intended to simplify the process of developing XQuery Java plugins in OMO Automation. It is implemented using Saxon.
 *
 */
public final class XQueryPluginImplementation extends AbstractScriptPluginImplementation {

	/** Commons logging */
	private static final Log LOG = LogFactory.getLog(XQueryPluginImplementation.class);
	
	/** The namespace prefix reserved for binding with the outbound message instance. */
	private static final String XQUERY_JAVA_BINDING_OUTBOUND_MESSAGE_NAMESPACE_PREFIX = "outboundMessage";
	
	/** The namespace prefix reserved for binding with the automator instance. */
	private static final String XQUERY_JAVA_BINDING_AUTOMATOR_NAMESPACE_PREFIX = "automator";
	
	/** The namespace prefix reserved for binding with the automator context instance. */
	private static final String XQUERY_JAVA_BINDING_CONTEXT_NAMESPACE_PREFIX = "context";

	/** The namespace prefix reserved for binding with the commons logging instance. */
	private static final String XQUERY_JAVA_BINDING_LOG_NAMESPACE_PREFIX = "log";

	/** The namespace reserved for commons logging */
	private static final String XQUERY_JAVA_BINDING_LOG_NAMESPACE = "java:" + Log.class.getName();

	/** The view rule context shared between transformations */
	private final BaseXMLRuleContext viewRuleContext = new BaseXMLRuleContext();

	/** The resource templates factory */
	private final XQueryScriptTemplatesFactory xQueryScriptTemplatesFactory;

	/**
	 * Initializes the XQuery plugin instance.
	 * 
	 * @param automator
	 *            the automator requesting this plugin
	 * @param invocationTarget
	 *            the service model target object to be used as input
	 * @param log
	 *            the commons logging instance to be available
	 * @throws CreateException
	 *             if the plugin cannot be created
	 */
	public XQueryPluginImplementation(final Automator automator, final ScriptContextInvocation invocationTarget, final Log log) throws CreateException {
		super(automator, invocationTarget, log);
		xQueryScriptTemplatesFactory = new XQueryScriptTemplatesFactory();
		// The invocation target's runtime class name becomes the namespace behind the "automator"
		// prefix; the provider later prepends "java:" to it.
		xQueryScriptTemplatesFactory.registerInvocationTargetNamespace(invocationTarget.getClass().getName());
	}

	@Override
	protected ScriptTemplatesFactory getScriptTemplatesFactory() {
		return xQueryScriptTemplatesFactory;
	}
	
	
	/**
	 * The factory for the XQuery resource.
	 * 
	 */
	private final class XQueryScriptTemplatesFactory implements ScriptTemplatesFactory {

		/** The actual automator namespace */
		private String automatorNamespace = null;
		
		/** the automator context namespace if available */
		private String contextNamespace = null;
		
		/** the automator outbound message namespace if available */
		private String outboundMessageNamespace = null;
		
		@Override
		public Templates newTemplates(final Resource resource) throws TransformerConfigurationException {
			// A new provider is handed over on every call, and it reads the registered fields when
			// asked, so namespaces registered after this call still show up in the transformer's
			// map.
			return new XQueryTemplates(resource, getPluginBindingNamespaceProvider());
		}

		@Override
		public void registerInvocationTargetNamespace(String namespace) {
			this.automatorNamespace = namespace;
		}

		@Override
		public void registerContextNamespace(String namespace) {
			this.contextNamespace = namespace;
		}

		@Override
		public void registerOutboundMessageNamespace(String namespace) {
			this.outboundMessageNamespace = namespace;
		}

		@Override
		public PluginBindingNamespaceProvider getPluginBindingNamespaceProvider() {
			return new PluginBindingNamespaceProvider() {

				@Override
				public String getInvocationTargetNamespace() {
					// An empty or null registration yields null, and getNamespaceMap then leaves
					// the "automator" prefix out of the map instead of binding it to a bare
					// "java:".
					return (automatorNamespace == null || automatorNamespace.length() == 0) ? null: "java:" + automatorNamespace;
				}
				
				@Override
				public String getContextNamespace() {
					// Same rule as the invocation target: only a non-empty context class name is
					// bound, as "java:" plus the name.
					return (contextNamespace == null || contextNamespace.length() == 0) ? null: "java:" + contextNamespace;
				}
				
				@Override
				public String getOutboundMessageNamespace() {
					// Same rule again for the outbound message prefix.
					return (outboundMessageNamespace == null || outboundMessageNamespace.length() == 0) ? null: "java:" + outboundMessageNamespace;
				}
			};
		};
	}
	
	
	/**
	 * The Transformer resource factory. New transformers will be created by the plugin implementation to host the various stylesheet parameters.
	 * 
	 */
	private final class XQueryTemplates implements Templates {
		
		/** The resource */
		private final Resource resource;
		
		/** The namespace map provider */
		private final PluginBindingNamespaceProvider namespaceProvider;
		
		/** Creates the templates for the given resource and namespace provider */
		public XQueryTemplates(final Resource resource, final PluginBindingNamespaceProvider namespaceProvider) throws TransformerConfigurationException {
			this.resource = resource;
			this.namespaceProvider = namespaceProvider;
		}
		
		@Override
		public Properties getOutputProperties() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Transformer newTransformer() throws TransformerConfigurationException {
			try {
				// Each transformer gets a freshly built namespace map, so a change registered on
				// the factory takes effect for the next transformer without touching existing
				// ones.
				return new XQueryTransformer(resource, getNamespaceMap(namespaceProvider));
			} catch (XPathException e) {
				
				// The resolved location is only used to enrich the error message, so any failure
				// to resolve it is swallowed and the message shows null instead.
				String actualLocation = null; 
				
				try {
					actualLocation = CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUri(Objects.toString(getScriptURL()));
				} catch (Exception ex) {
					// ignore
				}
				
				// map to runtime exception and include actual location
				throw new RuntimeException(e.getMessage() + ". File[" + getScriptURL() + " (actual location resolved to [" + actualLocation + "]", e);
			}
		}
		
	}

	/**
	 * The Transformer demanded by the JAXP API. This implementation is able to run XQuery code using Saxon.
	 * 
	 */
	private final class XQueryTransformer extends Transformer {

		/** The XQuery resource */
		private final Resource xqueryResource;

		/** The stylesheet parameters */
		private final Map<String, Object> parameters = new HashMap<String, Object>(4);
		
		/** The error listener of this transformer */
		private ErrorListener errorListener;
		
		/** The namespace map */
		private final Map<String, Object> namespaceMap;
		
		/**
		 * Creates the transformer for the given {@code Resource}.
		 * 
		 * @param xqueryResource
		 *            the xQuery code handle
		 * @param namespaceMap
		 *            the namespace bindings to use
		 */
		protected XQueryTransformer(final Resource xqueryResource, final Map<String, Object> namespaceMap) {
			this.xqueryResource = xqueryResource;
			this.namespaceMap = namespaceMap;
			// include the shared view rule context parameter
			parameters.put("vf:viewRuleContext", viewRuleContext);
		}

		@Override
		public void transform(final Source source, final Result result) throws TransformerException {
			try {
				// The query is read from the resource URI on each transform, with the namespace
				// map and current parameters; an IOException is rethrown as the
				// TransformerException the JAXP contract allows.
				XQueryHelper.transform(xqueryResource.getUri(), namespaceMap, parameters, source, result);
			} catch (IOException e) {
				throw new TransformerException(e);
			}
		}

		@Override
		public void setParameter(final String name, final Object value) {
			parameters.put(name, value);
		}

		@Override
		public void clearParameters() {
			parameters.clear();
		}

		@Override
		public ErrorListener getErrorListener() {
			return errorListener;
		}

		@Override
		public Object getParameter(String name) {
			return parameters.get(name);
		}

		@Override
		public URIResolver getURIResolver() {
			// Always returns the system catalog resolver; setURIResolver refuses to replace it.
			return CatalogModuleUriResolver.getSystemCatalogUriResolver();
		}

		@Override
		public void setErrorListener(ErrorListener listener) {
			this.errorListener = listener;
		}

		@Override
		public void setURIResolver(URIResolver resolver) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Properties getOutputProperties() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getOutputProperty(String name) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setOutputProperties(Properties properties) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setOutputProperty(String name, String value) {
			throw new UnsupportedOperationException();
		}

	}
	
	/**
	 * An utility method that prepares the namespace map for the given meta-model namespace bindings.
	 * 
	 * @param namespaceProvider
	 *            the namespace bindings provider instance
	 * 
	 * @return the initialized namespace map
	 * 
	 * @throws XPathException
	 *             on configuration errors while preparing the namespace map
	 * 
	 */
	protected final Map<String, Object> getNamespaceMap(final PluginBindingNamespaceProvider namespaceProvider) throws XPathException {
		// The "log" prefix is always bound, even with a null provider, so scripts can always call
		// the commons logging API. With every provider namespace present the map holds four
		// entries, matching the initial capacity.
		Map<String, Object> namespaceMap = new HashMap<String, Object>(4);
		// create commons logging namespace map
		namespaceMap.put(XQUERY_JAVA_BINDING_LOG_NAMESPACE_PREFIX, XQUERY_JAVA_BINDING_LOG_NAMESPACE);
		// A null provider leaves only the logging binding in the map.
		if (namespaceProvider != null) {
			// check for automator instance binding namespace
			if (namespaceProvider.getInvocationTargetNamespace() != null && namespaceProvider.getInvocationTargetNamespace().length() > 0) {
				namespaceMap.put(XQUERY_JAVA_BINDING_AUTOMATOR_NAMESPACE_PREFIX, namespaceProvider.getInvocationTargetNamespace());
			}
			// check for any context namespaces to include
			if (namespaceProvider.getContextNamespace() != null && namespaceProvider.getContextNamespace().length() > 0) {
				namespaceMap.put(XQUERY_JAVA_BINDING_CONTEXT_NAMESPACE_PREFIX, namespaceProvider.getContextNamespace());
			}
			// check for any outbound message namespaces to include
			if (namespaceProvider.getOutboundMessageNamespace() != null && namespaceProvider.getOutboundMessageNamespace().length() > 0) {
				namespaceMap.put(XQUERY_JAVA_BINDING_OUTBOUND_MESSAGE_NAMESPACE_PREFIX, namespaceProvider.getOutboundMessageNamespace());
			}
		}
		return namespaceMap;
	}
	
}
