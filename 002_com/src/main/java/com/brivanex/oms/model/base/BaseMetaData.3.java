package com.brivanex.oms.model.base;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.notification.UserNotify;
import com.brivanex.oms.model.notification.WorkgroupNotify;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.base.AbstractContainerViewNode;
import com.brivanex.oms.model.order.xforms.function.AvgFunction;
import com.brivanex.oms.model.order.xforms.function.BooleanFromStringFunction;
import com.brivanex.oms.model.order.xforms.function.CountNotEmptyFunction;
import com.brivanex.oms.model.order.xforms.function.IfFunction;
import com.brivanex.oms.model.order.xforms.function.MatchFunction;
import com.brivanex.oms.model.order.xforms.function.MaxFunction;
import com.brivanex.oms.model.order.xforms.function.MinFunction;
import com.brivanex.oms.model.order.xforms.function.SplitFunction;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.WorkgroupOrderView;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.ViewWorkgroupRefType;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.SafeHashSet;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.automation.plugin.CreateOrderAutomator;
import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.model.base.ModelVariableEntityProvider;
import oracle.communications.ordermanagement.model.base.metadataaccess.DefaultConfigurationParameterAccessor;
import oracle.communications.ordermanagement.model.base.metadataaccess.DefaultIDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.base.metadataaccess.DefaultTaskMetaDataAccessor;
import oracle.communications.ordermanagement.model.base.metadataaccess.UserInfoMgrMetaDataAccessor;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.metadata.OrderComponentErrorNotificationProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.FalloutProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.NotificationProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.OrchestrationProcessProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.TaskProvider;
import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.userinfo.preferences.UserPreferences;
import oracle.communications.ordermanagement.util.configuration.ConfigurationProvider;
import oracle.communications.ordermanagement.util.net.CatalogUriResolver;
import oracle.communications.ordermanagement.workgroup.Workgroup;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.vfs2.FileChangeEvent;
import org.apache.commons.vfs2.FileListener;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileUtil;
import org.apache.commons.vfs2.impl.DefaultFileMonitor;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class BaseMetaData implements MetaData {
	//region Instance Fields

	private Map<MultiKey<?>,WorkgroupOrderView> workgroupOrderViews = null;
	private Set<WorkgroupNotify> workgroupNotifies = null;
	private Set<UserNotify> userNotifies = null;

	private ModelVariableEntityProvider modelVariableEntityProvider;
	private TaskProvider legacyTaskProvider;
	private FalloutProvider falloutProvider;
	private OrchestrationProcessProvider orchestrationProcessProvider;
	private OrderComponentErrorNotificationProvider orchestrationComponentErrorNotificationProvider;
	private NotificationProvider legacyNotificationProvider;

	//endregion

	//region Initializers

	private void setStaticMetaDataAccessors() {
        ConfigurationProvider.setParamAccessor(new DefaultConfigurationParameterAccessor(this));

			AbstractContainerViewNode.setOrderViewTemplateAccessor(new DefaultIDEntityMetaDataAccessor<>(OrderViewTemplate.class,this));

			CreateOrderAutomator.setUserInfoManagerAccessor(new UserInfoMgrMetaDataAccessor(this));
			// CreateOrderAutomator and UserPreferences each get their own accessor instance over
			// the same metadata.
			CreateOrderAutomator.setTaskMetaDataAccessor(new DefaultTaskMetaDataAccessor(this));
			UserPreferences.setTaskMetaDataAccessor(new DefaultTaskMetaDataAccessor(this));
	}

	/**
	 * New SafeHashSet instances replace the current sets, so references taken earlier do not see
	 * later additions. The static template cache field is reassigned for the whole class.
	 */
	private void initUnsafeCollections() {
		workgroupNotifies = createSafeHashMap();
		userNotifies = createSafeHashMap();
        orderViewTemplateCache = CacheFactory.getCache(COHERENCE_ORDER_VIEW_TEMPLATE_CACHE_NAME);
	}

	/**
	 * Despite its name, this returns a Coherence SafeHashSet, which can be shared between threads
	 * without external locking.
	 */
	private <T> Set<T> createSafeHashMap(){
			return new SafeHashSet();
	}
	//endregion

	private FalloutProvider getLegacyFalloutProvider() {
		return falloutProvider;
	}

	private void setLegacyFalloutProvider(FalloutProvider falloutProvider) {
		this.falloutProvider = falloutProvider;
	}

	@Override
	public TaskProvider getLegacyTaskProvider() {
		return legacyTaskProvider;
	}

	private void setLegacyTaskProvider(TaskProvider legacyTaskProvider) {
		this.legacyTaskProvider = legacyTaskProvider;
	}

	private void setOrchestrationComponentErrorNotificationProvider(OrderComponentErrorNotificationProvider orchestrationComponentErrorNotificationProvider) {
		this.orchestrationComponentErrorNotificationProvider = orchestrationComponentErrorNotificationProvider;
	}

	public OrderComponentErrorNotificationProvider getOrchestrationComponentErrorNotificationProvider() {
		return orchestrationComponentErrorNotificationProvider;
	}

	/**
	 * Neither the workgroup nor the view is created here. The method returns null if either is
	 * unknown. An existing entry is reused when order type/source, view mnemonic and workgroup
	 * name all match.
	 */
	private WorkgroupOrderView addOrGetWorkgroupOrderView(OrderTypeNSource tns, ViewWorkgroupRefType viewWorkgroupRef) {
	    EntityReferenceType from = viewWorkgroupRef.getView();
	    String viewName = from.getName();
	    EntityReferenceType to = viewWorkgroupRef.getWorkgroup();
	    String wgName = to.getName();
	    //Look up the workgroup and OrderView that we assume already exist.
        Workgroup wg = getWorkgroupManager().getWorkgroup(wgName);

        if (wg != null) {
            //If the workgroup exists
            ViewTemplate vT = getView(tns.getOrderType().getCartridge(), viewName);

            if (vT != null) {
                //If the workgroup and view exist.
                WorkgroupOrderView wOV = workgroupOrderViews.get(new MultiKey<Object>(tns, vT.getMnemonic(), wgName));

                if (wOV == null) {
                    // Only create it if it doesn't exist.
                    wOV = new WorkgroupOrderView(wg.getID(), wg.getMnemonic(), tns.getOrderType(), tns.getOrderSource(), vT, false, true, false);
                    workgroupOrderViews.put(new MultiKey<Object>(tns, vT.getMnemonic(), wgName), wOV);
                }

                return wOV;
            }
        }

        return null;
    }

	/**
	 *
	 * @return the URL of the configuration file that is loaded and monitored.
	 */
	private URL loadConfigFiles(CatalogUriResolver bootstrapUriResolver, Set<FileObject>configFiles) {
		FileObject configFile = null;
		URL configURL;
		try{
			// When the system property is absent, the code falls back to oms-config.xml in the
			// current directory and then to the packaged default.
			String configFileLocation = System.getProperty("mslv.oms.config");

			if(configFileLocation != null){
					configFile = bootstrapUriResolver.resolveAsFileObject(configFileLocation);
			}

			if(configFile != null && configFile.isReadable()){
				//Read configURL from the pre-configured location
				configURL = configFile.getURL();
    			if (LOG.isInfoEnabled())
    				LOG.info("Loading OSM system configuration file " + configURL +
    				          " \nOSM as specified by -D" + "mslv.oms.config" + "=path_and_filename");
			}
			else{
    			if (configFileLocation==null) {
    				LOG.warn("-D"+"mslv.oms.config"+"=path_and_filename is unspecified - reverting to config file under the current directory");
    			} else {
    			    LOG.warn("Unable to load OSM configuration file["+configFileLocation+"] - reverting to config file under the current directory");
    			}
    			//Read configURL from the current directory
      			configFile = bootstrapUriResolver.resolveAsFileObject(FilenameUtils.concat(SystemUtils.USER_DIR ,"oms-config.xml"));
      			if(configFile.isReadable()){
        			configURL = configFile.getURL();    				
        			if (LOG.isInfoEnabled())
      				    LOG.info("Loading the OSM system configuration file " + configURL +
      		             " \nOMS configuration parameter values are read from the oms-config.xml file under the current directory of the server. "+ 
                         "A non-default path and/or file can be read using a startup parameter for WebLogic of -D" + "mslv.oms.config" + "=path_and_filename");        				
      			}
    			else {
            	    LOG.warn("Unable to load OSM configuration file["+configFileLocation+"] - reverting to default config file");
            		configURL = null;
    			}
			}
		}
		catch(Exception e){
        	LOG.error(e.getMessage(), e);
        	configURL = null;
		}
		// Any failure above, including an exception, ends here. The default is copied from the
		// classpath and that copy is watched instead of the configured file.
		if(configURL == null){
			configURL =  layoutConfigFileIntoCurrentDirectory(bootstrapUriResolver,"OSM system configuration file","oms-config.xml","cp:META-INF/oms-config.xml",configFiles);			
		}else{
			// Only the file that was actually read is monitored, never the unreadable location
			// named by the property.
			configFiles.add(configFile);
		}
		monitorConfigFile(configFiles);
		return configURL;

	}

	/**
	 * Returns the URL of the copy in the current directory when it can be written. Otherwise it
	 * returns the classpath URL and adds nothing to configFiles, so no file is watched for this
	 * config.
	 */
	private URL layoutConfigFileIntoCurrentDirectory(CatalogUriResolver bootstrapUriResolver, String fileDesc, String fileName, String defaultConfigLocation, Set<FileObject>configFiles)
			throws RuntimeException {
		URL configURL;
		try{
			FileObject configFile = bootstrapUriResolver.resolveAsFileObject(defaultConfigLocation);
			if(!configFile.isReadable()){
				// The catch below wraps this again, so callers get a RuntimeException whose cause
				// carries this message.
				throw new RuntimeException("Unable to load default " + fileDesc + " from " + "[" + defaultConfigLocation +"]" + " as the file cannot be found");
			}
			else{
				configURL = configFile.getURL();
				if (LOG.isInfoEnabled())
				   LOG.info("Loading " + fileDesc + " from "+ configURL);
				FileObject configFileInCurrent = bootstrapUriResolver.resolveAsFileObject(
						FilenameUtils.concat(SystemUtils.USER_DIR, fileName));
				if (!configFileInCurrent.exists()) {
					configFileInCurrent.createFile();
				}
				if(configFileInCurrent.isWriteable()){
					configURL = configFileInCurrent.getURL();

					if (LOG.isInfoEnabled())
					   LOG.info("Writing " + fileDesc + " into the current directory of the server as " + configURL + " for monitoring");
					// Overwrites any existing file in the current directory with the packaged
					// default. Edits made there before startup are lost whenever this fallback
					// runs.
					FileUtil.copyContent(configFile, configFileInCurrent);
					configFiles.add(configFileInCurrent);
				}
				else{
					LOG.warn("Unable to write " + fileDesc + " into the current directory of the server for monitoring");
				}
			}			
		}
		catch(Exception e){
			throw new RuntimeException("Unable to load default " + fileDesc + " from " + "[" + defaultConfigLocation +"]" + " due to " + e.getMessage(), e);
		}
		return configURL;
	}

	/**
	 * A null provider is rejected, so the field is never cleared once it has been set.
	 */
	private void setOrchestrationProcessProvider(OrchestrationProcessProvider orchestrationProcessProvider){
    	if(orchestrationProcessProvider != null){
    		this.orchestrationProcessProvider = orchestrationProcessProvider;
    	}
    	else{
    		throw new IllegalArgumentException("OrchestrationProcessProvider is null");
    	}
	}

	private OrchestrationProcessProvider getOrchestrationProcessProvider(){
		return this.orchestrationProcessProvider;
	}

	public NotificationProvider getLegacyNotificationProvider() {
		return legacyNotificationProvider;
	}

	private void setLegacyNotificationProvider(
			NotificationProvider legacyNotificationProvider) {
		this.legacyNotificationProvider = legacyNotificationProvider;
	}

	private void setModelVariableEntityProvider(ModelVariableEntityProvider modelVariableEntityProvider){
		this.modelVariableEntityProvider = modelVariableEntityProvider;
	}

	private ModelVariableEntityProvider getModelVariableEntityProvider(){
		return this.modelVariableEntityProvider;
	}
	
	private static void monitorConfigFile(Set<FileObject >configFiles){
        if(CONFIG_FILE_MONITOR != null){
        	try{
        		CONFIG_FILE_MONITOR.stop();
        	}catch(Exception x){
        		LOG.warn("Failed to stop monitoring config file for changes.", x);
        	}
        }
        // Replaces the single static monitor shared by every instance. Each call stops the
        // previous one and registers only the files in the given set, so callers must pass the set
        // holding every config file gathered so far, not just new ones.
        CONFIG_FILE_MONITOR = new DefaultFileMonitor(new FileListener(){
        	public void fileDeleted(FileChangeEvent event) throws Exception {
        		fileChanged(event); 
        		// Re-check after a short delay in case the file was replaced, then resume monitoring it
        		new Thread(){
        			public void run(){
        				// An interrupt only cuts the wait short; the existence check and the
        				// re-registration still run.
        				try {Thread.sleep(1000L);} catch (InterruptedException e) {}
        				try{        					
            				if(event.getFile().exists()){
            					fileChanged(event);
            				}
            			}catch(Exception e){
            				LOG.warn("Failed to refresh Metadata on changed configuration file: "+event.getFile().getName(),e);
            			}
        				CONFIG_FILE_MONITOR.addFile(event.getFile());
        			}
        		}.start(); 
        	}
        	public void fileCreated(FileChangeEvent event) throws Exception {fileChanged(event);}
			public void fileChanged(FileChangeEvent event) throws Exception{
				// Every create, change and delete event leads to a full metadata refresh through
				// the balancer. No event is filtered by which file it came from.
				BusinessRequestBalancer.instance().refreshMetadata();
			}
		});

    	CONFIG_FILE_MONITOR.setRecursive(false);

        for(FileObject configFile : configFiles){
            CONFIG_FILE_MONITOR.addFile(configFile);      	
        }

        CONFIG_FILE_MONITOR.start();
	}

	private Collection<URL> getOperationalOverrideConfigFile(CatalogUriResolver bootstrapUriResolver, Set<FileObject> configFiles) {
		Collection<String> locStrs = getParameterAsCollection("oracle.communications.ordermanagement.order.OperationalOverrideFileURLs", ",");
		final Set<URL> configURLs = new HashSet<URL>();
		for(String configFileLocationStr : locStrs){
			URL configURL;
			if(configFileLocationStr != null && !"".equals(configFileLocationStr.trim())){
				String configFileLocation = configFileLocationStr.trim();
				try{
					FileObject configFile;
					// A string that is not a valid URI throws here. That entry is logged and
					// skipped, and the remaining entries are still processed.
					if(new URI(configFileLocation).isAbsolute()){
						configFile = bootstrapUriResolver.resolveAsFileObject(configFileLocation);
					}else{
						configFile = bootstrapUriResolver.resolveAsFileObject(FilenameUtils.concat(SystemUtils.USER_DIR, configFileLocation));
					}

					configURL = configFile.getURL();
					if (LOG.isInfoEnabled())
						LOG.info("Loading operational override configuration file " + configURL + " as specified in the OSM system configuration file");
					// Added to monitoring before the readability check, so an unreadable file is
					// still watched and its URL still returned. Creating it later will fire a
					// refresh.
					configFiles.add(configFile);

					if (!configFile.isReadable()) {
						LOG.warn("The operational override configuration file as specified in the OSM system configuration file is not accessible: " + configFile.getName());
					}
				}
				catch(Exception e){
					LOG.error(e.getMessage(), e);
					configURL = null;
				}
			}
			else {
				configURL = null;
			}
			if (configURL != null){
				configURLs.add(configURL);
			}
		}

		// Monitoring is restarted only if at least one override URL was resolved.
		if (configURLs != null && !configURLs.isEmpty()) {
			monitorConfigFile(configFiles);
		}
		return configURLs;
	}

	/**
	 * Each file is parsed on its own. A parse or read error is logged and only that file is
	 * skipped. Results are stored under "operational_" plus the entity type name.
	 */
	private void loadOperationalOverrides(Collection<URL> configURLs, Map<String,List<XmlObject>> xmlData) {
		for (URL configURL : configURLs){
			if(configURL != null){
				InputStream xmlInput = null;

				try {
					XmlOptions parseOptions = new XmlOptions();
					parseOptions.setEntityResolver(getBootstrapUriResolver(getFileSystemManager()));

					if (LOG.isDebugEnabled()) {
						LOG.debug("Loading XML Metadata Entity from operational override config file");
					}

					xmlInput = configURL.openStream();
					XmlObject xmlObj = XmlObject.Factory.parse(xmlInput, parseOptions);

					if(xmlObj != null){
						// Child lookups use the namespace of the document's first node, so
						// override elements must be in the root element's namespace. A comment
						// placed before the root gives a null namespace.
						String ns = xmlObj.getDomNode().getFirstChild().getNamespaceURI();

						XmlObject[] overridesObjs = xmlObj.selectChildren(new QName(ns, "operationalMetadataOverrides"));

						for (XmlObject overridesObj : overridesObjs) {
							for (String entityTagName : OPERATIONAL_OVERRIDE_XML_ENTITIES.keySet()) {
								List<XmlObject> entities = new ArrayList<XmlObject>();
								XmlObject[] xmlObjects = overridesObj.selectChildren(new QName(ns, entityTagName));
								for (String entityTypeName : OPERATIONAL_OVERRIDE_XML_ENTITIES.get(entityTagName)) {
									for (XmlObject xmlObject : xmlObjects) {
										entities.add(xmlObject);
										if (LOG.isDebugEnabled()) {
											LOG.debug("A [" + entityTypeName + "] as " + xmlObject.toString() + " is added.");
										}
									}

									List<XmlObject> existingEntities = xmlData.get("operational_" + entityTypeName);
									if (existingEntities != null) {
										// Entries from this file come first, followed by those
										// stored by earlier files. The stored list is
										// unmodifiable, so each file builds a new list.
										entities.addAll(existingEntities);
									}
									xmlData.put("operational_" + entityTypeName, Collections.unmodifiableList(entities));

									//order jeopardy entities are also added as model metadata
									if(StringUtils.equals(entityTypeName,"orderJeopardy") ||
											StringUtils.equals(entityTypeName,"orderJeopardyAssociationDefinition")){
										// Jeopardy entries are registered twice: as operational
										// data above and as model metadata here, with the same
										// accumulated list.
										addModelMetadata(entities, "operational_" + entityTypeName);
									}
								}
							}
						}
					}
				}
				catch (Exception ex) {
					LOG.error("Error loading xml metadata from operational override config file", ex);
				}
				finally{
					if (xmlInput != null) {
						try {
							xmlInput.close();
						}
						catch (Exception e) {
							LOG.error("Fail to close inputstream for the operational override config file");
						}
						xmlInput = null;
					}
				}
			}
		}
	}

	/**
	 * A failure here is only logged. The module resolver and the XQuery resolvers keep whatever
	 * values they held before.
	 */
	private void createModuleUriResolver(DefaultFileSystemManager fileSystemManager) {

		try {
			Collection<String> allCatalogs = 
					getXmlCatalogEntityProvider().getAllXmlCatalogUris();
			
			Map<Long, Collection<String>> allSolutionsCatalogs = 
					getXmlCatalogEntityProvider().getAllSolutionsXmlCatalogUris();
			
			CatalogModuleUriResolver catalogModuleUriResolver = 
					new CatalogModuleUriResolver(allCatalogs, fileSystemManager);
				
	        for(Long solutionCartridgeId : allSolutionsCatalogs.keySet()){
	        	Collection<String> solutionsCatalogs = allSolutionsCatalogs.get(solutionCartridgeId);
	        	// Each solution cartridge gets its own catalog list, keyed by cartridge ID.
	        	catalogModuleUriResolver.setSolutionCatalog(
	        			solutionCartridgeId, solutionsCatalogs, null);
	        }
	        
		    setModuleUriResolver(catalogModuleUriResolver);
		    
		    // The same resolver serves both XQueryHelper arguments.
		    XQueryHelper.setResolvers(getModuleUriResolver(),getModuleUriResolver());

		}
		catch(Exception e){
			if(LOG.isErrorEnabled())
				LOG.error(e.getMessage(), e);
        }
	}

	/**
	 * If the system property is blank or absent, or its URI cannot be resolved, the result is a
	 * resolver with no catalogs. Only FileSystemException is handled here.
	 */
	private CatalogUriResolver getBootstrapUriResolver(DefaultFileSystemManager fileSystemManager) {
		String bootstrapXmlCatalogUri = System.getProperty("oracle.communications.ordermanagement.config.BootstrapXmlCatalogUri");

		if(StringUtils.isNotBlank(bootstrapXmlCatalogUri)){
			try {
				FileObject bootstrapXmlCatalog = fileSystemManager.resolveFile(bootstrapXmlCatalogUri);
				return new CatalogUriResolver(bootstrapXmlCatalog.getName().getURI(), fileSystemManager);
			} catch (FileSystemException x) {
				LOG.warn("Ignoring invalid bootstrap xml catalog uri specified[" + bootstrapXmlCatalogUri + "]");
			}
		}

        return new CatalogUriResolver((Collection<String>)null, fileSystemManager);
	}

    /**
     * Registers the XPath function extensions.
     */
    public static void registerXPathFunctionExtensions(){
        registerXPathFunctionStatic(null, "if", new IfFunction());
        registerXPathFunctionStatic(null, "boolean-from-string", new BooleanFromStringFunction());
        registerXPathFunctionStatic(null, "avg", new AvgFunction());
        registerXPathFunctionStatic(null, "count-not-empty", new CountNotEmptyFunction());
        registerXPathFunctionStatic(null, "max", new MaxFunction());
        registerXPathFunctionStatic(null, "min", new MinFunction());
        registerXPathFunctionStatic(null, "match", new MatchFunction());
        registerXPathFunctionStatic(null, "split", new SplitFunction());
    }

	//region Fields

	public static Map<MultiKey<Long>,OrderViewTemplate> orderViewTemplateCache;

	private static final Log LOG;

	private static final Map<String,String[]> OPERATIONAL_OVERRIDE_XML_ENTITIES;
	private static final String COHERENCE_ORDER_VIEW_TEMPLATE_CACHE_NAME;

	private static DefaultFileMonitor CONFIG_FILE_MONITOR;

	//endregion
}
