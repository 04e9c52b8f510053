/*
 * Runs XQuery scripts through the standard Templates and Transformer contract, so the base script
 * plugin can treat them like any other transform. The nested factory keeps the Java binding class
 * names registered for the automator, context and outbound message. Each newTemplates call wraps a
 * script resource with a namespace provider over those names. Each newTransformer call turns that
 * provider into a prefix-to-"java:" namespace map through getNamespaceMap. The transformer then
 * passes the script URI, map, parameters, input and result to XQueryHelper, with the plugin's
 * single view rule context always among the parameters.
 */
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

public final class XQueryPluginImplementation extends AbstractScriptPluginImplementation {

    /**
     * The logger for this class.
     */
    private final static Log LOG = LogFactory.getLog(XQueryPluginImplementation.class);
    
    /**
     * Prefixes by which scripts reach Java bindings; getNamespaceMap maps each to "java:" plus the
     * registered class name.
     */
    private static final String XQUERY_JAVA_BINDING_OUTBOUND_MESSAGE_NAMESPACE_PREFIX = "outboundMessage";    
    private static final String XQUERY_JAVA_BINDING_AUTOMATOR_NAMESPACE_PREFIX        = "automator";
    private static final String XQUERY_JAVA_BINDING_CONTEXT_NAMESPACE_PREFIX          = "context";
    
    private static final String XQUERY_JAVA_BINDING_LOG_NAMESPACE_PREFIX = "log";
    /**
     * Always placed in the namespace map, so every script can call the log class under the "log"
     * prefix whatever else is registered.
     */
    private static final String XQUERY_JAVA_BINDING_LOG_NAMESPACE = 
        new StringBuilder("java:").append(Log.class.getName()).toString();
    
    /**
     * View rule context passed to every XQuery transformation as the
     * <code>vf:viewRuleContext</code> parameter.
     */
    private final BaseXMLRuleContext viewRuleContext = new BaseXMLRuleContext();
    /**
     * One factory per plugin, so the namespaces it holds are shared by every template it creates.
     */
    private final XQueryScriptTemplatesFactory xQueryScriptTemplatesFactory = new XQueryScriptTemplatesFactory();
    
    public XQueryPluginImplementation(Automator automator,
            ScriptContextInvocation invocationTarget, Log log) throws CreateException {
        super(automator, invocationTarget, log);
        // The concrete class of the invocation target becomes the automator binding; with a
        // ScriptReceiverContextInvocationImpl target the "automator" prefix maps to "java:" plus
        // that class's full name.
        xQueryScriptTemplatesFactory.registerInvocationTargetNamespace(invocationTarget.getClass().getName());
    }
    
    @Override
    protected ScriptTemplatesFactory getScriptTemplatesFactory() {
        return xQueryScriptTemplatesFactory;
    }
    
    /**
     * Holds only the resource and provider; no script is compiled here, and each newTransformer
     * call builds a fresh transformer.
     */
    private final class XQueryTemplates implements Templates {

        private final Resource resource;
        private final PluginBindingNamespaceProvider namespaceProvider;
        
        public XQueryTemplates(Resource resource, PluginBindingNamespaceProvider namespaceProvider) throws TransformerConfigurationException {
            this.resource = resource;
            this.namespaceProvider = namespaceProvider;
        }

        public Properties getOutputProperties() {
            throw new UnsupportedOperationException();
        }

        public Transformer newTransformer() throws TransformerConfigurationException {
            try {
                // The namespace map is built at this point, and the provider reads the factory
                // fields on each call, so a namespace registered after newTemplates but before
                // newTransformer is still included.
                return new XQueryTransformer(resource,getNamespaceMap(namespaceProvider));
            } catch (XPathException e) {
                // The script URL is resolved through the system catalog only to report where the
                // file really came from; if that fails the exception is swallowed and the location
                // reads null.
                String actualLocation = null;
                try {
                    actualLocation = CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUri(Objects.toString(getScriptURL()));
                } catch (Exception ex) {
                    ;
                }
                // The XPathException is wrapped unchecked, kept as cause, with the script URL and
                // resolved location appended to its message.
                throw new RuntimeException(e.getMessage() + ". File[" + getScriptURL() + " (actual location resolved to [" + actualLocation + "]", e);
            }
        }

    }
    
    private final class XQueryScriptTemplatesFactory implements ScriptTemplatesFactory {

        /**
         * Each stays null until registered; a null or empty value keeps that prefix out of the
         * namespace map.
         */
        private String automatorNamespace       = null;
        private String contextNamespace         = null;
        private String outboundMessageNamespace = null;
        
        public Templates newTemplates(Resource resource)
                throws TransformerConfigurationException {
            // A new provider is made per call, but it reads this factory's fields live instead of
            // copying them.
            return new XQueryTemplates(resource,getPluginBindingNamespaceProvider());
        }
        
        public void registerInvocationTargetNamespace(String namespace) {
            automatorNamespace = namespace;
        }
        
        public void registerContextNamespace(String namespace) {
            contextNamespace = namespace;
        }
        
        public void registerOutboundMessageNamespace(String namespace) {
            outboundMessageNamespace = namespace;
        }
                        
        public PluginBindingNamespaceProvider getPluginBindingNamespaceProvider() {
            return new PluginBindingNamespaceProvider() {
                public String getInvocationTargetNamespace() {
                    // Returns "java:" plus the registered name, or null when nothing or "" was
                    // registered; e.g. "a.b.Foo" gives "java:a.b.Foo". The two getters below
                    // follow the same rule.
                    return (XQueryScriptTemplatesFactory.this.automatorNamespace != null &&
                            XQueryScriptTemplatesFactory.this.automatorNamespace.length() != 0) ?  
                            new StringBuilder("java:")
                                .append(XQueryScriptTemplatesFactory.this.automatorNamespace).toString() : 
                                    null;
                }
                
                public String getContextNamespace() {
                    return (XQueryScriptTemplatesFactory.this.contextNamespace != null &&
                            XQueryScriptTemplatesFactory.this.contextNamespace.length() != 0) ?  
                            new StringBuilder("java:")
                                .append(XQueryScriptTemplatesFactory.this.contextNamespace).toString() : 
                                    null;
                }
                
                public String getOutboundMessageNamespace() {
                    return (XQueryScriptTemplatesFactory.this.outboundMessageNamespace != null &&
                            XQueryScriptTemplatesFactory.this.outboundMessageNamespace.length() != 0) ?  
                            new StringBuilder("java:")
                                .append(XQueryScriptTemplatesFactory.this.outboundMessageNamespace).toString() : 
                                    null;
                }};
        }
    
    }
    
    private final class XQueryTransformer extends Transformer {

        private final Resource                  xqueryResource;
        /**
         * Parameters belong to this transformer only; each newTransformer call starts a new map.
         */
        private final Map<String, Object>       parameters = new HashMap<String, Object>(4);
        private       ErrorListener             errorListener;
        
        private final Map<String, Object>       namespaceMap;
        
        protected XQueryTransformer(Resource xqueryResource,Map<String, Object> namespaceMap) {
            this.xqueryResource = xqueryResource;
            this.namespaceMap = namespaceMap;
            // Seeded so every script sees the plugin's view rule context as vf:viewRuleContext;
            // clearParameters removes this entry too.
            this.parameters.put("vf:viewRuleContext",viewRuleContext);
        }

        public void transform(Source source, Result result) throws TransformerException {
            try {
                // Only the script URI is passed, so XQueryHelper loads the script itself; an
                // IOException from that is rethrown as a TransformerException.
                XQueryHelper.transform(xqueryResource.getUri(),
                        namespaceMap, parameters, source, result);
            } catch (IOException e) {
                throw new TransformerException(e);
            }
        }
        
        public void setParameter(String name, Object value) {
            this.parameters.put(name, value);
        }

        public void clearParameters() {
            this.parameters.clear();
        }

        /**
         * The listener is only stored and returned; transform does not pass it to XQueryHelper.
         */
        public ErrorListener getErrorListener() {
            return this.errorListener;
        }

        public Object getParameter(String name) {
            return this.parameters.get(name);
        }

        /**
         * Always the system catalog resolver; setURIResolver refuses any other, so the resolver
         * cannot be switched per transformer.
         */
        public URIResolver getURIResolver() {
            return CatalogModuleUriResolver.getSystemCatalogUriResolver();
        }

        public void setErrorListener(ErrorListener listener) {
            this.errorListener = listener;
        }

        public void setURIResolver(URIResolver resolver) {
            throw new UnsupportedOperationException();
        }

        /**
         * Output properties are not supported, so a caller that tries to read or set serialization
         * options gets UnsupportedOperationException.
         */
        public Properties getOutputProperties() {
            throw new UnsupportedOperationException();
        }

        public String getOutputProperty(String name) {
            throw new UnsupportedOperationException();
        }

        public void setOutputProperties(Properties properties) {
            throw new UnsupportedOperationException();
        }

        public void setOutputProperty(String name, String value) {
            throw new UnsupportedOperationException();
        }
        
    }

    
    /*----- XQUERY TEMPLATE PROCESSING --------------*/
    
    protected final Map<String, Object> getNamespaceMap(
            PluginBindingNamespaceProvider namespaceProvider
            ) throws XPathException {
        // "log" is always mapped; the other prefixes only when the provider is non-null and gives
        // a non-empty value. Example: automator registered, context and outbound message not,
        // gives {log, automator}; a null provider gives {log} only.
        Map<String, Object> namespaceMap = new HashMap<String, Object>(4);
        namespaceMap.put(XQUERY_JAVA_BINDING_LOG_NAMESPACE_PREFIX, 
                XQUERY_JAVA_BINDING_LOG_NAMESPACE);
        if (namespaceProvider != null) {
            if (namespaceProvider.getInvocationTargetNamespace() != null &&
                namespaceProvider.getInvocationTargetNamespace().length() > 0) {
                namespaceMap.put(XQUERY_JAVA_BINDING_AUTOMATOR_NAMESPACE_PREFIX, 
                        namespaceProvider.getInvocationTargetNamespace());
            }
            if (namespaceProvider.getContextNamespace() != null &&
                namespaceProvider.getContextNamespace().length() > 0) {
                namespaceMap.put(XQUERY_JAVA_BINDING_CONTEXT_NAMESPACE_PREFIX, 
                        namespaceProvider.getContextNamespace());
            }
            if (namespaceProvider.getOutboundMessageNamespace() != null &&
                namespaceProvider.getOutboundMessageNamespace().length() > 0) {
                namespaceMap.put(XQUERY_JAVA_BINDING_OUTBOUND_MESSAGE_NAMESPACE_PREFIX, 
                        namespaceProvider.getOutboundMessageNamespace());
            }
        }
        return namespaceMap;
    }
    
}
