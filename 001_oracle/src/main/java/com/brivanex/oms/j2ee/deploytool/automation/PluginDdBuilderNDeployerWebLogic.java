/*
 * Builds the two EJB deployment descriptors for plug-in dispatcher beans as DOM documents: a
 * standard ejb-jar.xml and a WebLogic weblogic-ejb-jar.xml. It then compiles the resulting EAR
 * with weblogic.appc and deploys, starts, lists or undeploys EAR modules through a WebLogic JSR-88
 * deployment manager. execute must run first, because it creates the documents and cached nodes
 * that every builder method appends to; the per-automator builders rely on the pluginJndiName
 * field that execute sets as it iterates. A static CRC map shared by all instances in the JVM lets
 * deploy skip an identical redeployment, and the undeploy methods clear it.
 */
package com.brivanex.oms.j2ee.deploytool.automation;

import com.brivanex.oms.OMSException;
import oracle.communications.ordermanagement.automation.PluginDispatchMode;
import oracle.communications.ordermanagement.automation.deploy.AutomatorInfo;
import oracle.communications.ordermanagement.automation.deploy.AutomatorInfoArray;
import oracle.communications.ordermanagement.automation.deploy.XMLHelper;
import com.brivanex.oms.deploytool.api.DeployException;
import com.brivanex.oms.deploytool.api.PluginAssembleInfo;
import oracle.communications.ordermanagement.automation.deploy.JMSDestination;
import com.brivanex.oms.model.MetaDataManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.TargetException;
import javax.enterprise.deploy.spi.status.ProgressObject;

import oracle.communications.ordermanagement.automation.deploy.PluginDeploymentAPI;
import oracle.communications.ordermanagement.util.CommonStringUtil;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Ear;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import weblogic.deploy.api.spi.DeploymentOptions;
import weblogic.deploy.api.spi.WebLogicDeploymentManager;
import weblogic.deploy.api.tools.SessionHelper;

@SuppressWarnings( { "rawtypes", "unused", "unchecked" })
public class PluginDdBuilderNDeployerWebLogic extends PluginDdBuilderNDeployer {

    private static final String OSSJ_API_CLIENT_ID_SELECTOR = " AND OSS_API_CLIENT_ID  =";

	// Serves as both the JVM system property name and the metadata parameter name read by
	// getCartridgeOperationTimeout.
	public static final String CARTRIDGE_OPERATION_TIMEOUT = "cartridge_operation_timeout";

	// Milliseconds slept per poll; the wait loops count each poll as one second of the timeout, so
	// the time spent in status calls is not counted.
	private static final int WAIT_INTERVAL = 1000;

	// Stays null until execute runs, so getJ2EEImplEjbJarDocument throws if it is called earlier.
	private Document wlEjbJarDoc = null;
	// Root element of wlEjbJarDoc; bean entries and role assignments are appended here in call
	// order, which becomes their order in the written descriptor.
	private Node wlsEjbJarNode = null;
	
	// Timeout in seconds, passed as the default value to the metadata parameter lookup when no
	// system property is set.
	private static final int DEFAULT_CARTRIDGE__OPERATION_TIMEOUT_PARAM = 300;
	private static final Log log = LogFactory.getLog(PluginDdBuilderNDeployerWebLogic.class);
        
	private static final String WLS_EJB_DD_HEADER = "<weblogic-ejb-jar xmlns=\"http://www.bea.com/ns/weblogic/90\" xmlns:j2ee=\"http://java.sun.com/xml/ns/j2ee\" "
	        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.bea.com/ns/weblogic/90 http://www.bea.com/ns/weblogic/90/weblogic-ejb-jar.xsd\"/>";
	    
	// Template deployment plan: deploy replaces every "osmtemplate" with the application name up
	// to its first dot, so "myplugin.ear" yields application-name "myplugin" and module-name
	// "myplugin.ear". CONFIG_ROOT is not a replaced token and stays literal.
	private static final String DEPLOYMENT_PLAN = "<?xml version='1.0' encoding='UTF-8'?>" + 
	        "<deployment-plan xmlns=\"http://www.bea.com/ns/weblogic/90\" " + 
	        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.bea.com/ns/weblogic/90 http://www.bea.com/ns/weblogic/90/weblogic-deployment-plan.xsd\" " + 
	        "global-variables=\"false\">" + 
	        "  <application-name>osmtemplate</application-name> " + 
	        "  <module-override> " + 
	        "    <module-name>osmtemplate.ear</module-name> " + 
	        "    <module-type>ear</module-type> " + 
	        "    <module-descriptor external=\"false\"> " + 
	        "      <root-element>weblogic-application</root-element> " + 
	        "      <uri>META-INF/weblogic-application.xml</uri> " + 
	        "    </module-descriptor> " + 
	        "    <module-descriptor external=\"false\"> " + 
	        "      <root-element>application</root-element> " + 
	        "      <uri>META-INF/application.xml</uri> " + 
	        "    </module-descriptor> " + 
	        "  </module-override> " + 
	        " <config-root>CONFIG_ROOT</config-root> " +
	        "</deployment-plan> ";

	
	// Token in DEPLOYMENT_PLAN that deploy replaces with the application name prefix.
	private static final String TEMPLATE_STRING = "osmtemplate";

	
	// Maps an application name to the CRC of its last successful distribution; deploy consults it
	// to skip identical redeploys. It lives only in memory, so after a JVM restart the first
	// deploy of any running module undeploys and redeploys it.
	private static final Map<String, Long> DEPLOYED_APP_CRC = new ConcurrentHashMap<String, Long>();

	// Selector families for failed and completed order events: the plain form, a form ending in
	// the client id clause, and a pattern form that appends "*" to it; execute matches the pattern
	// form and then substitutes the plain form.
	public static final String ossjFailedOrderSelector = "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent' AND OSS_ORDER_CURRENT_STATE = 'open.running.suspended.failed'";
	public static final String ossjFailedOrderSelectorWithClientId = "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent' AND OSS_ORDER_CURRENT_STATE = 'open.running.suspended.failed' AND OSS_API_CLIENT_ID  =";
	public static final String ossjFailedOrderSelectorPattern = "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent' AND OSS_ORDER_CURRENT_STATE = 'open.running.suspended.failed' AND OSS_API_CLIENT_ID  =*";
	public static final String ossjCompletedOrderSelector = "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent' AND OSS_ORDER_CURRENT_STATE ='closed.completed'";
	public static final String ossjCompletedOrderSelectorWithClientId = "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent' AND OSS_ORDER_CURRENT_STATE ='closed.completed' AND OSS_API_CLIENT_ID  =";
	public static final String ossjCompletedOrderSelectorPattern = "OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent' AND OSS_ORDER_CURRENT_STATE ='closed.completed' AND OSS_API_CLIENT_ID  =*";

	// Uses a fixed JNDI root, which createReferenceDesc prepends to the data source name.
	public PluginDdBuilderNDeployerWebLogic(List automatorInfoList) {
		infoArray = automatorInfoList;
        jndiRoot = "mslv/oms/oms1";
	}

	// Takes the JNDI root from the array, so data source references follow the configured root.
	public PluginDdBuilderNDeployerWebLogic(AutomatorInfoArray infoArray) {
		this.infoArray = infoArray;
        jndiRoot = infoArray.getJNDIRoot();
	}

	// Throws BuildException if execute has not yet created the document.
	public Document getJ2EEImplEjbJarDocument() {
		if (wlEjbJarDoc == null)
			throw new BuildException("weblogic-ejb-jar document is not available");
		return wlEjbJarDoc;
	}

	public String getJ2EEImplEjbJarDocName() {
		return "weblogic-ejb-jar.xml";
	}

	// Order matters: the empty documents and cached nodes must exist before any builder runs, and
	// the role elements are written only after all beans, so role assignments follow the bean
	// entries in weblogic-ejb-jar.xml.
	public void execute() {
		// Create ejb-jar.xml and weblogic-ejb-jar.xml empty documents for plugin
		// dispatcher beans
		log.info("Create Empty XML Document for ejb-jar.xml ");
		// The empty enterprise-beans and assembly-descriptor children are looked up and cached
		// immediately below, so builders and setSecurityRoleAssignment can append to them.
		ejbJarDoc = createXMLDoc("<ejb-jar xmlns=\"http://java.sun.com/xml/ns/javaee\" " +
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
				"     xsi:schemaLocation=\"http://java.sun.com/xml/ns/javaee http://java.sun.com/xml/ns/javaee/ejb-jar_3_1.xsd\" version=\"3.1\"> " +
				"    <enterprise-beans/> " +
				"    <assembly-descriptor/>" +
				"</ejb-jar>");
		enterpriseBeansNode = XMLHelper.getFirstNodeByName(ejbJarDoc, "enterprise-beans");
		assemblyDescNode = XMLHelper.getFirstNodeByName(ejbJarDoc, "assembly-descriptor");

		log.info("Create Empty XML Document for weblogic-ejb-jar.xml ");
		wlEjbJarDoc = createXMLDoc(WLS_EJB_DD_HEADER);
		
		wlsEjbJarNode = XMLHelper.getFirstNodeByName(wlEjbJarDoc, "weblogic-ejb-jar");
		
		// Registered before any bean is built; both role methods at the end of execute read
		// getRoleMap().
		addRole("oms-automation-role", "OSM_automation");

		for (Iterator<AutomatorInfo> it = infoArray.iterator(); it.hasNext();) {
		    AutomatorInfo autoInfo = it.next();
		    // Set before the builders run because createReferenceDesc reads this field to fill the
		    // ejb-reference jndi-name for the current automator.
		    pluginJndiName = autoInfo.getPluginJndiName();

		    // In non-internal mode each automator gets its own session bean entries, and external
		    // receivers additionally get a message-driven bean; in INTERNAL mode this loop only
		    // updates pluginJndiName.
		    if (getPluginInfo().getDispatchmode() != PluginDispatchMode.INTERNAL) {
	            pluginBeanBuilder(autoInfo);
	            pluginJ2EEImplBeanBuilder(autoInfo);

	            if (!autoInfo.isInternalReceiver()) {
	                boolean isOmsEventsQueue = "mslv/oms/oms1/internal/jms/events".equals(autoInfo.getReceiveDestination()
	                        .getJNDIName());

	                // External receivers listening on the OMS events queue are rejected
	                if (!isOmsEventsQueue) {
	                    messageDrivenBeanBuilder(autoInfo);
	                    j2eeImplBeanBuilder(autoInfo);
	                }
	                else {
	                    // Throwing here aborts execute and leaves both documents partially built.
	                    String message = "Cannot build plugin. Plugin[" + autoInfo.getPluginJndiName()
	                            + "] is being built in legacy mode listening on oms_events queue. "
	                            + "This is not supported. Please change the JMS destination JNDI name or use optimized build and deploy mode only.";
	                    log.error(message);
	                    throw new RuntimeException(message);
	                }
	            }
		    }
		}

		// Internal dispatch mode: build message driven beans for external receive destinations
		if (getPluginInfo().getDispatchmode() == PluginDispatchMode.INTERNAL) {
            // One dispatcher MDB is built for each distinct combination of
            // receive destination JNDI name and property selector string
            Map<MultiKey, AutomatorInfo> distinctExternalRecievers = new HashMap<MultiKey, AutomatorInfo>();
	    
            // Accumulate distinct event-subscription destinations
            for (Iterator<AutomatorInfo> it = infoArray.iterator(); it.hasNext();) {
                // Each external automator is keyed by destination JNDI name plus selector, and one
                // dispatcher MDB is built per distinct key.
                AutomatorInfo autoInfo = it.next();

                JMSDestination dest = autoInfo.getReceiveDestination();
                // A missing destination gives a null name, which still counts as a key component.
                String destName = dest == null ? null : dest.getJNDIName();

                // Internal receivers and the events queue are skipped silently here, whereas the
                // non-internal loop above throws for the events queue.
                if (!autoInfo.isInternalReceiver() && !"mslv/oms/oms1/internal/jms/events".equals(destName)) {
                    // A null selector becomes "", so an absent selector and an empty one share a
                    // key.
                    String selector = StringUtils.defaultString(autoInfo.getPropertySelector(), "");

                    // The property selector is expected in the order:
                    // OSS_EVENT_TYPE, OSS_ORDER_CURRENT_STATE, OSS_API_CLIENT_ID
                    // The client id part is dropped from the failed and completed order selectors
                    if (CommonStringUtil.matchesPattern(selector, ossjFailedOrderSelectorPattern)) {
                        // The automator itself is rewritten, so the MDB built later uses the
                        // selector without the client id clause. Two plug-ins on the same
                        // destination whose failed-order selectors differ only in client id
                        // therefore share a key and one MDB.
                        autoInfo.resetPropertySelector(ossjFailedOrderSelector);
                        selector = ossjFailedOrderSelector;
                    }
                    else if (CommonStringUtil.matchesPattern(selector, ossjCompletedOrderSelectorPattern)) {
                        autoInfo.resetPropertySelector(ossjCompletedOrderSelector);
                        selector = ossjCompletedOrderSelector;
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Adding plugin for MDB creation: " + autoInfo.getPluginJndiName() + ": [" + destName + "," + selector + "]");
                    }

                    MultiKey key = new MultiKey(destName, selector);
                    // A later automator with the same key overwrites the earlier one, so the last
                    // one in iteration order supplies the EJB name and plug-in JNDI name for that
                    // MDB.
                    distinctExternalRecievers.put(key, autoInfo);
                }
            }

            // Create MDB for each distinct event-subscription destination
            for (AutomatorInfo autoInfo : distinctExternalRecievers.values()) {
                if (log.isDebugEnabled()) {
                    log.debug("Creating MDB for plugin: " + autoInfo.getPluginJndiName());
                }

                // pluginJndiName is not updated in this loop, so createReferenceDesc sees the
                // value left by the last iteration of the first loop.
                messageDrivenBeanBuilder(autoInfo);
                j2eeImplBeanBuilder(autoInfo);
            }
		}

		// Both run after every bean has been added, so the role elements come after the bean
		// entries.
		setSecurityRoleAssignment();
		setRunAsRoleAssignment();
	}
	
    // For each role map entry, writes a security-role with an empty description into ejb-jar.xml
    // and a security-role-assignment mapping the role to its principal into weblogic-ejb-jar.xml.
    protected void setSecurityRoleAssignment() {
		// For each role add a security-role to the assembly descriptor in
		// ejb-jar.xml and a security-role-assignment to weblogic-ejb-jar.xml
		
		Set<Entry<String, String>> roleMapSet = getRoleMap().entrySet();
		
		for(Iterator roleItr = roleMapSet.iterator(); roleItr.hasNext();) {
			
			Map.Entry<String,String> roleEntry = (Map.Entry<String,String>) roleItr.next();
		
			Element securityRoleElement = ejbJarDoc.createElement("security-role");
			Element descElement = ejbJarDoc.createElement("description");
			securityRoleElement.appendChild(descElement);
			Element roleNameElement = XMLHelper.createElement(ejbJarDoc,"role-name",roleEntry.getKey());
			securityRoleElement.appendChild(roleNameElement);
			// Inserting before the first child puts roles ahead of the existing children and
			// reverses iteration order: roles A then B end up as B, A. If the descriptor is empty,
			// the null first child makes this an append.
			assemblyDescNode.insertBefore(securityRoleElement, assemblyDescNode.getFirstChild());

    			// Appended rather than inserted, so the WebLogic assignments keep iteration order.
    			Element secRoleAssignElement = wlEjbJarDoc.createElement("security-role-assignment");
    			Element roleNameElementWeblogic = XMLHelper.createElement(wlEjbJarDoc,"role-name",roleEntry.getKey());
    			secRoleAssignElement.appendChild(roleNameElementWeblogic);
    			Element principalName = XMLHelper.createElement(wlEjbJarDoc, "principal-name", roleEntry.getValue());
    			secRoleAssignElement.appendChild(principalName);
    			wlsEjbJarNode.appendChild(secRoleAssignElement);
		}
	}
	
    // Always maps jdbc/DataSource to jndiRoot + "/internal/jdbc/DataSource", e.g.
    // "mslv/oms/oms1/internal/jdbc/DataSource". When needContext is true, also adds an
    // ejb/pluginRef reference bound to the current pluginJndiName field, so that field must be set
    // for the right automator first.
    protected void createReferenceDesc(Element parentElement, boolean needContext) {
		Element resDesc = wlEjbJarDoc.createElement("resource-description");
		parentElement.appendChild(resDesc);

		Element tempNode = XMLHelper.createElement(wlEjbJarDoc, "res-ref-name","jdbc/DataSource");
        resDesc.appendChild(tempNode);

        tempNode = XMLHelper.createElement(wlEjbJarDoc, "jndi-name", jndiRoot + "/internal/jdbc/DataSource");
        resDesc.appendChild(tempNode);

        if (needContext) {
    		Element ejbRefDesc = wlEjbJarDoc.createElement("ejb-reference-description");

            ejbRefDesc.appendChild(XMLHelper.createElement(wlEjbJarDoc, "ejb-ref-name", "ejb/pluginRef"));

    		Element jndiName = XMLHelper.createElement(wlEjbJarDoc, "jndi-name", pluginJndiName);
    		ejbRefDesc.appendChild(jndiName);

    		parentElement.appendChild(ejbRefDesc);
    	}
	}

	// Writes the WebLogic bean entry for an automator's dispatcher session bean. Its children are
	// appended in this order: ejb-name, descriptor, resource and EJB references,
	// call-by-reference, jndi-name and dispatch-policy. Keep that sequence when adding elements.
	protected void pluginJ2EEImplBeanBuilder(AutomatorInfo autoInfo) {
		log.info("Add the weblogic-enterprise-bean for the dispatcher message driven bean");
		Element weblogicEnterpriseBean = wlEjbJarDoc.createElement("weblogic-enterprise-bean");
    	wlsEjbJarNode.appendChild(weblogicEnterpriseBean);
    	
    	Element ejbName = wlEjbJarDoc.createElement("ejb-name");
        ejbName.appendChild(wlEjbJarDoc.createTextNode(autoInfo.getEJBName()));
        weblogicEnterpriseBean.appendChild(ejbName);
    	
    	// The element written is stateless-session-descriptor, with a pool of up to 200 beans,
    	// none created up front, and clustering disabled for both home and bean.
    	Element messageDrivenDescriptor = wlEjbJarDoc.createElement("stateless-session-descriptor");
    	Element pool = wlEjbJarDoc.createElement("pool");
    	messageDrivenDescriptor.appendChild(pool);
    	Element maxBeansInFreePool = XMLHelper.createElement(wlEjbJarDoc, "max-beans-in-free-pool", "200");
    	pool.appendChild(maxBeansInFreePool);
    	Element initialBeansInFreePool = XMLHelper.createElement(wlEjbJarDoc, "initial-beans-in-free-pool", "0");
    	pool.appendChild(initialBeansInFreePool);
    	Element statelessClustering = wlEjbJarDoc.createElement("stateless-clustering");
    	messageDrivenDescriptor.appendChild(statelessClustering);
    	Element homeIsClusterable = XMLHelper.createElement(wlEjbJarDoc, "home-is-clusterable", "false");
    	statelessClustering.appendChild(homeIsClusterable);
    	Element statelessBeanIsClusterable = XMLHelper.createElement(wlEjbJarDoc, "stateless-bean-is-clusterable", "false");
    	statelessClustering.appendChild(statelessBeanIsClusterable);
    	weblogicEnterpriseBean.appendChild(messageDrivenDescriptor);

		createReferenceDesc(weblogicEnterpriseBean, true); 
		
		Element enableCallByReference = XMLHelper.createElement(wlEjbJarDoc,"enable-call-by-reference","true");
    	weblogicEnterpriseBean.appendChild(enableCallByReference);
		
		// ensure global uniqueness of plug-in dispatcher JNDI names
		String wlpluginJndiName = null;
		// Internal receivers use the plain plug-in JNDI name, while external receivers get a name
		// qualified by cartridge namespace and version. This keeps the session bean's name
		// distinct from the MDB's plain name built in j2eeImplBeanBuilder.
		if (autoInfo.isInternalReceiver()) {
	        // Internal receivers keep the plain plug-in JNDI name
	        wlpluginJndiName = autoInfo.getPluginJndiName();
		}
		else {
		    wlpluginJndiName = createExternalReceiverPluginJndiName(autoInfo);
		}

		Element jndiName = XMLHelper.createElement(wlEjbJarDoc, "jndi-name", wlpluginJndiName);
		weblogicEnterpriseBean.appendChild(jndiName);
    	
		Element dispatchPolicy = XMLHelper.createElement(wlEjbJarDoc, "dispatch-policy", "osmAutomationWorkManager");
		weblogicEnterpriseBean.appendChild(dispatchPolicy);
	}
	
    // Reads namespace, version and plug-in JNDI name from the automator for the public overload.
    private static String createExternalReceiverPluginJndiName(AutomatorInfo autoInfo) {
        return createExternalReceiverPluginJndiName(autoInfo.getNamespace(), autoInfo.getVersion(), autoInfo.getPluginJndiName());
    }

    // Example: namespace "ns", version "1.0" and plug-in "p" give
    // "/automation/plugin/external/ns/1.0/p". String concatenation turns a null argument into the
    // text "null".
    public static String createExternalReceiverPluginJndiName(String cartridgeNamespace, String cartridgeVersion, String pluginJndiName) {
        // ensure global uniqueness of plug-in dispatcher JNDI names
        return "/automation/plugin/external/" + cartridgeNamespace + "/" + cartridgeVersion + "/" + pluginJndiName;
    }

	// Writes the WebLogic entry for a message-driven dispatcher bean, bound to the automator's
	// receive destination, which must be non-null because its JNDI name is read directly.
	protected void j2eeImplBeanBuilder(AutomatorInfo autoInfo) {
		log.info("Add the weblogic-enterprise-bean for the dispatcher message driven bean");
		Element weblogicEnterpriseBean = wlEjbJarDoc.createElement("weblogic-enterprise-bean");
    	wlsEjbJarNode.appendChild(weblogicEnterpriseBean);
    	
    	// Add MDB postfix to ensure no collision with SLSB dispatcher
    	String ejbNameString = autoInfo.getEJBName() + "MDB";
        
    	// The name gets the MDB suffix, e.g. "OrderPlugin" becomes "OrderPluginMDB", so it cannot
    	// collide with the session bean entry that uses the plain EJB name.
    	Element ejbName = wlEjbJarDoc.createElement("ejb-name");
        ejbName.appendChild(wlEjbJarDoc.createTextNode(ejbNameString));
        weblogicEnterpriseBean.appendChild(ejbName);
    	
    	Element messageDrivenDescriptor = wlEjbJarDoc.createElement("message-driven-descriptor");
    	Element pool = wlEjbJarDoc.createElement("pool");
    	messageDrivenDescriptor.appendChild(pool);
    	Element maxBeansInFreePool = XMLHelper.createElement(wlEjbJarDoc, "max-beans-in-free-pool", "200");
    	pool.appendChild(maxBeansInFreePool);
    	Element initialBeansInFreePool = XMLHelper.createElement(wlEjbJarDoc, "initial-beans-in-free-pool", "0");
    	pool.appendChild(initialBeansInFreePool);
		
	    JMSDestination dest = autoInfo.getReceiveDestination();
	    String destName = dest.getJNDIName();

        Element destinationJndiName = XMLHelper.createElement(wlEjbJarDoc, "destination-jndi-name", destName);
        messageDrivenDescriptor.appendChild(destinationJndiName);

        // Each optional connection setting is written only when present, after
        // destination-jndi-name in the order context factory, provider URL, connection factory.
        if (dest.getInitContextFactory() != null) {
            Element initCtxFact = XMLHelper.createElement(wlEjbJarDoc, "initial-context-factory", dest.getInitContextFactory());
            messageDrivenDescriptor.appendChild(initCtxFact);
        }

        if (dest.getProviderUrl() != null) {
            Element providerUrl = XMLHelper.createElement(wlEjbJarDoc, "provider-url", dest.getProviderUrl());
            messageDrivenDescriptor.appendChild(providerUrl);
        }

        if (dest.getConnFactory() != null) {
            Element connFactory = XMLHelper.createElement(wlEjbJarDoc, "connection-factory-jndi-name", dest.getConnFactory());
            messageDrivenDescriptor.appendChild(connFactory);
        }

        weblogicEnterpriseBean.appendChild(messageDrivenDescriptor);

		createReferenceDesc(weblogicEnterpriseBean, true); 
		
		Element enableCallByReference = XMLHelper.createElement(wlEjbJarDoc,"enable-call-by-reference","true");
    	weblogicEnterpriseBean.appendChild(enableCallByReference);
		
		// Binds the plain plug-in JNDI name even for external receivers, unlike
		// pluginJ2EEImplBeanBuilder.
		Element jndiName = XMLHelper.createElement(wlEjbJarDoc, "jndi-name", autoInfo.getPluginJndiName());
		weblogicEnterpriseBean.appendChild(jndiName);
    	
		Element dispatchPolicy = XMLHelper.createElement(wlEjbJarDoc, "dispatch-policy", "osmAutomationWorkManager");
		weblogicEnterpriseBean.appendChild(dispatchPolicy);
	}
	
	// Runs weblogic.appc in a forked JVM with the arguments -deprecation -output earFile
	// tmpEarFile, compiling tmpEarFile into earFile. Because failonerror is set, a non-zero appc
	// exit surfaces as a BuildException from execute.
	public void appc(PluginAssembleInfo assembleInfo, FileSet coreLibraryJarsFS, File earFile, File tmpEarFile) {
		Java javaTask = (Java)assembleInfo.getProject().createTask("java");
		javaTask.setFork(true);
		javaTask.setFailonerror(true);
		
		if (assembleInfo.getCompileClasspath() != null) {
			javaTask.setClasspath(assembleInfo.getCompileClasspath());
		}
		
		// Run appc with the core library jars and the current java class path
		Path cp = new Path(assembleInfo.getProject());
		cp.addFileset(coreLibraryJarsFS);
		cp.createPath().setPath(assembleInfo.getProject().getProperty("java.class.path"));
		javaTask.setClasspath(cp);
        
		javaTask.setClassname("weblogic.appc");
		javaTask.createArg().setValue("-deprecation");
		javaTask.createArg().setValue("-output");
		javaTask.createArg().setFile(earFile);
		javaTask.createArg().setFile(tmpEarFile);
		log.info("Creating plugin EAR: " + PluginDeploymentAPI.getFileName(earFile));
		javaTask.execute();
	}

    // Connects with a remote deployment manager when upload is true and a local one otherwise,
    // then resolves the named target. It skips deployment when the running module's recorded CRC
    // equals crc, and otherwise undeploys any running module of that name. It then distributes the
    // stream with a generated plan, records the CRC and starts the module. A crc of 0 is treated
    // as unknown and always forces redeployment.
    public void deploy(PluginDeploymentAPI.AppServerInfo serverInfo, InputStream stream, String appName, String serverName, boolean upload, long crc) throws Exception {
    	SessionHelper session = null;
        WebLogicDeploymentManager dm;
        if (upload) {
            dm = SessionHelper.getRemoteDeploymentManager(
                serverInfo.getUri().getScheme(), 
                serverInfo.getUri().getHost(), 
                new Integer(serverInfo.getUri().getPort()).toString(),
                serverInfo.getUser(), 
                serverInfo.getPassword()
                );
        }
        else {
            dm = SessionHelper.getDeploymentManager(
                serverInfo.getUri().getScheme(), 
                serverInfo.getUri().getHost(), 
                new Integer(serverInfo.getUri().getPort()).toString(),
                serverInfo.getUser(), 
                serverInfo.getPassword()
                );
        }
        
        if (log.isDebugEnabled()) {
            log.debug("scheme= "+serverInfo.getUri().getScheme()+
                "host= "+serverInfo.getUri().getHost()+
                "port= "+serverInfo.getUri().getPort()+
                "user= "+serverInfo.getUser());
        }

    	session = SessionHelper.getInstance(dm);
    	boolean targetFound=false;
    	// Keeps only server or cluster targets whose name equals serverName; when no target
    	// matches, nothing is contacted and BuildException is thrown.
    	Target targets[] = dm.getTargets();
    	List<Target> targetList = new ArrayList<Target>();
    	for (Target target : targets) {
    		if ((target.getDescription().compareTo("server") == 0) || (target.getDescription().compareTo("cluster") == 0)) {
    			if (target.getName().equals(serverName)) {
    				targetFound=true;
    				targetList.add(target);
    			}
    		}
    	}
    	if (!targetFound) {
    		throw new BuildException("No server[" + serverName + "] found in domain.");
    	}
    	Target[] useTheseTargets = targetList.toArray(new Target[0]);
    	// Running modules are queried across all domain targets, not just the filtered ones, so a
    	// same-named module on another target also counts.
    	TargetModuleID[] tmids = dm.getRunningModules(ModuleType.EAR, targets);

        // Check to see if there is already a module running with
        // the same name. If there is one, undeploy it first.
    	TargetModuleID undeployId[] = new TargetModuleID[1];
    	if (log.isDebugEnabled())
    		log.debug("Checking to see if the module[" + appName + "] is already deployed...");
    	int cartridgeOperationTimeout = getCartridgeOperationTimeout();
    	// Only the first module whose ID equals appName is handled, and the loop then breaks. If
    	// no module matches, the CRC map is not consulted and deployment always proceeds.
    	for (TargetModuleID id : tmids) {
            if (id.getModuleID().compareTo(appName)==0) {
    			Long deployedCrc = DEPLOYED_APP_CRC.get(appName);
                // Example: a previous deploy stored 12345 for "myplugin.ear" and crc is 12345
                // again, so the method returns without undeploying or distributing. With crc 0 or
                // a different value, the running module is undeployed first.
                if (crc==0 || deployedCrc==null || deployedCrc.longValue()!=crc) {
            		// Currently deployed app differs from the app being deployed:
            		// undeploy currently deployed app
                    undeployId[0]=id;
                    ProgressObject po = dm.undeploy(undeployId);
    				// Polls once per second until the operation ends or the timeout in seconds is
    				// reached; -1 never times out. Afterwards a failed status or a still running
    				// one raises DeployException.
    				for(int totalWaitSeconds = 0; po.getDeploymentStatus().isRunning() && (cartridgeOperationTimeout == -1 || totalWaitSeconds < cartridgeOperationTimeout); totalWaitSeconds++) {
    					log.info("Undeploy of previously deployed version of module[" + appName + "] - Running");
    					Thread.sleep(WAIT_INTERVAL);
    				}
    				if (po.getDeploymentStatus().isFailed())
    					throw new DeployException("Undeploy of module[" + appName + "] failed with this message: " + po.getDeploymentStatus().getMessage());
    				if (po.getDeploymentStatus().isRunning())
    					throw new DeployException("Undeploy of module[" + appName + "] timed out after " + cartridgeOperationTimeout + " seconds");
    				log.info("Undeploy of previously deployed version of module[" + appName + "] - Complete");
                }
                else {
					log.info("Currently deployed module[" + appName + "] is identical to new version - Redeployment not required");
					return;
                }
    			break;
    		}
    	}

    	DeploymentOptions dOptions = new DeploymentOptions();
        dOptions.setName(appName);
        // Stage mode has the server copy the archive to its targets before deploying.
        dOptions.setStageMode("stage");
        
        // appName must contain a dot: with none, indexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        int endIndex = appName.indexOf(".");
        String planString = DEPLOYMENT_PLAN.replace(TEMPLATE_STRING, appName.substring(0,endIndex));
        InputStream planStream = IOUtils.toInputStream(planString, "UTF-8");
        // Distribution reads the caller's stream, which this method does not close.
        ProgressObject po = dm.distribute(useTheseTargets, stream, planStream, dOptions);
		for(int totalWaitSeconds = 0; po.getDeploymentStatus().isRunning() && (cartridgeOperationTimeout == -1 || totalWaitSeconds < cartridgeOperationTimeout); totalWaitSeconds++) {
			if (log.isInfoEnabled())
				log.info("Deploy of module[" + appName + "] - Running");
			// Interrupts are swallowed in this loop only; in the other wait loops
			// InterruptedException propagates to the caller.
			try {
				Thread.sleep(WAIT_INTERVAL);
			} catch (InterruptedException e) {
			}
		}
		if (po.getDeploymentStatus().isFailed()) {
			String message = "Deploy of module[" + appName + "] - Failed. " + po.getDeploymentStatus().getMessage();
			log.error(message);
			throw new DeployException(message);
		}
		if (po.getDeploymentStatus().isRunning()) {
			String message = "Deploy of module[" + appName + "] timed out after " + cartridgeOperationTimeout + " seconds";
			log.error(message);
			throw new DeployException(message);
		}
		if (log.isInfoEnabled())
			log.info("Deploy of module[" + appName + "] - Complete");

		// Stored once distribution has completed, before the start step; crc 0 is never recorded.
		if (crc != 0) {
			DEPLOYED_APP_CRC.put(appName, crc);
		}
        startDeployment(dm, po, cartridgeOperationTimeout);
        planStream.close();
    }
    
    // Starts only one module ID from the distribution result: the first whose target is a server
    // or cluster. It then waits with the same timeout rule and raises DeployException on failure
    // or timeout.
    private void startDeployment(WebLogicDeploymentManager dm, ProgressObject po, int cartridgeOperationTimeout) throws Exception{
        TargetModuleID[] resultTmids = po.getResultTargetModuleIDs();
        TargetModuleID startTmids[] = new TargetModuleID[1];
        for (TargetModuleID tmid : resultTmids) {
            if ((tmid.getTarget().getDescription().compareTo("server")==0)
               ||(tmid.getTarget().getDescription().compareTo("cluster")==0)) {
                startTmids[0]=tmid;
                break;
            }
        }
        po = dm.start(startTmids);
        for(int totalWaitSeconds = 0; po.getDeploymentStatus().isRunning() && (cartridgeOperationTimeout == -1 || totalWaitSeconds < cartridgeOperationTimeout); totalWaitSeconds++) {
            Thread.sleep(WAIT_INTERVAL);
        }
        if (po.getDeploymentStatus().isFailed())
            throw new DeployException("Activation of deployment object failed with this message: " + po.getDeploymentStatus().getMessage());
        if (po.getDeploymentStatus().isRunning())
            throw new DeployException("Activation of deployment object timed out after " + cartridgeOperationTimeout + " seconds");
        log.debug("Deployment object activated.");
    }

    // Undeploys the first running module named appName on the matching server or cluster targets;
    // if none is running, it returns quietly. remote selects the remote deployment manager.
    public void undeploy(PluginDeploymentAPI.AppServerInfo serverInfo, String appName, boolean remote, boolean clientSide, String serverName) throws Exception {
    	WebLogicDeploymentManager dm = null;
    	
        if (remote) {
            dm = SessionHelper.getRemoteDeploymentManager(
                serverInfo.getUri().getScheme(), 
                serverInfo.getUri().getHost(), 
                new Integer(serverInfo.getUri().getPort()).toString(),
                serverInfo.getUser(), 
                serverInfo.getPassword()
                );
        }
        else {
            dm = SessionHelper.getDeploymentManager(
                serverInfo.getUri().getScheme(), 
                serverInfo.getUri().getHost(), 
                new Integer(serverInfo.getUri().getPort()).toString(),
                serverInfo.getUser(), 
                serverInfo.getPassword()
                );
        }

    	Target targets[] = dm.getTargets();
    	List<Target> targetList = new ArrayList<Target>();
    	boolean targetFound = false;
    	for (Target target : targets) {
    		if ((target.getDescription().compareTo("server") == 0) || (target.getDescription().compareTo("cluster") == 0)) {
    			if (target.getName().equals(serverName)) {
    				targetFound = true;
    				targetList.add(target);
    			}
    		}
    	}
    	if (!targetFound)
    		throw new BuildException("No server[" + serverName + "] found in domain.");
    	Target[] useTheseTargets = targetList.toArray(new Target[0]);
        TargetModuleID tmids[] = dm.getRunningModules(ModuleType.EAR, useTheseTargets);
    	
        // Check to see if there is already a module running with
        // the same name. If there is one, undeploy it.
    	TargetModuleID undeployId[] = new TargetModuleID[1];
        if (log.isInfoEnabled()) {
            log.info("Checking to see if the module is already deployed...");
        }
    	int cartridgeOperationTimeout = getCartridgeOperationTimeout();
    	for (TargetModuleID id : tmids) {
            if (id.getModuleID().compareTo(appName)==0) {
                if (log.isInfoEnabled())
                    log.info("Found module[" + id.getModuleID() + "] already deployed. Undeploying...");
                // The CRC entry is removed before undeploy starts, so even a failed undeploy
                // forces a full redeploy next time.
                DEPLOYED_APP_CRC.remove(appName);
                undeployId[0]=id;
                ProgressObject po = dm.undeploy(undeployId);
                for(int totalWaitSeconds = 0; po.getDeploymentStatus().isRunning() && (cartridgeOperationTimeout == -1 || totalWaitSeconds < cartridgeOperationTimeout); totalWaitSeconds++) {
                    Thread.sleep(WAIT_INTERVAL);
                }
                if (po.getDeploymentStatus().isFailed())
                    throw new DeployException("Undeploy of module[" + appName + "] failed with this message: " + po.getDeploymentStatus().getMessage());
                if (po.getDeploymentStatus().isRunning())
                    throw new DeployException("Undeploy of module[" + appName + "] timed out after " + cartridgeOperationTimeout + " seconds");
                if (log.isInfoEnabled()) 
                    log.info("Undeploy complete.");
                break;
            }
        }
    }

	// Undeploys a module already identified by the caller. Unlike the other waits, this loop has
	// no timeout and polls until the operation is no longer running.
	public void undeploy(PluginDeploymentAPI.AppServerInfo serverInfo, boolean isRemote, boolean clientSide, TargetModuleID moduleId) throws Exception {
		// Removed first, so the next deploy of this module never skips, even if this undeploy
		// fails.
		PluginDdBuilderNDeployerWebLogic.DEPLOYED_APP_CRC.remove(moduleId.getModuleID());
		DeploymentManager dm = getDeploymentManager(serverInfo, isRemote);
		ProgressObject po = dm.undeploy(new TargetModuleID[]{moduleId});
		while (po.getDeploymentStatus().isRunning()) {
			Thread.sleep(WAIT_INTERVAL);
		}
		if (po.getDeploymentStatus().isFailed()) {
			throw new DeployException("Undeploy failed with this message: " + po.getDeploymentStatus().getMessage());
		}
		if (log.isInfoEnabled()) {
			log.info("Undeploy complete.");
		}
	}

	// Chooses the remote or local WebLogic deployment manager from isRemote, passing the URI port
	// as a decimal string together with the stored credentials.
	public DeploymentManager getDeploymentManager(PluginDeploymentAPI.AppServerInfo serverInfo, boolean isRemote) throws OMSException, Exception {
    	WebLogicDeploymentManager dm = null;
    	if (isRemote) {
    		dm = SessionHelper.getRemoteDeploymentManager(
    				serverInfo.getUri().getScheme(),
    				serverInfo.getUri().getHost(),
    				new Integer(serverInfo.getUri().getPort()).toString(),
    				serverInfo.getUser(),
    				serverInfo.getPassword()
    		);
    	} else {
    		dm = SessionHelper.getDeploymentManager(
    				serverInfo.getUri().getScheme(),
    				serverInfo.getUri().getHost(),
    				new Integer(serverInfo.getUri().getPort()).toString(),
    				serverInfo.getUser(),
    				serverInfo.getPassword()
    		);
    	}
    	return dm;
	}

	// Returns running EAR modules on the matching server or cluster targets, keyed by module ID;
	// if two targets report the same ID, the later one overwrites the earlier in the map.
	public Map<String, TargetModuleID> getRunningModules(PluginDeploymentAPI.AppServerInfo serverInfo, boolean isRemote, boolean clientSide, String serverName) throws OMSException, BuildException, TargetException, Exception {
		DeploymentManager dm = getDeploymentManager(serverInfo, isRemote);
    	Target targets[] = dm.getTargets();
    	List<Target> targetList = new ArrayList<Target>();
    	boolean targetFound = false;
    	for (Target target : targets) {
    		if ((target.getDescription().compareTo("server") == 0) || (target.getDescription().compareTo("cluster") == 0)) {
    			if (target.getName().equals(serverName)) {
    				targetFound = true;
    				targetList.add(target);
    			}
    		}
    	}
    	if (!targetFound)
    		throw new BuildException("No server[" + serverName + "] found in domain.");
    	Target[] useTheseTargets = targetList.toArray(new Target[0]);
        TargetModuleID[] tmids = dm.getRunningModules(ModuleType.EAR, useTheseTargets);
        Map<String, TargetModuleID> availableModulesMap= new HashMap<String, TargetModuleID>();
        for (TargetModuleID id : tmids) {
            availableModulesMap.put(id.getModuleID(), id);
        }
        return availableModulesMap;
	}

	// Adds nothing and leaves the Ear task unchanged.
	public void addMyApplicationXML(PluginAssembleInfo assembleInfo, String jarFileName, Ear ear) throws Exception {}

	// Writes a run-as-role-assignment per role map entry, pairing each role with its run-as
	// principal. Since execute calls this last, these follow the security-role-assignment
	// elements.
	private void setRunAsRoleAssignment() {
			
		Set<Entry<String, String>> roleMapSet = getRoleMap().entrySet();
		
		for(Iterator roleItr = roleMapSet.iterator(); roleItr.hasNext();) {
			
			Map.Entry<String,String> roleEntry = (Map.Entry<String,String>) roleItr.next();
			Element secRoleAssignElement = wlEjbJarDoc.createElement("run-as-role-assignment");
			Element roleNameElementWeblogic = XMLHelper.createElement(wlEjbJarDoc,"role-name",roleEntry.getKey());
			secRoleAssignElement.appendChild(roleNameElementWeblogic);
			Element principalName = XMLHelper.createElement(wlEjbJarDoc, "run-as-principal-name", roleEntry.getValue());
			secRoleAssignElement.appendChild(principalName);
			wlsEjbJarNode.appendChild(secRoleAssignElement);
		}
	}
	
	// The system property takes precedence over the metadata parameter, and a non-numeric property
	// value makes parseInt throw NumberFormatException. With 0, the wait loops never sleep, so any
	// operation still running right after it is issued is reported as timed out.
	private int getCartridgeOperationTimeout() { 
		// Timeout in seconds; a value of -1 indicates an infinite timeout
		// The timeout can be overriden by setting "-Dcartridge_operation_timeout=<new timeout>" in the command line 
		String cartridgeOperationTimeout = System.getProperty(CARTRIDGE_OPERATION_TIMEOUT);
		if (cartridgeOperationTimeout == null) {
			return MetaDataManager.getMetaData().getParameterAsInt(CARTRIDGE_OPERATION_TIMEOUT, DEFAULT_CARTRIDGE__OPERATION_TIMEOUT_PARAM);
		} else {
			return Integer.parseInt(cartridgeOperationTimeout);
		}
	}
}
