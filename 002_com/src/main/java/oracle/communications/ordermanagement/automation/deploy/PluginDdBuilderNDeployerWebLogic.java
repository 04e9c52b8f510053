/*
 * Generates the WebLogic deployment descriptors for automation plugin message-driven beans, and
 * deploys, starts, undeploys and lists cartridge EARs through the JSR-88 deployment API. execute()
 * creates a standard ejb-jar document and a weblogic-ejb-jar document. It rejects any plugin whose
 * dispatch mode is not INTERNAL and groups external receivers by destination and selector. It then
 * builds one bean pair per group and finally appends run-as role assignments. The overridden
 * descriptor hooks all append to the shared wlEjbJarDoc, so execute() must run before
 * getJ2EEImplEjbJarDocument(). The deploy and undeploy paths poll progress objects once per second
 * up to a configurable timeout, and a static CRC map lets deploy skip redeploying an identical
 * cartridge within the same JVM.
 */
package oracle.communications.ordermanagement.automation.deploy;

import com.brivanex.oms.OMSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.TargetException;
import javax.enterprise.deploy.spi.status.ProgressObject;

import oracle.communications.ordermanagement.automation.PluginDispatchMode;
import oracle.communications.ordermanagement.util.CommonStringUtil;
import oracle.communications.ordermanagement.util.configuration.ConfigurationProvider;
import oracle.communications.ordermanagement.util.txtfmt.TextTableSupport;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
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

/**
 * Implementation of the PluginDdBuilderNDeployer for WebLogic
 */
public class PluginDdBuilderNDeployerWebLogic extends PluginDdBuilderNDeployer {

    /**
     * Receive destination that execute() excludes from bean generation: a plugin listening on this
     * JNDI name gets no generated message-driven bean, just like an internal receiver.
     */
    private final static String EVENT_QUEUE_JNDI_NAME = "mslv/oms/oms1/internal/jms/events";

    /**
     * Suffix appended to both base selectors below; the client-id forms and their wildcard
     * patterns are built from it, so changing it changes which receiver selectors execute()
     * collapses.
     */
    private final static String OSSJ_API_CLIENT_ID_SELECTOR = " AND OSS_API_CLIENT_ID  =";

    /**
     * Used both as the system property name and as the configuration parameter name read by
     * getCartridgeOperationTimeout().
     */
    public static final String CARTRIDGE_OPERATION_TIMEOUT = "cartridge_operation_timeout";
    
    // Wait INTERVAL in millis for deploy operations
    private static final int WAIT_INTERVAL = 1000;
    
	/**
	 * Null until execute() runs; getJ2EEImplEjbJarDocument() throws a BuildException while it is
	 * null.
	 */
	private Document wlEjbJarDoc = null;

	/**
	 * Root weblogic-ejb-jar element of wlEjbJarDoc; every WebLogic stanza produced by this class
	 * is appended under it, in call order.
	 */
	private Node wlsEjbJarNode = null;

	/**
	 * Default limit in seconds. Each poll iteration sleeps WAIT_INTERVAL (1000 ms) and counts as
	 * one second, so 300 allows about five minutes per deployment operation.
	 */
	private static final int DEFAULT_CARTRIDGE__OPERATION_TIMEOUT_PARAM = 300;
    	
	private static final Log LOG = LogFactory
			.getLog(PluginDdBuilderNDeployerWebLogic.class);
	
	/**
	 * Parsed by createXMLDoc in execute() into a document whose only element is an empty
	 * weblogic-ejb-jar root carrying the schema namespaces; all content is added afterwards.
	 */
	private static final String WLS_EJB_DD_HEADER = "<?xml version='1.0' encoding='UTF-8'?>" +
			SystemUtils.LINE_SEPARATOR +
			"<weblogic-ejb-jar xmlns='http://xmlns.oracle.com/weblogic/weblogic-ejb-jar' xmlns:j2ee='http://java.sun.com/xml/ns/j2ee'" +
			SystemUtils.LINE_SEPARATOR +
			"                  xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'" +
			SystemUtils.LINE_SEPARATOR +
			"                  xsi:schemaLocation='http://java.sun.com/xml/ns/javaee http://java.sun.com/xml/ns/javaee/ejb-j" +
			"ar_3_1.xsd http://xmlns.oracle.com/weblogic/weblogic-ejb-jar http://xmlns.oracle.com/weblogic/weblogic-ejb-jar/1.4/w" +
			"eblogic-ejb-jar.xsd'></weblogic-ejb-jar>" + SystemUtils.LINE_SEPARATOR;
	
	// Map of successfully deployed (by this JVM process) app names
	// -> CRC
	private static final Map<String, Long> DEPLOYED_APP_CRC = new ConcurrentHashMap<>(); 
	
    /**
     * Base selector for failed-order state-change events. execute() rewrites any receiver selector
     * matching ossjFailedOrderSelectorPattern to exactly this string.
     */
    public static final String ossjFailedOrderSelector =
    		"OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent' AND OSS_ORDER_CURRENT_STATE = 'open.running.suspended.failed'";
    public static final String ossjFailedOrderSelectorWithClientId =
    		ossjFailedOrderSelector + OSSJ_API_CLIENT_ID_SELECTOR;
    /**
     * Client-id form followed by '*', passed to CommonStringUtil.matchesPattern in execute(); a
     * matching selector is replaced by ossjFailedOrderSelector, dropping the client id so that
     * receivers differing only by client id share one bean.
     */
    public final static String ossjFailedOrderSelectorPattern =
    		ossjFailedOrderSelectorWithClientId + '*';
    /**
     * Base selector for completed-order events; handled the same way as the failed-order selector,
     * but only checked when the failed-order pattern did not match.
     */
    public static final String ossjCompletedOrderSelector =
    		"OSS_EVENT_TYPE = 'javax.oss.order.OrderStateChangeEvent' AND OSS_ORDER_CURRENT_STATE ='closed.completed'";
    public static final String ossjCompletedOrderSelectorWithClientId =
    		ossjCompletedOrderSelector + OSSJ_API_CLIENT_ID_SELECTOR;
    public final static String ossjCompletedOrderSelectorPattern =
    		ossjCompletedOrderSelectorWithClientId + '*';

    /**
	 * Specific WLS constructor so that you dont have to know what the JNDI root
	 * is.
	 * 
	 * @param automatorInfoList
	 */
	public PluginDdBuilderNDeployerWebLogic(
			List<AutomatorInfo> automatorInfoList) {
		// Fixed JNDI root; createReferenceDesc builds the DataSource JNDI name from it, giving
		// "mslv/oms/oms1/internal/jdbc/DataSource" for this constructor.
		this.infoArray = automatorInfoList;
		this.jndiRoot = "mslv/oms/oms1";
	}
	
	public PluginDdBuilderNDeployerWebLogic(AutomatorInfoArray infoArray) {
		this.infoArray = infoArray;
		// Here the root comes from the array instead of being fixed, so the DataSource JNDI name
		// follows whatever the array reports.
		this.jndiRoot = infoArray.getJNDIRoot();
	}

	@Override
	public Document getJ2EEImplEjbJarDocument() {
		if (this.wlEjbJarDoc == null) {
			throw new BuildException(
					"weblogic-ejb-jar document is not available");
		}
		return wlEjbJarDoc;
	}

	@Override
	public String getJ2EEImplEjbJarDocName() {
		return "weblogic-ejb-jar.xml";
	}

	@Override
	public void execute() {

		// Each call rebuilds both documents from their headers, replacing any descriptor content
		// built by an earlier call.
		this.ejbJarDoc = createXMLDoc(EJB_DD_HEADER);
		this.enterpriseBeansNode = XMLHelper.getFirstNodeByName(this.ejbJarDoc,
				"enterprise-beans");
		this.assemblyDescNode = XMLHelper.getFirstNodeByName(this.ejbJarDoc,
				"assembly-descriptor");

		this.wlEjbJarDoc = createXMLDoc(WLS_EJB_DD_HEADER);
		this.wlsEjbJarNode = XMLHelper.getFirstNodeByName(this.wlEjbJarDoc,
				"weblogic-ejb-jar");

		// add header roles (hard-coded)
		addRole("oms-automation-role", "osm-automation-role");

		// pluginJndiName is reassigned on every iteration before the dispatch-mode check; after
		// the loop it holds the last plugin's name, which createReferenceDesc writes into each
		// ejb-reference-description.
		for (AutomatorInfo autoInfo : this.infoArray) {
			this.pluginJndiName = autoInfo.getPluginJndiName();
			
			// We are no longer supporting the LEGACY dispatch mode.
			if (this.getPluginInfo().getDispatchmode() != PluginDispatchMode.INTERNAL) {
                // One non-INTERNAL plugin aborts the whole build before any bean is generated.
                throw new UnsupportedOperationException("Plugin dispatch mode LEGACY is no more supported in this version of OSM");
			}
		}

		if (this.getPluginInfo().getDispatchmode() == PluginDispatchMode.INTERNAL) {
			
			// Keyed by (destination JNDI name, selector). A later plugin with the same pair
			// replaces the earlier one in the map, so one bean is built per pair from the last
			// plugin seen; for example, two plugins on the same queue with no selector yield a
			// single bean.
			Map<MultiKey<String>, AutomatorInfo> distinctExternalRecievers =
					new HashMap<>();

			// Identify the unique receivers. AutomatorInfo record is retained
			// for the unique receiver.
			for (AutomatorInfo autoInfo : this.infoArray) {
				
				JMSDestination dest = autoInfo.getReceiveDestination();
				// A plugin without a receive destination gets a null name here; null is accepted
				// as part of the key.
				String destName = dest == null ? null : dest.getJNDIName();
				
				if (!autoInfo.isInternalReceiver()
						&& !EVENT_QUEUE_JNDI_NAME.equals(destName)) {
					
					String selector =
							StringUtils.defaultString(autoInfo.getPropertySelector(), "");

					// The rewrite is stored back on the AutomatorInfo, so the summary table and
					// the descriptor builders later see the base selector rather than the
					// client-specific one.
					if (CommonStringUtil.matchesPattern(selector, ossjFailedOrderSelectorPattern)) {
						autoInfo.resetPropertySelector(ossjFailedOrderSelector);
						selector = ossjFailedOrderSelector;
					} else if (CommonStringUtil.matchesPattern(selector,
							ossjCompletedOrderSelectorPattern)) {
						autoInfo.resetPropertySelector(ossjCompletedOrderSelector);
						selector = ossjCompletedOrderSelector;
					}
					
					if (LOG.isDebugEnabled()) {
						LOG.debug("Adding plugin for MDB creation: "
								+ autoInfo.getPluginJndiName() + ": ["
								+ destName + "," + selector + "]");
					}
							
					// Built from the possibly rewritten selector, so client-specific variants of
					// the same selector on the same destination collapse into one entry.
					MultiKey<String> key = new MultiKey<>(destName, selector);
					
					distinctExternalRecievers.put(key, autoInfo);
				}
			}
			
			// Collected only for the INFO summary table; the descriptors are built by the calls
			// inside the loop.
			List<String> mdbNames = new ArrayList<>();
			Map<String, String> mdbSelectors = new HashMap<>();
			
			for (AutomatorInfo autoInfo :
				distinctExternalRecievers.values()) {
				
				if (LOG.isDebugEnabled()) {
					LOG.debug("Creating MDB for plugin: "
							+ autoInfo.getPluginJndiName());
				}
				
		        // Adds the bean to the standard descriptor through the inherited builder;
		        // j2eeImplBeanBuilder below then adds the matching WebLogic stanza for the same
		        // plugin.
		        this.messageDrivenBeanBuilder(autoInfo);
	
		        mdbNames.add(autoInfo.getPluginJndiName());
		        
		        // Null or empty selectors are shown as "no selector" in the summary table.
		        String pluginSelector = 
				StringUtils.isEmpty(autoInfo.getPropertySelector()) 
				? "no selector" : autoInfo.getPropertySelector();
		        
		        mdbSelectors.put(autoInfo.getPluginJndiName(), pluginSelector);

		        this.j2eeImplBeanBuilder(autoInfo);
			}

            if (LOG.isInfoEnabled()) {
                final TextTableSupport txtTable = new TextTableSupport(false,
                    new TextTableSupport.Column[] {
                        new TextTableSupport.Column("Receiver Plugin Name", 10, 100),
                        new TextTableSupport.Column("Message Selector", 10, 100)
                    }
                );
                // Sorted so the logged table has a stable order, since the receiver map's
                // iteration order is unspecified.
                Collections.sort(mdbNames);
                for (String mdbName : mdbNames) {
                    txtTable.row(mdbName, mdbSelectors.get(mdbName));
                }
                LOG.info("Generated Message-Driven Beans" +
                        SystemUtils.LINE_SEPARATOR + txtTable.getText());
            }

		}
		
		// Runs after all beans are built, so the run-as-role-assignment entries follow every
		// weblogic-enterprise-bean element in the WebLogic document.
		this.setRunAsRoleAssignment();
	}
	
	@Override
	protected void setSecurityRoleAssignment() {
		// For each role-map entry, emits a security-role with an empty description in ejb-jar.xml
		// and a security-role-assignment mapping the role name to the principal in
		// weblogic-ejb-jar.xml; the map key is the role and the value is the principal.
		for (Map.Entry<String,String> roleEntry : this.getRoleMap()
				.entrySet()) {
			// Here the security role as the <security-role> stanza
			Element securityRoleElement = this.ejbJarDoc
					.createElement("security-role");
			Element descElement = this.ejbJarDoc.createElement("description");
			securityRoleElement.appendChild(descElement);
			Element roleNameElement = XMLHelper.createElement(this.ejbJarDoc,
					"role-name", roleEntry.getKey());
			securityRoleElement.appendChild(roleNameElement);
			// Each role is inserted at the front of assembly-descriptor, so the roles end up ahead
			// of existing children and in reverse iteration order; if the node has no children,
			// getFirstChild() is null and DOM insertBefore appends instead.
			assemblyDescNode.insertBefore(securityRoleElement,
					assemblyDescNode.getFirstChild());
			// Add the matching <security-role-assignment> stanza for WLS.
			Element secRoleAssignElement = wlEjbJarDoc
					.createElement("security-role-assignment");
			Element roleNameElementWeblogic = XMLHelper.createElement(
					wlEjbJarDoc, "role-name", roleEntry.getKey());
			secRoleAssignElement.appendChild(roleNameElementWeblogic);
			Element principalName = XMLHelper.createElement(wlEjbJarDoc,
					"principal-name", roleEntry.getValue());
			secRoleAssignElement.appendChild(principalName);
			wlsEjbJarNode.appendChild(secRoleAssignElement);
		}
	}
	
	/**
	 * Maps the res-ref-name jdbc/DataSource to jndiRoot + "/internal/jdbc/DataSource". When
	 * needContext is true, it also maps ejb/pluginRef to the pluginJndiName field, which is not
	 * taken from any AutomatorInfo argument.
	 */
	@Override
	protected void createReferenceDesc(Element parentElement, boolean needContext){
		// Create the <resource-description/> stanza
		Element resDesc = wlEjbJarDoc.createElement("resource-description");
		parentElement.appendChild(resDesc);
		Element tempNode = XMLHelper.createElement(wlEjbJarDoc, "res-ref-name",
				"jdbc/DataSource");
		resDesc.appendChild(tempNode);
		tempNode = XMLHelper.createElement(wlEjbJarDoc, "jndi-name",
				this.jndiRoot + "/internal/jdbc/DataSource");
		resDesc.appendChild(tempNode);
		// Create the reference to the plugin
		if (needContext) {
			Element ejbRefDesc = wlEjbJarDoc
					.createElement("ejb-reference-description");
			ejbRefDesc.appendChild(XMLHelper.createElement(wlEjbJarDoc,
					"ejb-ref-name", "ejb/pluginRef"));
			ejbRefDesc.appendChild(XMLHelper.createElement(wlEjbJarDoc,
					"jndi-name", pluginJndiName));
			parentElement.appendChild(ejbRefDesc);
		}		
	}
	
	@Override
	protected void pluginJ2EEImplBeanBuilder(AutomatorInfo autoInfo) {
		// Builds the <weblogic-enterprise-bean> stanza with a
		// <stateless-session-descriptor> (pool and stateless-clustering),
		// the reference descriptors, call-by-reference, the JNDI name and
		// the dispatch policy.
	    LOG.info("Add the weblogic-enterprise-bean for the dispatcher message driven bean");
	    
		// The session-bean stanza uses the bare getEJBName(), while j2eeImplBeanBuilder appends
		// "MDB", so the two stanzas for one plugin do not share an ejb-name.
		Element weblogicEnterpriseBean = wlEjbJarDoc
				.createElement("weblogic-enterprise-bean");
		wlsEjbJarNode.appendChild(weblogicEnterpriseBean);
        Element ejbName = wlEjbJarDoc.createElement("ejb-name");
		ejbName.appendChild(wlEjbJarDoc.createTextNode(autoInfo.getEJBName()));
		weblogicEnterpriseBean.appendChild(ejbName);
		Element messageDrivenDescriptor = wlEjbJarDoc
				.createElement("stateless-session-descriptor");
		Element pool = wlEjbJarDoc.createElement("pool");
		messageDrivenDescriptor.appendChild(pool);
		// Same pool sizing as the message-driven stanza: at most 200 pooled instances and none
		// created up front.
		Element maxBeansInFreePool = XMLHelper.createElement(wlEjbJarDoc,
				"max-beans-in-free-pool", "200");
		pool.appendChild(maxBeansInFreePool);		
		Element initialBeansInFreePool = XMLHelper.createElement(wlEjbJarDoc,
				"initial-beans-in-free-pool", "0");
		pool.appendChild(initialBeansInFreePool);
		Element statelessClustering = wlEjbJarDoc
				.createElement("stateless-clustering");
		messageDrivenDescriptor.appendChild(statelessClustering);
		// Both clustering flags are written as "false", so neither the home nor the bean is
		// clusterable.
		Element homeIsClusterable = XMLHelper.createElement(wlEjbJarDoc,
				"home-is-clusterable", "false");
		statelessClustering.appendChild(homeIsClusterable);		
		Element statelessBeanIsClusterable = XMLHelper.createElement(wlEjbJarDoc,
				"stateless-bean-is-clusterable", "false");
		statelessClustering.appendChild(statelessBeanIsClusterable);
		weblogicEnterpriseBean.appendChild(messageDrivenDescriptor);
		this.createReferenceDesc(weblogicEnterpriseBean, true);
		Element enableCallByReference = XMLHelper.createElement(wlEjbJarDoc,
				"enable-call-by-reference", "true");
		weblogicEnterpriseBean.appendChild(enableCallByReference);

		String wlpluginJndiName = null;
		
		// automatorInfo.getPluginJndiName() returns a local JNDI name for an
		// internal receiver plugin defined in an cartridge.
		// automatorInfo.getPluginJndiName() returns a name of a plugin
		// implemented in another cartridge for external receiver plugin.
		
		if (autoInfo.isInternalReceiver()) {
			wlpluginJndiName = autoInfo.getPluginJndiName();
		} else {
			// External receivers are bound under a namespaced path; for example, namespace "ns",
			// version "1.0" and plugin "p" give "/automation/plugin/external/ns/1.0/p".
			wlpluginJndiName = createExternalReceiverPluginJndiName(autoInfo);
		}
		
		Element jndiName = XMLHelper.createElement(wlEjbJarDoc, "jndi-name",
				wlpluginJndiName);
		weblogicEnterpriseBean.appendChild(jndiName);
		
		Element dispatchPolicy = XMLHelper.createElement(wlEjbJarDoc,
				"dispatch-policy", "osmAutomationWorkManager");
		weblogicEnterpriseBean.appendChild(dispatchPolicy);
	}

	private static String createExternalReceiverPluginJndiName(
			AutomatorInfo autoInfo) {
		return createExternalReceiverPluginJndiName(
				autoInfo.getNamespace(),
				autoInfo.getVersion(),
				autoInfo.getPluginJndiName());
	}

	/**
	 * Plain concatenation with no separator checks; a null part appears as the text "null" in the
	 * path, following Java string concatenation.
	 */
	public static String createExternalReceiverPluginJndiName(
			String cartridgeNamespace, String cartridgeVersion,
			String pluginJndiName) {
		
		return
				"/automation/plugin/external/" + cartridgeNamespace + "/"
				+ cartridgeVersion + "/" + pluginJndiName;
	}

	@Override
	protected void j2eeImplBeanBuilder(
			AutomatorInfo autoInfo){
		// In this section we're going to create the WLS equiv. of the
		// <message-driven-descriptor> stanza. We set the <destination-jndi-name/> to point
		// to the receive destination of the plugin, as well as creating the
		// required reference descriptors for the plugin and the datasource.

		Element weblogicEnterpriseBean = wlEjbJarDoc
				.createElement("weblogic-enterprise-bean");
		wlsEjbJarNode.appendChild(weblogicEnterpriseBean);
		// The "MDB" suffix distinguishes this stanza's ejb-name from the session-bean stanza,
		// which uses the bare EJB name.
		String ejbNameString = autoInfo.getEJBName() + "MDB";
		Element ejbName = wlEjbJarDoc.createElement("ejb-name");
		ejbName.appendChild(wlEjbJarDoc.createTextNode(ejbNameString));
		weblogicEnterpriseBean.appendChild(ejbName);
		// Create the <message-driven-descriptor/> stanza for WLS
		Element messageDrivenDescriptor = wlEjbJarDoc
				.createElement("message-driven-descriptor");
		Element pool = wlEjbJarDoc.createElement("pool");
		messageDrivenDescriptor.appendChild(pool);
		Element max_beans_in_free_pool = XMLHelper.createElement(wlEjbJarDoc,
				"max-beans-in-free-pool", "200");
		pool.appendChild(max_beans_in_free_pool);		
		Element initial_beans_in_free_pool = XMLHelper.createElement(wlEjbJarDoc,
				"initial-beans-in-free-pool", "0");
		pool.appendChild(initial_beans_in_free_pool);
		// Add the destination to consume from
		JMSDestination dest = autoInfo.getReceiveDestination();
		// autoInfo must have a receive destination here; its JNDI name becomes the destination the
		// bean consumes from.
		String destName = dest.getJNDIName();
		Element destinationJndiName = XMLHelper.createElement(wlEjbJarDoc,
				"destination-jndi-name",destName);
		messageDrivenDescriptor.appendChild(destinationJndiName);
		// The initial-context-factory, provider-url and connection-factory-jndi-name elements are
		// each written only when the destination supplies them, always in that order after
		// destination-jndi-name.
		if (dest.getInitContextFactory() != null) {
			Element initCtxFact = XMLHelper.createElement(wlEjbJarDoc,
					"initial-context-factory", dest.getInitContextFactory());
			messageDrivenDescriptor.appendChild(initCtxFact);
		}
		// Add the provider-url, if this is a foreign queue
		if (dest.getProviderUrl() != null) {
			Element providerUrl = XMLHelper.createElement(wlEjbJarDoc,
					"provider-url", dest.getProviderUrl());
			messageDrivenDescriptor.appendChild(providerUrl);
		}
		// Add the connection factory
		if (dest.getConnFactory() != null) {
			Element connFactory = XMLHelper.createElement(wlEjbJarDoc,
					"connection-factory-jndi-name", dest.getConnFactory());
			messageDrivenDescriptor.appendChild(connFactory);
		}
		weblogicEnterpriseBean.appendChild(messageDrivenDescriptor);
		
		this.createReferenceDesc(weblogicEnterpriseBean, true);
		Element enableCallByReference = XMLHelper.createElement(wlEjbJarDoc,
				"enable-call-by-reference", "true");
		weblogicEnterpriseBean.appendChild(enableCallByReference);

		// Unlike pluginJ2EEImplBeanBuilder, this uses the plugin JNDI name as given, with no
		// external-receiver path.
		Element jndiName = XMLHelper.createElement(wlEjbJarDoc, "jndi-name",
				autoInfo.getPluginJndiName());
		weblogicEnterpriseBean.appendChild(jndiName);
		
		Element dispatchPolicy = XMLHelper.createElement(wlEjbJarDoc,
				"dispatch-policy", "osmAutomationWorkManager");
		weblogicEnterpriseBean.appendChild(dispatchPolicy);
	}

	@Override
	public void appc(PluginAssembleInfo assembleInfo,
			FileSet coreLibraryJarsFS, File earFile,
			File tmpEarFile) {
		// Here we invoke the WebLogic compiler on the Oracle provided
		// client/server jars and our newly assembled EAR file
		Java java1 = (Java) assembleInfo.getProject().createTask("java");
		// Forks a separate JVM to run weblogic.appc; with failonerror set, a nonzero exit raises a
		// BuildException from execute().
		java1.setFork(true);
		java1.setFailonerror(true);
		if (assembleInfo.getCompileClasspath() != null) {
			java1.setClasspath(assembleInfo.getCompileClasspath());
		}
		// The class path combines the core library jars with the java.class.path of the running
		// build JVM, which is logged first.
		Path cp = new Path(assembleInfo.getProject());
		cp.addFileset(coreLibraryJarsFS);
		String wlappcPathString = assembleInfo.getProject().getProperty(
				"java.class.path");
		if (LOG.isInfoEnabled()) {
			LOG.info("Running the WebLogic Application Precompiler with the following class path:"
					+ SystemUtils.LINE_SEPARATOR + wlappcPathString);
		}
		cp.createPath().setPath(wlappcPathString);
		java1.setClasspath(cp);
		java1.setClassname("weblogic.appc");
		// Argument order matters: "-output earFile" names the compiled result and tmpEarFile is
		// the input EAR to compile.
		java1.createArg().setValue("-deprecation");
		java1.createArg().setValue("-verbose");
		java1.createArg().setValue("-output");
		java1.createArg().setFile(earFile);
		java1.createArg().setFile(tmpEarFile);
		LOG.info("Creating plugin EAR: "
				+ PluginDeploymentAPI.getFileName(earFile));
		java1.execute();
	}

	@Override
	public void deploy(PluginDeploymentAPI.AppServerInfo serverInfo, InputStream stream,
			String appName, String serverName, boolean upload,
			long azCartridgeCrc) throws Exception {
		WebLogicDeploymentManager dm;
        // upload selects a remote deployment manager; otherwise a local one is used with the same
        // URI parts and credentials.
        if (upload) {
            dm = SessionHelper
                    .getRemoteDeploymentManager(serverInfo.getUri().getScheme(),
                            serverInfo.getUri().getHost(), new Integer(
                                    serverInfo.getUri().getPort()).toString(),
                            serverInfo.getUser(), serverInfo.getPassword());
        } else {
            dm = SessionHelper.getDeploymentManager(
                    serverInfo.getUri().getScheme(), serverInfo.getUri()
                            .getHost(),
                    new Integer(serverInfo.getUri().getPort()).toString(),
                    serverInfo.getUser(), serverInfo.getPassword());
        }
		if (LOG.isDebugEnabled()) {
			LOG.debug("scheme= " + serverInfo.getUri().getScheme() + "host= "
					+ serverInfo.getUri().getHost() + "port= "
					+ serverInfo.getUri().getPort() + "user= "
					+ serverInfo.getUser());
		}

		boolean targetFound = false;
		Target[] targets = dm.getTargets();
		List<Target> targetList = new ArrayList<>();
		for (Target target : targets) {
			// Only targets described as "server" or "cluster" whose name equals serverName are
			// kept; with no match the deploy stops with a BuildException.
			if ((target.getDescription().compareTo("server") == 0 || target
					.getDescription().compareTo("cluster") == 0)
					&& target.getName().equals(serverName)) {
				targetFound = true;
				targetList.add(target);
			}
		}

		if (!targetFound) {
			throw new BuildException("No server[" + serverName
					+ "] found in domain.");
		}

		final Target[] useTheseTargets = targetList.toArray(new Target[0]);

		// Running EARs are looked up across every target the manager reports, while distribution
		// below goes only to the matched targets.
		TargetModuleID[] tmids = dm.getRunningModules(ModuleType.EAR, targets);

		TargetModuleID id;
		TargetModuleID[] undeployId = new TargetModuleID[1];

		// Redeploy here since this is the deploy step
        if (LOG.isDebugEnabled()) {
            LOG.debug("Checking to see if the module[" + appName
                    + "] is already deployed...");
        }
        
        // A value of -1 makes each polling loop wait with no time limit.
        int cartridgeOperationTimeout = getCartridgeOperationTimeout();
        
		for (TargetModuleID tmid : tmids) {
			id = tmid;
			if (id.getModuleID().compareTo(appName) == 0) {
				
				Long deployedCrc = DEPLOYED_APP_CRC.get(appName);
				
				// Skips only when the new CRC is nonzero and equals the one recorded by this JVM's
				// last successful deploy of appName. For example, a recorded 12345 and an incoming
				// 12345 return at once; a CRC of 0, or an empty map after a JVM restart, always
				// redeploys.
				if (azCartridgeCrc != 0 && deployedCrc != null &&
						deployedCrc.longValue() == azCartridgeCrc) {
					LOG.info("Currently deployed module[" + appName
							+ "] is identical to new version - Redeployment not required");
					return;
				}
				
				undeployId[0] = id;
				ProgressObject po = dm.undeploy(undeployId);

				// Polls once per second; with a 300-second timeout it gives up after 300 checks,
				// then the checks below tell failure apart from a timeout.
				int totalWaitSeconds = 0;
				while (po.getDeploymentStatus().isRunning() &&
					(cartridgeOperationTimeout == -1 ||
	                 totalWaitSeconds < cartridgeOperationTimeout)) {
					LOG.info("Undeploy of previously deployed version of module["
							+ appName + "] - Running");
					Thread.sleep(WAIT_INTERVAL);
					totalWaitSeconds++;
				}

				if (po.getDeploymentStatus().isFailed()) {
					throw new DeployException(
							"Undeploy of module["
									+ appName
									+ "] failed with this message: "
									+ po.getDeploymentStatus().getMessage());
				}

				// Still running after the loop means the limit ran out, which is reported as a
				// timeout rather than a failure.
				if (po.getDeploymentStatus().isRunning()) {
					throw new DeployException("Undeploy of module[" + appName
							+ "] timed out after " + cartridgeOperationTimeout
							+ " seconds");
				}
				
				LOG.info("Undeploy of previously deployed version of module["
						+ appName + "] - Complete");
				// Only the first running module with this name is undeployed before the new
				// version is distributed.
				break;
			}
		}

		// First deploy the application
		final InputStream appStream = stream;

		DeploymentOptions dOptions = new DeploymentOptions();
		dOptions.setName(appName);
		// Both the application and the deployment plan are distributed in stage mode.
		dOptions.setStageMode("stage");
		dOptions.setPlanStageMode("stage");

        // Creating unique temp dir in default temp dir.
        final java.nio.file.Path tmpPath = new File(System.getProperty("java.io.tmpdir"))
                .toPath();
        // A fresh temporary directory per call keeps concurrent deploys of the same appName from
        // overwriting each other's copied EAR, which is named after appName.
        final java.nio.file.Path tmpEarPath = Files.createTempDirectory(tmpPath,
                "osm_cartridge_ear_");
        final File tmpEar = new File(tmpEarPath.toString(), appName);
        try (FileOutputStream tmpEarOS =
                new FileOutputStream(tmpEar)) {
            // The whole input stream is copied to disk, and the caller's stream is then closed by
            // this method.
            IOUtils.copy(appStream, tmpEarOS);
        }
        appStream.close();
		// The session helper derives a deployment plan from the copied EAR; getApplication() and
		// getPlan() supply the two streams passed to distribute.
		SessionHelper wlSessionHelper = SessionHelper
				.getInstance(dm);
		wlSessionHelper.setApplication(tmpEar);
		wlSessionHelper.setFullInit(true);
		if (LOG.isDebugEnabled()) {
			wlSessionHelper.setDebug();
		}
		wlSessionHelper.initializeConfiguration();
		wlSessionHelper.saveApplicationRoot();

		dm.enableFileUploads();

		ProgressObject po;
		try (FileInputStream earInStream = new FileInputStream(
				wlSessionHelper.getApplication())) {
			try (FileInputStream planInStream = new FileInputStream(
					wlSessionHelper.getPlan())) {
				// Both input streams are closed by try-with-resources once distribute returns,
				// before the helper is closed.
				po = dm.distribute(useTheseTargets,
						earInStream, planInStream, dOptions);
			}
		}
		wlSessionHelper.close();

		int totalWaitSeconds = 0;
		while (po.getDeploymentStatus().isRunning() &&
				(cartridgeOperationTimeout == -1 ||
				totalWaitSeconds < cartridgeOperationTimeout)) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Deploy of module[" + appName + "] - Running");
			}
			// An interrupt only cuts the current one-second sleep short; the loop still counts it
			// as a full second and keeps polling.
			try {
				Thread.sleep(WAIT_INTERVAL);
			} catch (InterruptedException e) {
			}
			totalWaitSeconds++;
		}

		if (po.getDeploymentStatus().isFailed()) {
			String message = "Deploy of module[" + appName + "] - Failed. "
					+ po.getDeploymentStatus().getMessage();
			LOG.error(message);

			throw new DeployException(message);
		}

		if (po.getDeploymentStatus().isRunning()) {

			String message = "Deploy of module[" + appName + "] timed out after "
					+ cartridgeOperationTimeout + " seconds";
			LOG.error(message);
			throw new DeployException(message);
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("Deploy of module[" + appName + "] - Complete");
		}

		// A nonzero CRC is recorded once distribution completes and before the start step, so a
		// later deploy of the same CRC in this JVM returns early.
		if (azCartridgeCrc != 0) {
			DEPLOYED_APP_CRC.put(appName, azCartridgeCrc);
		}
		
		// Now we start the application
		startDeployment(dm, po, cartridgeOperationTimeout);
		// The temp dir can only be removed once the copied EAR is gone
		tmpEar.delete();
		tmpEarPath.toFile().delete();
	}

	/**
	 * Starts the first module ID whose target is a "server" or "cluster", then polls with the same
	 * timeout rules as deploy, raising a DeployException on failure or timeout.
	 */
	private void startDeployment(WebLogicDeploymentManager dm, ProgressObject po,
			int cartridgeOperationTimeout) throws Exception {
		// Start the deployment object
		TargetModuleID[] resultTmids = po.getResultTargetModuleIDs();
		TargetModuleID[] startTmids = new TargetModuleID[1];

		for (TargetModuleID tmid : resultTmids) {
			if (tmid.getTarget().getDescription().compareTo("server") == 0
					|| tmid.getTarget().getDescription().compareTo("cluster") == 0) {
				startTmids[0] = tmid;
				break;
			}
		}

		po = dm.start(startTmids);

		int totalWaitSeconds = 0;
		while (po.getDeploymentStatus().isRunning() &&
				(cartridgeOperationTimeout == -1 ||
				totalWaitSeconds < cartridgeOperationTimeout)) {
			Thread.sleep(WAIT_INTERVAL);
			totalWaitSeconds++;
		}

		if (po.getDeploymentStatus().isFailed()) {
			throw new DeployException(
					"Activation of deployment object failed with this message: "
							+ po.getDeploymentStatus().getMessage());
		}
		
		if (po.getDeploymentStatus().isRunning()) {
			throw new DeployException(
					"Activation of deployment object timed out after "
							+ cartridgeOperationTimeout + " seconds");
		}

		LOG.debug("Deployment object activated.");
	}

	/**
	 * Removes the named EAR from the matched "server" or "cluster" targets, using the same target
	 * matching and timed polling as the undeploy step in deploy; it does nothing when the module
	 * is not running.
	 */
	@Override
	public void undeploy(PluginDeploymentAPI.AppServerInfo appSrvInfo, String appName,
			boolean remote, boolean clientSide, String targetName)
			throws Exception {
		WebLogicDeploymentManager dm = null;

		// Get a deployment session so we can check deployed apps
		if (remote) {
			dm = SessionHelper
					.getRemoteDeploymentManager(appSrvInfo.getUri().getScheme(),
							appSrvInfo.getUri().getHost(), new Integer(
									appSrvInfo.getUri().getPort()).toString(),
							appSrvInfo.getUser(), appSrvInfo.getPassword());
		} else {
			dm = SessionHelper.getDeploymentManager(appSrvInfo.getUri()
					.getScheme(), appSrvInfo.getUri().getHost(), new Integer(
					appSrvInfo.getUri().getPort()).toString(), appSrvInfo
					.getUser(), appSrvInfo.getPassword());
		}


		Target[] targets = dm.getTargets();

		List<Target> targetList = new ArrayList<>();

		boolean targetFound = false;
		for (Target target : targets) {
			if ((target.getDescription().compareTo("server") == 0 || target
					.getDescription().compareTo("cluster") == 0)
					&& target.getName().equals(targetName)) {
				targetFound = true;
				targetList.add(target);
			}
		}

		if (!targetFound) {
			throw new BuildException("No server[" + targetName
					+ "] found in domain.");
		}

		final Target[] useTheseTargets = targetList.toArray(new Target[0]);
		TargetModuleID[] tmids = dm.getRunningModules(ModuleType.EAR,
				useTheseTargets);

		TargetModuleID id;
		TargetModuleID[] undeployId = new TargetModuleID[1];

		// Now check to see if the application is already deployed
		if (LOG.isInfoEnabled()) {
			LOG.info("Checking to see if the module is already deployed...");
		}

        int cartridgeOperationTimeout = getCartridgeOperationTimeout();
        
		for (TargetModuleID tmid : tmids) {
			id = tmid;
			if (id.getModuleID().compareTo(appName) == 0) {
				if (LOG.isInfoEnabled()) {
					LOG.info("Found module[" + id.getModuleID()
							+ "] already deployed. Undeploying...");
				}
				// The CRC entry is dropped before the undeploy starts, so any later deploy of this
				// name redeploys instead of skipping, even if this undeploy fails.
				DEPLOYED_APP_CRC.remove(appName);
				undeployId[0] = id;
				ProgressObject po = dm.undeploy(undeployId);

				int totalWaitSeconds = 0;
				while (po.getDeploymentStatus().isRunning() &&
						(cartridgeOperationTimeout == -1 ||
						totalWaitSeconds < cartridgeOperationTimeout)) {
					Thread.sleep(WAIT_INTERVAL);
					totalWaitSeconds++;
				}

				if (po.getDeploymentStatus().isFailed()) {
					throw new DeployException(
							"Undeploy of module[" + appName +
							"] failed with this message: " + 
							po.getDeploymentStatus().getMessage());
				}

				if (po.getDeploymentStatus().isRunning()) {
					throw new DeployException("Undeploy of module[" + appName +
										"] timed out after " + cartridgeOperationTimeout + " seconds");
				}
				
				if (LOG.isInfoEnabled()) {
					LOG.info("Undeploy complete.");
				}
				break;
			}
		}
	}
	
    /**
     * Undeploys the given module directly, without looking up targets, and clears its CRC entry
     * first; the polling loop has no timeout and waits until the status stops running.
     */
    @Override
    public void undeploy(PluginDeploymentAPI.AppServerInfo appSrvInfo, boolean isRemote,
            boolean clientSide, TargetModuleID moduleId) throws Exception {
    	DEPLOYED_APP_CRC.remove(moduleId.getModuleID());
        DeploymentManager dm = getDeploymentManager(appSrvInfo, isRemote);
        ProgressObject po = dm.undeploy(new TargetModuleID[] { moduleId });
        while (po.getDeploymentStatus().isRunning()) {
            Thread.sleep(WAIT_INTERVAL);
        }
        if (po.getDeploymentStatus().isFailed()) {
            throw new DeployException("Undeploy failed with this message: "
                    + po.getDeploymentStatus().getMessage());
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("Undeploy complete.");
        }
    }

    /**
     * Chooses the remote or local WebLogic deployment manager from isRemote, passing the URI's
     * scheme, host, port as a string, user and password.
     */
    @Override
    public DeploymentManager getDeploymentManager(PluginDeploymentAPI.AppServerInfo appSrvInfo,
            boolean isRemote) throws OMSException, Exception {
        WebLogicDeploymentManager dm = null;
        
        // Get a deployment session so we can check deployed apps
        if (isRemote) {
            dm = SessionHelper.getRemoteDeploymentManager(appSrvInfo.getUri()
                    .getScheme(), appSrvInfo.getUri().getHost(), new Integer(
                    appSrvInfo.getUri().getPort()).toString(), appSrvInfo
                    .getUser(), appSrvInfo.getPassword());

        } else {
            dm = SessionHelper.getDeploymentManager(appSrvInfo.getUri()
                    .getScheme(), appSrvInfo.getUri().getHost(), new Integer(
                    appSrvInfo.getUri().getPort()).toString(), appSrvInfo
                    .getUser(), appSrvInfo.getPassword());
        }
        return dm;
    }

    /**
     * Maps module ID to TargetModuleID for EARs running on the matched targets; if the same module
     * ID runs on several targets, the later entry replaces the earlier one.
     */
    @Override
    public Map<String, TargetModuleID> getRunningModules(
            PluginDeploymentAPI.AppServerInfo appSrvInfo, boolean isRemote, boolean clientSide,
            String targetName) throws OMSException, BuildException,
            TargetException, Exception {
        Map<String, TargetModuleID> availableModulesMap;

        DeploymentManager dm = this.getDeploymentManager(appSrvInfo, isRemote);


        Target[] targets = dm.getTargets();

        List<Target> targetList = new ArrayList<>();
        final String serverName = targetName;

        boolean targetFound = false;
        for (Target target : targets) {
            if ((target.getDescription().compareTo("server") == 0 || 
            		target.getDescription().compareTo("cluster") == 0)
                    && target.getName().equals(serverName)) {
                targetFound = true;
                targetList.add(target);
            }
        }

        if (!targetFound) {
            throw new BuildException("No server[" + serverName
                    + "] found in domain.");
        }

        final Target[] useTheseTargets = targetList.toArray(new Target[0]);

        TargetModuleID[] tmids = dm.getRunningModules(ModuleType.EAR,
                useTheseTargets);
        availableModulesMap = new HashMap<>();
        for (TargetModuleID id : tmids) {
            availableModulesMap.put(id.getModuleID(), id);            
        }
        return availableModulesMap;
    }

    @Override
    public void addMyApplicationXML(PluginAssembleInfo assembleInfo,
            String jarFileName, Ear ear) throws Exception {
        
    }
    
    /**
     * This method will process the user defined roles and principals and create
     * a <run-as-role-assignment> entry in the weblogic-ejb-jar.xml document
     * mapping each role to its run-as principal name.
     */
    private void setRunAsRoleAssignment(){
        // Adds one run-as-role-assignment per role-map entry, pairing the role name with the
        // mapped principal as its run-as principal name.
        for (Map.Entry<String,String> roleEntry : this.getRoleMap().entrySet()) {
            Element secRoleAssignElement = wlEjbJarDoc.createElement("run-as-role-assignment");
            Element roleNameElementWeblogic =
                XMLHelper.createElement(wlEjbJarDoc, "role-name",
                        roleEntry.getKey());
            secRoleAssignElement.appendChild(roleNameElementWeblogic);
            Element principalName = XMLHelper.createElement(wlEjbJarDoc,
                    "run-as-principal-name", roleEntry.getValue());
            secRoleAssignElement.appendChild(principalName);
            wlsEjbJarNode.appendChild(secRoleAssignElement);
        }        
    }

    /**
     * A system property overrides the configured parameter; for example,
     * -Dcartridge_operation_timeout=600 allows 600 one-second polls, and -1 removes the limit. A
     * non-numeric value throws NumberFormatException.
     */
    private int getCartridgeOperationTimeout() {
		String cartridgeOperationTimeout = System.getProperty(CARTRIDGE_OPERATION_TIMEOUT);
		if (cartridgeOperationTimeout == null) {
			return ConfigurationProvider.getParameter(CARTRIDGE_OPERATION_TIMEOUT, 
					DEFAULT_CARTRIDGE__OPERATION_TIMEOUT_PARAM, Integer.class);
		} else {
			return Integer.parseInt(cartridgeOperationTimeout);
		}
	}
}
