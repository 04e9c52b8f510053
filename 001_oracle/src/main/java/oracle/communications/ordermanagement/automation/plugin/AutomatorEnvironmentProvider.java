package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.security.Controller;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

/**
 * An instance of AutomatorEnvironmentProvider constructed by an automator is used
 * to provide various services to the automator, such as the
 * {@linkplain #getNamingContext() JNDI Naming Context}.
 */
public interface AutomatorEnvironmentProvider {

    /**
     * Get the InitialContext.
     * @return an instance of a JNDI InitialContext.
     */
    InitialContext getNamingContext() throws NamingException;

    /**
     * Get an environment context provided by a naming resource in a naming context.
     * @param namingContext the naming context to use.
     */
    Context getEnvironmentContext(InitialContext namingContext) throws NamingException;

    /**
     * Get the security controller of the OMS application.
     * @return a security controller.
     */
    Controller getController() throws AutomationException;
    
    /**
     * Get an instance of a DocumentBuilder to parse XML input streams.
     * @return an instance of DocumentBuilder.
     * @throws javax.xml.parsers.ParserConfigurationException
     */
    DocumentBuilder getDocumentBuilder() throws ParserConfigurationException;
    
    /**
     * Get the ClassLoader to be used with setting the context class loader.
     * @return the class loader to be used when setting the context class loader.
     * @see Thread#setContextClassLoader(java.lang.ClassLoader)
     */
    java.lang.ClassLoader getContextClassLoader();    

}
