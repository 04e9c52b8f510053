package com.brivanex.oms.j2ee.deploytool.automation;

import com.brivanex.oms.OMSException;
import oracle.communications.ordermanagement.automation.deploy.AutomatorInfo;
import oracle.communications.ordermanagement.automation.deploy.AutomatorInfoArray;
import oracle.communications.ordermanagement.automation.deploy.XMLHelper;
import com.brivanex.oms.deploytool.api.PluginAssembleInfo;
import oracle.communications.ordermanagement.automation.deploy.JMSDestination;
import oracle.communications.ordermanagement.automation.deploy.PluginDeploymentAPI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Ear;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is the abstract class for automation deployment tool depending on J2EE
 * server
 */
public abstract class PluginDdBuilderNDeployer {

    //ejb-jar document object for generating xml
    protected Document ejbJarDoc = null;

    // Array to store automator info objects for all the plugins
    protected List<AutomatorInfo> infoArray;

    // EnterpriseBeansNode for generation of standard DD files
    protected Node enterpriseBeansNode = null;

    // AssemblyDescNode for generation of standard DD files
    protected Node assemblyDescNode = null;

    // information about role / principle mapping this is key = role name value=
    // pincipal/userName
    protected Hashtable<String, String> roleList = new Hashtable<String, String>();

    // Role which used as principal for plugin MDB and EJB
    protected String runAs = null;

    // Jndi root of OMS so that generic jndi of EJB and MDB can be generated
    protected String jndiRoot = null;

    // Jndi name of plugin ejb setup from plugin build xml file
    protected String pluginJndiName = null;

    // Sdk path of OMS sdk so that we can get DTD for xml validation
    protected String sdkPath = null;

    private PluginAssembleInfo pluginInfo;

    //Standard constants
    //jndi root of oms internal implementation ejb
    protected static final String OMS_JNDI_ROOT = "mslv/oms/oms1";

    //context for plugin Manager Message Driven bean
    protected static final String AUTOMATION_PLUGIN_ROOT = "/automation/plugin/";

    private static Log LOG = LogFactory.getLog(PluginDdBuilderNDeployer.class);

    // default header or ejb-jar xml file
    protected static final String EJB_DD_HEADER = "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/javaee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"      xsi:schemaLocation=\"http://java.sun.com/xml/ns/javaee http://java.sun.com/xml/ns/javaee/ejb-jar_3_1.xsd\" version=\"3.1\">     <enterprise-beans/>     <assembly-descriptor/></ejb-jar>";

    /**
     * Create and get new instance of PluginDdBuilderNDeployer based on J2EE name
     * @param automatorInfoList
     * @param j2eeName
     * @return
     * @throws OMSException if the J2EE name is not supported
     */
    public static PluginDdBuilderNDeployer newInstance(List<AutomatorInfo> automatorInfoList, String j2eeName) throws OMSException {
        PluginDdBuilderNDeployer instance = null;
        // The match ignores case, so "weblogic" works too; every other server name, null included,
        // gets OMSException.
        if("WebLogic".equalsIgnoreCase(j2eeName)){
            instance = new PluginDdBuilderNDeployerWebLogic(automatorInfoList);
            return instance;
        }else{
            throw new OMSException("fail to get new instance of PluginDdBuilderNDeployer" + j2eeName);
        }
    }
    
    /**
     * Create and get new instance of PluginDdBuilderNDeployer based on J2EE name
     * @param infoArray
     * @param j2eeName
     * @return
     * @throws OMSException if the J2EE name is not supported
     */
    public static PluginDdBuilderNDeployer newInstance(AutomatorInfoArray infoArray, String j2eeName) throws OMSException {
        PluginDdBuilderNDeployer instance = null;
        if("WebLogic".equalsIgnoreCase(j2eeName)){
            instance = new PluginDdBuilderNDeployerWebLogic(infoArray);
            return instance;
        }else{
            throw new OMSException("fail to get new instance of PluginDdBuilderNDeployer" + j2eeName);
        }
    }
    
    /**
     * Returns standard or spec ejb-jar xml for generic J2EE container
     * @return
     */
    public Document getEjbJarDocument() {
        // Available only after a subclass has built the document; calling it earlier raises an Ant
        // BuildException rather than returning null.
        if (ejbJarDoc == null) {
            throw new BuildException("ejb-jar document is not available");
        }
        return ejbJarDoc;
    }

    /*
     * Return j2ee implementation specific document for username password
     * mapping or other definition. just to abstract for app server
     * specific deployment descriptor.
     */
    public abstract Document getJ2EEImplEjbJarDocument();

    /*
     * Return j2ee implementation specific document build name for username 
     * password mapping or other definition. just to abstract for app server
     * specific deployment descriptor.
     */
    public abstract String getJ2EEImplEjbJarDocName();

    public abstract void execute();

    /**
     * Create xml node for all plug ins session bean class. there number of
     * plug in session bean is equal to the number of plugin deployed.
     * 
     * @param autoInfo
     *            the automator info
     */
    protected void pluginBeanBuilder(AutomatorInfo autoInfo) {
        //create session node and append in enterprise beans node
        Element sessionNode = ejbJarDoc.createElement("session");
        enterpriseBeansNode.appendChild(sessionNode);

        //edit and append plugin ejb-name
        String ejbName = autoInfo.getEJBName();
        LOG.info("Add the environment variables for plugin EJB : " + ejbName);
        Node tempNode = XMLHelper.createElement(ejbJarDoc, "ejb-name", ejbName);
        sessionNode.appendChild(tempNode);

        //edit and append plugin ejb home interface
        tempNode = XMLHelper.createElement(ejbJarDoc, "home",
                "com.brivanex.oms.automation.plugin.AutomatorHome");
        sessionNode.appendChild(tempNode);

        //edit and append plugin remote interface
        tempNode = XMLHelper.createElement(ejbJarDoc, "remote",
                "com.brivanex.oms.automation.plugin.Automator");
        sessionNode.appendChild(tempNode);

        //edit and append plugin ejb-class name
        tempNode = XMLHelper.createElement(ejbJarDoc, "ejb-class", autoInfo
                .getPluginClassName());
        sessionNode.appendChild(tempNode);

        //edit and append plugin session type
        tempNode = XMLHelper
                .createElement(ejbJarDoc, "session-type", "Stateless");
        sessionNode.appendChild(tempNode);

        //edit and add plugin transaction type
        tempNode = XMLHelper.createElement(ejbJarDoc, "transaction-type",
                "Container");
        sessionNode.appendChild(tempNode);

        //add plugin env-entry runas
        Element envEntryElement = createEnvEntryElement("runAs", autoInfo
                .getRunAs());
        sessionNode.appendChild(envEntryElement);

        //add plugin env-entry name
        envEntryElement = createEnvEntryElement("pluginJndiName", autoInfo
                .getPluginJndiName());
        sessionNode.appendChild(envEntryElement);

        //add environment values set by plugin provider
        //a plugin developer can set properties in plugin build xml to set values of env-variable
        //here the name of env variable is name of property and the value of env variable is value
        //of property
        Properties prop = autoInfo.getPluginProperties();

        //if propertys are available than add it in ejb-jar file for env variable
        if (!prop.isEmpty()) {
            Enumeration e = prop.propertyNames();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                String value = prop.getProperty(name);
                envEntryElement = createEnvEntryElement(name, value);
                sessionNode.appendChild(envEntryElement);
            }
        }

        //add the ejb references of the plugin
        createEJBRefElements(sessionNode, autoInfo);

        //add resource reference of datasource
        sessionNode.appendChild(createResourceRefElement());

        //add security context if role is defined
        if (autoInfo.getRunAs() != null) {
            //bind a security role to an user name
            addRole(getEjbExecRole(ejbName), autoInfo.getRunAs());

            //create security identity and append in session node
            sessionNode.appendChild(createSecurityIdentityElement(ejbName));
        }

        // add method permission ahead of any container transaction
        Node firstTrans = assemblyDescNode.getFirstChild();
        while (firstTrans != null && !"container-transaction".equals(firstTrans.getNodeName())) {
            firstTrans = firstTrans.getNextSibling();
        }
        assemblyDescNode.insertBefore(createMethodPermission(autoInfo), firstTrans);
        //create container transaction and append in assembly descriptor node
        assemblyDescNode.appendChild(createContainerTrasactionElement(ejbName));

    }

    /**
     * Create method permission
     * @param automatorInfo
     * @return
     */
    protected Element createMethodPermission(AutomatorInfo automatorInfo) {
        String ejbName = automatorInfo.getEJBName();
        // All plugin methods are granted to one fixed role, whatever the plugin's runAs value.
        String roleName = "oms-automation-role";
        //create method permission
        Element methodPermissionElement = ejbJarDoc
                .createElement("method-permission");
        //role-name
        Element roleElement = XMLHelper.createElement(ejbJarDoc, "role-name",
                roleName);
        //method element
        Element methodElement = ejbJarDoc.createElement("method");

        methodPermissionElement.appendChild(roleElement);
        methodPermissionElement.appendChild(methodElement);

        Element ejbNameElement = XMLHelper.createElement(ejbJarDoc, "ejb-name",
                ejbName);
        Element methodName = XMLHelper.createElement(ejbJarDoc, "method-name",
                "*");

        methodElement.appendChild(ejbNameElement);
        methodElement.appendChild(methodName);
        return methodPermissionElement;
    }

    /**
     * 
     * @param name
     *            --name of env variable
     * @param value
     *            --value of env variable
     * @return
     * ----------------------------------Example -------------------------------
     * ------<env-entry> <env-entry-name>pluginJndi</env-entry-name>
     * <env-entry-type>java.lang.String</env-entry-type>
     * <env-entry-value>myNewNameSpace/myNewPlugingName</env-entry-value>
     * </env-entry>
     */
    protected Element createEnvEntryElement(String name, String value) {
        // Every env-entry is typed java.lang.String, so readers must parse any other type
        // themselves.
        Element envEntry = ejbJarDoc.createElement("env-entry");

        Element envEntryName = XMLHelper.createElement(ejbJarDoc,
                "env-entry-name", name);
        envEntry.appendChild(envEntryName);

        envEntryName = XMLHelper.createElement(ejbJarDoc, "env-entry-type",
                "java.lang.String");
        envEntry.appendChild(envEntryName);

        envEntryName = XMLHelper.createElement(ejbJarDoc, "env-entry-value",
                value);
        envEntry.appendChild(envEntryName);

        return envEntry;
    }

    /**
     * App server specific
     */
    protected abstract void setSecurityRoleAssignment();

    /**
     * Add ejb reference for the java class of the plugin.
     * 
     * -----------------------Example-------------------------- Weblogic
     * <ejb-ref-name>ejb/pluginRef</ejb-ref-name>
     * <ejb-ref-type>Session</ejb-ref-type>
     * <home>com.brivanex.oms.automation.plugin.AutomatorHome</home>
     * <remote>com.brivanex.oms.automation.plugin.Automator</remote>
     * @param msgDriven
     */
    protected void createEJBRefElements(Element msgDriven,
            AutomatorInfo autoInfo) {
        Element ejbRef = ejbJarDoc.createElement("ejb-ref");
        ejbRef.appendChild(XMLHelper.createElement(ejbJarDoc, "ejb-ref-name",
                "ejb/pluginRef"));
        ejbRef.appendChild(XMLHelper.createElement(ejbJarDoc, "ejb-ref-type",
                "Session"));
        ejbRef.appendChild(XMLHelper.createElement(ejbJarDoc, "home",
                "com.brivanex.oms.automation.plugin.AutomatorHome"));
        ejbRef.appendChild(XMLHelper.createElement(ejbJarDoc, "remote",
                "com.brivanex.oms.automation.plugin.Automator"));
        msgDriven.appendChild(ejbRef);
    }

    /**
     * Create datasource reference for accessing oracle. This method is common
     * for both session bean plugin and message driven plugin
     * 
     * -------------------------------Example----------------------- <res-ref-name>jdbc/DataSource</res-ref-name>
     * <res-type>javax.sql.DataSource</res-type>
     * <res-auth>Container</res-auth>
     */
    protected Element createResourceRefElement() {
        Element resourceRef = ejbJarDoc.createElement("resource-ref");
        Element resourceRefName = XMLHelper.createElement(ejbJarDoc,
                "res-ref-name", "jdbc/DataSource");
        resourceRef.appendChild(resourceRefName);

        resourceRefName = XMLHelper.createElement(ejbJarDoc, "res-type",
                "javax.sql.DataSource");
        resourceRef.appendChild(resourceRefName);

        resourceRefName = XMLHelper.createElement(ejbJarDoc, "res-auth",
                "Container");
        resourceRef.appendChild(resourceRefName);

        return resourceRef;
    }

    /**
     * Create container element for ejb specific give ejb name. An example is
     * given under method pluginBeanBuilder {@pluginBeanBuilder} ----------------------------------- Example--------------------------------
     * then we will create a the following container transaction
     * 
     * <container-transaction> <method > <ejb-name>WorkflowEngine</ejb-name>
     * <method-intf>Remote</method-intf> <method-name>*</method-name> </method>
     * <trans-attribute>Required</trans-attribute> </container-transaction>
     * @param ejbName
     * @return
     */
    protected Element createContainerTrasactionElement(String ejbName) {
        // Remote methods of the named bean get the Required transaction attribute, so they join
        // the caller's transaction or start a new one.
        Element contTrans = ejbJarDoc.createElement("container-transaction");

        Element method = ejbJarDoc.createElement("method");
        Node tempNode = XMLHelper.createElement(ejbJarDoc, "ejb-name", ejbName);
        method.appendChild(tempNode);

        tempNode = XMLHelper.createElement(ejbJarDoc, "method-intf", "Remote");
        method.appendChild(tempNode);

        tempNode = XMLHelper.createElement(ejbJarDoc, "method-name", "*");
        method.appendChild(tempNode);

        contTrans.appendChild(method);

        tempNode = XMLHelper.createElement(ejbJarDoc, "trans-attribute",
                "Required");
        contTrans.appendChild(tempNode);

        return contTrans;
    }

    /**
     * Create security identity for ejb or plugin (specify role and use it as
     * user name)
     * 
     * ---------------------------------Example----------------------------- WeblogicServer
     * <security-identity> <run-as> <role-name>roleName</role-name> </run-as>
     * </security-identity>
     * @param ejbName
     * @return
     */
    protected Element createSecurityIdentityElement(String ejbName) {
        Element securityIdentity = ejbJarDoc
                .createElement("security-identity");
        //create run as node
        Element runAsElement = ejbJarDoc.createElement("run-as");

        //description of security identity
        Element descriptionElement = XMLHelper.createElement(ejbJarDoc,
                "description", ejbName + " executor role");

        //create role name element
        Element roleNameElement = XMLHelper
                .createElement(ejbJarDoc, "role-name", getEjbExecRole(ejbName));
        runAsElement.appendChild(roleNameElement);

        //append security identity and descriptor
        securityIdentity.appendChild(descriptionElement);
        securityIdentity.appendChild(runAsElement);

        return securityIdentity;
    }

    protected abstract void createReferenceDesc(Element msgDriven,
            boolean needRunAs);

    /**
     * Adds the dispatcher MDB for a plugin. Its EJB name is the plugin name plus "MDB", e.g.
     * "MyPlugin" gives "MyPluginMDB", which keeps it distinct from the session bean built for the
     * same plugin.
     */
    protected void messageDrivenBeanBuilder(AutomatorInfo autoInfo) {
        LOG.info("Add the dispatcher message driven bean");
        // for message driven bean
        Element messageDriven = ejbJarDoc.createElement("message-driven");
        enterpriseBeansNode.appendChild(messageDriven);

        String ejbNameString = autoInfo.getEJBName() + "MDB";
        Element ejbName = XMLHelper.createElement(ejbJarDoc, "ejb-name",
                ejbNameString);
        messageDriven.appendChild(ejbName);

        String ejbClassName = autoInfo.getDispatcherClassName();
        Element ejbClass = XMLHelper.createElement(ejbJarDoc, "ejb-class",
                ejbClassName);
        messageDriven.appendChild(ejbClass);

        // transactiontype
        Element transactionType = XMLHelper.createElement(ejbJarDoc,
                "transaction-type", "Container");
        messageDriven.appendChild(transactionType);

        // activationconfig
        Element activationConfig = ejbJarDoc.createElement("activation-config");
        String propertySelector = autoInfo.getPropertySelector();
        // A message selector is set only when the plugin has one; destinationType below is always
        // added.
        if (propertySelector != null) {
            Element activationConfigProperty = ejbJarDoc
                    .createElement("activation-config-property");
            Element activationConfigPropertyName = XMLHelper.createElement(
                    ejbJarDoc, "activation-config-property-name",
                    "messageSelector");
            Element activationConfigPropertyValue = XMLHelper.createElement(
                    ejbJarDoc, "activation-config-property-value",
                    propertySelector);
            activationConfigProperty.appendChild(activationConfigPropertyName);
            activationConfigProperty
                    .appendChild(activationConfigPropertyValue);
            activationConfig.appendChild(activationConfigProperty);
        }
        LOG.info("message-selector[" + propertySelector + "]");

        JMSDestination dest = autoInfo.getReceiveDestination();
        // Assumes the plugin has a receive destination; a null one fails here with
        // NullPointerException.
        String destType = dest.getDestinationType();

        Element activationConfigProperty = ejbJarDoc
                .createElement("activation-config-property");
        Element activationConfigPropertyName = XMLHelper.createElement(ejbJarDoc,
                "activation-config-property-name", "destinationType");
        Element activationConfigPropertyValue = XMLHelper
                .createElement(ejbJarDoc, "activation-config-property-value",
                        destType);
        activationConfigProperty.appendChild(activationConfigPropertyName);
        activationConfigProperty.appendChild(activationConfigPropertyValue);
        activationConfig.appendChild(activationConfigProperty);

        messageDriven.appendChild(activationConfig);

        //set the properties
        Properties prop = autoInfo.getDispatcherProperties();
        if (!prop.isEmpty()) {
            Enumeration e = prop.propertyNames();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                String value = prop.getProperty(name);
                Element envEntryElement = createEnvEntryElement(name, value);
                messageDriven.appendChild(envEntryElement);
            }
        }

        Element envEntryElement;
        //add plugin env-entry namespace
        envEntryElement = createEnvEntryElement("cartridgeNamespace", autoInfo
                .getNamespace());
        messageDriven.appendChild(envEntryElement);

        //add plugin env-entry version
        envEntryElement = createEnvEntryElement("cartridgeVersion", autoInfo
                .getVersion());
        messageDriven.appendChild(envEntryElement);

        // The selector is also exposed as an env-entry so bean code can read the same value the
        // container filters on.
        if (propertySelector != null) {
            // add propertySelector as env-entry too
            envEntryElement = createEnvEntryElement("messageSelector", propertySelector);
            messageDriven.appendChild(envEntryElement);
        }

        // add plugin env-entry destination jndi name
        envEntryElement = createEnvEntryElement("destinationJndiName", autoInfo
                .getReceiveDestination().getJNDIName());
        messageDriven.appendChild(envEntryElement);

        createEJBRefElements(messageDriven, autoInfo);
        // resourceReference
        messageDriven.appendChild(createResourceRefElement());

        // securityContext
        if (autoInfo.getRunAs() != null) {
            addRole(getEjbExecRole(ejbNameString), autoInfo.getRunAs());

            messageDriven.appendChild(createSecurityIdentityElement(ejbNameString));
        }

        // containertransaction
        assemblyDescNode.appendChild(createContainerTrasactionElement(ejbNameString));
    }

    /**
     * Create xml node for all plug in session bean class. there number of
     * plug in session bean is equal to the number of plugin deployed. for each Automation Bean create
     * a specific session facade Bean.
     */
    
    protected abstract void pluginJ2EEImplBeanBuilder(AutomatorInfo autoInfo);

    /**
     * Create xml node for all plug in session bean class and put it in the
     * j2ee specific implementaion ejb xml. There number of plug in session
     * bean is equal to the number of plugin deployed.
     * 
     * @param autoInfo
     *            the automator info
     */
    protected abstract void j2eeImplBeanBuilder(AutomatorInfo autoInfo);

    /**
     * Create the ejb-jar xml document from the given header
     * @param header
     * @return
     */
    protected Document createXMLDoc(String header) {
        try {
            DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = fact.newDocumentBuilder();
            MyResolver resolver = new MyResolver();
            resolver.setSdkpath(sdkPath);
            db.setEntityResolver(resolver);

            // Uses the platform default charset for getBytes; the header is plain ASCII, so the
            // encoding does not change it.
            return db.parse(new ByteArrayInputStream((header.getBytes())));
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            // Any parse or configuration failure becomes an Ant BuildException, with the cause
            // printed to stdout rather than chained.
            throw new BuildException("Can not create standard and implementation specific ejb-jar xml file");
        }
    }
    

    /**
     * Set sdk path so that we can get DTD from local resources
     * @param sdkdir
     */
    public void setSdkpath(String sdkdir) {
        // Must be called before createXMLDoc, because the resolver takes the path when it is
        // created there.
        sdkPath = sdkdir;
    }

    /**
     * Role user Map which gives map of role name wiht userName.
     * @return role - user mapping
     */
    public Map<String, String> getRoleMap() {
        // Returns the live table itself, so changes made by callers show up in later lookups.
        return roleList;
    }

    /**
     * Return principal i.e. userName of role
     * @return
     */
    public String getPrincipalName(String roleName) {
        return roleList.get(roleName);
    }

    /**
     * Add a role user mapping
     * @param roleName role name
     * @param principalName principal i.e. userName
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
     * Return the executor role name of the given EJB
     * @param ejbName
     * @return
     */
    private static String getEjbExecRole(String ejbName) {
        return ejbName + "-exec-role";
    }

    /**
     * assemble plugin
     * @param pluginInfo
     * @param automationJarFileSet
     * @param earDir
     * @param workDir
     * @throws OMSException
     */
    public abstract void appc(PluginAssembleInfo pluginInfo, FileSet automationJarFileSet, File earDir, File workDir) throws OMSException;
    
    /**
     * Add application xml
     * @param pluginInfo
     * @param earName
     * @param ear
     * @throws Exception
     */
    public abstract void addMyApplicationXML(PluginAssembleInfo pluginInfo, String earName, Ear ear) throws Exception;
    
    /**
     * deploy
     * @param appServerInfo
     * @param inputStream
     * @param earFilePath
     * @param targetName
     * @param isRemote
     * @param timeMillis
     * @throws Exception
     */
    public abstract void deploy(PluginDeploymentAPI.AppServerInfo appServerInfo, InputStream inputStream, String earFilePath, String targetName, boolean isRemote, long timeMillis) throws Exception;
    
    /**
     * undeploy
     * @param appServerInfo
     * @param nameArray
     * @param isRemote
     * @param isWait
     * @param targetName
     * @throws Exception
     */
    public abstract void undeploy(PluginDeploymentAPI.AppServerInfo appServerInfo, String nameArray, boolean isRemote, boolean isWait, String targetName) throws Exception;

    /**
     * undeploy
     * @param appServerInfo
     * @param isRemote
     * @param isWait
     * @param targetNameArray
     * @throws Exception
     */
    public abstract void undeploy(PluginDeploymentAPI.AppServerInfo appServerInfo, boolean isRemote, boolean isWait, TargetModuleID targetNameArray) throws Exception;

    /**
     * get running module
     * @param remote
     * @param activeonly
     * @param targetName
     * @return
     * @throws OMSException
     * @throws BuildException
     * @throws TargetException
     * @throws Exception
     */
    public abstract Map<String, TargetModuleID> getRunningModules(PluginDeploymentAPI.AppServerInfo appServerInfo, boolean remote, boolean activeonly, String targetName) throws OMSException, BuildException, TargetException, Exception;

    /**
     * getDeploymentManager
     * @param remote
     * @return
     * @throws OMSException
     * @throws Exception
     */
    public abstract DeploymentManager getDeploymentManager(PluginDeploymentAPI.AppServerInfo appServerInfo, boolean remote) throws OMSException, Exception;
}
