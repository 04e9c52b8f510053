/*
 * Builds an EJB 3.1 ejb-jar deployment descriptor as a DOM tree for automation plugins, and
 * declares the deployment operations that a server-specific subclass carries out. The DOM starts
 * from a header with empty enterprise-beans and assembly-descriptor elements. A subclass must set
 * ejbJarDoc, enterpriseBeansNode and assemblyDescNode before any builder runs, because every
 * builder creates nodes through ejbJarDoc and attaches them to those two nodes. pluginBeanBuilder
 * adds a stateless session bean and messageDrivenBeanBuilder adds its dispatcher MDB. Each writes
 * env-entries, an ejb-ref and a resource-ref, and, when a run-as principal is given, a security
 * identity whose role is recorded in roleList.
 */
package oracle.communications.ordermanagement.automation.deploy;

import com.brivanex.oms.OMSException;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.TargetException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Ear;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class PluginDdBuilderNDeployer {
    /**
     * Every builder creates its nodes in this document; it stays null until a subclass assigns it,
     * and getEjbJarDocument refuses access before then.
     */
    protected Document ejbJarDoc = null;
    protected List<AutomatorInfo> infoArray;
    /**
     * The enterprise-beans element; each builder call appends exactly one session or
     * message-driven element here.
     */
    protected Node enterpriseBeansNode = null;
    /**
     * The assembly-descriptor element; it receives method-permission and container-transaction
     * entries, with the permissions kept ahead of the transactions.
     */
    protected Node assemblyDescNode = null;
    /**
     * Maps each executor role name, such as "OrderBean-exec-role", to its run-as principal. As a
     * Hashtable, a repeated role replaces the earlier principal.
     */
    protected Hashtable<String,String> roleList = new Hashtable<String,String>();
    
    protected String runAs = null;
    protected String jndiRoot = null;
    protected String pluginJndiName = null;
    /**
     * Passed to the entity resolver in createXMLDoc; call setSdkpath before a document is created,
     * or the resolver receives null.
     */
    protected String sdkPath = null;

    private PluginAssembleInfo pluginInfo;

    protected final static String OMS_JNDI_ROOT = "mslv/oms/oms1";
    protected final static String AUTOMATION_PLUGIN_ROOT = "/automation/plugin/";
        
    private static Log LOG = LogFactory.getLog(PluginDdBuilderNDeployer.class);
    
 // ejb-jar.xml document header template
    protected static final String EJB_DD_HEADER = 
        "<?xml version='1.0' encoding='UTF-8'?>" + SystemUtils.LINE_SEPARATOR + 
        "<ejb-jar xmlns='http://java.sun.com/xml/ns/javaee' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'" + SystemUtils.LINE_SEPARATOR + 
        "     xsi:schemaLocation='http://java.sun.com/xml/ns/javaee http://java.sun.com/xml/ns/javaee/ejb-jar_3_1.xsd' version='3.1'>" + SystemUtils.LINE_SEPARATOR + 
        "     <enterprise-beans/>" + SystemUtils.LINE_SEPARATOR + 
        "     <assembly-descriptor/>" + SystemUtils.LINE_SEPARATOR +
        "</ejb-jar>";
    
    /**
     * Both factory overloads construct the WebLogic subclass whatever the input; this one takes
     * the automator list directly.
     */
    public static PluginDdBuilderNDeployer newInstance(List<AutomatorInfo> infoList) throws OMSException {
    	return new PluginDdBuilderNDeployerWebLogic(infoList);
    }
    
    public static PluginDdBuilderNDeployer newInstance(AutomatorInfoArray info) throws OMSException {
    	return new PluginDdBuilderNDeployerWebLogic(info);
    }
    
    /**
     * Fails with Ant's BuildException when no document has been built yet, so callers never
     * receive null.
     */
    public Document getEjbJarDocument() {
        if(ejbJarDoc == null) {
            throw new BuildException("ejb-jar document is not available");
        }
        return ejbJarDoc;
    }
    
    public abstract Document getJ2EEImplEjbJarDocument();

    
    public abstract String getJ2EEImplEjbJarDocName();
    
    public abstract void execute();
    
    /**
     * Appends one stateless, container-managed session bean for the plugin, with fixed
     * AutomatorHome/Automator interfaces and the plugin class from autoInfo. It also adds the
     * bean's permission and Required transaction to the assembly descriptor. Children go in schema
     * order: identity elements, env-entries, ejb-ref, resource-ref, then security-identity.
     */
    protected void pluginBeanBuilder(AutomatorInfo autoInfo) {
        Element sessionNode = ejbJarDoc.createElement("session");
        enterpriseBeansNode.appendChild(sessionNode);
        
        String ejbName = autoInfo.getEJBName();
        
        LOG.info("Add the environment variables for plugin EJB : " + ejbName);       
        
        Node tempNode = XMLHelper.createElement(ejbJarDoc, "ejb-name", ejbName); 
        sessionNode.appendChild(tempNode);          
            
        tempNode = XMLHelper.createElement(ejbJarDoc, "home", "com.brivanex.oms.automation.plugin.AutomatorHome");  
        sessionNode.appendChild(tempNode);
            
        tempNode = XMLHelper.createElement(ejbJarDoc, "remote", "com.brivanex.oms.automation.plugin.Automator");  
        sessionNode.appendChild(tempNode);        
        
        tempNode = XMLHelper.createElement(ejbJarDoc, "ejb-class", autoInfo.getPluginClassName());  
        sessionNode.appendChild(tempNode);  
        
        tempNode = XMLHelper.createElement(ejbJarDoc, "session-type", "Stateless");
        sessionNode.appendChild(tempNode);

        tempNode = XMLHelper.createElement(ejbJarDoc, "transaction-type", "Container");
        sessionNode.appendChild(tempNode);
       
        // runAs and pluginJndiName are written ahead of the plugin's own properties, so a plugin
        // property with either name produces a second entry rather than replacing it.
        Element envEntryElement = createEnvEntryElement("runAs", autoInfo.getRunAs());
        sessionNode.appendChild(envEntryElement);
        
        envEntryElement = createEnvEntryElement("pluginJndiName", autoInfo.getPluginJndiName());
        sessionNode.appendChild(envEntryElement);
                
        // propertyNames also yields names from the Properties defaults, in hash-table order rather
        // than load order, so env-entry order is not stable across property sets.
        Properties prop = autoInfo.getPluginProperties();
        if(!prop.isEmpty()) {
            for(Enumeration<?> e = prop.propertyNames(); e.hasMoreElements();) {   
                String name = (String)e.nextElement();   
                String value = prop.getProperty(name);
                envEntryElement = createEnvEntryElement(name, value);
                sessionNode.appendChild(envEntryElement);
            }
        }
        
        // Create ejb-ref element
        createEJBRefElements(sessionNode, autoInfo);

        // create resource-ref element
        sessionNode.appendChild(createResourceRefElement());

        // The role mapping and security identity are added only with a run-as principal. The role
        // name, e.g. "OrderBean" giving "OrderBean-exec-role", comes from the same helper that
        // createSecurityIdentityElement uses, so the map and the descriptor agree.
        if (autoInfo.getRunAs() != null) {
            addRole(getEjbExecRole(ejbName), autoInfo.getRunAs());
            sessionNode.appendChild(createSecurityIdentityElement(ejbName));
        }

        // Every plugin bean gets Required transactions on all remote methods and access only for
        // oms-automation-role. The method permission goes ahead of any container transaction.
        Node firstTrans = assemblyDescNode.getFirstChild();
        // Walks to the first container-transaction child. When there is none, firstTrans ends as
        // null and DOM insertBefore appends at the end, so a first bean's permission still lands
        // before the transaction appended next.
        while (firstTrans != null && !"container-transaction".equals(firstTrans.getNodeName())) {
            firstTrans = firstTrans.getNextSibling();
        }
        assemblyDescNode.insertBefore(createMethodPermission(autoInfo), firstTrans);
        assemblyDescNode.appendChild(createContainerTrasactionElement(ejbName));
    }
    
    /**
     * Grants oms-automation-role access to every method ("*") of the named bean; with no
     * method-intf element, the permission covers all of the bean's interfaces.
     */
    protected Element createMethodPermission(AutomatorInfo automatorInfo) {
        String ejbName = automatorInfo.getEJBName();
        String roleName = "oms-automation-role";
        Element methodPermissionElement = ejbJarDoc.createElement("method-permission");       
        Element roleElement = XMLHelper.createElement(ejbJarDoc, "role-name", "oms-automation-role");
        Element methodElement = ejbJarDoc.createElement("method");
        methodPermissionElement.appendChild(roleElement);
        methodPermissionElement.appendChild(methodElement);      
        //Create method element 
        Element ejbNameElement = XMLHelper.createElement(ejbJarDoc, "ejb-name", ejbName);
        Element methodName = XMLHelper.createElement(ejbJarDoc, "method-name", "*");
        methodElement.appendChild(ejbNameElement);
        methodElement.appendChild(methodName);        
        return methodPermissionElement;
    }
    
    /**
     * Wraps one name/value pair as a String-typed env-entry, with name, type and value children in
     * schema order; the session and message-driven builders both use it.
     */
    protected Element createEnvEntryElement(String name, String value) {
        Element envEntry = ejbJarDoc.createElement("env-entry");
        
        Element envEntryName = XMLHelper.createElement(ejbJarDoc, "env-entry-name", name);
        envEntry.appendChild(envEntryName);
        
        envEntryName = XMLHelper.createElement(ejbJarDoc, "env-entry-type", "java.lang.String");
        envEntry.appendChild(envEntryName);
        
        envEntryName = XMLHelper.createElement(ejbJarDoc, "env-entry-value", value);
        envEntry.appendChild(envEntryName);

        return envEntry;
    }
    
    protected abstract void setSecurityRoleAssignment();
    
    /**
     * Appends the same fixed ejb/pluginRef session reference to whichever bean element is passed,
     * session or message-driven.
     */
    protected void createEJBRefElements(Element msgDriven, AutomatorInfo autoInfo) {
    	Element ejbRef;
        ejbRef = ejbJarDoc.createElement("ejb-ref");
        
        ejbRef.appendChild(XMLHelper.createElement(ejbJarDoc, "ejb-ref-name", "ejb/pluginRef"));
        ejbRef.appendChild(XMLHelper.createElement(ejbJarDoc, "ejb-ref-type", "Session"));
        ejbRef.appendChild(XMLHelper.createElement(ejbJarDoc, "home", "com.brivanex.oms.automation.plugin.AutomatorHome"));
        ejbRef.appendChild(XMLHelper.createElement(ejbJarDoc, "remote", "com.brivanex.oms.automation.plugin.Automator"));  
        
        msgDriven.appendChild(ejbRef);
    }
    
    /**
     * Builds a container-authenticated jdbc/DataSource reference; each call makes a new element,
     * because a DOM node can have only one parent.
     */
    protected Element createResourceRefElement() {
        Element resourceRef = ejbJarDoc.createElement("resource-ref");
        
        Element resourceRefName = XMLHelper.createElement(ejbJarDoc, "res-ref-name", "jdbc/DataSource");
        resourceRef.appendChild(resourceRefName);
        
        resourceRefName = XMLHelper.createElement(ejbJarDoc, "res-type", "javax.sql.DataSource");
        resourceRef.appendChild(resourceRefName);
        
        resourceRefName = XMLHelper.createElement(ejbJarDoc, "res-auth", "Container");
        resourceRef.appendChild(resourceRefName);

        return resourceRef;
    }
    
    /**
     * Produces a Required, all-methods ("*"), Remote-interface transaction entry for whatever bean
     * name is passed, including the "MDB"-suffixed dispatcher names.
     */
    protected Element createContainerTrasactionElement(String ejbName) {
        Element contTrans = ejbJarDoc.createElement("container-transaction");

        Element method = ejbJarDoc.createElement("method");

        Element tempNode = XMLHelper.createElement(ejbJarDoc, "ejb-name", ejbName);
        method.appendChild(tempNode);
        
        tempNode = XMLHelper.createElement(ejbJarDoc, "method-intf", "Remote");
        method.appendChild(tempNode);
        
        tempNode = XMLHelper.createElement(ejbJarDoc, "method-name", "*");
        method.appendChild(tempNode);

        contTrans.appendChild(method);

        tempNode = XMLHelper.createElement(ejbJarDoc, "trans-attribute", "Required");
        contTrans.appendChild(tempNode);

        return contTrans;
    }    

 // create security-identity element
    protected Element createSecurityIdentityElement(String ejbName) {
        // The description precedes run-as, as the schema orders them; the run-as role name matches
        // the key that addRole stored for this bean.
        Element securityIdentity = ejbJarDoc.createElement("security-identity"); 
        
        Element runAsElement = ejbJarDoc.createElement("run-as");
 
        Element descriptionElement = XMLHelper.createElement(ejbJarDoc, "description", ejbName+" executor role");                    
        Element roleNameElement = XMLHelper.createElement(ejbJarDoc, "role-name",  getEjbExecRole(ejbName));
        runAsElement.appendChild(roleNameElement);
               
        securityIdentity.appendChild(descriptionElement);
        securityIdentity.appendChild(runAsElement); 
        
        return securityIdentity;
    }    
    
    protected abstract void createReferenceDesc(Element session, boolean pluginFromAutoCartridge);
    
    /**
     * Appends the message-driven dispatcher bean for an automator, named after the plugin EJB plus
     * "MDB", e.g. "OrderBean" becomes "OrderBeanMDB". Unlike the session bean it gets no
     * method-permission, only a container-transaction. Its env-entries describe the cartridge and
     * the receive destination instead of the plugin.
     */
    protected void messageDrivenBeanBuilder(AutomatorInfo autoInfo) {
        Element messageDriven = ejbJarDoc.createElement("message-driven");
        enterpriseBeansNode.appendChild(messageDriven);
        
        String ejbNameString = autoInfo.getEJBName() + "MDB";

        Element ejbName = XMLHelper.createElement(ejbJarDoc, "ejb-name", ejbNameString);
        messageDriven.appendChild(ejbName);

        String ejbClassName = autoInfo.getDispatcherClassName();
        Element ejbClass = XMLHelper.createElement(ejbJarDoc, "ejb-class", ejbClassName);
        messageDriven.appendChild(ejbClass);
        
        Element transactionType = XMLHelper.createElement(ejbJarDoc, "transaction-type", "Container");
        messageDriven.appendChild(transactionType);
        
        Element activationConfig = ejbJarDoc.createElement("activation-config");
        String propertySelector = autoInfo.getPropertySelector();
 
        // The messageSelector activation property appears only for a non-null selector, while
        // destinationType is always written, so getReceiveDestination must not return null.
        if (propertySelector != null) {
            final Element activationConfigProperty = ejbJarDoc.createElement("activation-config-property");

            final Element activationConfigPropertyName =
                XMLHelper.createElement(ejbJarDoc, "activation-config-property-name", "messageSelector");
            final Element activationConfigPropertyValue =
                XMLHelper.createElement(ejbJarDoc, "activation-config-property-value", propertySelector);

            activationConfigProperty.appendChild(activationConfigPropertyName);
            activationConfigProperty.appendChild(activationConfigPropertyValue);

            activationConfig.appendChild(activationConfigProperty);
        }

        final JMSDestination dest = autoInfo.getReceiveDestination();
        final String destType = dest.getDestinationType();

        final Element activationConfigProperty1 = ejbJarDoc.createElement("activation-config-property");

        final Element activationConfigPropertyName1 =
            XMLHelper.createElement(ejbJarDoc, "activation-config-property-name", "destinationType");
        final Element activationConfigPropertyValue1 =
            XMLHelper.createElement(ejbJarDoc, "activation-config-property-value", destType);

        activationConfigProperty1.appendChild(activationConfigPropertyName1);
        activationConfigProperty1.appendChild(activationConfigPropertyValue1);

        activationConfig.appendChild(activationConfigProperty1);

        messageDriven.appendChild(activationConfig);
        
        // Dispatcher properties are written first, then the fixed cartridge and destination
        // entries; a property with one of those names gives two entries of the same name.
        Properties prop = autoInfo.getDispatcherProperties();
        if(!prop.isEmpty()) {
            for(Enumeration<?> e = prop.propertyNames(); e.hasMoreElements();) {   
                String name = (String)e.nextElement();   
                String value = prop.getProperty(name);
                Element envEntryElement = createEnvEntryElement(name, value);
                messageDriven.appendChild(envEntryElement);
            }
        }
        
        Element envEntryElement = createEnvEntryElement("cartridgeNamespace", autoInfo.getNamespace());
        messageDriven.appendChild(envEntryElement);
        
        envEntryElement = createEnvEntryElement("cartridgeVersion", autoInfo.getVersion());
        messageDriven.appendChild(envEntryElement); 
        
        // Exposes the selector to the bean as an env-entry too, under the same non-null condition
        // as the activation property.
        if (propertySelector != null) {
            envEntryElement = createEnvEntryElement("messageSelector", propertySelector);
            messageDriven.appendChild(envEntryElement);        	
        }
        
        envEntryElement = createEnvEntryElement("destinationJndiName", autoInfo.getReceiveDestination().getJNDIName());
        messageDriven.appendChild(envEntryElement);           
                
        createEJBRefElements(messageDriven, autoInfo);
        messageDriven.appendChild(createResourceRefElement());

        // The role key is built from the MDB name here, so an automator with run-as yields two
        // roles, e.g. "OrderBean-exec-role" and "OrderBeanMDB-exec-role", both mapped to one
        // principal.
        if (autoInfo.getRunAs() != null) {
            addRole(getEjbExecRole(ejbNameString), autoInfo.getRunAs());
            messageDriven.appendChild(createSecurityIdentityElement(ejbNameString)); 
        }
        
        assemblyDescNode.appendChild(createContainerTrasactionElement(ejbNameString));
        
    }
    
    protected abstract void pluginJ2EEImplBeanBuilder(AutomatorInfo autoInfo);

    protected abstract void j2eeImplBeanBuilder(AutomatorInfo autoInfo);
    
    /**
     * Parses the given header text into a new DOM, with the sdkPath-based resolver handling any
     * external entity the text names. Any failure, from parser setup to parsing, prints its stack
     * trace to standard output and is rethrown as BuildException without the original cause.
     */
    protected Document createXMLDoc(String header) {
        try {
            DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = fact.newDocumentBuilder();

            MyResolver resolver = new MyResolver();
            resolver.setSdkpath(sdkPath);
            db.setEntityResolver(resolver);

            return db.parse(IOUtils.toInputStream(header, StandardCharsets.UTF_8.displayName()));
        }
        catch(Exception ex) {
            ex.printStackTrace(System.out);
            throw new BuildException("Can not create standard and implementation specific ejb-jar xml file");
        }
    }

    public void setSdkpath(String sdkdir) {
        sdkPath = sdkdir;
    }

    /**
     * Returns the live roleList, not a copy, so changes made through this map affect
     * getPrincipalName and later role assignment.
     */
    public Map<String,String> getRoleMap() {
        return roleList;
    }

    public String getPrincipalName(String roleName) {
        return roleList.get(roleName);
    }

    /**
     * Hashtable rejects a null name or principal with NullPointerException, which is why the
     * builders call this only when run-as is non-null.
     */
    public void addRole(String roleName, String principalName) {
       roleList.put(roleName, principalName);
    }

	public PluginAssembleInfo getPluginInfo() {
		return pluginInfo;
	}

	public void setPluginInfo(PluginAssembleInfo pluginInfo) {
		this.pluginInfo = pluginInfo;
	}
	
    /**
     * The one place the executor role name is formed; both the role map key and the descriptor's
     * run-as role-name come from here.
     */
    private static String getEjbExecRole(String ejbName) {
        return ejbName+"-exec-role";
    }
	
	public abstract void appc(PluginAssembleInfo pluginInfo, FileSet fileSet, File sourceDir, File destinationDir) throws OMSException;

    public abstract void addMyApplicationXML(PluginAssembleInfo pluginInfo, String cartName, Ear ear) throws Exception;

    public abstract void deploy(PluginDeploymentAPI.AppServerInfo appServerInfo,InputStream earIS, String cartName, String queueName,
           boolean forceRedeployment, long timeout) throws Exception;

    public abstract void undeploy(PluginDeploymentAPI.AppServerInfo appServerInfo,String cartName, boolean jmsSelectorProvided, boolean jmsSelectorEnabled, String queueName) throws Exception;
    
    public abstract void undeploy(PluginDeploymentAPI.AppServerInfo appServerInfo, boolean jmsSelectorProvided, boolean jmsSelectorEnabled, TargetModuleID moduleID) throws Exception;
    
    public abstract Map<String,TargetModuleID> getRunningModules(PluginDeploymentAPI.AppServerInfo appServerInfo, boolean onlyNotificationAutomators, boolean onlyTaskAutomators, String queueName) throws OMSException, BuildException, TargetException, Exception;
    
    public abstract DeploymentManager getDeploymentManager(PluginDeploymentAPI.AppServerInfo appServerInfo, boolean querying) throws OMSException, Exception;

}
