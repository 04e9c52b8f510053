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

/**
 * This plugin implementation is intended to simplify the process of developing XSL Transformation Scripts in OMO Automation. It is implemented using JAXP and uses the configured TransformerFactory to obtain the proper transformation resource.
 * 
 *
 */
public final class XSLTPluginImplementation extends AbstractScriptPluginImplementation {

    /** the transformer factory to get the templates instance */
	private final XSLTTemplatesFactory xsltTemplatesFactory;

	/**
	 * Initializes the XSLT plugin instance.
	 *  
	 * @param automator                     the automator requesting this plugin
     * @param invocationTarget              the service model target object to be used as input
     * @param log                           the commons logging instance to be available
     * @param optionalTransformerFactory    any additional transformer factory required to build the templates instance
	 * @throws CreateException              if the plugin cannot be created
	 */
	public XSLTPluginImplementation(final Automator automator, final ScriptContextInvocation invocationTarget, final Log log, final TransformerFactory optionalTransformerFactory) throws CreateException {
		super(automator, invocationTarget, log);
		xsltTemplatesFactory = new XSLTTemplatesFactory(optionalTransformerFactory, log);
	}

	@Override
	protected ScriptTemplatesFactory getScriptTemplatesFactory() {
		return xsltTemplatesFactory;
	}

	/**
	 * The XSL Compiler. This templates factory will return new {@code Templates} instances to the plugin implementation using the given or the system transformer factory.
	 * 
	 *
	 */
	private class XSLTTemplatesFactory implements ScriptTemplatesFactory {

		/** the transformer factory */
		private final TransformerFactory factory;
		
		/**
		 * Creates a new instance of the XSL compiler.
		 * 
		 * @param optionalTransformerFactory
		 *            the optional custom transformer factory
		 * @param log
		 *            the commons logging instance
		 */
		public XSLTTemplatesFactory(TransformerFactory optionalTransformerFactory, final Log log) {
			// A null factory argument falls back to the factory from XMLHelper. The resolver and
			// listener below are set on that instance, so a caller-supplied factory is modified as
			// well.
			this.factory = (optionalTransformerFactory == null) ? XMLHelper.getTransformerFactory() : optionalTransformerFactory;
			this.factory.setURIResolver(CatalogModuleUriResolver.getSystemCatalogUriResolver());
			this.factory.setErrorListener(new ErrorListener() {

				@Override
				public void warning(TransformerException exception) throws TransformerException {
					// Warnings are only logged and processing continues; errors and fatal errors
					// below are rethrown and stop the compile or transform.
					log.warn("Transformation Exception while running Script" + exception.getMessage());
				}

				@Override
				public void fatalError(TransformerException exception) throws TransformerException {
					throw exception;
				}

				@Override
				public void error(TransformerException exception) throws TransformerException {
					throw exception;
				}
				
			});
		}

		@Override
		public Templates newTemplates(final Resource resource) throws TransformerConfigurationException {
			Source source = null;
			try {
				// The reader is opened here; an IOException is reported as a configuration error,
				// as newTemplates declares.
				source = new StreamSource(resource.getReader());
			} catch (IOException e) {
				throw new TransformerConfigurationException(e);
			}
			// setup catalog resolver
			factory.setURIResolver(CatalogModuleUriResolver.getSystemCatalogUriResolver());
			// obtain new templates
			return factory.newTemplates(source);
		}

		/**
		 * Returning null makes the plugin base class skip namespace bindings; the register methods
		 * below ignore their input for the same reason.
		 */
		@Override
		public PluginBindingNamespaceProvider getPluginBindingNamespaceProvider() {
			// bindings are not supported by XSL templates
			return null;
		}
		
		@Override
		public void registerInvocationTargetNamespace(String namespace) {
			// bindings are not supported by XSL templates
		} 

		@Override
		public void registerContextNamespace(String namespace) {
			// bindings are not supported by XSL templates
		} 

		@Override
		public void registerOutboundMessageNamespace(String namespace) {
			// bindings are not supported by XSL templates
		}
	}

}
