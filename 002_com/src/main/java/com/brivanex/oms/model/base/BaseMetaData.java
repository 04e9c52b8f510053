package com.brivanex.oms.model.base;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.RelationshipDef;
import com.brivanex.oms.model.custommenuaction.CustomMenuActionModel;
import com.brivanex.oms.model.datadictionary.DataDictionary;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.notification.UserNotify;
import com.brivanex.oms.model.notification.WorkgroupNotify;
import com.brivanex.oms.model.order.Fallout;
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
import com.brivanex.oms.util.HintProvider;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.MnemonicEntity;
import oracle.communications.ordermanagement.model.base.ModelResourceEntityProvider;
import oracle.communications.ordermanagement.model.base.ModelVariableEntityProvider;
import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.model.order.impl.OrchestrationProcessDefImpl;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.metadata.OrderComponentErrorNotificationProvider;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.FalloutProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.NotificationProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.OrchestrationProcessProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.TaskProvider;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinitionModelFactory;
import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.rule.def.XMLRuleDef;
import oracle.communications.ordermanagement.util.OsmFileSystemManager;
import oracle.communications.ordermanagement.validation.ModelValidator;
import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.impl.DefaultFileMonitor;
import org.apache.commons.vfs2.impl.DefaultFileReplicator;

/**
 * Implements MetaData and holds the loaded model metadata in maps and sets. Most fields start as
 * null and stay so until assigned, so readers must allow for null. The final fields with no
 * initializer must be set by every constructor.
 */
public class BaseMetaData implements MetaData {
    
    /**
     * Keep the pathID and cartridgeID per mnemonic path
     */
	class MnemonicPathHolder {

        String mnemonicPath;

        long pathId;

        long cartridgeId;

        /**
         * Stores the three values exactly as given, with no checks, so a null path is accepted.
         * Because the class is non-static, each holder also keeps a reference to its enclosing
         * BaseMetaData.
         */
        public MnemonicPathHolder(String mnemonicPath, long pathId, long cartridgeId) {
            this.mnemonicPath = mnemonicPath;
            this.pathId = pathId;
            this.cartridgeId = cartridgeId;
        }

        public long getPathId() {
            return pathId;
        }

        public long getCartridgeId() {
            return cartridgeId;
        }

        public String getMnemonicPath() {
            return mnemonicPath;
        }
    }
	
    private static final String EXTENDED_ORDER_DEFINITION = "extendedOrderDefinition";

    public static final String ORDER_JEOPARDY_ENTITY = "orderJeopardy";
    public static final String ORDER_JEOPARDY_ASSOCIATION = "orderJeopardyAssociationDefinition";

    public static final String ORDER_JEOPARDY_BY_OPERATIONAL_ENTITY = "orderJeopardyByOperational";

    /**
     * The names here have to match the generated root element names (camel-case with no _ or -).
     */
    private static final String[] XML_ENTITIES = {"manifest",
                                                  "modelVariable",
                                                  "xmlCatalog",
                                                  "resource",
                                                  "orderRecognitionRule",
                                                  "orchestrationModel",
                                                  "legacyEntity",
                                                  "task",
                                                  "orchestrationProcess",
                                                  "complexType",
                                                  "notification",
                                                  "fallout",
                                                  EXTENDED_ORDER_DEFINITION,
                                                  ORDER_JEOPARDY_ENTITY,
                                                  ORDER_JEOPARDY_BY_OPERATIONAL_ENTITY,
                                                  ORDER_JEOPARDY_ASSOCIATION,
                                                  "orderLifecycleManagementState",
                                                  "orderLifecycleManagementDefinition"
    };

    private static final String OPERATIONAL_OVERRIDES_XML_NAME = "operationalMetadataOverrides";

    public static final String OPERATIONAL_OVERRIDE_PREFIX = "operational_";

    private static final Map<String, String[]> OPERATIONAL_OVERRIDE_XML_ENTITIES;

    static {
        // Maps an entity root name to the root names its operational overrides may use. An order
        // jeopardy entity overrides only itself, and an extended order definition overrides only
        // the jeopardy association. Both keys also appear in XML_ENTITIES.
        Map<String, String[]> theMap = new HashMap<>();
        theMap.put(ORDER_JEOPARDY_ENTITY, new String[]{ORDER_JEOPARDY_ENTITY});
        theMap.put(EXTENDED_ORDER_DEFINITION, new String[]{ORDER_JEOPARDY_ASSOCIATION});
        // Wrapped as unmodifiable because this static map is shared by all instances, so a put()
        // on it throws.
        OPERATIONAL_OVERRIDE_XML_ENTITIES = Collections.unmodifiableMap(theMap);
    }

    /**
     * This is the xml entity for orchestration models.
     */
    public static final String ORCHESTRATION_MODEL = "orchestrationModel";

    /**
     * Model validators mapped to the models they validate
     */
    private final Map<ModelValidator<? extends EntityType>, Collection<? extends EntityType>> validatorToModelsMap =
            new HashMap<>();

    private static final String CONFIG_FILE = "oms-config.xml";

    private static final String CONFIG_LOCATION = "mslv.oms.config";

    /**
     * Value of this system property will be used as URI of the bootstrap XML catalog.
     */
    private static final String BOOTSTRAP_XML_CATALOG = "oracle.communications.ordermanagement.config.BootstrapXmlCatalogUri";

    private static final String DEFAULT_CONFIG_LOCATION = "cp:META-INF/oms-config.xml";

    /*
     * This is the file for parameters that have default values.
     */
    private static final String DEFAULT_CONFIG_DEFAULTS_LOCATION = "cp:META-INF/oms-config-defaults.xml";

    /*
     * This is the location of the system health policies file on the classpath.
     */
    private static final String SYSTEM_HEALTH_POLICIES_LOCATION = "/META-INF/systemHealthPolicies.xml";

    /**
     * File name of the resources.properties file
     */
    private static final String DEFAULT_RESOURCES = "/resources/resources.properties";

    /**
     * This is the name of the customization jar file.
     */
    private static final String CUSTOM_FILE = "customization.jar";

    // Parameter naming the Document Builder Factory
    private static final String DOCUMENT_BUILDER_FACTORY_PARAM = "com.brivanex.oms.util.xml.XMLHelper.DocumentBuilderFactory";

    // Parameter for the model resource classpath
    private static final String MODEL_RESOURCE_CLASSPATH = "oracle.communications.ordermanagement.config.ModelResourceClasspath";

    /**
     * Property naming the cartridges with full scope access
     */
    private static final String SYSTEM_SCOPE_ACCESS_CARTRIDGES = "oracle.communications.ordermanagement.resource.FullScopeAccess";

    /**
     * The value for SYSTEM_SCOPE_ACCESS_CARTRIDGES that grants full access
     */
    private static final String SYSTEM_SCOPE_FULL_ACCESS = "*";

    /**
     * The value that denotes strict access to the cartridge scope.
     */
    private static final String CARTRIDGE_SCOPE_STRICT_ACCESS = "_strict_access_";

    /**
     * Delimiters of role patterns
     */
    private static final String ROLE_PATTERN_DELIMITERS = ";,:";

    /**
     * Concatenating a Class uses Class.toString(), which puts "class " in front of the name. The
     * result is "local-osm-local-simple-expiry-class
     * com.brivanex.oms.model.base.BaseMetaData-orderViewTemplateCache", including the space. Any code
     * that looks this cache up by name must build the same string.
     */
    private static final String COHERENCE_ORDER_VIEW_TEMPLATE_CACHE_NAME =
            "local-osm-local-simple-expiry-" + BaseMetaData.class + "-orderViewTemplateCache";

    /**
     * Built once at class load as an absolute path with two segments, the control data mnemonic
     * and then the order item mnemonic, in the form "/<controlData>/<orderItem>".
     */
    private static final String CONTROL_DATA_ORDER_ITEM =
            String.format("/%s/%s", ControlDataMnemonic.CONTROL_DATA.getMnemonic(), ControlDataMnemonic.ORDER_ITEM.getMnemonic());

    /**
     * These fields are transient, so standard Java serialization skips them. A deserialized copy
     * would have a null time zone and a zero time difference until they are set again.
     */
    private transient TimeZone dbTimeZone = null;

    private transient long serverDBTimeDiff = 0L;

    private HintProvider hintProvider = null;

    private Map<String, FixedHeader> fixedHeaderHashtable = null;

    private UserInfoMgr userInfoMgr = null;

    private WorkgroupMgr workgroupMgr = null;

    /**
     * Final with no initializer, so each constructor must assign it exactly once. The same rule
     * holds for the other final fields declared without a value.
     */
    private final OrderStatePolicyMgr orderStatePolicyMgr;

    private DataDictionary dd = null;

    private Map<Long, OrderType> orderTypes = null;

    private Set<OrderType> orderTypesSet = null;

    private Set<OrderType> nonEntityOrderTypes = null;

    /**
     * MultiKey equality compares the key parts in order, so a lookup only hits if it builds its
     * MultiKey with the same parts in the same order used when the entry was stored.
     */
    private Map<MultiKey<?>, OrderType> orderTypesByMnemonicAndCartridge = null;

    private Map<String, Set<String>> orderTypeIdsByMnemonic = null;

    private Map<String, Set<String>> orderSourceIdsByMnemonic = null;

    private Map<String, Set<String>> processIdsByMnemonic = null;

    private Map<Long, OrderSource> orderSources = null;

    private Set<OrderSource> orderSourceSet = null;

    private Set<OrderSource> nonEntityorderSourceSet = null;

    private Map<MultiKey<?>, OrderSource> orderSourcesByMnemonicAndCartridge = null;

    private Map<Long, com.brivanex.oms.model.order.Process> processes = null;

    private final Map<Long, OrchestrationProcessDefImpl> orchestrationProcesses;

    private Map<Long, oracle.communications.ordermanagement.model.order.State> statesMap = null;

    private final Map<MultiKey<?>, oracle.communications.ordermanagement.model.order.State> statesByMnemonicAndCartridge;

    private Set<oracle.communications.ordermanagement.model.order.State> states = null;

    private Map<Long, Status> statusesMap = null;

    /**
     * Unlike the state map above, this one is keyed by a single String rather than a MultiKey, so
     * callers must build the same combined string that was used to store the entry.
     */
    private final Map<String, Status> statusesByMnemonicAndCartridge;

    private Set<Status> statuses = null;

    private Map<Long, NotificationDefinition> notificationsMap = null;

    private Map<Long, DataChangeNotificationDef> dataChangeNotificationsMap = null;
    
    private OrderJeopardyDefinitionModelFactory orderJeopardyDefinitionModelFactory = null;

    private Set<OrderTypeNSource> orderTypeNSources = null;
    
    /**
     * MultiKeyMap lookups depend on key order, so the MnemonicEntity parts must be passed in the
     * order they were put.
     */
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

    private Date creationDate = null;

    private Map<Long, CartridgeDef> cartridgesMap = null;

    private Set<CartridgeDef> cartridges = null;

    private Map<String, Set<CartridgeDef>> cartridgesByNamespace = null;

    private Map<String, CartridgeDef> cartridgesByNamespaceAndVersion = null;

    private final Map<String, RelationshipDef> relationshipDefs = null;

    private Map<Long, XMLRuleDef> viewRuleDefsForAll = null;

    private MultiValuedMap<Long, XMLRuleDef> viewRuleDefsForDataTypes = null;

    private MultiValuedMap<MultiKey<?>, XMLRuleDef> viewRuleDefsForMasterOrderTemplate = null;

    private MultiValuedMap<MultiKey<?>, XMLRuleDef> viewRuleDefsForOrderTemplate = null;

    private MultiValuedMap<MultiKey<?>, XMLRuleDef> viewRuleDefsForViewNodes = null;

    private Map<MultiKey<?>, Collection<XMLRuleDef>> cachedViewRuleDefsResolvedForViewNode = null;

    private final Map<Long, Task> notificationToTaskMap;

    private final Map<MultiKey<?>, NotificationDefinition> taskAutomatorToNotificationDef;

    /**
     * Public, static and mutable, so every instance and any outside class share this one
     * reference. It has no initializer, so it is null until something assigns it.
     */
    public static Map<MultiKey<Long>, OrderViewTemplate> orderViewTemplateCache;

    private Map<MultiKey<?>, Fallout> falloutMap = null;

    private Map<Long, Fallout> falloutMapByID = null;

    private CustomMenuActionModel customMenuActionModel;

    /**
     * This is the commons-logging logger. The stack trace switch below goes through a different
     * LogFactory, which is why that one is written fully qualified.
     */
    private static final Log LOG = LogFactory.getLog(BaseMetaData.class);

    private Date lastWorkgroupNUserReloadDate = null;

    private OsmFileSystemManager fileSystemManager;

    private XmlCatalogEntityProvider xmlCatalogEntityProvider;

    private ModelResourceEntityProvider modelResourceProvider;

    private ModelVariableEntityProvider modelVariableEntityProvider;

    private TaskProvider legacyTaskProvider;

    private FalloutProvider falloutProvider;

    private OrchestrationProcessProvider orchestrationProcessProvider;

    private OrderComponentErrorNotificationProvider orchestrationComponentErrorNotificationProvider;

    private NotificationProvider legacyNotificationProvider;
    
    private CatalogModuleUriResolver moduleUriResolver;

    private final DefaultFileReplicator replicator;

    private final File tempModelRootDir;

    private final String healthPolicyResults;

    private final Map<OrderTypeNSource, Collection<Long>> externalFulfillmentNodeIds = new HashMap<>();

    private CompositeCartridgeProvider compositeCartridgeProvider;

    private final File tempTmpRootDir;

    private Collection<String> rolesWithGlobalQueryAccess = null;

    private Collection<String> rolesWithUnionOfFiltersAcrossRoles = null;

    private Collection<String> rolesWithSummaryTabAccess;

    private Collection<String> rolesWithDataTabAccess;

    private Collection<String> rolesWithOrchPlanTabAccess;

    private Collection<String> rolesWithDependenciesTabAccess;

    private Collection<String> rolesWithAmendmentsTabAccess;

    private Collection<String> rolesWithActivityTabAccess;

    private Collection<String> rolesWithDataTreeAccess;

    private Collection<String> rolesRequringExplicitWorklistRefresh;

    private Collection<String> rolesAllowingConcurrentQueryRequests;

    private ComplexTypeEntityProvider complexTypeEntityProvider;

    private Set<Long> cartridgesHasOrderDef = null;

    private Set<Long> cartridgesHasFullAccess = null;

    /**
     * Both holder maps are created inline and are final, so unlike most fields they are never
     * null. They are plain HashMaps with no synchronization of their own.
     */
    private final Map<Long, MnemonicPathHolder> mnemonicPaths = new HashMap<>();

    /**
     * Holds the same holder type as mnemonicPaths, but keyed by a raw MultiKey instead of by the
     * path id.
     */
    private final Map<MultiKey, MnemonicPathHolder> mnemonicPathsBycartridgIdPath = new HashMap<>();

    private final Map<OrderTypeNSource, Map<ControlDataMnemonic, Long>> orderItemNodeIds = new HashMap<>();

    private CommercialEntityModelFactory entityModelFactory;

    private Collection<URL> operationalOverrideFileURLs = null;

    private Map<Long, OrderTypeNSource> eventDefsToOrderTypes = new HashMap<>();

    /**
     * Static, so one monitor is shared by all instances of this class.
     */
    private static DefaultFileMonitor CONFIG_FILE_MONITOR;

    /**
     * Column size of the parameter name in the config report
     */
    private static final int CONFIG_PARAM_NAME_COL_SIZE = 100;

    /**
     * Column size of the default flag in the config report
     */
    private static final int CONFIG_PARAM_IS_DEFAULT_COL_SIZE = 8;

    /**
     * The config report columns add up to the maximum line width: 100 + 8 + 60 = 168. If you
     * change one of them, change MAX_CONFIG_LINE_SIZE to match.
     */
    private static final int CONFIG_PARAM_RUNNING_VAL_COL_SIZE = 60;

    private static final int CONFIG_FILE_MONITOR_DELAY_AFTER_REMOVAL = 1000;

    /**
     * Maximum line size of the config report
     */
    private static int MAX_CONFIG_LINE_SIZE = 168;

    /**
     * Column sizes of the health policy report
     */
    private static final int HEALTH_POLICY_NAME_COL_SIZE = 75;

    private static final int HEALTH_POLICY_NAME_HEALTH = 9;

    private static final int HEALTH_POLICY_NAME_RESULT = 14;

    private static final int HEALTH_POLICY_MESSAGES = 60;

    /**
     * The health policy report columns add up to this width: 75 + 9 + 14 + 60 = 158. Keep the two
     * in step when resizing a column.
     */
    private static final int MAX_HEALTH_POLICY_LINE_SIZE = 158;

    private static final long NO_CARTRIDGE_ID = -2L;

    private static final Long NO_PROCESS_STATUS = 0L;

    private static final Long RECEIVED_STATE = 1L;

    /**
     * Runs close() before the parent finalizer. The finally block makes sure super.finalize()
     * still runs when close() throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Applies the "enable_log_stacktraces" parameter to the platform logging factory. Both
     * branches pass an explicit value, so calling this again after the parameter changes also
     * turns a previous true back off.
     */
    @Override
    public void modifyStackTraceFilter() {
        boolean logStackTraces = getParameterAsBoolean("enable_log_stacktraces");

        if (logStackTraces) {
            // This is the fully qualified platform LogFactory, not the commons-logging LogFactory
            // imported for LOG.
            oracle.communications.ordermanagement.logging.LogFactory.setLogStacktrace(true);
        } else {
            //set stacktrace filter
            oracle.communications.ordermanagement.logging.LogFactory.setLogStacktrace(false);
        }
    }

}
