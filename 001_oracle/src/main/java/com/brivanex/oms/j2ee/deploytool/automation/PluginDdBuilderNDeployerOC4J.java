/*
 * Builds the two EJB deployment descriptors for a set of plugins, the standard ejb-jar document
 * and the server-specific orion-ejb-jar document, and it deploys or undeploys the packaged EAR
 * through a JSR-88 DeploymentManager. A constructor stores the AutomatorInfo collection and the
 * JNDI root. execute then creates both documents, walks the collection calling the inherited
 * builders and the overrides defined here, and finally writes the role mappings. The overrides
 * share the document and node fields that execute sets up, so execute has to run before
 * getJ2EEImplEjbJarDocument or any builder override is called. For deployment, an already running
 * copy of the module is undeployed first. The EAR stream is then written to a temporary file, a
 * deployment plan is generated for it, and both are distributed, started and deleted afterwards.
 */
package com.brivanex.oms.j2ee.deploytool.automation;

import com.brivanex.oms.automation.deploy.AutomatorInfo;
import com.brivanex.oms.automation.deploy.AutomatorInfoArray;
import com.brivanex.oms.automation.deploy.JMSDestination;
import com.brivanex.oms.automation.deploy.XMLHelper;
import com.brivanex.oms.deploytool.api.DeployException;
import com.brivanex.oms.deploytool.api.PluginAssembleInfo;
import com.brivanex.oms.deploytool.api.PluginDeploymentAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.shared.factories.DeploymentFactoryManager;
import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.ProgressObject;

import oracle.oc4j.admin.deploy.model.file.EarFile;
import oracle.oc4j.admin.deploy.spi.factories.ClusterDeploymentFactory;
import oracle.oc4j.admin.deploy.spi.factories.Oc4jDeploymentFactory;
import oracle.oc4j.admin.deploy.spi.xml.AppType;
import oracle.oc4j.admin.deploy.spi.xml.ConfigBeanRootNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Ear;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.ZipFileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *Construct deployment for OC4J
 */
public class PluginDdBuilderNDeployerOC4J extends PluginDdBuilderNDeployer {
	/**
	 * Holds the orion-ejb-jar document; it stays null until execute runs, and
	 * getJ2EEImplEjbJarDocument throws while it is null.
	 */
	private Document oEjbJarDoc = null;
    /**
     * Root orion-ejb-jar element of oEjbJarDoc, set by execute; setSecurityRoleAssignment hangs
     * its assembly-descriptor here.
     */
    private Node oc4jEjbJarNode = null;
    /**
     * Parent for the session-deployment and message-driven-deployment elements appended by the
     * builder overrides; it is null until execute creates it.
     */
    private Node oEnterpriseBeansNode = null;

    private static Log log = LogFactory.getLog(PluginDdBuilderNDeployerOC4J.class);
    /**
     * Only the bare root element, self-closing; execute parses it with createXMLDoc and then adds
     * an enterprise-beans child itself.
     */
    private static final String OC4J_EJB_DD_HEADER = "<orion-ejb-jar xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://xmlns.oracle.com/oracleas/schema/orion-ejb-jar-10_0.xsd\" schema-major-version=\"10\" schema-minor-version=\"0\"/>";

    
    /**
     * A plain list carries no JNDI root, so a fixed root is used; every location built by
     * createReferenceDesc starts with it, e.g. "mslv/oms/oms1/internal/jdbc/DataSource".
     */
    public PluginDdBuilderNDeployerOC4J(List/*<AutomatorInfo>*/ automatorInfoList) {
    	this.infoArray = automatorInfoList;
    	this.jndiRoot = "mslv/oms/oms1";
    }
    
    /**
     * @param infoArray array with automatorInfo's
     */
    public PluginDdBuilderNDeployerOC4J(AutomatorInfoArray infoArray) {
    	this.infoArray = infoArray;
    	// The root is read from the array itself, so the reference locations follow whatever root
    	// the array carries.
    	this.jndiRoot = infoArray.getJNDIRoot();
    }
    
    /**
     * @return the orion-ejb-jar.xml document
     * @see com.brivanex.oms.j2ee.deploytool.automation.PluginDdBuilderNDeployer#getJ2EEImplEjbJarDocument()
     */
    @Override
    public Document getJ2EEImplEjbJarDocument() {
    	// Guards against callers that ask for the document before execute has built it.
    	if (oEjbJarDoc == null) {
    		throw new BuildException("orion-ejb-jar document is not available");
    	}
    	return oEjbJarDoc;
    } 
    
    /**
     * @return the filename of the orion-ejb-jar.xml file
     * @see com.brivanex.oms.j2ee.deploytool.automation.PluginDdBuilderNDeployer#getJ2EEImplEjbJarDocName()
     */
    @Override
    public String getJ2EEImplEjbJarDocName() {
    	return "orion-ejb-jar.xml";
    }

    
    /**
     * Executes the dd creation.
     * Creates OC4J specific dd's.
     *
     */
    @Override
    public void execute() {
    	log.info("Create Empty XML Document for ejb-jar.xml ");
        // The ejb-jar document starts with two empty containers; the bean builders fill
        // enterprise-beans and setSecurityRoleAssignment fills assembly-descriptor.
        ejbJarDoc = createXMLDoc("<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/ejb-jar_2_1.xsd\" version=\"2.1\"><enterprise-beans/><assembly-descriptor/></ejb-jar>");
        enterpriseBeansNode = XMLHelper.getFirstNodeByName(ejbJarDoc, "enterprise-beans");
        assemblyDescNode = XMLHelper.getFirstNodeByName(ejbJarDoc, "assembly-descriptor");
              
        log.info("Create Empty XML Document for orion-ejb-jar.xml ");
        oEjbJarDoc = createXMLDoc(OC4J_EJB_DD_HEADER);
        oc4jEjbJarNode =  XMLHelper.getFirstNodeByName(oEjbJarDoc, "orion-ejb-jar");
        // The orion header has no enterprise-beans element, so one is created and attached here to
        // give the builder overrides a parent.
        oEnterpriseBeansNode = oEjbJarDoc.createElement("enterprise-beans");
        oc4jEjbJarNode.appendChild(oEnterpriseBeansNode);

    	Iterator it = this.infoArray.iterator();
    	while(it.hasNext()) {  
            AutomatorInfo autoInfo = (AutomatorInfo)it.next();
    		
    		// These shared fields are set for each plugin before its builders run, because
    		// createReferenceDesc reads pluginJndiName for the ejb/pluginRef mapping; setting them
    		// later would leave the previous plugin's value in the references.
    		pluginJndiName = autoInfo.getPluginJndiName();
            runAs = autoInfo.getRunAs(); 
            pluginBeanBuilder(autoInfo);
    		pluginJ2EEImplBeanBuilder(autoInfo);
    	   
    		// Internal receivers get only the plugin session bean; any other plugin also gets a
    		// message-driven bean in both descriptors.
    		if(!autoInfo.isInternalReceiver()) {
	            messageDrivenBeanBuilder(autoInfo);
	    		j2eeImplBeanBuilder(autoInfo);
    		}  

            // The role is stored as its own key and value, so plugins that share a run-as role
            // leave one entry under that name; plugins without a run-as role add nothing.
            if (runAs != null) {
                roleList.put(runAs, runAs);
            }
    	}
    	// Runs once after the loop, so all collected roles are written together.
    	setSecurityRoleAssignment();
    }
    
    
    /**
     * Set security-role-assignment tags.
     */
    @Override
    protected void setSecurityRoleAssignment() {
        
        // For each collected role, one security-role goes into ejb-jar and one
        // security-role-mapping goes into orion-ejb-jar, with the mapping's user built from the
        // same role name.
        Enumeration e = roleList.keys();
        Element oAssemblyDescNode = null;
        while(e.hasMoreElements()) {
            String roleNameString = (String)e.nextElement();              
            // The description element is left empty; only role-name carries the role.
            Element securityRole = ejbJarDoc.createElement("security-role");
            Element desc = ejbJarDoc.createElement("description");
            securityRole.appendChild(desc);
            Element roleName = XMLHelper.createElement(ejbJarDoc, "role-name", roleNameString);
            securityRole.appendChild(roleName);
            //append not to the end but to the top i.e as 1st node
            assemblyDescNode.insertBefore(securityRole, assemblyDescNode.getFirstChild());

            //append the security-role-assignment nodes in the orion-ejb-jar.xml
            if (oAssemblyDescNode == null) {
                // Created for the first role only and reused for the rest, so the orion document
                // gets no assembly-descriptor at all when no role was collected.
                oAssemblyDescNode = oEjbJarDoc.createElement("assembly-descriptor");
                oc4jEjbJarNode.appendChild(oAssemblyDescNode);
            }
            // Both the mapping and its user element are built from roleNameString, so each role
            // maps to a principal of the same name.
            Element secRoleMapping = XMLHelper.createElement(oEjbJarDoc, "security-role-mapping", "name", roleNameString);
            Element principalName = XMLHelper.createElement(oEjbJarDoc, "user", "name", roleNameString);
            secRoleMapping.appendChild(principalName);
            oAssemblyDescNode.appendChild(secRoleMapping);

        }
    }
    
    /**
     * Appends OC4J specific nodes for a deployed ejb.
     *
     * @param parentElement the element the mappings are appended to
     * @param needContext true if bean needs InitialContext, SessionContext or MessageContext
     */
    @Override
    protected void createReferenceDesc(Element parentElement, boolean needContext) {
    	// Every bean gets the DataSource mapping, located under jndiRoot, whatever needContext is.
    	Element resDesc = oEjbJarDoc.createElement("resource-ref-mapping");
        parentElement.appendChild(resDesc);
        resDesc.setAttribute("name", "jdbc/DataSource");
        resDesc.setAttribute("location", jndiRoot + "/internal/jdbc/DataSource");


        // Adds five ejb-ref-mapping entries; four are located under jndiRoot/internal/ejb, while
        // ejb/pluginRef points at the pluginJndiName that execute set for the current plugin. Both
        // callers here pass true.
        if(needContext) {
            Element ejbRefDesc = oEjbJarDoc.createElement("ejb-ref-mapping");
            ejbRefDesc.setAttribute("name", "ejb/OMSSession");
            ejbRefDesc.setAttribute("location", jndiRoot + "/internal/ejb/OMSSession");
        	parentElement.appendChild(ejbRefDesc);

            ejbRefDesc = oEjbJarDoc.createElement("ejb-ref-mapping");
            ejbRefDesc.setAttribute("name", "ejb/OMSController");
            ejbRefDesc.setAttribute("location", jndiRoot + "/internal/ejb/OMSController");
        	parentElement.appendChild(ejbRefDesc);

            ejbRefDesc = oEjbJarDoc.createElement("ejb-ref-mapping");
            ejbRefDesc.setAttribute("name", "ejb/OMSRequestBalancer");
            ejbRefDesc.setAttribute("location", jndiRoot + "/internal/ejb/OMSRequestBalancer");
        	parentElement.appendChild(ejbRefDesc);

            ejbRefDesc = oEjbJarDoc.createElement("ejb-ref-mapping");
            ejbRefDesc.setAttribute("name", "ejb/pluginRef");
            ejbRefDesc.setAttribute("location", pluginJndiName);
        	parentElement.appendChild(ejbRefDesc);

            ejbRefDesc = oEjbJarDoc.createElement("ejb-ref-mapping");
            ejbRefDesc.setAttribute("name", "ejb/PriviledgedOperations");
            ejbRefDesc.setAttribute("location", jndiRoot + "/internal/ejb/PriviledgeOperations");
        	parentElement.appendChild(ejbRefDesc);
        }      
    }
    
    /**
     * Build session-deployment element of the orion-ejb-jar.xml for a plugin bean
     * @param autoInfo  AutoInfo object with plugin data
     */
    @Override
    protected void pluginJ2EEImplBeanBuilder(AutomatorInfo autoInfo) {
        log.info("Add the session-deployment for the plugin session bean");
        // The element is appended before its attributes are set; attributes set afterwards still
        // appear in the document because the same node is modified.
        Element deploymentBean = oEjbJarDoc.createElement("session-deployment");

        oEnterpriseBeansNode.appendChild(deploymentBean);
        deploymentBean.setAttribute("name" , autoInfo.getEJBName());

        String wlpluginJndiName = null;
        // Example: an external plugin with namespace "ns", version "1.0" and JNDI name "Foo" gets
        // "/automation/plugin/external/ns/1.0/Foo"; an internal receiver keeps "Foo" unchanged.
        if(autoInfo.isInternalReceiver()) {
        	wlpluginJndiName = autoInfo.getPluginJndiName();    
        } else {
        	wlpluginJndiName = "/automation/plugin/external/" + autoInfo.getNamespace() + "/" +autoInfo.getVersion() + "/" + autoInfo.getPluginJndiName();    
        }
        deploymentBean.setAttribute("location" , wlpluginJndiName);
        // The remote and local locations are given the same JNDI name.
        deploymentBean.setAttribute("local-location" , wlpluginJndiName);

        //add the InitialContext
        createReferenceDesc(deploymentBean, true);
    }

    /**
     * Build message-driven-deployment element of the orion-ejb-jar.xml for the dispatcher message driven bean
     * @param autoInfo AutoInfo object with plugin data
     */
    @Override
    protected void j2eeImplBeanBuilder(AutomatorInfo autoInfo) {
            log.info("Add the message-driven-deployment for the dispatcher message driven bean");
            // Called only for plugins that are not internal receivers.
            Element deploymentBean = oEjbJarDoc.createElement("message-driven-deployment");

            oEnterpriseBeansNode.appendChild(deploymentBean);
            // Example: EJB name "Foo" yields the deployment name "FooMDB", while its location is
            // the plugin's own JNDI name.
            deploymentBean.setAttribute("name" , autoInfo.getEJBName()+"MDB");
            deploymentBean.setAttribute("location" , autoInfo.getPluginJndiName());

            // add the InitialContext
            createReferenceDesc(deploymentBean, true);
            // The DestinationName config-property below carries the JNDI name of the plugin's
            // receive destination.
            JMSDestination dest = autoInfo.getReceiveDestination();
            String destName = dest.getJNDIName();

            Element configProp = oEjbJarDoc.createElement("config-property");

            Element destinationJndiName = XMLHelper.createElement(oEjbJarDoc, "config-property-name", "DestinationName");
            configProp.appendChild(destinationJndiName);
            Element destinationJndiValue = XMLHelper.createElement(oEjbJarDoc, "config-property-value", destName);
            configProp.appendChild(destinationJndiValue);

            deploymentBean.appendChild(configProp);

            // SubscriptionName is derived from the EJB name, e.g. "Foo" gives "FooThread".
            configProp = oEjbJarDoc.createElement("config-property");
            Element subscriptionName = XMLHelper.createElement(oEjbJarDoc, "config-property-name", "SubscriptionName");
            configProp.appendChild(subscriptionName);
            Element subscriptionValue = XMLHelper.createElement(oEjbJarDoc, "config-property-value", autoInfo.getEJBName()+"Thread");
            configProp.appendChild(subscriptionValue);

            deploymentBean.appendChild(configProp);
    	    
            // ReceiverThreads is the fixed string "200" for every message-driven bean.
            configProp = oEjbJarDoc.createElement("config-property");
            Element receiverThreadsName = XMLHelper.createElement(oEjbJarDoc, "config-property-name", "ReceiverThreads");
            configProp.appendChild(receiverThreadsName);
            Element receiverThreadsValue = XMLHelper.createElement(oEjbJarDoc, "config-property-value", "200");
            configProp.appendChild(receiverThreadsValue);

            deploymentBean.appendChild(configProp);
    }
    
    
    /* (non-Javadoc)
     * @see com.brivanex.oms.j2ee.deploytool.automation.PluginDdBuilderNDeployer#appc(com.brivanex.oms.deploytool.api.PluginAssembleInfo, org.apache.tools.ant.types.FileSet, java.io.File, java.io.File)
     */
    @Override
    public void appc(PluginAssembleInfo assembleInfo, FileSet coreLibraryJarsFS, File earFile, File tmpEarFile) {
        // No compilation step is done for this server: the temporary EAR is only copied onto the
        // final EAR file by an Ant copy task created from the assembling project.
        Copy copy = (Copy)assembleInfo.getProject().createTask("copy");
        copy.setTofile(earFile);
        copy.setFile(tmpEarFile);
        log.info("Copying plugin EAR: " + PluginDeploymentAPI.getFileName(earFile));
        copy.execute();
    }
    
    /* (non-Javadoc)
     * @see com.brivanex.oms.j2ee.deploytool.automation.PluginDdBuilderNDeployer#addMyApplicationXML(com.brivanex.oms.deploytool.api.PluginAssembleInfo, java.lang.String, org.apache.tools.ant.taskdefs.Ear)
     */
    @Override
    public void addMyApplicationXML(PluginAssembleInfo assembleInfo, String jarFileName, Ear ear) throws Exception {
        // The file is written into the stage META-INF directory; FileWriter does not create that
        // directory, so it has to exist already.
        File stageMetaDir = new File(assembleInfo.getStageDir(), "META-INF");
        File appXML = new File(stageMetaDir, "orion-application.xml");
        
        StringBuffer buf = new StringBuffer();
        buf.append("<orion-application  xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='http://xmlns.oracle.com/oracleas/schema/orion-application-10_0.xsd' schema-major-version='10' schema-minor-version='0' >");
        // The given jar name becomes the path of the single ejb-module entry, marked
        // remote='false'.
        buf.append("<ejb-module remote='false' path='");
        buf.append(jarFileName + "' /> ");
        
        // Grants read and write namespace access at root '' to user anonymous under a mapping
        // whose name contains angle brackets, escaped as entities because they sit inside an
        // attribute.
        buf.append("<namespace-access> <read-access>      <namespace-resource root=''>                 <security-role-mapping name='&lt;jndi-user-role&gt;'>                          <user name='anonymous' />                   </security-role-mapping>        </namespace-resource>    </read-access>    <write-access>        <namespace-resource root=''>                    <security-role-mapping name='&lt;jndi-user-role&gt;'>                           <user name='anonymous' />                    </security-role-mapping>        </namespace-resource>    </write-access></namespace-access>");
        buf.append("</orion-application>");
        
        PrintWriter out = null;
        try {
            out = new PrintWriter(new BufferedWriter(new FileWriter(appXML)));
            out.write(buf.toString());
            out.flush();
        } catch (IOException e) {
            // An IOException is wrapped with the file name so the caller sees which descriptor
            // failed.
            throw new Exception("Exception thrown writing '" + PluginDeploymentAPI.getFileName(appXML) + "' ", e);
        } finally {
            try{
                out.close();
            } catch(Exception x) {}
        }   
        
        // The written file is handed to the Ear task as META-INF content, so it is packaged when
        // that task runs.
        ZipFileSet mapFS = new ZipFileSet();
        mapFS.setFile(appXML);
        ear.addMetainf(mapFS);
    }
    
    /**
     * @param serverInfo server info
     * @param stream inputstream
     * @param appName the appplication name
     * @param serverName the server name
     * @param upload   upload yes or no
     * @param crc the crc value of the uploaded file
     * @throws Exception deploy failed
     * @see com.brivanex.oms.j2ee.deploytool.automation.PluginDdBuilderNDeployer#deploy(com.brivanex.oms.deploytool.api.PluginDeploymentAPI.AppServerInfo, java.io.InputStream, java.lang.String, java.lang.String, boolean, long)
     */
	@Override
	public void deploy(PluginDeploymentAPI.AppServerInfo serverInfo, InputStream stream, String appName, String serverName, boolean upload, long crc) throws Exception {
		       
		ProgressObject po = null;
        DeploymentManager dm = null;

        DeploymentFactoryManager dfm = DeploymentFactoryManager.getInstance();
        // The factory is chosen by URI prefix: "deployer:cluster" URIs get the cluster factory,
        // every other URI the single-instance factory.
        if (serverInfo.getUri().toString().startsWith("deployer:cluster")) { 
			dfm.registerDeploymentFactory(new ClusterDeploymentFactory()); 
        } else { 
			dfm.registerDeploymentFactory(new Oc4jDeploymentFactory()); 
        }

        // The manager is connected with the server URI and credentials; it is released only after
        // a successful start further down.
        dm = dfm.getDeploymentManager(serverInfo.getUri().toString(), serverInfo.getUser(), serverInfo.getPassword());

        //check if the application is already deployed and running, if so undeploy it
        Target[] targets = dm.getTargets();
        java.util.List targetList = new java.util.ArrayList();
        Target target = null;
        Target[] useTheseTargets = null;
        for (int i=0; i < targets.length; i++) {
            target = targets[i];
            // Only targets whose description contains "J2EEServer" are used for distribution; the
            // running-module lookup below still queries all targets.
            if (target.getDescription().indexOf("J2EEServer") >= 0 ) {
                    targetList.add(target);
            }
        }
        useTheseTargets =
            (Target[]) targetList.toArray(new Target[]{});


        TargetModuleID[] tmids =
            dm.getRunningModules(ModuleType.EAR, targets);
        TargetModuleID[] undeployId = new TargetModuleID[1];

        log.info("Checking to see if the module is already deployed and running.");
        TargetModuleID id = null;
        String appId = null;
        // Example: "orders.ear" gives appId "orders", "orders" stays "orders", and "a.ear.bak"
        // gives "a" because the last ".ear" is cut along with everything after it.
        if (appName.lastIndexOf(".ear") == -1) {
            appId = appName.substring(0,appName.length());
        } else {
            appId = appName.substring(0,appName.lastIndexOf(".ear"));
        }
        for (int i=0; i < tmids.length; i++) {
            id = tmids[i];

            String jarName = id.getModuleID();

            // Module IDs must match appId exactly; only the first match is undeployed, then the
            // loop stops.
            if (jarName.equals(appId)) {
                //undeploy the running version
                log.info("Found a previsouly deployed and running version of the module. Undeploying!");
                undeployId[0] = id;
                po = dm.undeploy(undeployId);
                // Polls every 500 ms until the undeploy status reports completed before continuing
                // with the new distribution.
                while (!po.getDeploymentStatus().isCompleted()) {
                    Thread.sleep(500);
                }
                log.info("Undeploy complete.");
                break;
            }
        }
        //create a temporary earFile
        String tmpEarFileName = appId+"_dont_modify_tmp"+System.currentTimeMillis()+".ear";
        // The helper takes over the stream and closes it, so the caller must not read from it
        // afterwards.
        copyInputStreamToFile(stream, tmpEarFileName);
        
		EarFile tmpEarFile = null;
        FileOutputStream tmpDpOutputStream = null;
        FileInputStream tmpEarFileStream = null;
        FileInputStream tmpDpInputStream = null;
        java.lang.String tmpDeplPlanFileName=appId+"_dont_modify_tmp_dp"+System.currentTimeMillis()+".dat";;
        try {
            tmpEarFile = new EarFile(new File(tmpEarFileName));
	        // The plan is generated from the temporary EAR's own descriptors, then tagged with
	        // appId as application id and "oms" as parent application.
	        DeploymentConfiguration dc = dm.createConfiguration(tmpEarFile);
	        ConfigBeanRootNode cbr = (ConfigBeanRootNode)dc.getDConfigBeanRoot(dc.getDeployableObject().getDDBeanRoot());
	        cbr.setApplicationId(appId);
            AppType parentApp = new AppType();
            parentApp.setValue("oms");
            cbr.setParentApp(parentApp);
	        tmpDpOutputStream = new FileOutputStream(tmpDeplPlanFileName);
	        // The plan is saved to a file so that it can be reopened as an input stream for
	        // distribute.
	        dc.save(tmpDpOutputStream);
	        tmpEarFileStream = new FileInputStream(tmpEarFileName);
	        tmpDpInputStream = new FileInputStream(tmpDeplPlanFileName);
            // The EAR and its plan go only to the J2EEServer targets filtered above.
            po = dm.distribute(useTheseTargets, tmpEarFileStream,
                               tmpDpInputStream);

	        log.info("Waiting for completion.");
	        // Polls every 500 ms while running; a failed status becomes a DeployException carrying
	        // the server's message.
	        while (po.getDeploymentStatus().isRunning()) {
	            Thread.sleep(500);
	        }
            if (po.getDeploymentStatus().isFailed()) {
                throw new DeployException(
                    "Deploy failed with this message: " +
                      po.getDeploymentStatus().getMessage());
            }
	        log.info("Completed! Waiting no more.");
		} catch (Exception x) {
			throw x;
        } finally {
        	// Every stream and the EarFile are closed here, success or not, so no handle on the
        	// temporary files is still open when they are deleted below.
        	if (tmpDpOutputStream != null) {
        		try {
        			tmpDpOutputStream.close();      		
        		}catch(Exception x) {}
        		tmpDpOutputStream = null;
        	}
        	if (tmpEarFile != null) {
        		try {
        			tmpEarFile.close();      		
        		}catch(Exception x) {}
        		tmpEarFile = null;
        	}        	
        	if (tmpDpInputStream != null) {
        		try {
        			tmpDpInputStream.close();      		
        		}catch(Exception x) {}
        		tmpDpInputStream = null;
        	}        	
        	if (tmpEarFileStream != null) {
        		try {
        			tmpEarFileStream.close();      		
        		}catch(Exception x) {}
        		tmpEarFileStream = null;
        	}        	        	        	        	
        }
	        
        // distribute only installs the module; startDeployment starts it using the progress object
        // from the distribution.
        startDeployment(dm, po);
        dm.release();
        
        // Deletion results are only logged at debug level; a file that cannot be deleted does not
        // fail the deploy.
        File tmpdp = new File(tmpDeplPlanFileName);
        boolean tmpDpResult = tmpdp.delete();
        log.debug("Is "+tmpDeplPlanFileName +" deleted? ["+tmpDpResult +"]" );
        
        File tmpear = new File(tmpEarFileName);
        boolean tmpEarResult = tmpear.delete();
        log.debug("Is "+tmpEarFileName +" deleted? ["+tmpEarResult +"]" );
        
	}
	
    /**
     * Writes the whole stream into the named file and closes the stream in all cases; an
     * IOException while copying becomes a BuildException naming the target file.
     */
    private void copyInputStreamToFile(InputStream stream, String tmpEarFileName) {
    	try {
    		// A FileInputStream is copied through its channel in one transferFrom call, starting
    		// at position 0 for the source's size; any other stream is copied one byte at a time
    		// through buffered streams.
    		if (stream instanceof FileInputStream) {
    			FileOutputStream tmpEarOutputStream = null;
    			FileChannel srcChannel = null;
    			FileChannel dstChannel = null;
    			
    	        try {
    				srcChannel = ((FileInputStream)stream).getChannel();
    				tmpEarOutputStream = new FileOutputStream(tmpEarFileName);
    				dstChannel = tmpEarOutputStream.getChannel();
    			
    				// Start nio file copy
    				dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
    	        } catch (IOException e) {	
    	        	throw new BuildException("Exception thrown copying EAR to '" + tmpEarFileName + "'", e);
    	        } finally {
    	        	if (srcChannel != null) {
    	        		try {
    	        			srcChannel.close();      		
    	        		}catch(Exception x) {}
    	        		srcChannel = null;
    	        	}
    	        	if (dstChannel != null) {
    	        		try {
    	        			dstChannel.close();      		
    	        		}catch(Exception x) {}
    	        		dstChannel = null;
    	        	}
    	        
    	        	if (tmpEarOutputStream != null) {
    	        		try {
    	        			tmpEarOutputStream.close();      		
    	        		}catch(Exception x) {}
    	        		tmpEarOutputStream = null;
    	        	}
    	        }   		
    		} else {
   				BufferedInputStream tmpEarBufferedInputStream = null;
    			BufferedOutputStream tmpEarBufferedOutputStream = null;
    			try {
	    			tmpEarBufferedInputStream = new BufferedInputStream(stream);		    			
	    			tmpEarBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tmpEarFileName));
	    			int data;
	    			// read returns -1 at end of stream, which ends the copy; the flush writes out
	    			// what is still buffered.
	    			while ((data = tmpEarBufferedInputStream.read()) != -1) {
	    				tmpEarBufferedOutputStream.write(data);
	    			}
	    			tmpEarBufferedOutputStream.flush();    				       	
    			} catch (IOException e) {	
    				throw new BuildException("Exception thrown copying EAR to '" + tmpEarFileName + "'", e);
    			} finally {
    				if (tmpEarBufferedInputStream != null) {
    					try {
    						tmpEarBufferedInputStream.close();    					
    					} catch(Exception x) {
    					}
    					tmpEarBufferedInputStream = null;
    				}
    				if (tmpEarBufferedOutputStream != null) {
    					try {
    						tmpEarBufferedOutputStream.close();    					
    					} catch(Exception x) {
    					}
    					tmpEarBufferedOutputStream = null;
    				}
    			}    		    			
    		} 
    	}catch (BuildException x) {
    		// A BuildException passes through unchanged; any other exception is handled by the
    		// next clause, which does not rethrow it.
    		throw x;
    	}catch (Exception x) {
    		//NOP
    	} finally {
    		// Runs on every path, so the passed stream is closed even when the copy failed.
    		if (stream != null) {
    			try {
    				stream.close();    					
    			} catch(Exception x) {
    			}
    			stream = null;
    		}    		
    	}    	    	
    }

    /**
     * Starts the first module from the distribution result whose target description contains
     * "J2EEServer", polls every 500 ms while the start runs, and turns a failed status into a
     * DeployException.
     */
    private void startDeployment(DeploymentManager dm, ProgressObject po) throws Exception {
        TargetModuleID[] resultTmids = po.getResultTargetModuleIDs();
        TargetModuleID[] startTmids = new TargetModuleID[1];
        
        for (TargetModuleID tmid : resultTmids) {
        	if (tmid.getTarget().getDescription().indexOf("J2EEServer") >= 0 ) {
        		startTmids[0] = tmid;
        		break;
        	}
        }
        po = dm.start(startTmids);
        while (po.getDeploymentStatus().isRunning()) {
            Thread.sleep(500);
        }
        if (po.getDeploymentStatus().isFailed()) {
            throw new DeployException(
                "Activation of deployment object failed with this message: " +
                  po.getDeploymentStatus().getMessage());
        }
        log.info("Deployment object activated.");
    }

   /**
    * Undeploys the application if it is running.
    *
    * @param serverInfo server info
    * @param appName the application name
    * @param remote flag to remove remote deploy
    * @param clientSide flag if this is a client deploy method
    * @param serverName the server name
    * @throws Exception undeploy failed
    */
   @Override
   public void undeploy(PluginDeploymentAPI.AppServerInfo serverInfo, String appName, boolean remote, boolean clientSide, String serverName) throws Exception {

        // Uses the same factory choice, connection and appId derivation as deploy, and undeploys
        // the first running EAR module whose ID equals appId; when no module matches, the method
        // returns without undeploying anything.
        DeploymentManager dm = null;

        DeploymentFactoryManager dfm = DeploymentFactoryManager.getInstance();
        // "deployer:cluster" URIs get the cluster factory; all others get the single-instance
        // factory.
        if (serverInfo.getUri().toString().startsWith("deployer:cluster")) { 
			dfm.registerDeploymentFactory(new ClusterDeploymentFactory());
        } else { 
			dfm.registerDeploymentFactory(new Oc4jDeploymentFactory());
        }

         dm = dfm.getDeploymentManager(serverInfo.getUri().toString(), serverInfo.getUser(), serverInfo.getPassword());


        //check if the application is already deployed and running, if so undeploy it
        Target[] targets = dm.getTargets();
        java.util.List targetList = new java.util.ArrayList();
        Target target = null;
        for (int i=0; i < targets.length; i++) {
            target = targets[i];
            if (target.getDescription().indexOf("J2EEServer") >= 0 ) {
                    targetList.add(target);
            }
        }

        // Running EAR modules are looked up across all targets.
        TargetModuleID[] tmids =
            dm.getRunningModules(ModuleType.EAR, targets);
        TargetModuleID[] undeployId = new TargetModuleID[1];

        log.info("Checking to see if the module is already deployed and running.");
        TargetModuleID id = null;
        String appId = null;
        // Same derivation as in deploy: "orders.ear" becomes "orders", a name without ".ear" is
        // used as is.
        if (appName.lastIndexOf(".ear") == -1) {
            appId = appName.substring(0,appName.length());
        } else {
            appId = appName.substring(0,appName.lastIndexOf(".ear"));
        }
        for (int i=0; i < tmids.length; i++) {
            id = tmids[i];

            String jarName = id.getModuleID();

            if (jarName.equals(appId)) {
                //undeploy the running version
                log.info("Found one running. Undeploying!");
                log.info("moduleId: "+id.getModuleID());
                undeployId[0] = id;
                ProgressObject po = dm.undeploy(undeployId);
                // Waits while the undeploy is running and then reports a failed status as a
                // DeployException with the server's message.
                while (po.getDeploymentStatus().isRunning()) {
                    Thread.sleep(500);
                }
                if (po.getDeploymentStatus().isFailed()) {
                    throw new DeployException(
                        "Undeploy failed with this message: " +
                          po.getDeploymentStatus().getMessage());
                }
                log.info("Undeploy complete!");
                break;
            }
        }                
    }

}
