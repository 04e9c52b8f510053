package com.brivanex.oms.model.base;
import com.brivanex.oms.dataaccesslayer.DataAccessLayerConfiguration;
import com.brivanex.oms.model.Cartridge;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DataDictionary;
import com.brivanex.oms.model.datadictionary.DataDictionaryLoaderImpl;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.notification.UserNotify;
import com.brivanex.oms.model.notification.WorkgroupNotify;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicyMgr;
import com.brivanex.oms.model.systemoverview.Responsibility;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.WorkgroupMgr;
import com.brivanex.oms.model.workgroup.WorkgroupOrderView;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.ViewWorkgroupRefType;
import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.metadata.provider.ConfigurationProviderFactory;
import oracle.communications.ordermanagement.metadata.provider.DefaultConfigurationParameterProvider;
import oracle.communications.ordermanagement.model.MnemonicEntity;
import oracle.communications.ordermanagement.model.base.ModelResourceEntityProvider;
import oracle.communications.ordermanagement.model.base.ModelVariableEntityProvider;
import oracle.communications.ordermanagement.model.base.metadataaccess.DefaultIDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.model.order.impl.OrchestrationProcessDefImpl;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.metadata.OrderComponentErrorNotificationProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.FalloutProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.NotificationProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.OrchestrationProcessProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.TaskProvider;
import oracle.communications.ordermanagement.rule.def.XMLRuleDef;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.OsmFileSystemManager;
import oracle.communications.ordermanagement.util.configuration.ConfigParametersXMLDAO;
import oracle.communications.ordermanagement.util.configuration.DefaultParametersXMLDAO;
import oracle.communications.ordermanagement.util.net.CatalogUriResolver;
import oracle.communications.ordermanagement.util.net.vfs.ResourceProvider;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;
import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import org.apache.commons.logging.Log;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.cache.SoftRefFilesCache;
import org.apache.commons.vfs2.impl.DefaultFileReplicator;
import org.apache.commons.vfs2.provider.temp.TemporaryFileProvider;
import org.w3c.dom.Element;

/**
 * Holds the order-management model in memory. The constructor sets up the virtual file system,
 * loads the configuration, cartridges and XML metadata, and fills every lookup map before the
 * instance is used.
 */
public class BaseMetaData implements MetaData {
	private UserInfoMgr userInfoMgr = null;
	private WorkgroupMgr workgroupMgr = null;
	private final OrderStatePolicyMgr orderStatePolicyMgr;  

	private DataDictionary dd = null;
	private Map<Long, OrderType> orderTypes = null;
	private Set<OrderType> orderTypesSet = null;
	private Map<MultiKey<?>, OrderType> orderTypesByMnemonicAndCartridge = null;

	private Map<Long, OrderSource> orderSources = null;
	private Set<OrderSource> orderSourceSet = null;
	private Map<MultiKey<?>, OrderSource> orderSourcesByMnemonicAndCartridge = null;


	private Map<Long, com.brivanex.oms.model.order.Process> processes = null;

	private final Map<Long, OrchestrationProcessDefImpl> orchestrationProcesses;

	private Map<Long, oracle.communications.ordermanagement.model.order.State> statesMap = null;
	private final Map<MultiKey<?>, oracle.communications.ordermanagement.model.order.State> statesByMnemonicAndCartridge;
	private Set<oracle.communications.ordermanagement.model.order.State> states = null;

	private Map<Long, Status> statusesMap = null;
	private final Map<String, Status> statusesByMnemonicAndCartridge;
	private Set<Status> statuses = null;

	private Map<Long, NotificationDefinition> notificationsMap = null;
	private Map<Long, DataChangeNotificationDef> dataChangeNotificationsMap = null;

	private Set<OrderTypeNSource> orderTypeNSources = null;
	private MultiKeyMap<MnemonicEntity, OrderTypeNSource> orderTypeNSourcesByID = null;

	private Map<Long, ViewTemplate> viewTemplates = null;

	private Map<MultiKey<?>, WorkgroupOrderView> workgroupOrderViews = null;

	private Set<WorkgroupNotify> workgroupNotifies = null;

	private Set<UserNotify> userNotifies = null;

	private Map<String, String> configParameters = null;

	private Map<Task, Set<oracle.communications.ordermanagement.model.order.State>> taskStates = null;
	private Map<Task, Set<Status>> taskStatuses = null;

	private Map<Long, Responsibility> responsibilities = null;
	private Set<Responsibility> responsibilitiesSet = null;

	private Date creationDate = null; // date when cache was created

	// cartridges
	private Map<Long, CartridgeDef> cartridgesMap = null;
	private Set<CartridgeDef> cartridges = null;

	private Map<String, Set<CartridgeDef>> cartridgesByNamespace = null;
	private Map<String, CartridgeDef> cartridgesByNamespaceAndVersion = null;

	// view rules
	private Map<Long, XMLRuleDef> viewRuleDefsForAll = null;
	private MultiValuedMap<Long, XMLRuleDef> viewRuleDefsForDataTypes = null;
	private MultiValuedMap<MultiKey<?>, XMLRuleDef> viewRuleDefsForMasterOrderTemplate = null;
	private MultiValuedMap<MultiKey<?>, XMLRuleDef> viewRuleDefsForOrderTemplate = null;
	private MultiValuedMap<MultiKey<?>, XMLRuleDef> viewRuleDefsForViewNodes = null;
	private Map<MultiKey<?>, Collection<XMLRuleDef>> cachedViewRuleDefsResolvedForViewNode = null;
	

	private final Map<Long, Task> notificationToTaskMap;
	private final Map<MultiKey<?>, NotificationDefinition> taskAutomatorToNotificationDef;

	/**
	 * Static, so every instance shares this cache. The constructor clears it, so templates cached
	 * for an earlier instance are not served from this one.
	 */
	public static Map<MultiKey<Long>, OrderViewTemplate> orderViewTemplateCache;

	private static final Log LOG;
	private Date lastWorkgroupNUserReloadDate = null;// date when workgroups and users have been reloaded last time

	private OsmFileSystemManager fileSystemManager;
	private final DefaultFileReplicator replicator;
	private final File tempModelRootDir;
	private final String healthPolicyResults;
	private final File tempTmpRootDir;

	private Set<Long> cartridgesHasOrderDef = null;
	private Set<Long> cartridgesHasFullAccess = null;

	private Collection<URL> operationalOverrideFileURLs = null;

	/**
	 * The order of steps matters. Later steps resolve cp: URIs and read parameters, so the file
	 * system and configuration must be ready first. A failure while building the file system stops
	 * construction with a RuntimeException.
	 */
	public BaseMetaData() {

		cartridgesHasOrderDef = new HashSet<Long>();
		cartridgesHasFullAccess = new HashSet<Long>();

		try {
			fileSystemManager = new OsmFileSystemManager();

			fileSystemManager.setFilesCache( new SoftRefFilesCache() );

			fileSystemManager.init();

			replicator = fileSystemManager.getDefaultFileReplicator();
			tempModelRootDir = replicator.allocateFile(ModelResourceEntityProvider.getModelScheme());
			// An existing entry at the allocated path is deleted before the directory is created
			// again, so each instance starts with its own root.
			if (tempModelRootDir.exists()){
				tempModelRootDir.delete();
			}
			tempModelRootDir.mkdirs();
			tempModelRootDir.deleteOnExit();
			
			tempTmpRootDir = replicator.allocateFile("osmtmp");
			if (tempTmpRootDir.exists()){
				tempTmpRootDir.delete();
			}
			tempTmpRootDir.mkdirs();
			tempTmpRootDir.deleteOnExit();
			
			// Registers "osmtmp" and the model scheme so that URIs with those schemes resolve into
			// the two directories made above.
			fileSystemManager.addProvider("osmtmp", new org.apache.commons.vfs2.provider.temp.TemporaryFileProvider(tempTmpRootDir));
			fileSystemManager.addProvider(ModelResourceEntityProvider.getModelScheme(), new org.apache.commons.vfs2.provider.temp.TemporaryFileProvider(tempModelRootDir));
			
			// Serves both "cp" and "classpath" URIs from the class path. The defaults file loaded
			// below depends on this.
			fileSystemManager.addProvider(
					new String[] {
							"cp",
							"classpath" },
					new ResourceProvider() );

		}catch(final Exception e) {
			LOG.error( e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}

		// This must come after the providers are registered, because the resolver resolves through
		// this file system manager.
		CatalogUriResolver bootstrapUriResolver = getBootstrapUriResolver(getFileSystemManager());

		Set<FileObject> configFiles = new HashSet<FileObject>();
		// configFiles is filled here and passed again to getOperationalOverrideConfigFile below.
		// configURL is used at once without a null check.
		URL configURL = loadConfigFiles(bootstrapUriResolver, configFiles);

		// The root element is kept because checkHealthPolicies reads it again after the parameters
		// are built.
		Element userParametersRoot = ConfigParametersXMLDAO.loadConfigParameterMappings(configURL.toString());
		Map<String, String> userParameters = ConfigParametersXMLDAO.loadConfigParameterMappings(userParametersRoot);
		
		// The defaults are loaded before getConfigParameters runs. If they cannot be loaded,
		// construction stops with the resource name in the message.
		try
        {
		  FileObject defaultsFile = bootstrapUriResolver.resolveAsFileObject("cp:META-INF/oms-config-defaults.xml");
		  DefaultParametersXMLDAO.loadDefaultParameterMappings(defaultsFile.getName().getURI());
        }
        catch (Exception x)
        {
		  throw new RuntimeException("Unable to load OSM system configuration defaults[cp:META-INF/oms-config-defaults.xml] due to " + x.getMessage(), x);
        }
		configParameters = getConfigParameters(userParameters);
		
		logConfigParameters(configParameters);
		setupDocumentBuilderFactoryNameProvider();
		ConfigurationProviderFactory.updateConfigurationProvider(new DefaultConfigurationParameterProvider(configParameters));
		healthPolicyResults = checkHealthPolicies(userParametersRoot);
		// Uses "jdbc_fetch_size", or 200 when the parameter is not set.
		DataAccessLayerConfiguration.setGlobalFetchSize(getParameterAsInt("jdbc_fetch_size", 200));
		
		operationalOverrideFileURLs = getOperationalOverrideConfigFile(bootstrapUriResolver, configFiles);

		// create fixed header
		createFixedHeader();

		// cartridges
		cartridgesMap = new HashMap<Long, CartridgeDef>();
		cartridges = new HashSet<CartridgeDef>();
		cartridgesByNamespace = new HashMap<String, Set<CartridgeDef>>();
		cartridgesByNamespaceAndVersion = new HashMap<String, CartridgeDef>();

		// The cartridge containers above are created before this call, and the data dictionary and
		// templates below are built after it.
		loadCartridges();
		setStaticMetaDataAccessors();
		IDEntityMetaDataAccessor<CartridgeDef> cartridgeDefAccessor = new DefaultIDEntityMetaDataAccessor<CartridgeDef>(CartridgeDef.class, this);

		dd = new DataDictionary(new DataDictionaryLoaderImpl(), cartridgeDefAccessor);
		// MasterOrderTemplate must be set first. OrderTemplates and WorkgroupMgr both read it
		// through getInstance().
		MasterOrderTemplate.setInstance(new MasterOrderTemplate(cartridgeDefAccessor));
		OrderTemplates.setInstance(new OrderTemplates( MasterOrderTemplate.getInstance(), cartridgeDefAccessor ) );

		workgroupMgr = new WorkgroupMgr(MasterOrderTemplate.getInstance(), this);
		userInfoMgr = new UserInfoMgr(this);
		orderStatePolicyMgr = new OrderStatePolicyMgr(this);

		// init containers to populate
		orderTypes = new HashMap<Long, OrderType>();
		orderTypesSet = new HashSet<OrderType>();
		orderTypesByMnemonicAndCartridge = new HashMap<MultiKey<?>, OrderType>();

		orderSources = new HashMap<Long, OrderSource>();
		orderSourceSet = new HashSet<OrderSource>();
		orderSourcesByMnemonicAndCartridge = new HashMap<MultiKey<?>, OrderSource>();

		processes = new HashMap<Long, com.brivanex.oms.model.order.Process>();
		orchestrationProcesses = new HashMap<Long, OrchestrationProcessDefImpl>();
		
		statesMap = new HashMap<Long, oracle.communications.ordermanagement.model.order.State>();
		statesByMnemonicAndCartridge = new HashMap<MultiKey<?>, oracle.communications.ordermanagement.model.order.State>();
		states = new HashSet<oracle.communications.ordermanagement.model.order.State>();

		statusesMap = new HashMap<Long, Status>();
		statuses = new HashSet<Status>();
		statusesByMnemonicAndCartridge = new HashMap<String, Status>();

		// Notifications, data change notifications and resolved view rules use ConcurrentHashMap,
		// which rejects null keys and values. The other containers are plain HashMap or HashSet.
		notificationsMap =  new ConcurrentHashMap<Long, NotificationDefinition>();

		orderTypeNSources = new HashSet<OrderTypeNSource>();
		orderTypeNSourcesByID = new MultiKeyMap();

		viewTemplates = new HashMap<Long, ViewTemplate>();

		workgroupOrderViews = new HashMap<MultiKey<?>, WorkgroupOrderView>();


		workgroupNotifies = new HashSet<WorkgroupNotify>();
		userNotifies = new HashSet<UserNotify>();

		taskStates = new HashMap<Task, Set<oracle.communications.ordermanagement.model.order.State>>();
		taskStatuses = new HashMap<Task, Set<Status>>();

		responsibilities = new HashMap<Long, Responsibility>();
		responsibilitiesSet = new HashSet<Responsibility>();

		// view rules
		viewRuleDefsForAll = new HashMap<Long, XMLRuleDef>();
		viewRuleDefsForDataTypes = new HashSetValuedHashMap<Long, XMLRuleDef>();
		viewRuleDefsForMasterOrderTemplate = new HashSetValuedHashMap<MultiKey<?>, XMLRuleDef>();
		viewRuleDefsForOrderTemplate = new HashSetValuedHashMap<MultiKey<?>, XMLRuleDef>();
		viewRuleDefsForViewNodes = new HashSetValuedHashMap<MultiKey<?>, XMLRuleDef>();
		cachedViewRuleDefsResolvedForViewNode = new ConcurrentHashMap<MultiKey<?>, Collection<XMLRuleDef>>();

		initUnsafeCollections();
		
		dataChangeNotificationsMap = new ConcurrentHashMap<Long, DataChangeNotificationDef>();
		
		notificationToTaskMap= new HashMap();
		taskAutomatorToNotificationDef = new HashMap();

		orderViewTemplateCache.clear();
		// Registers this instance as the services provider. This must happen before the loop at
		// the end, which enters solution contexts.
		SolutionContext.setSolutionContextServicesProvider(new SolutionContextServicesProviderImpl(this));
		
		// create providers
		setCompositeCartridgeProvider(new CompositeCartridgeProvider());
		setModelVariableEntityProvider(new ModelVariableEntityProvider());
		// Rebuilds the module URI resolver each time the XML catalogs finish loading.
		setXmlCatalogEntityProvider(new XmlCatalogEntityProvider(new XmlCatalogEntityListener()
		{
			@Override
			public void onLoaded()
			{
				createModuleUriResolver(getFileSystemManager());
			}
		}));
		
		getXmlCatalogEntityProvider().setSystemCatalogUris(getParameter("oracle.communications.ordermanagement.util.net.CatalogUriResolver.DefaultXmlCatalogsUris", ""));
		getXmlCatalogEntityProvider().setFileSystemManager(getFileSystemManager(), getParameter("oracle.communications.ordermanagement.config.ModelResourceClasspath"));

		
		setModelResourceProvider(new ModelResourceEntityProvider());
		setLegacyTaskProvider(new TaskProvider());
		setLegacyFalloutProvider(new FalloutProvider());
		setOrchestrationProcessProvider(new OrchestrationProcessProvider());
		setOrchestrationComponentErrorNotificationProvider(new OrderComponentErrorNotificationProvider());
		setLegacyNotificationProvider(new NotificationProvider());
		SetComplexTypeEntityProvider(new ComplexTypeEntityProvider());
		getModelResourceProvider().setFileSystemManager(getFileSystemManager(), getParameter("oracle.communications.ordermanagement.config.ModelResourceClasspath"));

		//LoadXMLMetadata
		Map<String, XmlEntityProvider> metadataEntityTypeProviders = new LinkedHashMap<String, XmlEntityProvider>();
		metadataEntityTypeProviders.put(getCompositeCartridgeProvider().getEntityType(), getCompositeCartridgeProvider());
		metadataEntityTypeProviders.put(getModelVariableEntityProvider().getEntityType(), getModelVariableEntityProvider());
		metadataEntityTypeProviders.put(getXmlCatalogEntityProvider().getEntityType(), getXmlCatalogEntityProvider());
		metadataEntityTypeProviders.put(getModelResourceProvider().getEntityType(), getModelResourceProvider());
		metadataEntityTypeProviders.put(getLegacyTaskProvider().getEntityType(), getLegacyTaskProvider());
		metadataEntityTypeProviders.put(getOrchestrationProcessProvider().getEntityType(), getOrchestrationProcessProvider());
		metadataEntityTypeProviders.put(getOrchestrationComponentErrorNotificationProvider().getEntityType(), getOrchestrationComponentErrorNotificationProvider());
		metadataEntityTypeProviders.put(getLegacyNotificationProvider().getEntityType(), getLegacyNotificationProvider());
		metadataEntityTypeProviders.put(getComplexTypeEntityProvider().getEntityType(), getComplexTypeEntityProvider());
		metadataEntityTypeProviders.put(getLegacyFalloutProvider().getEntityType(), getLegacyFalloutProvider());
		loadXMLMetadata(metadataEntityTypeProviders);

		//Override default properties
		URL configURL1 = getModelClassLoader().getResource("/resources/resources.properties");
		if(configURL1!=null){
			String configJarPath = configURL1.getPath();
			String customJarPath = configJarPath.substring(0, configJarPath.indexOf("omsresources.jar")) + "customization.jar";
			String newConfigPath = configJarPath.substring(0, configJarPath.indexOf("/resources/resources.properties") - 1);
			try {
				JarFile customJarFile = new JarFile(customJarPath );
			    try {
					if(LOG.isInfoEnabled()){
					 	LOG.info("Checking for customized resource strings from URI "+ customJarPath);
				   	}
					loadPropertyFile(customJarFile);
					LOG.info("Customized resource strings loaded");
			    } finally {
			        // Closing in finally releases the jar handle even if loading the properties
			        // throws.
			        customJarFile.close();
			    }
			} catch(Exception e) {
				LOG.info("Customized resource strings not defined - loading defaults from omsresources.jar");
				try {
					JarFile newJarFile = new JarFile(newConfigPath );
				    try {
				        loadPropertyFile(newJarFile);
				    } finally {
				    	newJarFile.close();
				    }
				} catch(Exception e1){
				}
			}
		}

		// Loads data only after the XML metadata and resource properties are in place. Validation
		// runs later, after view rules, XPath extensions, URL handlers and menu actions are
		// registered.
		loadData();

		loadViewRules();

		registerXPathFunctionExtensions(); 

		registerURLHandlers();
		
		loadCustomMenuActions();
		
		// Both timestamps are taken only after every load step has succeeded.
		creationDate = new Date();
		lastWorkgroupNUserReloadDate = new java.util.Date();

		// The notifications are walked only when debug logging is enabled.
		if ( LOG.isDebugEnabled() )
		{
			for( DataChangeNotificationDef notification : getDataChangeNotifications() )
			{
				LOG.debug("Data change notification mnemonic is " + notification.getMnemonic());
				LOG.debug("Data change notification is = " + notification);
			}
		}
		
		validateModelMetadata();
		
		// flag the summary and detail workgroup order views named by each orchestration sequence
		for(Iterator<OrderTypeNSource> orderTypes = orderTypeNSources.iterator(); orderTypes.hasNext();) {
			OrderTypeNSource tns = orderTypes.next();
			com.brivanex.oms.model.order.Process defaultProcess = tns.getDefaultProcess();
			// Only default processes that are orchestration processes name summary and detail
			// views. Other order type and source pairs are skipped.
			if(defaultProcess instanceof OrchestrationProcessDefImpl) {
	            // The holder starts as null, so the finally block always calls
	            // exitSolutionContext. If entering fails, that call receives null.
	            ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
	            try {
	            	sctx.setObject(SolutionContext.enterSolutionContext(tns.getCartridgeId()));
	            	OrchestrationProcessDefImpl orchProcess = (OrchestrationProcessDefImpl)defaultProcess;
	            	String sequenceName = orchProcess.getOrchestrationName();
	            	String sequenceNamespace = orchProcess.getOrchestrationNamespace();
	            	
					EntityReferenceType entityRef = EntityReferenceType.Factory.newInstance();
					entityRef.setName(sequenceName);
					entityRef.setNamespace(sequenceNamespace);
	            	// The sequence is looked up by name and namespace inside the cartridge's own
	            	// solution context.
	            	OrchestrationSequenceType orchSequence = getOrchestrationSequence(entityRef);
	            	for(ViewWorkgroupRefType viewWorkgroupRef : orchSequence.getSummaryViewArray()) {
	            		WorkgroupOrderView wOV = addOrGetWorkgroupOrderView(tns, viewWorkgroupRef);
	            		// Null results are skipped. A view listed in both the summary and detail
	            		// arrays ends up with both flags set.
	            		if(wOV != null) {
	            			wOV.setIsSummary(true);
	            		}
	            	}
	            	for(ViewWorkgroupRefType viewWorkgroupRef : orchSequence.getDetailViewArray()) {
	            		WorkgroupOrderView wOV = addOrGetWorkgroupOrderView(tns, viewWorkgroupRef);
	            		if(wOV != null) {
	            			wOV.setIsDetail(true);
	            		}	            		
	            	}
	            } finally {
	            	SolutionContext.exitSolutionContext(sctx.getObject());
	            }			
			}
		}
		// Release info is reported last, after all loading and validation have succeeded.
		Cartridge.echoCartridgeReleaseInfo(getCartridges());
	}

}
