/*
 * Runs XSLT scripts by compiling each script resource into standard Templates with a
 * TransformerFactory set up for the system catalog URI resolver. The nested factory offers no Java
 * bindings: its namespace provider is null and its register methods do nothing. Its error listener
 * logs transform warnings and rethrows errors and fatal errors, so a faulty stylesheet stops with
 * an exception.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.plugin.Automator;
import com.brivanex.oms.util.io.Resource;

import java.io.IOException;

import javax.ejb.CreateException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;

public final class XSLTPluginImplementation extends AbstractScriptPluginImplementation {

	/**
	 * Built once in the constructor; every script of this plugin is compiled with the same
	 * TransformerFactory.
	 */
	private final XSLTTemplatesFactory xsltTemplatesFactory;
	
    public XSLTPluginImplementation(Automator automator,
            ScriptContextInvocation invocationTarget, Log log,TransformerFactory factory) throws CreateException {
        super(automator, invocationTarget, log);
        this.xsltTemplatesFactory = new XSLTTemplatesFactory(factory,log);
    }
	
    @Override
    protected ScriptTemplatesFactory getScriptTemplatesFactory() {
        return xsltTemplatesFactory;
    }

    private class XSLTTemplatesFactory implements ScriptTemplatesFactory {
        private final TransformerFactory  factory;
        
        public XSLTTemplatesFactory(TransformerFactory factory,Log log) {
            // A null factory falls back to XMLHelper's; a factory passed in is itself changed by
            // the resolver and listener set below, which also affects any other code using it.
            this.factory = factory == null ?  XMLHelper.getTransformerFactory() : factory;
            this.factory.setURIResolver(CatalogModuleUriResolver.getSystemCatalogUriResolver());
            // warning only logs and lets the work go on; error and fatalError rethrow, so the
            // first real error ends compilation or transformation.
            this.factory.setErrorListener(new ErrorListener() {

                public void warning(TransformerException exception) throws TransformerException {
                    log.warn("Transformation Exception while running Script" + exception.getMessage());
                }

                public void fatalError(TransformerException exception) throws TransformerException {
                    throw exception;
                }

                public void error(TransformerException exception) throws TransformerException {
                    throw exception;
                }
                
            });
        }
        
        public Templates newTemplates(Resource resource) throws TransformerConfigurationException {
            Source source;
            try {
                // An IOException while opening the reader becomes a
                // TransformerConfigurationException, the only checked type this method may throw.
                source = new StreamSource(resource.getReader());
            } catch (IOException e) {
                throw new TransformerConfigurationException(e);
            }
            // setting URI resolver again here to cover the cases when this.factory.getURIResolver != CatalogModuleUriResolver.getSystemCatalogUriResolver()
            factory.setURIResolver(CatalogModuleUriResolver.getSystemCatalogUriResolver());
            // Each call compiles the stylesheet again into new Templates.
            return this.factory.newTemplates(source);
        }
        
        public PluginBindingNamespaceProvider getPluginBindingNamespaceProvider() {
            // Null, since XSLT scripts get no Java binding namespaces; callers must accept a null
            // provider.
            return null;
        }

        public void registerInvocationTargetNamespace(String namespace) {
            // do nothing, XSLT scripts don't support any Java bindings
        }
        
        public void registerContextNamespace(String namespace) {
            // do nothing, XSLT scripts don't support any Java bindings
        }
        
        public void registerOutboundMessageNamespace(String namespace) {
            // do nothing, XSLT scripts don't support any Java bindings
        }
        
    }



}
