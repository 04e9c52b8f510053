/*
 * Builds two deployment descriptors in memory for a set of automators: a standard ejb-jar document
 * and a matching weblogic-ejb-jar document. execute parses two fixed skeleton documents and caches
 * their container nodes. It then walks the automator list and, for each entry, adds a stateless
 * session bean to both documents. For entries that are not internal receivers, it also adds a
 * message-driven bean to both documents. The run-as roles it collects along the way are written as
 * security roles at the end. Callers must call execute before either getter, and setSdkpath must
 * be called before execute to have any effect on parsing.
 */
package oracle.communications.ordermanagement.automation.deploy;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EJBDescriptor {

    private Document ejbJarDoc = null;
    private Document wlEjbJarDoc = null;
    /**
     * Holds AutomatorInfo elements. The second constructor assigns an AutomatorInfoArray here, so
     * that type must itself be a List.
     */
    private final List infoArray;
    private Node enterpriseBeansNode = null;
    private Node assemblyDescNode = null;
    private Node wlsEjbJarNode = null;
    /**
     * Used as a set of distinct run-as role names, with each key mapped to itself. A role shared
     * by several automators therefore produces one security-role and one assignment.
     */
    private final Hashtable roleList = new Hashtable();
    /**
     * Per-automator scratch state that execute sets before calling the builders. The builders read
     * these fields instead of taking parameters, so the assignments in the loop must come before
     * any builder call.
     */
    private String runAs = null;
    private String jndiRoot = null;
    private String pluginJndiName = null;
    private String sdkPath = null;

    /**
     * Prefix for the JNDI name of plugin session beans whose automator is not an internal
     * receiver. pluginWlBeanBuilder assembles the full path from it.
     */
    private static final String AUTOMATION_PLUGIN_ROOT = "/automation/plugin/";

    private static Log log = LogFactory.getLog(EJBDescriptor.class);

    private static final String EJB_DD_HEADER =
     "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
     " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/ejb-jar_2_1.xsd\" version=\"2.1\">" +
     "<enterprise-beans/>" +
     "<assembly-descriptor/>" +
     "</ejb-jar>";

    private static final String WLS_EJB_DD_HEADER =
     "<weblogic-ejb-jar xmlns=\"http://www.bea.com/ns/weblogic/90\" xmlns:j2ee=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
     " xsi:schemaLocation=\"http://www.bea.com/ns/weblogic/90 http://www.bea.com/ns/weblogic/90/weblogic-ejb-jar.xsd\"/>";

    private static final String OMS_JNDI_ROOT = "mslv/oms/oms1";

    /**
     * Builds from a plain list with a fixed JNDI root. Every data source and EJB reference JNDI
     * name in the weblogic document is derived from that root.
     */
    public EJBDescriptor( final List automatorInfoList ){
      infoArray = automatorInfoList;
      jndiRoot = "mslv/oms/oms1";
    }

    /**
     * Takes the JNDI root from the automator array itself, so generated reference names follow
     * that array's setting.
     */
    public EJBDescriptor( final AutomatorInfoArray infoArray ){
        this.infoArray = infoArray;
        jndiRoot = infoArray.getJNDIRoot();
    }

    /**
     * Both documents stay null until execute has run. Calling this getter earlier fails the build
     * with a BuildException instead of returning null.
     */
    public Document getEjbJarDocument(){
        if( null == ejbJarDoc ) throw new BuildException("ejb-jar document is not available");
        return ejbJarDoc;
    }

    public Document getWlEjbJarDocument(){
        if( null == wlEjbJarDoc ) throw new BuildException("weblogic-ejb-jar document is not available");
        return wlEjbJarDoc;
    }

    /**
     * Order matters here. The skeletons and cached nodes must exist before the loop appends to
     * them. Security roles are written only after every automator has contributed its run-as
     * value.
     */
    public void execute(){
        log.info("Create Empty XML Document for ejb-jar.xml ");
        ejbJarDoc = createXMLDoc(EJB_DD_HEADER);
        enterpriseBeansNode = XMLHelper.getFirstNodeByName(ejbJarDoc, "enterprise-beans" );
        assemblyDescNode = XMLHelper.getFirstNodeByName(ejbJarDoc, "assembly-descriptor" );

        log.info("Create Empty XML Document for weblogic-ejb-jar.xml ");
        wlEjbJarDoc = createXMLDoc(WLS_EJB_DD_HEADER);
        wlsEjbJarNode = XMLHelper.getFirstNodeByName( wlEjbJarDoc, "weblogic-ejb-jar" );

        // Each automator yields a session bean in both documents. For a non-internal receiver it
        // also yields an MDB. For example, three automators, one of them internal, produce three
        // session beans and two MDBs in ejb-jar, and five weblogic-enterprise-bean entries.
        for(final Iterator it = infoArray.iterator(); it.hasNext();) {
            final AutomatorInfo autoInfo = (AutomatorInfo)it.next();
            pluginJndiName = autoInfo.getPluginJndiName();
            runAs = autoInfo.getRunAs();
            pluginBeanBuilder(autoInfo);
            pluginWlBeanBuilder( autoInfo );
            // Internal receivers get no message-driven bean and therefore no JMS destination
            // wiring, only the plugin session bean.
            if (!autoInfo.isInternalReceiver()) {
              messageDrivenBeanBuilder(autoInfo);
              wlBeanBuilder( autoInfo );
            }
            // A null run-as is not recorded, so automators without one add no security role.
            if( runAs != null ){
                roleList.put( runAs, runAs );
            }
        }
        // Runs once after the loop, when roleList holds the union of all run-as roles.
        setSecurityRoleAssignment();
    }

    /**
     * Appends a stateless, container-managed session bean to enterprise-beans, with a fixed home
     * and remote interface and the automator's plugin class. Children are appended in the sequence
     * the ejb-jar 2.1 schema requires for a session element. It also adds a container-transaction
     * entry covering all of the bean's remote methods.
     */
    private void pluginBeanBuilder(final AutomatorInfo autoInfo){
        final Element sessionNode = ejbJarDoc.createElement("session");
        enterpriseBeansNode.appendChild(sessionNode);

        final String ejbName = autoInfo.getEJBName();
        log.info("Add the environment variables for plugin EJB : " + ejbName);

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

        // Written unconditionally, so the runAs env-entry is present even when the automator has
        // no run-as value.
        Element envEntryElement = createEnvEntryElement("runAs", runAs );
        sessionNode.appendChild(envEntryElement);

        envEntryElement = createEnvEntryElement( "cartridge-namespace", autoInfo.getNamespace() );
        sessionNode.appendChild(envEntryElement);
        envEntryElement = createEnvEntryElement( "cartridge-version", autoInfo.getVersion() );
        sessionNode.appendChild(envEntryElement);

        // Each plugin property becomes one String env-entry. propertyNames also enumerates keys
        // that come from the Properties defaults.
        Properties prop = autoInfo.getPluginProperties();
        if( !prop.isEmpty() ){
            for( Enumeration e = prop.propertyNames(); e.hasMoreElements(); ){
                final String name = (String)e.nextElement();
                final String value = prop.getProperty(name);
                envEntryElement = createEnvEntryElement( name, value );
                sessionNode.appendChild( envEntryElement );
            }
        }

        // Gives the session bean an ejb/pluginRef reference. createReferenceDesc in the weblogic
        // document resolves it to the current pluginJndiName.
        createEJBRefElements(sessionNode, autoInfo);

        sessionNode.appendChild( createResourceRefElement());
        // Each bean gets its own container-transaction, so an automator with an MDB adds two of
        // them.
        assemblyDescNode.appendChild( createContainerTrasactionElement( ejbName ));
    }

    /**
     * Builds one env-entry element. Every entry is typed java.lang.String, regardless of what the
     * value looks like.
     */
    private Element createEnvEntryElement(final String name, final String value ){
        Element envEntry = ejbJarDoc.createElement("env-entry");

        Element envEntryName = XMLHelper.createElement(ejbJarDoc, "env-entry-name", name);
        envEntry.appendChild(envEntryName);

        envEntryName = XMLHelper.createElement(ejbJarDoc, "env-entry-type", "java.lang.String");
        envEntry.appendChild(envEntryName);

        envEntryName = XMLHelper.createElement(ejbJarDoc, "env-entry-value", value);
        envEntry.appendChild(envEntryName);

        return envEntry;
    }

    /**
     * Writes each collected role to both documents. In ejb-jar it adds a security-role with an
     * empty description. In weblogic-ejb-jar it adds a security-role-assignment whose principal
     * name equals the role name. Hashtable enumeration order is unspecified, so the order of roles
     * in the output is not stable.
     */
    private void setSecurityRoleAssignment(){

        for( Enumeration e = roleList.keys(); e.hasMoreElements(); ){
            final String roleNameString = (String)e.nextElement();

            final Element securityRole = ejbJarDoc.createElement("security-role");

            Element desc = ejbJarDoc.createElement("description");
            securityRole.appendChild(desc);

            Element roleName = XMLHelper.createElement(ejbJarDoc, "role-name", roleNameString );
            securityRole.appendChild(roleName);
            // The schema requires security-role elements to precede container-transaction elements
            // in assembly-descriptor, so each role is inserted at the front. Because of this,
            // roles come out in reverse enumeration order.
            assemblyDescNode.insertBefore( securityRole, assemblyDescNode.getFirstChild() );

            // Appended after all weblogic-enterprise-bean entries, because this method runs only
            // once the loop has finished.
            final Element secRoleAssign = wlEjbJarDoc.createElement("security-role-assignment");
            roleName = XMLHelper.createElement(wlEjbJarDoc, "role-name", roleNameString);
            secRoleAssign.appendChild(roleName);
            Element principalName = XMLHelper.createElement(wlEjbJarDoc, "principal-name", roleNameString);
            secRoleAssign.appendChild(principalName);

            wlsEjbJarNode.appendChild(secRoleAssign);
        }
    }

    /**
     * Adds the same fixed ejb/pluginRef reference to any bean element. It is used for both session
     * and message-driven beans, and the automator argument is not read.
     */
    private void createEJBRefElements(final Element msgDriven, final AutomatorInfo autoInfo){
        Element ejbRef = ejbJarDoc.createElement("ejb-ref");
        ejbRef.appendChild(XMLHelper.createElement(ejbJarDoc , "ejb-ref-name", "ejb/pluginRef"));
        ejbRef.appendChild(XMLHelper.createElement(ejbJarDoc , "ejb-ref-type", "Session"));
        ejbRef.appendChild(XMLHelper.createElement(ejbJarDoc , "home", "com.brivanex.oms.automation.plugin.AutomatorHome"));
        ejbRef.appendChild(XMLHelper.createElement(ejbJarDoc , "remote", "com.brivanex.oms.automation.plugin.Automator"));
        msgDriven.appendChild( ejbRef );
    }

    /**
     * Builds a security-identity that runs as the current runAs role. The only caller invokes it
     * after checking that runAs is not null.
     */
    private Element createSecurityIdentityElement(){
        final Element securityId = ejbJarDoc.createElement("security-identity");
        Element tempElement = ejbJarDoc.createElement("description");
        securityId.appendChild(tempElement);

        final Element runAsElement = ejbJarDoc.createElement("run-as");
        securityId.appendChild(runAsElement);

        tempElement = ejbJarDoc.createElement("description");
        runAsElement.appendChild(tempElement);

        tempElement = XMLHelper.createElement(ejbJarDoc, "role-name", runAs );
        runAsElement.appendChild(tempElement);
        return( securityId );
    }

    /**
     * Every bean gets the same container-authorized jdbc/DataSource reference. createReferenceDesc
     * maps this name to a JNDI name in the weblogic document.
     */
    private Element createResourceRefElement(){
        final Element resourceRef = ejbJarDoc.createElement("resource-ref");

        Element resourceRefName = XMLHelper.createElement(ejbJarDoc, "res-ref-name", "jdbc/DataSource");
        resourceRef.appendChild(resourceRefName);

        resourceRefName = XMLHelper.createElement(ejbJarDoc, "res-type", "javax.sql.DataSource");
        resourceRef.appendChild(resourceRefName);

        resourceRefName = XMLHelper.createElement(ejbJarDoc, "res-auth", "Container");
        resourceRef.appendChild(resourceRefName);

        return( resourceRef );
    }

    /**
     * The wildcard method name with Required applies a container transaction to every
     * remote-interface method of the named bean.
     */
    private Element createContainerTrasactionElement(final String ejbName ){

        final Element contTrans = ejbJarDoc.createElement("container-transaction");
        final Element method = ejbJarDoc.createElement("method");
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

    /**
     * Fills weblogic reference mappings for a bean. With the default root, jdbc/DataSource maps to
     * mslv/oms/oms1/internal/jdbc/DataSource.
     */
    private void createReferenceDesc(final Element parentElement, final boolean needContext ){
        final Element resDesc = wlEjbJarDoc.createElement("resource-description");
        parentElement.appendChild(resDesc);

        Element tempNode = XMLHelper.createElement(wlEjbJarDoc, "res-ref-name", "jdbc/DataSource");
        resDesc.appendChild(tempNode);

        // Derived from the root chosen by the constructor, so the two constructors can produce
        // different JNDI names here.
        tempNode = XMLHelper.createElement(wlEjbJarDoc, "jndi-name", jndiRoot + "/internal/jdbc/DataSource");
        resDesc.appendChild(tempNode);

        // Both callers pass true, so every weblogic bean also receives the four EJB reference
        // mappings.
        if( needContext ){
            Element ejbRefDesc = wlEjbJarDoc.createElement("ejb-reference-description");
            ejbRefDesc.appendChild(XMLHelper.createElement(wlEjbJarDoc,"ejb-ref-name", "ejb/OMSSession"));
            ejbRefDesc.appendChild(XMLHelper.createElement(wlEjbJarDoc,"jndi-name",
                           jndiRoot + "/internal/ejb/OMSSession"));
            parentElement.appendChild(ejbRefDesc);

            ejbRefDesc = wlEjbJarDoc.createElement("ejb-reference-description");
            ejbRefDesc.appendChild(XMLHelper.createElement(wlEjbJarDoc,"ejb-ref-name", "ejb/OMSController"));
            ejbRefDesc.appendChild(XMLHelper.createElement(wlEjbJarDoc,"jndi-name",
                           jndiRoot + "/internal/ejb/OMSController"));
            parentElement.appendChild(ejbRefDesc);

            ejbRefDesc = wlEjbJarDoc.createElement("ejb-reference-description");
            ejbRefDesc.appendChild(XMLHelper.createElement(wlEjbJarDoc,"ejb-ref-name", "ejb/pluginRef"));
            // Uses the unprefixed name from the current automator, set in execute before the
            // builders run.
            ejbRefDesc.appendChild(XMLHelper.createElement(wlEjbJarDoc,"jndi-name", pluginJndiName ));
            parentElement.appendChild(ejbRefDesc);

            ejbRefDesc = wlEjbJarDoc.createElement("ejb-reference-description");
            ejbRefDesc.appendChild(XMLHelper.createElement(wlEjbJarDoc,"ejb-ref-name", "ejb/PriviledgedOperations"));
            ejbRefDesc.appendChild(XMLHelper.createElement(wlEjbJarDoc,"jndi-name",
                           jndiRoot + "/internal/ejb/PriviledgeOperations"));
            parentElement.appendChild(ejbRefDesc);
        }
    }

    /**
     * Adds a container-managed message-driven bean for the dispatcher, with an activation-config,
     * env-entries, references and an optional security-identity. The children follow the schema's
     * sequence for message-driven elements.
     */
    private void messageDrivenBeanBuilder(final AutomatorInfo autoInfo){
        log.info("Add the dispatcher message driven bean");
        final Element messageDriven = ejbJarDoc.createElement("message-driven");
        enterpriseBeansNode.appendChild(messageDriven);

        // The MDB name is the plugin EJB name plus MDB, for example OrderAutomator gives
        // OrderAutomatorMDB. wlBeanBuilder must build the same string so that the two descriptors
        // match.
        final String ejbNameString = autoInfo.getEJBName() + "MDB";
        final Element ejbName = XMLHelper.createElement(ejbJarDoc, "ejb-name", ejbNameString);
        messageDriven.appendChild(ejbName);

        final String ejbClassName = autoInfo.getDispatcherClassName();
        final Element ejbClass = XMLHelper.createElement(ejbJarDoc, "ejb-class", ejbClassName);
        messageDriven.appendChild(ejbClass);

        final Element transactionType = XMLHelper.createElement(ejbJarDoc, "transaction-type", "Container");
        messageDriven.appendChild(transactionType);

        final Element activationConfig = ejbJarDoc.createElement("activation-config");
        final String propertySelector  = autoInfo.getPropertySelector();

        // A message selector property is added only when one is configured. The destinationType
        // property below is always added.
        if( propertySelector != null ){
            final Element activationConfigProperty = ejbJarDoc.createElement("activation-config-property");
            final Element activationConfigPropertyName = XMLHelper.createElement(ejbJarDoc, "activation-config-property-name", "messageSelector");
            final Element activationConfigPropertyValue = XMLHelper.createElement(ejbJarDoc, "activation-config-property-value", propertySelector);

            activationConfigProperty.appendChild(activationConfigPropertyName);
            activationConfigProperty.appendChild(activationConfigPropertyValue);

            activationConfig.appendChild(activationConfigProperty);

        }
        // A missing selector is logged as message-selector[null].
        log.info("message-selector[" + propertySelector + "]");

        final JMSDestination dest = autoInfo.getReceiveDestination();
        final String destType = dest.getDestinationType();
        Element activationConfigProperty = ejbJarDoc.createElement("activation-config-property");
        Element activationConfigPropertyName = XMLHelper.createElement(ejbJarDoc, "activation-config-property-name", "destinationType");
        Element activationConfigPropertyValue = XMLHelper.createElement(ejbJarDoc, "activation-config-property-value", destType);

        activationConfigProperty.appendChild(activationConfigPropertyName);
        activationConfigProperty.appendChild(activationConfigPropertyValue);

        activationConfig.appendChild(activationConfigProperty);
        messageDriven.appendChild(activationConfig);

        // Each dispatcher property becomes a String env-entry, placed before the
        // destinationJndiName entry.
        Properties prop = autoInfo.getDispatcherProperties();
        if( !prop.isEmpty() ){
            for( Enumeration e = prop.propertyNames(); e.hasMoreElements(); ){
                final String name = (String)e.nextElement();
                final String value = prop.getProperty(name);

                final Element envEntryElement = createEnvEntryElement(name, value);
                messageDriven.appendChild( envEntryElement );
            }
        }

        // The destination's JNDI name is also exposed to the bean as an env-entry, in addition to
        // its use in the weblogic descriptor.
        Element envEntryElement = createEnvEntryElement("destinationJndiName",
                autoInfo.getReceiveDestination().getJNDIName() );
        messageDriven.appendChild( envEntryElement );

        createEJBRefElements(messageDriven, autoInfo);

        messageDriven.appendChild( createResourceRefElement());
        // security-identity is the last child in the schema sequence, so it is appended after
        // resource-ref.
        if( runAs != null ) messageDriven.appendChild( createSecurityIdentityElement());
        assemblyDescNode.appendChild( createContainerTrasactionElement( ejbNameString ));
  }

  /**
   * Adds the weblogic entry for the plugin session bean. It sets an empty initial pool, disables
   * clustering of the home and the bean, maps the references, and sets call-by-reference, run-as
   * principal, JNDI name and work-manager dispatch policy.
   */
  private void pluginWlBeanBuilder(final AutomatorInfo autoInfo){

    log.info("Add the weblogic-enterprise-bean for the dispatcher message driven bean");

    final Element weblogicEnterpriseBean = wlEjbJarDoc.createElement("weblogic-enterprise-bean");
    wlsEjbJarNode.appendChild(weblogicEnterpriseBean);

    final Element ejbName = wlEjbJarDoc.createElement("ejb-name");
    ejbName.appendChild(wlEjbJarDoc.createTextNode(autoInfo.getEJBName()));
    weblogicEnterpriseBean.appendChild(ejbName);

    // Despite the variable name, this element is the stateless-session-descriptor that matches the
    // session bean in ejb-jar.
    final Element messageDrivenDescriptor = wlEjbJarDoc.createElement("stateless-session-descriptor");
    final Element pool = wlEjbJarDoc.createElement("pool");
    messageDrivenDescriptor.appendChild(pool);

    Element initialBeansInFreePool = XMLHelper.createElement(wlEjbJarDoc, "initial-beans-in-free-pool", "0");
    pool.appendChild(initialBeansInFreePool);

    final Element statelessClustering = wlEjbJarDoc.createElement("stateless-clustering");
    messageDrivenDescriptor.appendChild( statelessClustering );

    Element homeIsClusterable = XMLHelper.createElement(wlEjbJarDoc, "home-is-clusterable", "false");
    statelessClustering.appendChild(homeIsClusterable);

    Element statelessBeanIsClusterable = XMLHelper.createElement(wlEjbJarDoc, "stateless-bean-is-clusterable", "false");
    statelessClustering.appendChild(statelessBeanIsClusterable);

    weblogicEnterpriseBean.appendChild(messageDrivenDescriptor);

    // Mapped after the descriptor element and before the call-by-reference flag, which keeps the
    // child order of weblogic-enterprise-bean fixed.
    createReferenceDesc( weblogicEnterpriseBean, true );

    Element enableCallByReference = XMLHelper.createElement(wlEjbJarDoc, "enable-call-by-reference", "true");
    weblogicEnterpriseBean.appendChild(enableCallByReference);

    if( runAs != null ){
        Element jndiName = XMLHelper.createElement(wlEjbJarDoc, "run-as-principal-name", runAs);
        weblogicEnterpriseBean.appendChild(jndiName);
    }

    // Internal receivers keep the raw plugin JNDI name. Other receivers get a namespaced path:
    // namespace ns, version 1.0 and plugin name P give /automation/plugin/external/ns/1.0/P.
    String wlpluginJndiName = null;
    if (autoInfo.isInternalReceiver()) wlpluginJndiName = autoInfo.getPluginJndiName();
    else wlpluginJndiName = AUTOMATION_PLUGIN_ROOT +"external/" + autoInfo.getNamespace() +
      "/" + autoInfo.getVersion() + "/" + autoInfo.getPluginJndiName();

    final Element jndiName = XMLHelper.createElement(wlEjbJarDoc, "jndi-name", wlpluginJndiName );
    weblogicEnterpriseBean.appendChild(jndiName);

    final Element dispatchPolicy = XMLHelper.createElement(wlEjbJarDoc, "dispatch-policy", "osmAutomationWorkManager");
    weblogicEnterpriseBean.appendChild(dispatchPolicy);
  }

  /**
   * Adds the weblogic entry for the dispatcher MDB. It binds the bean to its receive destination
   * and adds the optional context factory, provider URL and connection factory only when each is
   * set. The reference mappings, run-as and dispatch policy match those of the plugin session
   * bean.
   */
  private void wlBeanBuilder(final AutomatorInfo autoInfo){

    log.info("Add the weblogic-enterprise-bean for the dispatcher message driven bean");

    final Element weblogicEnterpriseBean = wlEjbJarDoc.createElement("weblogic-enterprise-bean");
    wlsEjbJarNode.appendChild(weblogicEnterpriseBean);

    // Must equal the ejb-name built in messageDrivenBeanBuilder, or the weblogic entry would not
    // match any bean in ejb-jar.
    final String ejbNameString = autoInfo.getEJBName() + "MDB";
    final Element ejbName = wlEjbJarDoc.createElement("ejb-name");
    ejbName.appendChild(wlEjbJarDoc.createTextNode(ejbNameString));
    weblogicEnterpriseBean.appendChild(ejbName);

    final Element messageDrivenDescriptor = wlEjbJarDoc.createElement("message-driven-descriptor");
    final Element pool = wlEjbJarDoc.createElement("pool");
    messageDrivenDescriptor.appendChild(pool);

    Element initialBeansInFreePool = XMLHelper.createElement(wlEjbJarDoc, "initial-beans-in-free-pool", "0");
    pool.appendChild(initialBeansInFreePool);

    final JMSDestination dest = autoInfo.getReceiveDestination();
    final String destName = dest.getJNDIName();
    Element destinationJndiName = XMLHelper.createElement(wlEjbJarDoc, "destination-jndi-name", destName);
    messageDrivenDescriptor.appendChild(destinationJndiName);

    // Each remote-destination setting is emitted only when it is not null. A local destination can
    // therefore leave all three out.
    if( dest.getInitContextFactory() != null ){
        Element initCtxFact = XMLHelper.createElement(wlEjbJarDoc, "initial-context-factory",
                 dest.getInitContextFactory());
        messageDrivenDescriptor.appendChild(initCtxFact);
    }
    if( dest.getProviderUrl() != null ){
      Element providerUrl = XMLHelper.createElement(wlEjbJarDoc, "provider-url", dest.getProviderUrl());
      messageDrivenDescriptor.appendChild(providerUrl);
    }
    if( dest.getConnFactory() != null ){
        Element connFactory = XMLHelper.createElement(wlEjbJarDoc, "connection-factory-jndi-name", dest.getConnFactory());
        messageDrivenDescriptor.appendChild(connFactory);
    }
    weblogicEnterpriseBean.appendChild(messageDrivenDescriptor);

    createReferenceDesc( weblogicEnterpriseBean, true );

    Element enableCallByReference = XMLHelper.createElement(wlEjbJarDoc, "enable-call-by-reference", "true");
    weblogicEnterpriseBean.appendChild(enableCallByReference);

    if( runAs != null ){
        Element jndiName = XMLHelper.createElement(wlEjbJarDoc, "run-as-principal-name", runAs);
        weblogicEnterpriseBean.appendChild(jndiName);
    }

    // This MDB entry gets the raw plugin JNDI name, unlike the prefixed name given to an external
    // plugin session bean.
    final Element jndiName = XMLHelper.createElement(wlEjbJarDoc, "jndi-name", autoInfo.getPluginJndiName() );
    weblogicEnterpriseBean.appendChild(jndiName);

    final Element dispatchPolicy = XMLHelper.createElement(wlEjbJarDoc, "dispatch-policy", "osmAutomationWorkManager");
    weblogicEnterpriseBean.appendChild(dispatchPolicy);
  }

  /**
   * Parses a fixed skeleton string into a DOM document, using MyResolver configured with the
   * current sdkPath as the entity resolver. Any failure prints the stack trace and ends the Ant
   * build with a BuildException.
   */
  private Document createXMLDoc(final String Header){
    try {
      final DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
      final DocumentBuilder db = fact.newDocumentBuilder();
      MyResolver resolver = new MyResolver();
      resolver.setSdkpath(sdkPath);
      db.setEntityResolver( resolver );
      // getBytes uses the platform default charset. That is sufficient here because both skeleton
      // strings are plain ASCII.
      return db.parse(new ByteArrayInputStream(Header.getBytes()));
    }
    catch(Exception ex){
        ex.printStackTrace(System.out);
        throw new BuildException("Can not create ejb-jar and weblogic-ejb-jar xml file");
    }
  }

  public static void main(final String[] args) {
  }

  /**
   * The value is read only when createXMLDoc runs, so it must be set before execute.
   */
  public void setSdkpath( final String sdkdir ){
      this.sdkPath = sdkdir;
  }
}
