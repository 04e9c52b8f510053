package com.brivanex.oms.model.base;

import static java.util.stream.Collectors.toSet;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.DataAccessLayerConfiguration;
import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.OrderViewNotFoundException;
import com.brivanex.oms.model.Cartridge;
import com.brivanex.oms.model.CompositeCartridge;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.RelationshipDef;
import com.brivanex.oms.model.base.proxy.LoadUserNotifiesProxy;
import com.brivanex.oms.model.base.proxy.LoadWorkgroupNotifiesProxy;
import com.brivanex.oms.model.base.proxy.LoadXmlEntityTypeProxy;
import com.brivanex.oms.model.base.proxy.LogDataDictExprExProxy;
import com.brivanex.oms.model.base.proxy.LogMOTExprExProxy;
import com.brivanex.oms.model.base.proxy.LogOTExprExProxy;
import com.brivanex.oms.model.base.proxy.LogViewExprExProxy;
import com.brivanex.oms.model.custommenuaction.Action;
import com.brivanex.oms.model.custommenuaction.CustomMenuActionModel;
import com.brivanex.oms.model.custommenuaction.Implementation;
import com.brivanex.oms.model.custommenuaction.Menu;
import com.brivanex.oms.model.custommenuaction.MenuItem;
import com.brivanex.oms.model.datadictionary.DataDictionary;
import com.brivanex.oms.model.datadictionary.DataDictionaryLoaderImpl;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.notification.UserNotify;
import com.brivanex.oms.model.notification.WorkgroupNotify;
import com.brivanex.oms.model.order.Fallout;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.ProcessException;
import com.brivanex.oms.model.order.ProcessPosition;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.TaskOption;
import com.brivanex.oms.model.order.base.AbstractContainerViewNode;
import com.brivanex.oms.model.order.base.BaseOrderViewTemplate;
import com.brivanex.oms.model.order.base.BaseViewTemplate;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicyMgr;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.model.order.xforms.function.AvgFunction;
import com.brivanex.oms.model.order.xforms.function.BooleanFromStringFunction;
import com.brivanex.oms.model.order.xforms.function.CountNotEmptyFunction;
import com.brivanex.oms.model.order.xforms.function.IfFunction;
import com.brivanex.oms.model.order.xforms.function.MatchFunction;
import com.brivanex.oms.model.order.xforms.function.MaxFunction;
import com.brivanex.oms.model.order.xforms.function.MinFunction;
import com.brivanex.oms.model.order.xforms.function.SplitFunction;
import com.brivanex.oms.model.systemoverview.Responsibility;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.model.workgroup.CreationTask;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.UserName;
import com.brivanex.oms.model.workgroup.WorkgroupMgr;
import com.brivanex.oms.model.workgroup.WorkgroupOrderView;
import com.brivanex.oms.system.health.HealthPolicyRunner;
import com.brivanex.oms.util.Hint;
import com.brivanex.oms.util.HintProvider;
import com.brivanex.oms.util.I18NResources;
import com.brivanex.oms.view.rule.ConstraintResult;
import com.brivanex.oms.view.rule.def.base.BaseCalculateRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseConstraintRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseEventRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseHelpDef;
import com.brivanex.oms.view.rule.def.base.BaseInformationRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseInstanceDeclarationRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseLayoutDef;
import com.brivanex.oms.view.rule.def.base.BaseLocationDef;
import com.brivanex.oms.view.rule.def.base.BaseLookupRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseReadOnlyRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseRelevantRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseStyleRuleDef;
import com.brivanex.oms.view.rule.def.base.BaseTableDef;
import com.metasolv.oms.orderModel.x2002.x06.x25.AbstractActionType;
import com.metasolv.oms.orderModel.x2002.x06.x25.FalloutType;
import com.metasolv.oms.orderModel.x2002.x06.x25.HealthPoliciesDocument;
import com.metasolv.oms.orderModel.x2002.x06.x25.HealthPolicyType;
import com.metasolv.oms.orderModel.x2002.x06.x25.JavascriptActionType;
import com.metasolv.oms.orderModel.x2002.x06.x25.JavascriptImplementationType;
import com.metasolv.oms.orderModel.x2002.x06.x25.MenuActionModelDocument;
import com.metasolv.oms.orderModel.x2002.x06.x25.MenuItemType;
import com.metasolv.oms.orderModel.x2002.x06.x25.NotificationType;
import com.metasolv.oms.orderModel.x2002.x06.x25.OrderContextActionType;
import com.metasolv.oms.orderModel.x2002.x06.x25.OrderDataChangeNotificationType;
import com.metasolv.oms.orderModel.x2002.x06.x25.UriActionType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.ExtendedOrderDefinitionDocument;
import com.oracle.xmlns.communications.ordermanagement.model.LocalOrderItemPropertyRef;
import com.oracle.xmlns.communications.ordermanagement.model.OperationalOrderJeopardyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationProcessType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyAssociationDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyByOperationalDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyDocument;
import com.oracle.xmlns.communications.ordermanagement.model.ViewWorkgroupRefType;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.SafeHashSet;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import net.sf.saxon.trans.XPathException;
import oracle.communications.ordermanagement.automation.plugin.CreateOrderAutomator;
import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.dataaccesslayer.DataProxy;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
import oracle.communications.ordermanagement.entity.model.impl.CommercialEntityModelFactoryImpl;
import oracle.communications.ordermanagement.entity.provider.impl.AppServerEntityModelProviderImpl;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.CompositeCartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.metadata.MnemonicPathDef;
import oracle.communications.ordermanagement.metadata.provider.ConfigurationProviderFactory;
import oracle.communications.ordermanagement.metadata.provider.DefaultConfigurationParameterProvider;
import oracle.communications.ordermanagement.model.MnemonicEntity;
import oracle.communications.ordermanagement.model.OrchestrationModelValidator;
import oracle.communications.ordermanagement.model.base.ModelResourceEntityProvider;
import oracle.communications.ordermanagement.model.base.ModelVariableEntityProvider;
import oracle.communications.ordermanagement.model.base.metadataaccess.DefaultConfigurationParameterAccessor;
import oracle.communications.ordermanagement.model.base.metadataaccess.DefaultIDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.base.metadataaccess.DefaultTaskMetaDataAccessor;
import oracle.communications.ordermanagement.model.base.metadataaccess.TimeZoneMetaDataAccessor;
import oracle.communications.ordermanagement.model.base.metadataaccess.UserInfoMgrMetaDataAccessor;
import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.model.notification.orderjeopardy.OrderJeopardyDefinitionModelFactoryImpl;
import oracle.communications.ordermanagement.model.order.IDEntity;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.model.order.impl.OrchestrationProcessDefImpl;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealm;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmMetaData;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.OrderComponentErrorManager;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.metadata.OrderComponentErrorNotificationDefinition;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.metadata.OrderComponentErrorNotificationProvider;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanAccessor;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerFulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.FalloutProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.NotificationProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.OrchestrationProcessProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.model.TaskProvider;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinitionModelFactory;
import oracle.communications.ordermanagement.orderjeopardy.model.validation.OperationalOrderJeopardyValidator;
import oracle.communications.ordermanagement.orderjeopardy.model.validation.OrderJeopardyAssociationDefinitionValidator;
import oracle.communications.ordermanagement.orderjeopardy.model.validation.OrderJeopardyByOperationalValidator;
import oracle.communications.ordermanagement.orderjeopardy.model.validation.OrderJeopardyValidator;
import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.rule.def.InstanceType;
import oracle.communications.ordermanagement.rule.def.XMLRuleDef;
import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;
import oracle.communications.ordermanagement.rule.def.impl.BaseExternalInstanceDef;
import oracle.communications.ordermanagement.rule.def.impl.BaseInlineInstanceDef;
import oracle.communications.ordermanagement.rule.def.impl.BaseXQueryInstanceDef;
import oracle.communications.ordermanagement.system.health.HealthCheckResultProvider;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.UserPreferences;
import oracle.communications.ordermanagement.util.BaseEnvironment;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.OsmFileSystemManager;
import oracle.communications.ordermanagement.util.configuration.ConfigParametersXMLDAO;
import oracle.communications.ordermanagement.util.configuration.ConfigurationProvider;
import oracle.communications.ordermanagement.util.configuration.DefaultParametersXMLDAO;
import oracle.communications.ordermanagement.util.net.CatalogUriResolver;
import oracle.communications.ordermanagement.util.net.vfs.ResourceProvider;
import oracle.communications.ordermanagement.util.txtfmt.TextTableSupport;
import oracle.communications.ordermanagement.util.xml.DocumentBuilderFactoryNameProvider;
import oracle.communications.ordermanagement.util.xml.DocumentBuilderFactoryNameProviderFactory;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.ordermanagement.validation.EventManagementFactory;
import oracle.communications.ordermanagement.validation.ModelValidator;
import oracle.communications.ordermanagement.workgroup.CalendarEntry;
import oracle.communications.ordermanagement.workgroup.Workgroup;
import oracle.communications.ordermanagement.workgroup.WorkgroupTask;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;
import oracle.communications.ordermanagement.xmlmetadata.XmlObjectMetaData;
import oracle.communications.platform.cartridgemanagement.common.ManifestAttributeType;
import oracle.communications.platform.cartridgemanagement.common.ManifestHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileChangeEvent;
import org.apache.commons.vfs2.FileListener;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileUtil;
import org.apache.commons.vfs2.cache.SoftRefFilesCache;
import org.apache.commons.vfs2.impl.DefaultFileMonitor;
import org.apache.commons.vfs2.impl.DefaultFileReplicator;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.temp.TemporaryFileProvider;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.jaxen.Function;
import org.jaxen.JaxenException;
import org.jaxen.SimpleFunctionContext;
import org.jaxen.XPathFunctionContext;
import org.w3c.dom.Element;

/**
 * Implements MetaData and holds the loaded model metadata in maps and sets. Most fields start as
 * null and stay so until assigned, so readers must allow for null. The final fields with no
 * initializer must be set by every constructor.
 *
 * Holds the order-management model in memory. The constructor sets up the virtual file system,
 * loads the configuration, cartridges and XML metadata, and fills every lookup map before the
 * instance is used.
 *
 * Caches order-management metadata read from the database at load time. Most entities are indexed
 * by ID and also by mnemonic plus cartridge. Rows whose cartridge is not loaded in memory are left
 * out, even when the database marks the cartridge VALID.
 *
 * Holds notification, data-change and task plug-in registration metadata loaded from the database
 * and the legacy notification provider.
 *
 * Loads enabled view rule definitions from four table pairs into multi-valued maps. The maps are
 * keyed by data dictionary id, by master order template node, by order template node with order
 * type and source, and by view node with view sequence.
 *
 * Metadata that builds view rule definitions from database rows and attaches their expressions,
 * instances and parameters.
 *
 * Base model meta-data implementation.
 *
 * Metadata lookups backed by caches that are filled from the database or on first successful
 * lookup; only successful results are kept.
 */
public class BaseMetaData implements MetaData {
    
    /**
     * Keep the pathID and cartridgeID per mnemonic path
     *
     * This is an inner class, not a static one, so each instance holds a reference to its
     * enclosing BaseMetaData.
     *
     * Pairs a mnemonic path string with its path ID and the ID of the cartridge it belongs to.
     *
     * Holds one row of om_mnemonic_path; the same instance serves both mnemonic caches.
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
     *
     * Validators mapped to the models queued for them. It is filled while metadata loads and
     * emptied by validateModelMetadata.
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

    /**
     * Application-server clock minus database clock, in milliseconds. For example, a server time
     * of 10:00:05 against a database time of 10:00:00 gives 5000. The value stays 0 if the date
     * query returns no row or fails.
     */
    private transient long serverDBTimeDiff = 0L;

    private HintProvider hintProvider = null;

    // mnemonic : FixedHeader
    private Map<String, FixedHeader> fixedHeaderHashtable = null;

    private UserInfoMgr userInfoMgr = null;

    private WorkgroupMgr workgroupMgr = null;

    /**
     * Final with no initializer, so each constructor must assign it exactly once. The same rule
     * holds for the other final fields declared without a value.
     */
    private final OrderStatePolicyMgr orderStatePolicyMgr;

    private DataDictionary dd = null;

    /**
     * These collections start as null. loadData calls put and add on them directly, so they must
     * be assigned before it runs.
     */
    private Map<Long, OrderType> orderTypes = null;

    private Set<OrderType> orderTypesSet = null;

    private Set<OrderType> nonEntityOrderTypes = null;

    /**
     * MultiKey equality compares the key parts in order, so a lookup only hits if it builds its
     * MultiKey with the same parts in the same order used when the entry was stored.
     */
    private Map<MultiKey<?>, OrderType> orderTypesByMnemonicAndCartridge = null;

    /**
     * Each mnemonic maps to every ID registered under it, stored as decimal strings. The map stays
     * null until the first registration.
     */
    private Map<String, Set<String>> orderTypeIdsByMnemonic = null;

    private Map<String, Set<String>> orderSourceIdsByMnemonic = null;

    private Map<String, Set<String>> processIdsByMnemonic = null;

    private Map<Long, OrderSource> orderSources = null;

    private Set<OrderSource> orderSourceSet = null;

    private Set<OrderSource> nonEntityorderSourceSet = null;

    private Map<MultiKey<?>, OrderSource> orderSourcesByMnemonicAndCartridge = null;

    /** All available processes */
    private Map<Long, com.brivanex.oms.model.order.Process> processes = null;

    /** All available orchestration processes */
    private final Map<Long, OrchestrationProcessDefImpl> orchestrationProcesses;

    /** Map containing mapping between State Long id and the state object */
    private Map<Long, oracle.communications.ordermanagement.model.order.State> statesMap = null;

    private final Map<MultiKey<?>, oracle.communications.ordermanagement.model.order.State> statesByMnemonicAndCartridge;

    private Set<oracle.communications.ordermanagement.model.order.State> states = null;

    private Map<Long, Status> statusesMap = null; // Map object to hold the map between long id and Status object

    /**
     * Unlike the state map above, this one is keyed by a single String rather than a MultiKey, so
     * callers must build the same combined string that was used to store the entry.
     *
     * Key format: mnemonic + ":" + cartridgeID, as built in getStatus(String, long).
     */
    private final Map<String, Status> statusesByMnemonicAndCartridge;

    private Set<Status> statuses = null;

    //Notifications
    private Map<Long, NotificationDefinition> notificationsMap = null;

    private Map<Long, DataChangeNotificationDef> dataChangeNotificationsMap = null;
    
    private OrderJeopardyDefinitionModelFactory orderJeopardyDefinitionModelFactory = null;

    private Set<OrderTypeNSource> orderTypeNSources = null;
    
    /**
     * MultiKeyMap lookups depend on key order, so the MnemonicEntity parts must be passed in the
     * order they were put.
     *
     * Keyed by the (OrderType, OrderSource) pair; null is returned for a pair with no entry.
     */
    private MultiKeyMap<MnemonicEntity, OrderTypeNSource> orderTypeNSourcesByID = null;

    private Map<Long, ViewTemplate> viewTemplates = null;

    //region Instance Fields
    private Map<MultiKey<?>, WorkgroupOrderView> workgroupOrderViews = null;

    private Set<WorkgroupNotify> workgroupNotifies = null;

    private Set<UserNotify> userNotifies = null;

    //Parameters
    private Map<String, String> configParameters = null;

    /** Map objects to hold the map between a Task and the State objects which apply to it */
    private Map<Task, Set<oracle.communications.ordermanagement.model.order.State>> taskStates = null;

    private Map<Task, Set<Status>> taskStatuses = null;

    /** All available responsibilities */
    private Map<Long, Responsibility> responsibilities = null;

    /** All available responsibilities */
    private Set<Responsibility> responsibilitiesSet = null;

    /** The date when this data was loaded */
    private Date creationDate = null; // date when cache was created

    // cartridges
    private Map<Long, CartridgeDef> cartridgesMap = null;

    /** The cartridges that this set of metadata includes */
    private Set<CartridgeDef> cartridges = null;

    private Map<String, Set<CartridgeDef>> cartridgesByNamespace = null;

    private Map<String, CartridgeDef> cartridgesByNamespaceAndVersion = null;

    private final Map<String, RelationshipDef> relationshipDefs = null;

    // view rules
    /**
     * The set of all ViewRules.
     *
     * Rule defs keyed by VIEW_RULE_ID. This map is null until populated, and expression loading
     * dereferences it.
     */
    private Map<Long, XMLRuleDef> viewRuleDefsForAll = null;

    /**
     * Cache the view rule definitions that have been resolved for all data types/
     */
    private MultiValuedMap<Long, XMLRuleDef> viewRuleDefsForDataTypes = null;

    /**
     * Cache the view rule definitions that have been resolved for all master order templates.
     */
    private MultiValuedMap<MultiKey<?>, XMLRuleDef> viewRuleDefsForMasterOrderTemplate = null;

    /**
     * Cache the view rule definitions that have been resolved for all order templates.
     */
    private MultiValuedMap<MultiKey<?>, XMLRuleDef> viewRuleDefsForOrderTemplate = null;

    /**
     * Cache the view rule definitions that have been resolved for all view nodes.
     */
    private MultiValuedMap<MultiKey<?>, XMLRuleDef> viewRuleDefsForViewNodes = null;

    /**
     * Cache the view rule definitions that have been resolved for all view nodes. The key in this
     * map should be a six length multi-key that contains the following records:<br>
     * data dictionary id, order node id, order node type, order type id, order source id,
     * order view seq id
     */
    private Map<MultiKey<?>, Collection<XMLRuleDef>> cachedViewRuleDefsResolvedForViewNode = null;

    private final Map<Long, Task> notificationToTaskMap;

    /** Map of MultiKey<Long,String,Long,Long,Type> (taskId,task type,state, process status, executionType) to NotificationDef (if available) */
    private final Map<MultiKey<?>, NotificationDefinition> taskAutomatorToNotificationDef;

    //region Fields
    /**
     * Public, static and mutable, so every instance and any outside class share this one
     * reference. It has no initializer, so it is null until something assigns it.
     *
     * Cache of (view template id, order type id, order source id) to order view template
     *
     * Static, so every instance shares this cache. The constructor clears it, so templates cached
     * for an earlier instance are not served from this one.
     */
    public static Map<MultiKey<Long>, OrderViewTemplate> orderViewTemplateCache;

    /** Map of OM Fallout definitions by mnemonic and cartridge ID */
    private Map<MultiKey<?>, Fallout> falloutMap = null;

    /** Map of OM Fallout definitions by ID */
    private Map<Long, Fallout> falloutMapByID = null;

    /**
     * This stays null when no location is configured or when loading failed, so callers of the
     * getter must handle null.
     */
    private CustomMenuActionModel customMenuActionModel;

    /**
     * This is the commons-logging logger. The stack trace switch below goes through a different
     * LogFactory, which is why that one is written fully qualified.
     *
     * Class logger.
     *
     * the model Log.
     */
    private static final Log LOG = LogFactory.getLog(BaseMetaData.class);

    /**
     *  Date denoting when the workgroup and user managers were last reloaded.
     */
    private Date lastWorkgroupNUserReloadDate = null; // date when workgroups and users have been reloaded last time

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

    // Mnemonic Cache - Key=PathId, Value = MnemonicPathHolder object
    /**
     * Both holder maps are created inline and are final, so unlike most fields they are never
     * null. They are plain HashMaps with no synchronization of their own.
     *
     * Keyed by path ID. getMnemonicPath answers from this map.
     */
    private final Map<Long, MnemonicPathHolder> mnemonicPaths = new HashMap<>();

    // Mnemonic Cache - Key:Value::MnemonicPath:CartridgeId, Value = MnemonicPathHolder
    /**
     * Holds the same holder type as mnemonicPaths, but keyed by a raw MultiKey instead of by the
     * path id.
     */
    private final Map<MultiKey, MnemonicPathHolder> mnemonicPathsBycartridgIdPath = new HashMap<>();

    // OrderItemNodeIds - Key: OrderTypeNSource Value: (Key: Control Data Mnemonic Value: NodeId)
    private final Map<OrderTypeNSource, Map<ControlDataMnemonic, Long>> orderItemNodeIds = new HashMap<>();

    private CommercialEntityModelFactory entityModelFactory;

    private Collection<URL> operationalOverrideFileURLs = null;

    /*
     * keyed by eventDefId -> OrderTypeNSource
     */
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

    /**
     * These are the fixed state and process-status parts of every notification lookup key.
     */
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
        				try {Thread.sleep(CONFIG_FILE_MONITOR_DELAY_AFTER_REMOVAL);} catch (InterruptedException e) {}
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


	
	/**
	 * The table is sorted by parameter name through the TreeMap. The name column is 100 wide: 99
	 * dashes plus a space. The default column is 8 wide: 7 dashes plus a space, which fits
	 * "false". The banner width comes from MAX_CONFIG_LINE_SIZE.
	 */
	private void logConfigParameters(Map<String,String> parameters) {
        StringBuilder buf = new StringBuilder();
        buf.append(SystemUtils.LINE_SEPARATOR );
        buf.append(SystemUtils.LINE_SEPARATOR );
        buf.append(StringUtils.repeat("*", MAX_CONFIG_LINE_SIZE) + SystemUtils.LINE_SEPARATOR );
        buf.append(BaseEnvironment.getProductName() + " Configuration Parameters" + SystemUtils.LINE_SEPARATOR );
        buf.append(StringUtils.repeat("*", MAX_CONFIG_LINE_SIZE) + SystemUtils.LINE_SEPARATOR );
        buf.append(StringUtils.rightPad("Parameter Name", CONFIG_PARAM_NAME_COL_SIZE));
        buf.append(StringUtils.rightPad("Default",  CONFIG_PARAM_IS_DEFAULT_COL_SIZE));
        buf.append("Running Value" + SystemUtils.LINE_SEPARATOR);
        buf.append(StringUtils.repeat("-", 99 )); buf.append(" ");
        buf.append(StringUtils.repeat("-", 7 )); buf.append(" ");
        buf.append(StringUtils.repeat("-", 59 )); buf.append(SystemUtils.LINE_SEPARATOR);
    	Map<String,Object> sortedParams = new TreeMap<String,Object>(parameters);
    	for (String key: sortedParams.keySet()) {
    		String defaultValue = DefaultParametersXMLDAO.getParameterDefault(key);
			Boolean isDefault;
    		// A parameter is flagged as default only when its running value equals the default
    		// string exactly, including case. A parameter with no default is never flagged.
    		if (defaultValue!= null && defaultValue.equals(parameters.get(key)))
    			isDefault = Boolean.TRUE;
    		else
    			isDefault = Boolean.FALSE;
    		
    		buf.append(StringUtils.rightPad(key, CONFIG_PARAM_NAME_COL_SIZE));
    		buf.append(StringUtils.rightPad(isDefault.toString(), CONFIG_PARAM_IS_DEFAULT_COL_SIZE));
            buf.append(parameters.get(key) + SystemUtils.LINE_SEPARATOR);
    	}
		buf.append(SystemUtils.LINE_SEPARATOR);
    	if ( LOG.isInfoEnabled() )
            LOG.info(buf.toString());
    }

	/**
	 * Evaluates system health policies - returns a String of all messages.
	 */
	private String checkHealthPolicies(Element userParametersRoot) {
		// The shared health result is reset so that severities from an earlier run do not leak
		// into this one. The method returns the report table when the policy file loads. If it
		// does not, it returns the accumulated error text instead.
		HealthCheckResultProvider.getHealthCheckResult().reset();
        StringBuilder errorMessages = new StringBuilder();
		try {
			HealthPoliciesDocument healthPoliciesDoc = HealthPoliciesDocument.Factory.parse(Thread.currentThread().getContextClassLoader().getResource("META-INF/systemHealthPolicies.xml"));
			
			StringBuilder buf = new StringBuilder();
			buf.append(SystemUtils.LINE_SEPARATOR );
			buf.append(SystemUtils.LINE_SEPARATOR );
			buf.append(StringUtils.repeat("*", MAX_HEALTH_POLICY_LINE_SIZE)).append(SystemUtils.LINE_SEPARATOR);
			buf.append(BaseEnvironment.getProductName()).append(" System Health Policy Check").append(SystemUtils.LINE_SEPARATOR);
			buf.append("Fail Threshold: ").append(HealthCheckResultProvider.getThresholdAsString()).append(SystemUtils.LINE_SEPARATOR);
			buf.append("OSM will fail to start if any policy checks fail with a severity greater than the above configured threshold.").append(SystemUtils.LINE_SEPARATOR);
			buf.append("Supported threshold values include ").append(HealthCheckResultProvider.ConstraintSeverity.asString());
			buf.append(SystemUtils.LINE_SEPARATOR);
			buf.append(StringUtils.repeat("*", MAX_HEALTH_POLICY_LINE_SIZE)).append(SystemUtils.LINE_SEPARATOR);
		    buf.append(StringUtils.rightPad("Policy Name", HEALTH_POLICY_NAME_COL_SIZE));
		    buf.append(StringUtils.rightPad("Health", HEALTH_POLICY_NAME_HEALTH));
		    buf.append(StringUtils.rightPad("Result", HEALTH_POLICY_NAME_RESULT));
		    buf.append("Messages").append(SystemUtils.LINE_SEPARATOR);
		    buf.append(StringUtils.repeat("-", 74)); buf.append(" ");
		    buf.append(StringUtils.repeat("-", 8)); buf.append(" ");
		    buf.append(StringUtils.repeat("-", 13)); buf.append(" ");
		    buf.append(StringUtils.repeat("-", 59)); buf.append(SystemUtils.LINE_SEPARATOR);

			LOG.info("Evaluating system health policies - Running");
			// continuation lines of messages start under the "Messages" column
			String firstLinemessageIndent = StringUtils.repeat(" ", 98);
			String messageIndent = SystemUtils.LINE_SEPARATOR + firstLinemessageIndent;
			// A policy that throws gets no table row. Its error is logged, and the loop moves on
			// to the next policy.
			for (HealthPolicyType policy : healthPoliciesDoc.getHealthPolicies().getHealthPolicyArray() ) {
				try {
					Collection<ConstraintResult> results = new HealthPolicyRunner().checkHealthPolicy(policy,Locale.getDefault(),userParametersRoot);
					// Name and description are padded and then cut to exactly 75 characters, so
					// long text cannot shift the Health, Result and Messages columns. 75 + 9 + 14
					// = 98 matches the message indent.
					buf.append(StringUtils.rightPad(policy.getName()+" - "+policy.getDescription(), HEALTH_POLICY_NAME_COL_SIZE).substring(0,HEALTH_POLICY_NAME_COL_SIZE));
					int maxSeverity = 0;
					StringBuilder messages = new StringBuilder();
					for (ConstraintResult result : results) {
						// This raises the process-wide maximum across all policies of this run.
						// The local maxSeverity covers only this policy's row.
						HealthCheckResultProvider.getHealthCheckResult().updateMaxSeverity(result.getSeverity());
					    maxSeverity = Math.max(maxSeverity,result.getSeverity());
					    for (String message : result.getMessages() ) {
					    	// A message after the first starts on a fresh line, because the
					    	// previous one ended with a line separator. It therefore needs the
					    	// 98-space indent to sit under the Messages column.
					    	if (messages.length() > 0) {
					    		messages.append(firstLinemessageIndent);
					    	}
					    	// This wraps at 60 characters and breaks long words. Each wrapped line
					    	// begins with a line separator plus the 98-space indent.
					    	messages.append(WordUtils.wrap(message, HEALTH_POLICY_MESSAGES, messageIndent,true));
					    	messages.append(SystemUtils.LINE_SEPARATOR);
					    }
				    	// Results that produced messages are followed by a blank line, which
				    	// separates them from the next result.
				    	if (result.getMessages().size() > 0) {
				    		messages.append(SystemUtils.LINE_SEPARATOR);
				    	}
					}
					String baseSeverity = HealthCheckResultProvider.getSeverityAsString(maxSeverity).toUpperCase();
					// The severity name is upper-cased before it is compared with VALID, so the
					// VALID level prints as OK.
					buf.append(StringUtils.rightPad((baseSeverity.equals(HealthCheckResultProvider.ConstraintSeverity.VALID.toString())?"OK":baseSeverity), HEALTH_POLICY_NAME_HEALTH));
					buf.append(StringUtils.rightPad(((HealthCheckResultProvider.isPass(maxSeverity))?"Passed":"Failed"), HEALTH_POLICY_NAME_RESULT));
					buf.append(messages);
					buf.append(SystemUtils.LINE_SEPARATOR);
				} catch (Exception x) {
			        errorMessages.append(SystemUtils.LINE_SEPARATOR);
					String message = "Error evaluating system health policy["+policy.getName()+"] desc["+policy.getDescription()+"]. Your system configuration cannot be verified - please correct this error and restart the application.";
					LOG.error(message,x);
					errorMessages.append(message);
					errorMessages.append(x);				
				}
			}
			LOG.info("Evaluating system health policies - Completed");
			buf.append(SystemUtils.LINE_SEPARATOR);
			buf.append(SystemUtils.LINE_SEPARATOR);
			return buf.toString();
		} catch (XmlException x) {
			String message = "Cannot parse system health policies[/META-INF/systemHealthPolicies.xml]";
			errorMessages.append("Cannot parse system health policies[/META-INF/systemHealthPolicies.xml]");
			errorMessages.append(x);
			LOG.error("Cannot parse system health policies[/META-INF/systemHealthPolicies.xml]",x);
		} catch (IOException x) {
			String message = "Cannot read system health policies[/META-INF/systemHealthPolicies.xml]";
			errorMessages.append("Cannot read system health policies[/META-INF/systemHealthPolicies.xml]");
			errorMessages.append(x);				
			LOG.error("Cannot read system health policies[/META-INF/systemHealthPolicies.xml]",x);
		} catch (Exception x) {
			String message = "Cannot process system health policies[/META-INF/systemHealthPolicies.xml]";
			errorMessages.append("Cannot process system health policies[/META-INF/systemHealthPolicies.xml]");
			errorMessages.append(x);
			LOG.error("Cannot process system health policies[/META-INF/systemHealthPolicies.xml]",x);
		} 
        return errorMessages.toString();
	}
	
	/**
	 * Adds com.brivanex.oms.util.net to the standard handler packages for loading URLs
	 */
	private void registerURLHandlers() {
		// The JDK separates handler packages with '|'. The indexOf check stops repeated calls from
		// appending the package twice, and it also skips the append if the name appears inside
		// another entry.
		final String urlHandlerProperty = "java.protocol.handler.pkgs";
		final String urlHandlerPackage = "com.brivanex.oms.util.net";
		String currHandlers = System.getProperty(urlHandlerProperty);
		if (currHandlers == null) {
			System.setProperty(urlHandlerProperty, urlHandlerPackage);
		} else if (currHandlers.indexOf(urlHandlerPackage) == -1) {
			System.setProperty(urlHandlerProperty, currHandlers + "|" + urlHandlerPackage);
		}
	}
	
	public void registerXPathFunction(String namespaceURI, String localName, Function function) {
		registerXPathFunctionStatic(namespaceURI,localName,function);
	}
	
	/**
	 * This registers on the single Jaxen XPathFunctionContext instance, so the function becomes
	 * visible to every XPath evaluation using that context, not just this object. A second
	 * registration under the same namespace and local name replaces the first.
	 */
	public static void registerXPathFunctionStatic(String namespaceURI, String localName, Function function) {
		((SimpleFunctionContext)XPathFunctionContext.getInstance()).registerFunction(namespaceURI, localName, function);
	}
	
	/**
	 * Retrieves a Map of system wide configuration parameters for the keys known to DefaultParametersXMLDAO.
	 * System property values take precedence over the user supplied parameters (System.getProperty(paramName,userParameters.get(paramName)));
	 * 
	 * @param userParameters - user supplied parameters.
	 * @return the validated user configuration parameters.
	 */
	private static Map<String,String> getConfigParameters(Map<String,String> userParameters) {
		// Every key known to DefaultParametersXMLDAO ends up in the result. The order of
		// precedence is: a system property, then the user map, then the default, then an empty
		// string. Blank values count as absent. userParameters must not be null.
		Map<String,String> configParameters = new HashMap<String,String>();
		for (String paramName : DefaultParametersXMLDAO.getKeyset()) {
			String value;
			String userValue = System.getProperty(paramName,userParameters.get(paramName));
                        boolean valueProvided = StringUtils.isNotBlank(userValue);
                        boolean valueValid = valueProvided && DefaultParametersXMLDAO.isValidValue(paramName, userValue);
			if (valueValid) {
				value = userValue;
			} else {
                            String defaultValue;
                            boolean defaultValid;
                            // This parameter's default is computed rather than read, and is always
                            // accepted. For example, a JVM in UTC+2 gives 7200000 ms / 1000 =
                            // 7200. getRawOffset ignores daylight saving.
                            if (!"database_timezone_offset".equals(paramName)) {
                                defaultValue = DefaultParametersXMLDAO.getParameterDefault(paramName);
                                defaultValid =
                                        StringUtils.isNotBlank(defaultValue) &&
                                                DefaultParametersXMLDAO.isValidValue(paramName, defaultValue);
                            } else {
                                // the database offset defaults to the local raw offset, in seconds
                                defaultValue = String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
                                defaultValid = true;
                            }

                            if (defaultValid) {
				  value = defaultValue;
				// This is also logged when no value was supplied at all, in which case userValue
				// prints as null.
				if (LOG.isDebugEnabled()) {
                                    LOG.debug("Invalid value (" + userValue + ") specified for (" + paramName + ") in configuration file. Defaulting to (" + defaultValue + ").");
				}
			  } else {
				value = "";
			  }
			}
			configParameters.put(paramName, value);
		}
		return configParameters;
	}

	/**
	 * @return the Task associated with the notificationID passed as a parameter.
	 */
	public Task getTaskForNotification(final long notificationId) {
		return notificationToTaskMap.get(new Long(notificationId));
	}
	
	public long getMinimumSuspendStateID() {
		return 10000L;
	}

	/**
	 * This gives a calendar set to the current time in the database zone resolved by
	 * getDBTimeZone.
	 */
	public Calendar newDBCalendar() {
            return Calendar.getInstance(getDBTimeZone());
	}    
    
    public long getSrvDBTimeDiff() {
        return serverDBTimeDiff;
    }

    /**
     * Returns the database time zone.
     * @return the time zone based on the value of the
     * database_timezone_offset (seconds) parameter, or the default time zone if it is not set.
     */
    public TimeZone getDBTimeZone() {
        // The zone is computed once and then cached, so later changes to the parameter have no
        // effect. Because the field is transient, a deserialized instance recomputes it on first
        // use.
        if ( dbTimeZone == null ) {
            // Integer.MAX_VALUE is the fallback passed in, and it is read here as "parameter not
            // set", which selects the JVM default zone.
            int dbOffset = getParameterAsInt("database_timezone_offset", Integer.MAX_VALUE);
            if ( dbOffset == Integer.MAX_VALUE )
                dbTimeZone = TimeZone.getDefault();
            else {
                String timeZoneID = toGMTID(dbOffset);
                dbTimeZone = TimeZone.getTimeZone(timeZoneID);
            }
        }
        return dbTimeZone;
    }

    /**
     * Converts an offset in seconds to a custom GMT ID, dropping leftover seconds. For example,
     * -19800 gives 5 hours and (19800 - 18000) / 60 = 30 minutes, so "GMT-5:30". 3600 gives
     * "GMT+1:00". TimeZone.getTimeZone falls back to GMT for IDs whose hours it does not accept.
     */
    private String toGMTID( int dbOffset) {
        int seconds = Math.abs( dbOffset);
        int hours = seconds / 3600;
        int minutes = ((seconds) - hours * 60 * 60)/60;
        return  "GMT" + (dbOffset < 0 ? "-" : "+") + hours +
            (minutes < 10 ? ":0" + minutes : ":" + minutes);
    }

    /**
     * Each call builds a new set, so callers may modify it without touching the header map. The
     * map must already be populated.
     */
    public Set<FixedHeader> getFixedHeaders() {
		HashSet<FixedHeader> subSet = new HashSet<FixedHeader>();
		Iterator<FixedHeader> it = fixedHeaderHashtable.values().iterator();
		while (it.hasNext()) {
			subSet.add(it.next());
		}
		return subSet;	
	}

	public UserInfoMgr getUserInfoManager() { 
		return this.userInfoMgr;
	}

	public WorkgroupMgr getWorkgroupManager() {
		return this.workgroupMgr;
	}

	/**
	 * Both managers are replaced and the reload time is stamped. Callers that still hold the
	 * previous manager objects keep using them.
	 */
	public void reloadWorkgroupNUserManager() {
		workgroupMgr = new WorkgroupMgr(getMasterOrderTemplate(),this);
		userInfoMgr = new UserInfoMgr(this);
		lastWorkgroupNUserReloadDate = new Date();
	}

	public DataDictionary getDataDictionary() {
		return this.dd;
	}

    public MasterOrderTemplate getMasterOrderTemplate() {
        return MasterOrderTemplate.getInstance();
    }

    public static MasterOrderTemplate getMasterOrderTemplateStatic() {
        return MasterOrderTemplate.getInstance();
    }

    public OrderTemplates getOrderTemplates() {
		return getOrderTemplatesPrivateStatic();
	}

	private static OrderTemplates getOrderTemplatesPrivateStatic() {
		return OrderTemplates.getInstance();
	}
	
	/**
	 * This returns null until the set has been loaded. Otherwise it returns a read-only view that
	 * reflects later changes to the underlying set. The same rule holds for sources, processes,
	 * statuses and states.
	 */
	public Set<OrderType> getOrderTypes() {
		if (orderTypesSet == null) {
		 return null;
		}else {
		 return Collections.unmodifiableSet(orderTypesSet);
		}
	}
	
	
	/**
	 * Types from different cartridges are merged by equality, so duplicates collapse. An empty
	 * collection yields an empty set.
	 */
	public Set<OrderType> getOrderTypes(Collection<CartridgeDef> cartridges) {
		Set<OrderType> ordTypes = new HashSet<OrderType>();
        Iterator<CartridgeDef> itera = cartridges.iterator();
		while (itera.hasNext()) {
            CartridgeDef cart = itera.next();
			ordTypes.addAll(getOrderTypes(cart.getID()));
        }
		return Collections.unmodifiableSet(ordTypes);
	}
	
	public Set<OrderSource> getOrderSources() {
		if (orderSourceSet == null) {
		 return null;
		}else {
		 return Collections.unmodifiableSet(orderSourceSet);
		}
	}
	
	public Set<OrderSource> getOrderSources(Collection<CartridgeDef> cartridges) {
		Set<OrderSource> ordSrcs = new HashSet<OrderSource>();
		Iterator<CartridgeDef> itera = cartridges.iterator();
		while (itera.hasNext()) {
			CartridgeDef cart = itera.next();
			ordSrcs.addAll(getOrderSources(cart.getID()));
		}
		return Collections.unmodifiableSet(ordSrcs);
	}
	
	/**
	 * The lookup goes through getOrderSources(), so it fails if sources have not been loaded. A
	 * cartridge with no sources yields an empty set.
	 */
	public Set<OrderSource> getOrderSources(long cartridgeID) {
		Iterator<OrderSource> iterator = getOrderSources().iterator();
		HashSet<OrderSource> sources = new HashSet<OrderSource>();
		while(iterator.hasNext())
		{
			OrderSource source = iterator.next();
			if(source.getCartridgeID() == cartridgeID)
				sources.add(source);
		}
		return Collections.unmodifiableSet(sources);
	}
	
	/**
	 * Mnemonics are matched without regard to case, so every source whose mnemonic matches in any
	 * case is returned.
	 */
	public Set<OrderSource> getOrderSources(String mnemonic) {
		Iterator<OrderSource> iterator = getOrderSources().iterator();
		HashSet<OrderSource> sources = new HashSet<OrderSource>();
		while(iterator.hasNext())
		{
			OrderSource source = iterator.next();
			if(source.getMnemonic().equalsIgnoreCase(mnemonic))
				sources.add(source);
		}
		return Collections.unmodifiableSet(sources);
	}
	
	public Set<UserName> getUsernames() {
		return getWorkgroupManager().getUsernames();
	}

	public Set<UserName> getUsernamesIncludingLDAPUsers() {
		return getWorkgroupManager().getUsernamesIncludingLDAPUsers();
	}
	
	public Map<Long,com.brivanex.oms.model.order.Process> getProcesses() {
		if (processes == null) {
		 return null;
		}else {
		 return Collections.unmodifiableMap(processes);
		}
	}
	
	public Set<com.brivanex.oms.model.order.Process> getProcesses(List<CartridgeDef> cartridges) {
		Set<com.brivanex.oms.model.order.Process> procs = new HashSet<com.brivanex.oms.model.order.Process>();
		Iterator<CartridgeDef> itera = cartridges.iterator();
		while (itera.hasNext()) {
			CartridgeDef cart = itera.next();
			procs.addAll(getProcesses(cart.getID()));
		}
		return Collections.unmodifiableSet(procs);
	}

	public Set<com.brivanex.oms.model.order.Process> getProcesses(String mnemonic) {
		Iterator<com.brivanex.oms.model.order.Process> iter;
		Set<com.brivanex.oms.model.order.Process> subset = new HashSet<com.brivanex.oms.model.order.Process>();
		
		iter = getProcesses().values().iterator();
		while (iter.hasNext()) {
			com.brivanex.oms.model.order.Process p = iter.next();
			if (p.getMnemonic().equalsIgnoreCase(mnemonic)) {
				subset.add(p);
			}
		}
		
		return Collections.unmodifiableSet(subset);
	}

	public Set<com.brivanex.oms.model.order.Process> getProcesses(long cartridgeID) {
		Iterator<com.brivanex.oms.model.order.Process> iterator = getProcesses().values().iterator();
		HashSet<com.brivanex.oms.model.order.Process> procs = new HashSet<com.brivanex.oms.model.order.Process>();
		while(iterator.hasNext())
		{
			com.brivanex.oms.model.order.Process proc = iterator.next();
			if(proc.getCartridgeID() == cartridgeID)
				procs.add(proc);
		}
		return Collections.unmodifiableSet(procs);
	}
	
	/**
	 * This returns the first match in map iteration order, or null if none matches. Mnemonic
	 * comparison ignores case.
	 */
	public com.brivanex.oms.model.order.Process getprocess(String mnemonic, long cartridgeID) {
		Iterator<com.brivanex.oms.model.order.Process> iter;
		
		iter = getProcesses().values().iterator();
		while (iter.hasNext()) {
			com.brivanex.oms.model.order.Process proc = iter.next();
			if (proc.getMnemonic().equalsIgnoreCase(mnemonic) && proc.getCartridgeID() == cartridgeID) {
				return proc;
			}
		}
		return null;
	}
	
	public Set<Status> getStatuses() {
		if (statuses == null) {
		 return null;
		}else {		 
		 return Collections.unmodifiableSet(statuses);
		}
	}

	public Set<Status> getStatuses(Collection<CartridgeDef> cartridges) {
		Set<Status> statusSet = new HashSet<Status>();
        Iterator<CartridgeDef> itera = cartridges.iterator();
        while (itera.hasNext()) {
            CartridgeDef cart = itera.next();
			statusSet.addAll(getStatuses(cart.getID()));
        }
		return Collections.unmodifiableSet(statusSet);
	}
	
	public Set<oracle.communications.ordermanagement.model.order.State> getStates() {
		if (states == null) { 
		 return states;
		}
		return Collections.unmodifiableSet(states);
	}
	
	public Set<oracle.communications.ordermanagement.model.order.State> getStates(Collection<CartridgeDef> cartridges) {
		Set<oracle.communications.ordermanagement.model.order.State> stateSet = new HashSet<oracle.communications.ordermanagement.model.order.State>();
		Iterator<CartridgeDef> itera = cartridges.iterator();
		while (itera.hasNext()) {
			CartridgeDef cart = itera.next();
			stateSet.addAll(getStates(cart.getID()));
		}
		return Collections.unmodifiableSet(stateSet);
	}

	/**
	 * The options are rebuilt from the workgroup manager on every call, and only tasks that report
	 * themselves as valid options are included.
	 */
	public Set<TaskOption> getTaskOptions() {
		HashSet<TaskOption> taskOptions = new HashSet<TaskOption>();
		for (Task task: workgroupMgr.getAllTasks()) {
			if (task.isValidTaskOption()) {
				taskOptions.add(new TaskOption(task));
			}
		}
		return Collections.unmodifiableSet(taskOptions);
	}
	
	/**
	 * Each cartridge triggers a full rebuild of all task options before filtering, so cost grows
	 * with the number of cartridges.
	 */
	public Set<TaskOption> getTaskOptions(List<CartridgeDef> cartridges) {
		Set<TaskOption> taskOptionSet = new HashSet<TaskOption>();
		Iterator<CartridgeDef> itera = cartridges.iterator();
		while (itera.hasNext()) {
			CartridgeDef cart = itera.next();
			taskOptionSet.addAll(getTaskOptions(cart.getID()));
		}
		return Collections.unmodifiableSet(taskOptionSet);
	}
	
	public Set<TaskOption> getTaskOptions(long cartridgeID) {
		Iterator<TaskOption> iterator = getTaskOptions().iterator();
		HashSet<TaskOption> tskOptions = new HashSet<TaskOption>();
		while(iterator.hasNext())
		{
			TaskOption tskoption = iterator.next();
			if(tskoption.getCartridgeID() == cartridgeID)
				tskOptions.add(tskoption);
		}
		return Collections.unmodifiableSet(tskOptions);
	}

	/**
	 * This returns null for a task with no entry. Unlike the other getters, it returns the stored
	 * set and does not wrap it in a read-only view.
	 */
	public Set<Status> getStatuses(Task task) {
		return taskStatuses.get(task);
	}



    @Override
    public Set<Status> getStatuses(long cartridgeID) {
        return getStatuses(status -> status.getCartridgeID() == cartridgeID);
    }

    @Override
    public Set<Status> getStatuses(String mnemonic) {
        return getStatuses(status -> status.getMnemonic().equalsIgnoreCase(mnemonic));
    }

    private Set<Status> getStatuses(Predicate<Status> predicate) {
        var newStatuses = getStatuses().stream().filter(predicate).toList();
        // Copied into a new set, so later changes to the statuses are not reflected in the result.
        return Collections.unmodifiableSet(new HashSet<>(newStatuses));
    }

    @Override
    public Status getStatus(long id) {
        return statusesMap.get(id);
    }

    @Override
    public Status getStatus(String mnemonic, long cartridgeID) {
        // Statuses are keyed by the string "mnemonic:cartridgeID", e.g. "foo:3", not by MultiKey,
        // and the mnemonic must match its case exactly.
        return statusesByMnemonicAndCartridge.get(mnemonic + ":" + cartridgeID);
    }

    @Override
    @Deprecated
    public Status getStatus(String mnemonic) {
        // "N_A" is looked up as the mnemonic "n/a"; every other mnemonic is used as given.
        var newMnemonic = StringUtils.equals("N_A", mnemonic) ? "n/a" : mnemonic;
        // Returns the first match across all cartridges, ignoring case, in map iteration order.
        return statusesMap.values().stream()
                .filter(status -> status.getMnemonic().equalsIgnoreCase(newMnemonic))
                .findFirst()
                .orElse(null);
    }

    @Override
    public Set<oracle.communications.ordermanagement.model.order.State> getStates(Task task) {
        // Null for a task that has no entry in taskStates.
        return taskStates.get(task);
    }

    @Override
    public Set<oracle.communications.ordermanagement.model.order.State> getStates(long cartridgeID) {
        return getStates(state -> state.getCartridgeID() == cartridgeID);
    }

    @Override
    public Set<oracle.communications.ordermanagement.model.order.State> getStates(String mnemonic) {
        return getStates(state -> state.getMnemonic().equalsIgnoreCase(mnemonic));
    }

    private Set<oracle.communications.ordermanagement.model.order.State> getStates(Predicate<oracle.communications.ordermanagement.model.order.State> predicate) {
        var newStates = getStates().stream().filter(predicate).toList();
        return Collections.unmodifiableSet(new HashSet<>(newStates));
    }

    @Override
    public oracle.communications.ordermanagement.model.order.State getState(long id) {
        return statesMap.get(id);
    }

    @Override
    public oracle.communications.ordermanagement.model.order.State getState(String mnemonic, long cartridgeID) {
        // The cartridge id is boxed to Long, so it matches only keys built from a long, not from
        // an Integer.
        return statesByMnemonicAndCartridge.get(new MultiKey<>(mnemonic, cartridgeID));
    }

    @Override
    public oracle.communications.ordermanagement.model.order.State getUserOrSystemState(String mnemonic, long cartridgeID) {
        var state = getState(mnemonic, cartridgeID);
        // Falls back to the state with the same mnemonic in cartridge 0 when the given cartridge
        // has none.
        return state == null ? getState(mnemonic, 0) : state;
    }

    @Override
    @Deprecated
    public oracle.communications.ordermanagement.model.order.State getState(String mnemonic) {
        return statesMap.values().stream()
                .filter(state -> state.getMnemonic().equalsIgnoreCase(mnemonic))
                .findFirst()
                .orElse(null);
    }

    @Override
    public OrderTypeNSource getOrderTypeNSource(long taskID) {
        // Linear scan; the first entry whose creation task has this id wins.
        return orderTypeNSources.stream()
                .filter(otns -> otns.getCreationTask().getID() == taskID)
                .findFirst()
                .orElse(null);
    }

    @Override
    public OrderTypeNSource getOrderTypeNSource(long typeID, long sourceID) {
        // If either id is unknown, a null type or source is used as part of the key.
        return getOrderTypeNSource(getOrderType(typeID), getOrderSource(sourceID));
    }

    @Override
    public OrderTypeNSource getOrderTypeNSource(OrderType type, OrderSource source) {
        return orderTypeNSourcesByID.get(type, source);
    }

    @Override
    public Set<OrderTypeNSource> getOrderTypeNSources() {
        // Null until the set is loaded; otherwise a read-only view, not a copy.
        return (orderTypeNSources == null) ? null : Collections.unmodifiableSet(orderTypeNSources);
    }

    /**
     * Return the map of <code>ViewTemplate</code> objects
     * @return - the map of <code>ViewTemplate</code> objects
     */
    @Override
    public Map<Long, ViewTemplate> getViewTemplates() {
        return (viewTemplates == null) ? null : Collections.unmodifiableMap(viewTemplates);
    }

    @Override
    public Set<OrderTypeNSource> getOrderTypeNSources(long cartridgeID) {
        return Collections.unmodifiableSet(orderTypeNSources.stream().filter(otns -> otns.getCartridgeId() == cartridgeID).collect(toSet()));
    }


    @Override
    public Collection<OrderStatePolicy> getOrderStatePolicies() {
        return orderStatePolicyMgr.getOrderStatePolicies();
    }

    @Override
    public Collection<OrderState> getOrderStates(long orderStatePolicyID) {
        return orderStatePolicyMgr.getOrderStates(orderStatePolicyID);
    }

    @Override
    public Collection<OrderStateTransaction> getOrderStateTransactions(long orderStatePolicyID, OrderState.Type orderStateType) {
        return orderStatePolicyMgr.getOrderStateTransactions(orderStatePolicyID, orderStateType.value());
    }

    @Override
    public OrderStatePolicy getOrderStatePolicy(long id) {
        return orderStatePolicyMgr.getOrderStatePolicy(id);
    }

    @Override
    public boolean existsOrderStatePolicy(long orderStatePolicyID) {
        return orderStatePolicyMgr.existsOrderStatePolicy(orderStatePolicyID);
    }

    @Override
    public boolean existsOrderState(long orderStatePolicyID, OrderState.Type orderStateType) {
        return orderStatePolicyMgr.existsOrderState(orderStatePolicyID, orderStateType);
    }

    @Override
    public OrderState getOrderState(long orderStatePolicyID, OrderState.Type orderStateType) {
        return orderStatePolicyMgr.getOrderState(orderStatePolicyID, orderStateType);
    }

    @Override
    public boolean existsOrderStateTransaction(long orderStatePolicyID, OrderState.Type orderStateType, OrderStateTransaction.Type transactionType) {
        return orderStatePolicyMgr.existsOrderStateTransaction(orderStatePolicyID, orderStateType, transactionType);
    }

    @Override
    public OrderStateTransaction getOrderStateTransaction(long orderStatePolicyID, OrderState.Type orderStateType, OrderStateTransaction.Type transactionType) {
        return orderStatePolicyMgr.getOrderStateTransaction(orderStatePolicyID, orderStateType, transactionType);
    }

    @Override
    public OrderState getOrderState(OrderState.Type orderStateType) {
        return orderStatePolicyMgr.getOrderState(orderStateType);
    }

    @Override
    public Collection<OrderState> getOrderStates() {
        return orderStatePolicyMgr.getOrderStates();
    }

    @Override
    public OrderType getOrderType(long id) {
        return orderTypes.get(id);
    }

    @Override
    @Deprecated
    public OrderType getOrderType(String typeMnemonic) {
        // Ignores the cartridge; with the same mnemonic in several cartridges, the one returned
        // depends on map iteration order.
        return orderTypes.values().stream()
                .filter(orderType -> orderType.getMnemonic().equalsIgnoreCase(typeMnemonic))
                .findFirst()
                .orElse(null);
    }

    @Override
    public OrderType getOrderType(String typeMnemonic, long cartridgeID) {
        // The cartridge id is boxed to Long inside the MultiKey, so keys must also have been built
        // with long ids for lookups to match.
        return orderTypesByMnemonicAndCartridge.get(new MultiKey<>(typeMnemonic, cartridgeID));
    }

    @Override
    public Set<OrderType> getOrderTypes(long cartridgeID) {
        return getOrderTypes(orderType -> orderType.getCartridgeID() == cartridgeID);
    }

    @Override
    public Set<OrderType> getOrderTypes(String mnemonic) {
        return getOrderTypes(orderType -> orderType.getMnemonic().equalsIgnoreCase(mnemonic));
    }

    private Set<OrderType> getOrderTypes(Predicate<OrderType> predicate) {
        var ordTypes = getOrderTypes().stream().filter(predicate).toList();
        return Collections.unmodifiableSet(new HashSet<>(ordTypes));
    }

    @Override
    public OrderSource getOrderSource(long id) {
        return orderSources.get(id);
    }

    @Override
    @Deprecated
    public OrderSource getOrderSource(String sourceMnemonic) {
        return orderSources.values().stream()
                .filter(orderSource -> orderSource.getMnemonic().equalsIgnoreCase(sourceMnemonic))
                .findFirst()
                .orElse(null);
    }

    @Override
    public OrderSource getOrderSource(String sourceMnemonic, long cartridgeID) {
        return orderSourcesByMnemonicAndCartridge.get(new MultiKey<>(sourceMnemonic, cartridgeID));
    }

    @Override
    public Task getTask(long taskID, String taskType) {
        // Looks the task up by id only; taskType does not affect the result.
        return workgroupMgr.getTask(taskID);
    }

    @Override
    public Task getTask(String taskMnemonic) {
        return workgroupMgr.getAllTasks().stream()
                .filter(task -> task.getMnemonic().equalsIgnoreCase(taskMnemonic))
                .findFirst()
                .orElse(null);
    }

    @Override
    public Task getTask(String taskMnemonic, long cartridgeID) {
        return workgroupMgr.getTask(taskMnemonic, cartridgeID);
    }

    @Override
    public Task getTask(String url, String taskMnemonic) {
        var cartridgeID = getCartridgeIdFromUri(url);
        return getTask(taskMnemonic, cartridgeID);
    }

    /**
     * Resolves a namespace URI of the form prefix:namespace[:version] to a cartridge id,
     * or NO_CARTRIDGE_ID if it cannot be resolved.
     */
    private long getCartridgeIdFromUri(String uri) {

        // The namespace must start with this exact prefix (case-sensitive); anything else resolves
        // to NO_CARTRIDGE_ID. Example: "urn:oracle:communications:ordermanagement:foo:2.0" leaves "foo:2.0",
        // which splits into a name and a version.
        String recognizedUri = "urn:oracle:communications:ordermanagement:";
        if(uri != null && uri.startsWith(recognizedUri)) {

            var remainder = uri.substring(recognizedUri.length());
            // StringUtils.split drops empty tokens, so "foo::2.0" still yields two values, and a
            // URI that is only the prefix yields none and falls to NO_CARTRIDGE_ID.
            var values = StringUtils.split(remainder, ":");
            CartridgeDef cart = null;
            // A single value means no version was given, so the cartridge's default version is
            // used.
            if(values.length == 1) {
                cart = getCartridgeWithDefaultVersion(values[0]);
            } else if(values.length == 2) {
                cart = getCartridge(values[0], values[1]);
            } else {
                return NO_CARTRIDGE_ID;
            }

            // NO_CARTRIDGE_ID is the "not resolved" marker; getView(long, String) checks for it before
            // searching.
            if(cart != null) return cart.getID();

        }

        return NO_CARTRIDGE_ID;
    }

    @Override
    public Set<Task> getTasks(long cartridgeID) {
        return workgroupMgr.getTasks(cartridgeID);
    }

    @Override
    public Set<Task> getTasks(String mnemonic) {
        var tasks = workgroupMgr.getAllTasks().stream()
                .filter(task -> task.getMnemonic().equalsIgnoreCase(mnemonic))
                .toList();
        return Collections.unmodifiableSet(new HashSet<>(tasks));
    }

    /**
     * Only the first entry for the task decides; a later entry for the same task is never checked.
     */
    private boolean taskFoundInTaskList(Task task, Set<WorkgroupTask> taskList, TaskExecutionMode.Type executionMode) {
        for (var wgTask : taskList) {
            var t = wgTask.getTask();
            if (task.equals(t)) {
                return wgTask.isAllowed(executionMode);
            }
        }

        return false;
    }

    @Override
    public Set<UserName> getAssignableUsers(Task task, TaskExecutionMode.Type executionMode) {
        // This result set is mutable, unlike the set returned by getAssignableWorkGroups.
        Set<UserName> subset = new HashSet<>();
        Map<Long, Workgroup> workgroups = workgroupMgr.getWorkgroups();
        Iterator<Workgroup> iter = workgroups.values().iterator();

        while (iter.hasNext()) {
            var workgroup = iter.next();
            if (taskFoundInTaskList(task, workgroup.getWorkgroupTasks(), executionMode)) {
                Set<UserName> wkgpUsers = workgroupMgr.getWorkgroupUsers(workgroup.getID());
                subset.addAll(wkgpUsers);
            }
        }

        return subset;
    }

    
    @Override
    public Set<Workgroup> getAssignableWorkGroups(Task task, TaskExecutionMode.Type executionMode) {
        Set<Workgroup> assignableWorkgroups = new HashSet<>();
        for (var workgroup : workgroupMgr.getWorkgroups().values()) {
            if (taskFoundInTaskList(task, workgroup.getWorkgroupTasks(), executionMode)) {
                assignableWorkgroups.add(workgroup);
            }           
         } 
        return Collections.unmodifiableSet(assignableWorkgroups);
    }


    @Override
    public Set<Workgroup> getAssociatedWorkGroups(Task task, TaskExecutionMode.Type executionMode, String userName) {
        Set<Workgroup> assignableWorkgroups = getAssignableWorkGroups(task, executionMode); 
        // Copy the user's workgroups first so that retainAll does not change the set owned by
        // workgroupMgr.
        Set<Workgroup> userWorkgroups = new HashSet<>();
        userWorkgroups.addAll(workgroupMgr.getWorkgroupSet(userName));
        // Keeps only the user's workgroups that may perform the task in this execution mode.
        userWorkgroups.retainAll(assignableWorkgroups);
        return Collections.unmodifiableSet(userWorkgroups);
    }


   /**
    * Getting assignable users with schedule logic.
    * Returns the users of every workgroup allowed to perform the task that has a calendar
    * entry covering the current time. If there is none, returns the users of the allowed
    * workgroup with the earliest minimum start after the current time.
    * @param task
    * @param executionMode
    * @return the assignable users, possibly empty
    */ 
    @Override
    public Set<UserName> getAssignableUsersWithSchedule(Task task, TaskExecutionMode.Type executionMode) {

        Set<UserName> subset = new HashSet<>();
        Map<Long, Workgroup> workgroups = workgroupMgr.getWorkgroups();
        Iterator<Workgroup> iter = workgroups.values().iterator();
        Calendar currentTime = newDBCalendar();
        while (iter.hasNext()) {
            var workgroup = iter.next();
            if (taskFoundInTaskList(task, workgroup.getWorkgroupTasks(), executionMode)) {
                var calendarEntries = workgroup.getCalendarEntries();
                Iterator<CalendarEntry> iterator = calendarEntries.iterator();
                while (iterator.hasNext()) {
                    var calendar = iterator.next();
                    // Both comparisons are strict, so an entry that starts or ends exactly at the
                    // current time does not count as covering it.
                    if (calendar.getStartDate().before(currentTime) && calendar.getEndDate().after(currentTime)) {
                        Set<UserName> wkgpUsers = workgroupMgr.getWorkgroupUsers(workgroup.getID());
                        subset.addAll(wkgpUsers);
                        // One covering entry is enough; stop so the workgroup's users are added
                        // only once.
                        break;
                    }
                }
            }
        }

        // Fallback used only when no allowed workgroup is on schedule right now: pick the single
        // allowed workgroup whose next minimum start is earliest.
        if (subset.isEmpty()) {
            // 0 means no workgroup has been chosen yet.
            long wrkgId = 0;
            GregorianCalendar minStart = null;
            iter = workgroups.values().iterator();

            while (iter.hasNext()) {
                var workgroup = iter.next();
                if (taskFoundInTaskList(task, workgroup.getWorkgroupTasks(), executionMode)) {
                    if (wrkgId == 0) {
                        GregorianCalendar wkgpMinimum = workgroup.getMinimumStart(currentTime);
                        if (wkgpMinimum != null) {
                            wrkgId = workgroup.getID();
                            // minStart gets its own calendar so it does not share state with the
                            // calendar the workgroup returned.
                            minStart = new GregorianCalendar();
                            minStart.setTime(wkgpMinimum.getTime());
                        }
                    }
                    else {
                        GregorianCalendar wkgpMinimum = workgroup.getMinimumStart(currentTime);
                        // Strict before() means that on a tie the workgroup met first in map
                        // iteration order is kept.
                        if (wkgpMinimum != null && wkgpMinimum.before(minStart)) {
                            wrkgId = workgroup.getID();
                            minStart = new GregorianCalendar();
                            minStart.setTime(wkgpMinimum.getTime());
                        }
                    }
                }
            }
            // Still 0 when no allowed workgroup has a future start; the result is then empty.
            if (wrkgId != 0) {
                Set<UserName> wkgpUsers = workgroupMgr.getWorkgroupUsers(wrkgId);
                subset.addAll(wkgpUsers);
            }

        }

        return subset;
    }

    @Override
    public ViewTemplate getViewTemplate(long orderViewSeqID) {
        return viewTemplates.get(orderViewSeqID);
    }

    @Override
    public ViewTemplate getView(String viewNamespace, String viewMnemonic) {

        if(StringUtils.isNotBlank(viewNamespace) && StringUtils.isNotBlank(viewMnemonic)) {
            var viewCartridgeId = getCartridgeIdFromUri(viewNamespace);
            return getView(viewCartridgeId, viewMnemonic);
        }

        return null;
    }

    private ViewTemplate getView(CartridgeDef cartridge, String viewMnemonic) {
        return getView(cartridge.getID(), viewMnemonic);
    }

    private ViewTemplate getView(long viewCartridgeId, String viewMnemonic) {

        // NO_CARTRIDGE_ID means the namespace could not be resolved to a cartridge, so no view can match.
        if(NO_CARTRIDGE_ID != viewCartridgeId) {
            var viewTemplates = getViewTemplates().values();

            if(CollectionUtils.isNotEmpty(viewTemplates)) {
                for(var viewTemplate : viewTemplates) {
                    // The mnemonic must match its case exactly here, unlike the ignore-case
                    // lookups elsewhere in this class.
                    if(viewCartridgeId == viewTemplate.getCartridge().getID() && viewMnemonic.equals(viewTemplate.getMnemonic())) {
                        return viewTemplate;
                    }
                }
            }
        }

        return null;
    }

    /** get the workgroup order view for given workgroup and order source ,order type
	 * @param wkgpID - the id of the workgroup
	 * @param oTNS - the order type and order source object of specified order.
	 */
    @Override
    public ViewTemplate getOrderView(long wkgpID, OrderTypeNSource oTNS) {
        return getOrderView(wkgpID, oTNS.getOrderSource(), oTNS.getOrderType());
    }

    /**
     * Get the workgroup order view for given workgroup and order source ,order type
     * @param wkgpID - the id of the workgroup
     * @param oSource - the order source
     * @param oType - the order type
     */
    @Override
    public ViewTemplate getOrderView(long wkgpID, OrderSource oSource, OrderType oType) {
        Iterator<WorkgroupOrderView> iter = workgroupOrderViews.values().iterator();
        while (iter.hasNext()) {
            var wOV = iter.next();
            // Only the view marked as default for this workgroup, source and type is returned; the
            // first one found in map iteration order wins.
            if (wOV.getWorkgroupID() == wkgpID && wOV.getOrderSource().equals(oSource) 
                && wOV.getOrderType().equals(oType) && wOV.isDefault()) {
                return wOV.getViewTemplate();
            }
        }
        return null;
    }


    /**
     * Returns the ID of the default view template assigned to one of the user's workgroups
     * for the given order type and source.
     * @param userName
     * @param typeNSource
     * @throws OrderViewNotFoundException if no such view exists
     */
    @Override
    public long getWorkgroupView(String userName, OrderTypeNSource typeNSource) throws OrderViewNotFoundException {
        Set<Workgroup> wgs = getWorkgroupManager().getWorkgroupSet(userName);
        Iterator<Workgroup> iterWG = wgs.iterator();
        while (iterWG.hasNext()) {
            Workgroup wg = iterWG.next();
            long wkgpID = wg.getID();
            Iterator<WorkgroupOrderView> iterWov = workgroupOrderViews.values().iterator();
            while (iterWov.hasNext()) {
                WorkgroupOrderView wkgpView = iterWov.next();
                // The first match ends the search, so if several of the user's workgroups hold a
                // default view for this type and source, the one returned depends on the iteration
                // order of the workgroup set and of the view map.
                if(wkgpView.getWorkgroupID() == wkgpID && wkgpView != null) 
                {
                    ViewTemplate viewTemplate = wkgpView.getViewTemplate();
                    OrderSource source = wkgpView.getOrderSource();
                    OrderType type = wkgpView.getOrderType();
                    // Only views flagged as default count here; views that match on type and
                    // source but are not default are passed over.
                    if (wkgpView != null && viewTemplate != null && type != null && source != null && 
                            source.equals(typeNSource.getOrderSource()) && type.equals(typeNSource.getOrderType()) && wkgpView.isDefault()) 
                    {
                        return viewTemplate.getID();
                    }
                }
            }        
        }
        // This is reached when the user has no workgroups, or none of them holds a default view
        // for this type and source.
        throw new OrderViewNotFoundException("No workgroup view found for the user[" + userName + "] in the order[" + typeNSource.getOrderType().getDescription() + "/" + typeNSource.getOrderSource().getDescription());        
    }
    
    @Override
    public Map<Workgroup, Collection<ViewTemplate>> getWorkgroupViewMap(String userName, OrderTypeNSource typeNSource) {
        Map<Workgroup, Collection<ViewTemplate>> result = new HashMap<Workgroup, Collection<ViewTemplate>>();
        
        Set<Workgroup> wgs = getWorkgroupManager().getWorkgroupSet(userName);
        Iterator<Workgroup> iterWG = wgs.iterator();
        while (iterWG.hasNext()) {
            
            // A HashSet, so the same template assigned twice to one workgroup shows up once.
            Collection<ViewTemplate> workgroupViews = new HashSet<ViewTemplate>();
            Workgroup wg = iterWG.next();
            result.put(wg, workgroupViews);
            
            long wkgpID = wg.getID();
            Iterator<WorkgroupOrderView> iterWov = workgroupOrderViews.values().iterator();
            while (iterWov.hasNext()) {
                WorkgroupOrderView wkgpView = iterWov.next();
                if(wkgpView.getWorkgroupID() == wkgpID) 
                {
                    ViewTemplate viewTemplate = wkgpView.getViewTemplate();
                    OrderSource source = wkgpView.getOrderSource();
                    OrderType type = wkgpView.getOrderType();
                    // Unlike getWorkgroupView, the default flag is not checked, so all matching
                    // views are collected.
                    if (wkgpView != null && viewTemplate != null && type != null && source != null && 
                            source.equals(typeNSource.getOrderSource()) && type.equals(typeNSource.getOrderType())) 
                    {
                    	workgroupViews.add(viewTemplate);
                    }
                }
            }        
        }
        return result ;        
    }
    
    /**
     * Returns the view template with the given ID that is assigned to one of the user's workgroups
     * for the given order type and source, or null if there is none.
     * @param userName
     * @param orderTypeId
     * @param orderSourceId
     * @param orderViewSeqID
     */
    @Override
    public ViewTemplate getWorkgroupViewTemplate(String userName, long orderTypeId, long orderSourceId, long orderViewSeqID) {
        // The IDs are turned into objects first because views are matched with equals on OrderType
        // and OrderSource, not by ID.
        OrderType orderType = this.getOrderType (orderTypeId);
        OrderSource orderSource = this.getOrderSource (orderSourceId);
        
        Set<Workgroup> wgs = getWorkgroupManager().getWorkgroupSet(userName);
        Iterator<Workgroup> iterWG = wgs.iterator();
        while (iterWG.hasNext()) {
            Workgroup wg = iterWG.next();
            long wkgpID = wg.getID();
            Iterator<WorkgroupOrderView> iterWov = workgroupOrderViews.values().iterator();
            while (iterWov.hasNext()) {
                WorkgroupOrderView wkgpView = iterWov.next();
                if(wkgpView.getWorkgroupID() == wkgpID) 
                {
                    OrderSource source = wkgpView.getOrderSource();
                    OrderType type = wkgpView.getOrderType();
                    ViewTemplate viewTemplate = wkgpView.getViewTemplate();
                    if (viewTemplate != null && type != null && source != null && 
                            source.equals(orderSource) && type.equals(orderType) && viewTemplate.getID() == orderViewSeqID) 
                    {                        
                        return viewTemplate;
                    }
                }
            }        
        }
        // Null rather than an exception when the template is not assigned to any of the user's
        // workgroups for this type and source.
        return null;
    }
    
    @Override
    public ViewTemplate getOrderView(long wkgpID, String mnemonic, long cartridgeID) {        
        Iterator<WorkgroupOrderView> iter = workgroupOrderViews.values().iterator();
        while (iter.hasNext()) {
            WorkgroupOrderView wOV = iter.next();
            // Mnemonics match case-insensitively, and order type and source are not considered;
            // only workgroup, mnemonic and cartridge must agree.
            if(wOV != null && wOV.getWorkgroupID() == wkgpID&& wOV.getViewTemplate() != null && wOV.getViewTemplate().getMnemonic().equalsIgnoreCase(mnemonic) && wOV.getViewTemplate().getCartridge().getID() == cartridgeID)
                return wOV.getViewTemplate();
        }
        return null;
    }
    
       
    /**
     * Returns the ID of the view template with the given mnemonic that is assigned to one of the
     * user's workgroups for the order type, source and cartridge of typeNSource.
     * @param userinfo
     * @param mnemonic
     * @param typeNSource
     * @throws OrderViewNotFoundException if no such view exists
     */
    @Override
    public long getWorkgroupView(UserInfo userinfo, String mnemonic, OrderTypeNSource typeNSource ) throws OMSException {
        long cartridgeID = typeNSource.getCartridgeId();
        OrderSource oSource = typeNSource.getOrderSource();
        OrderType oType = typeNSource.getOrderType();
        Set<Workgroup> wgs = userinfo.getWorkgroups();
        Iterator<Workgroup> iterWG = wgs.iterator();
        while (iterWG.hasNext()) {
            Workgroup wg = iterWG.next();
            long wkgpID = wg.getID();
            Iterator<WorkgroupOrderView> iterWov = workgroupOrderViews.values().iterator();
            while (iterWov.hasNext()) {
                WorkgroupOrderView wkgpView = iterWov.next();
                if(wkgpView != null){
                    ViewTemplate viewTemplate = wkgpView.getViewTemplate();
                    OrderSource source = wkgpView.getOrderSource();
                    OrderType type = wkgpView.getOrderType();
                    if (wkgpView != null && viewTemplate != null && type != null && source != null && 
                        viewTemplate.getMnemonic().equalsIgnoreCase(mnemonic) && wkgpView.getWorkgroupID() == wkgpID
                        && wkgpView.getCartridgeID() == cartridgeID && source.equals(oSource) && type.equals(oType)
                        ) 
                    {
                        return viewTemplate.getID();
                    }
                }
            }        
        }
        throw new OrderViewNotFoundException("Specific view is not assigned to a workgroup");        
    }

    
    @Override
    public Set<NotificationDefinition> getNotifications(long cartridgeID) {
        Set<NotificationDefinition> notifs = new HashSet<NotificationDefinition>();
        Iterator<NotificationDefinition> iter = notificationsMap.values().iterator();
        while (iter.hasNext()) {
            NotificationDefinition def = iter.next();
            if (def.getCartridgeID() == cartridgeID) {
                notifs.add(def);   
            }
        }
        // A filtered snapshot: later changes to notificationsMap do not show up in the returned
        // set.
        return Collections.unmodifiableSet(notifs);
    }

    @Override
    public NotificationDefinition getNotification(String mnemonic, long cartridgeID) {
        Set<NotificationDefinition> notifs = getNotifications(cartridgeID);
        
        Iterator<NotificationDefinition> iter = notifs.iterator();
        while (iter.hasNext()) {
            NotificationDefinition def = iter.next();
            // A null mnemonic matches nothing and gives null. The mnemonic comparison ignores
            // case.
            if ((mnemonic != null) && mnemonic.equalsIgnoreCase(def.getMnemonic()))
                return def;
        }
        return null;
    }
    
    @Override
    public NotificationDefinition getNotificationDefinition(long notifID) {
        return getNotificationDefinition(new Long(notifID));
    }
    
    public NotificationDefinition getNotificationDefinition(Long notifID) {
        return notificationsMap.get(notifID);
    }

    @Override
    public Set<DataChangeNotificationDef> getDataChangeNotifications() {
        // A missing map is reported as an empty set rather than null.
        if(dataChangeNotificationsMap == null) {
            return Collections.emptySet();
        } else {
            return Collections.unmodifiableSet(new HashSet<DataChangeNotificationDef>(dataChangeNotificationsMap.values()));
        }
    }
    
    @Override
    public DataChangeNotificationDef getDataChangeNotification(long notifID) {
        return getDataChangeNotification(new Long(notifID));
    }
    
    public DataChangeNotificationDef getDataChangeNotification(Long notifID) {
        return dataChangeNotificationsMap.get(notifID);
    }

    @Override
    public Set<WorkgroupNotify> getNotificationWorkgroups(long notificationID) {
        Set<WorkgroupNotify> subset = new HashSet<WorkgroupNotify>();
        Iterator<WorkgroupNotify> iter = workgroupNotifies.iterator();
        while (iter.hasNext()) {
            WorkgroupNotify wkgpN = iter.next();
            if (wkgpN.getNotificationId() == notificationID) {
                subset.add(wkgpN);
            }
        }
        // The set is new on each call and modifiable, unlike the two-argument overload, which
        // wraps its result.
        return subset;
    }  
    
    @Override
    public Set<WorkgroupNotify> getNotificationWorkgroups(long notificationID, long cartridgeID) {
        Set<WorkgroupNotify> subset = new HashSet<WorkgroupNotify>();
        Set<WorkgroupNotify> allWorkgroups = getNotificationWorkgroups(notificationID) ;
        Iterator<WorkgroupNotify> iter = allWorkgroups.iterator();
        while (iter.hasNext()) {
            WorkgroupNotify wkgpN = iter.next();
            if (wkgpN.getCartridgeId() == cartridgeID) {
                subset.add(wkgpN);
            }
        }
        return Collections.unmodifiableSet(subset);
    }  
    
    @Override
    public Set<UserNotify> getNotificationUsers(long notificationID) {
        Set<UserNotify> subset = new HashSet<UserNotify>();
        Iterator<UserNotify> iter = userNotifies.iterator();
        while (iter.hasNext()) {
            UserNotify userN = iter.next();
            if (userN.getNotificationId() == notificationID) {
                subset.add(userN);
            }
        }
        return subset;
    }

    @Override
    public Set<UserNotify> getNotificationUsers(long notificationID, long cartridgeID) {
        Set<UserNotify> subset = new HashSet<UserNotify>();
        Set<UserNotify> allUsers = getNotificationUsers(notificationID);
        Iterator<UserNotify> iter = allUsers.iterator();
        while (iter.hasNext()) {
            UserNotify userN = iter.next();
            if (userN.getCartridgeId() == cartridgeID) {
                subset.add(userN);
            }
        }
        return Collections.unmodifiableSet(subset);
    }
    
    @Override
    public FixedHeader findFixedHeader(String mnemonic) {
        // Mnemonics missing from the table, including the headers at indices 1 and 18 that
        // createFixedHeader leaves out, are resolved by FixedHeader instead.
        FixedHeader returnHeader = fixedHeaderHashtable.get(mnemonic);
        if(returnHeader == null) {
                returnHeader = FixedHeader.getFixedHeader(mnemonic);
        }
        return returnHeader;
    }

    @Override
    public String getParameter(String key) {
        return configParameters.get(key);
    }
    
    @Override
    public String getParameter(String key, String defaultValue) {
        String value = configParameters.get(key);
        // Null, empty and whitespace-only values all give the default; the one-argument
        // getParameter returns them as stored.
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        return value;
    }
    
    @Override
    public Collection <String> getParameterAsCollection(String key, String seperators) {
        String value = getParameter(key, "");
        if (StringUtils.isNotEmpty(value)) {
            // Each character of seperators is a separator in its own right, runs of separators
            // collapse and tokens are not trimmed. For example, "a:1,,b:2" with "," gives ["a:1",
            // "b:2"], but "a:1, b:2" gives ["a:1", " b:2"].
            String entries[] = StringUtils.split(value, seperators);
            if (entries.length > 0) {
                // Arrays.asList returns a fixed-size list, and the empty result is immutable, so
                // callers must not add to either.
                return Arrays.asList(entries);
            }
        }
        return Collections.emptyList();
    }
    
    @Override
    public int getParameterAsInt(String key, int defaultValue) {
        String value = getParameter(key);
        try {
            // A missing value reaches parseInt as null and ends in NumberFormatException, so it
            // also yields the default. parseInt does not trim, so " 42" gives the default and "42"
            // gives 42.
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
    
    @Override
    public double getParameterAsDouble(String key, double defaultValue) {
        String value = getParameter(key);
        // The null check is needed because Double.parseDouble throws NullPointerException, not
        // NumberFormatException, on null. Unlike parseInt, it trims surrounding whitespace.
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
    
    @Override
    @Deprecated
    public int getParameterAsInt(String key) {
        return getParameterAsInt(key, -500);
    }
    
    @Override
    public boolean getParameterAsBoolean(String key, boolean defaultValue) {
        String value = getParameter(key);
        // Only a missing key gives the default. An empty or any other non-"true" value, such as
        // "Y" or "1", gives false, because Boolean.valueOf accepts only "true" in any case.
        if (value == null) {
            return defaultValue;
        }
        return Boolean.valueOf(value);
    }
    
    @Override
    public boolean getParameterAsBoolean(String key) {
        return Boolean.valueOf(getParameter(key));
    }

    /**
     * The loop runs over the count of fixedHeadermnemonic entries. A later header with the same
     * mnemonic replaces an earlier one in the table.
     */
    private void createFixedHeader() {
        // Initialize common and OSM fixed header hash table; headers 1 and 18 are left out
        fixedHeaderHashtable = new HashMap<>();
        int size = FixedHeaderDataType.fixedHeadermnemonic.length;
        for(int i=0;i<size;i++) {
            FixedHeader header = FixedHeader.getFixedHeader(i);
            if ((i != 1) && (i != 18)) {
                String key = header.getMnemonic();
                fixedHeaderHashtable.put(key, header);
            }
            
        }
    }
    

  @Override
  public Set<CartridgeDef> getCartridges() {
      return cartridges;
  }
  
  @Override
  public Set<CartridgeDef> getNonEntityCartridges() {
      Set<CartridgeDef> allCarts = getCartridges();
      Set<CartridgeDef> nonEntityCarts = new HashSet<CartridgeDef>();
      // The result is a new modifiable set holding every loaded cartridge whose ID is not among
      // the deployed entity cartridge IDs.
      for(CartridgeDef cart:allCarts)
      {
          if(!this.getDeployedEntityCartridgeIds().contains(cart.getID()))
          {
              nonEntityCarts.add(cart);
          }
      }
      return nonEntityCarts;
  }

  @Override
  public CartridgeDef getCartridge(long cartridgeID) {
    return cartridgesMap.get(new Long(cartridgeID));
  }
  
  private boolean isCartridgeLoaded(long cartridgeID) {
    return cartridgesMap.containsKey(new Long(cartridgeID));
  }

  @Override
  public RelationshipDef getRelationshipDefbyName(String name) {    
      return relationshipDefs.get(name);
  }

  @Override
  public RelationshipDef getRelationshipDefbyID(long relationshipId) {
      Iterator<String> it = relationshipDefs.keySet().iterator();
      while(it.hasNext())
      {
          String key = it.next();
          RelationshipDef def = relationshipDefs.get(key);
          if(def.getID() == relationshipId)
              return def;
      }
      return null;
  }

    @Override
    public Set<CartridgeDef> getCartridge(String namespaceMnemonic) {
        // This returns a read-only view of the live set, and an empty set for an unknown
        // namespace, never null.
        Set<CartridgeDef> set = cartridgesByNamespace.get(namespaceMnemonic);
        if (set != null) {
            return Collections.unmodifiableSet(set);
        } else {
            return Collections.emptySet();
        }
    }
    
    @Override
    public CartridgeDef getDefaultCartridge(String namespaceMnemonic) {
        // The namespace set is a HashSet, so if more than one version is flagged as default, which
        // one is returned is not fixed.
        for(Object item:this.getCartridge(namespaceMnemonic))
        {
            if(((CartridgeDef)item).isDefaultVersion())
                return (CartridgeDef)item;
        }
        
    return null;
    }    

    @Override
    public CartridgeDef getCartridge(String namespaceMnemonic, String version) {
        // The key must be built exactly as in addCartridge, e.g. namespace "abc" and version "1.0"
        // give "abc:1.0". The match is case-sensitive.
        return cartridgesByNamespaceAndVersion.get(namespaceMnemonic + ":" + version);
    }
    
    @Override
    public CartridgeDef getCartridgeWithDefaultVersion(String namespaceMnemonic) {
        Set<CartridgeDef> cartSet = getCartridge(namespaceMnemonic);
        Iterator<CartridgeDef> iter = cartSet.iterator();
        while (iter.hasNext()) {
            CartridgeDef cartridge = iter.next();
            if (cartridge.getMnemonic().equalsIgnoreCase(namespaceMnemonic)) {
                if (cartridge.isDefaultVersion()) {
                    return cartridge;
                }
            }
        }
        return null;
    }

    /**
     * This keeps four indexes in step: by ID, the full set, by namespace and by
     * "mnemonic:version". A second cartridge with the same ID or the same mnemonic and version
     * replaces the first in the maps but stays in the sets.
     */
    private void addCartridge(CartridgeDef cartridge) {        
        cartridgesMap.put(new Long(cartridge.getID()), cartridge);
        cartridges.add(cartridge);
        
        Set<CartridgeDef> cartSet = cartridgesByNamespace.get(cartridge.getMnemonic());
        if (cartSet == null) {
            cartSet = new HashSet<CartridgeDef>();
            cartridgesByNamespace.put(cartridge.getMnemonic(), cartSet);
        }
        cartSet.add(cartridge);
        
        cartridgesByNamespaceAndVersion.put(cartridge.getMnemonic() + ":" + cartridge.getVersion(), cartridge);
    }

    private void loadCartridges() 
    {
        StringBuilder query = new StringBuilder();
        // HAS_ORDER_DEF is 1 when the cartridge owns at least one order type with a matching
        // category, and 0 otherwise. The left outer join keeps cartridges with no order type at
        // all.
        query.append("SELECT CASE WHEN CTO.CARTRIDGE_ID IS NULL THEN 0 ELSE 1 END HAS_ORDER_DEF, CT.*");
        query.append("   FROM OM_CARTRIDGE CT");
        query.append("   LEFT OUTER JOIN (SELECT DISTINCT OT.CARTRIDGE_ID FROM OM_ORDER_TYPE OT, OM_ORDER_TYPE_CATEGORY OTC WHERE OT.ORDER_TYPE_CATEGORY_ID = OTC.ORDER_TYPE_CATEGORY_ID) CTO");
        query.append("   ON CT.CARTRIDGE_ID = CTO.CARTRIDGE_ID");
        query.append("   WHERE CT.STATUS = 'VALID' order by CT.NAMESPACE_MNEMONIC, CT.VERSION");
        ObjectHolder <Boolean> fullAccess ;
        /// oracle.communications.ordermanagement.resource.FullScopeAccess = * or a list of Cartridge:Version that requires full access
        String allCartFullScopeAccess = getParameter("oracle.communications.ordermanagement.resource.FullScopeAccess", "");
        // Full access is granted to all cartridges only when the whole value is exactly "*". Any
        // other value is read as a comma list of "mnemonic:version" entries, e.g.
        // "abc:1.0,def:2.0".
        Collection<String> systemScopeCartParams = getParameterAsCollection("oracle.communications.ordermanagement.resource.FullScopeAccess", ",");
        fullAccess = new ObjectHolder <Boolean>(Boolean.FALSE);
        Set <String> systemScopeCarts = new HashSet <> ();
        if (!systemScopeCartParams.isEmpty()) {
            if (allCartFullScopeAccess.equals("*")) {
                fullAccess.setObject(Boolean.TRUE);
            } else {
                systemScopeCarts.addAll(systemScopeCartParams);
            }
        }
        
        DataProxy dataProxy = new DataProxy();
        try {
            // The system cartridge is registered before any database row, so ID 0 and the key
            // "-1:version" are always present even if the query fails.
            CartridgeDef systemCartridge = new Cartridge("-1", "description", 0L, "version",new Timestamp(new Date().getTime()), true);
            addCartridge(systemCartridge);
            
            dataProxy.setSQLString(query.toString());
            // Rows arrive ordered by namespace and version. Only cartridges with status VALID are
            // loaded.
            ResultSet rs = dataProxy.execute();

            while (rs.next()) {
                CartridgeDef cartridge ;
                int hasOrderDef = rs.getInt("HAS_ORDER_DEF");
                long cartridgeID = rs.getInt("CARTRIDGE_ID");
                String mnemonic = rs.getString("NAMESPACE_MNEMONIC");
                String description = rs.getString("NAMESPACE_DESCRIPTION");
                String version = rs.getString("VERSION");
                Timestamp timeStamp = rs.getTimestamp("TIMESTAMP");
                String isDefaultStr = rs.getString("DEFAULT_VERSION");
                String cartridgeType = rs.getString("CARTRIDGE_TYPE");
                String checksum = rs.getString("CHECKSUM");
                String buildId = rs.getString("BUILD_ID");
                Timestamp lastUpdate = rs.getTimestamp("LAST_UPDATE");
                String copyright = AbstractProxy.readClob(rs.getClob("COPYRIGHT"));
                String license = AbstractProxy.readClob(rs.getClob("LICENSE"));
                String vendor = rs.getString("VENDOR");
                String manifest = AbstractProxy.readClob(rs.getClob("MANIFEST"));
                String targetApplication = null;
                
                // targetApplication stays null when there is no manifest or the manifest lacks the
                // required-target-version attribute.
                if (StringUtils.isNotEmpty(manifest)) {
                    Map <String, String> localMap = ManifestHelper.getManifestMap(manifest);
                    targetApplication = localMap.get(ManifestAttributeType.BUNDLE_REQUIRED_TARGET_VERSION.getAttributeType());
                }

                if(LOG.isDebugEnabled()) {
                    LOG.debug("Refreshing MetaData cartridge[" + mnemonic + "] version[" + version +"] - Running");
                }
                
                // Only SOLUTION builds a CompositeCartridge. Every other type is stored as
                // COMPONENT. The default flag is true only for "Y" in any case.
                if (cartridgeType.equalsIgnoreCase(CartridgeDef.CartridgeType.SOLUTION.toString())) {
                    cartridge = new CompositeCartridge(mnemonic, description , cartridgeID, version, timeStamp, "Y".equalsIgnoreCase(isDefaultStr), checksum, buildId, lastUpdate,CartridgeDef.CartridgeType.SOLUTION, copyright, license, vendor, targetApplication);
                } else {
                    cartridge = new Cartridge(mnemonic, description, cartridgeID, version, timeStamp, "Y".equalsIgnoreCase(isDefaultStr), checksum, buildId, lastUpdate,CartridgeDef.CartridgeType.COMPONENT, copyright, license, vendor, targetApplication);
                }
                addCartridge(cartridge);
                if (fullAccess.getObject()) {
                    this.cartridgesHasFullAccess.add(cartridgeID);
                }
                else {
                    // The key has the same "mnemonic:version" form as the FullScopeAccess entries.
                    // An entry with spaces around it will not match, because the list is not
                    // trimmed.
                    StringBuilder key = new StringBuilder (mnemonic);
                    key.append(":").append(version);
                    if (systemScopeCarts.contains(key.toString())) {
                        this.cartridgesHasFullAccess.add(cartridgeID);
                    }
                }
                if(hasOrderDef > 0) 
                {
                    this.cartridgesHasOrderDef.add(cartridgeID);
                }
            }
                    
            // This is wrapped only after the loop because addCartridge adds to this set. Adding a
            // cartridge after this point throws UnsupportedOperationException.
            cartridges = Collections.unmodifiableSet(cartridges);
        } catch (Exception ex) {
            // Errors are logged and not rethrown, so cartridges read before the failure stay
            // loaded.
            LOG.error("Error loading cartridges", ex);
        } finally {
            try {
                dataProxy.close();
            } catch (ProxyException ex) {
                LOG.error("Error closing dataProxy", ex);
            }
        }
    }

    @Override
    public HintProvider getHintProvider() {
        return hintProvider;
    }


	/**
	 * The order of the queries matters. Order types and sources must be loaded before type/source
	 * pairs, and pairs before their keys, events and views. Statuses must come before mandatory
	 * checks and jumps. Orchestration processes must come before plain processes, and positions
	 * before controls and jumps. States and view templates must come before the task links that
	 * resolve them.
	 */
	private void loadData() {
		DataProxy dataProxy = null;
		// Set before the first formatter is obtained below.
		DataBaseFormatFactory.setMetaDataAccessor(new TimeZoneMetaDataAccessor(this));
		try {
			dataProxy = new DataProxy();
			
			// Fetch Server Date
			dataProxy.setSQLString("SELECT OM_CALENDAR_PKG.NON_DST_SYSDATE FROM DUAL");
			ResultSet rs = dataProxy.execute();
			// If the query returns several rows, the last row wins.
			while (rs.next()) {
				DataBaseFormatFactory formatters = DataBaseFormatFactory.instance();
				
				Date dbCurDate = formatters.shiftTimestamp(rs.getString(1));
				Date srvCurDate = new Date();
				serverDBTimeDiff = srvCurDate.getTime() - dbCurDate.getTime();
			}
			
			// Fetch order types
			dataProxy
					.setSQLString("SELECT OT.ORDER_TYPE_ID, OT.ORDER_TYPE_MNEMONIC, OT.ORDER_TYPE_DESCRIPTION, OT.CARTRIDGE_ID, OTC.ORDER_TYPE_CATEGORY_DESCR " 
							+ "FROM OM_ORDER_TYPE OT, OM_ORDER_TYPE_CATEGORY OTC, OM_CARTRIDGE OC "
							+ "WHERE OT.ORDER_TYPE_CATEGORY_ID = OTC.ORDER_TYPE_CATEGORY_ID AND OT.CARTRIDGE_ID=OC.CARTRIDGE_ID AND OC.STATUS='VALID'");
			rs = dataProxy.execute();

			while (rs.next()) {
				long id = rs.getLong("ORDER_TYPE_ID");
				String mnemonic = rs.getString("ORDER_TYPE_MNEMONIC");
				String desc = rs.getString("ORDER_TYPE_DESCRIPTION");
				String category = rs.getString("ORDER_TYPE_CATEGORY_DESCR");
				// Cartridge IDs are read with getInt, so they must fit in 32 bits.
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				// Skipped rows leave no entry, so later lookups of this ID return whatever the
				// getters give for an unknown ID.
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}
				
				OrderType type = new OrderType(id, mnemonic, desc, category, 
						getMetaDataAccessorForID(cartridgeID, CartridgeDef.class)
						);
				CartridgeDef c = getCartridge(cartridgeID);
				type.setCartridge(c);
				orderTypes.put(new Long(id), type);
				orderTypesSet.add(type);
				// The cartridge part of the key is a Long. Lookups must box the ID the same way,
				// or they will not match.
				orderTypesByMnemonicAndCartridge.put(
						new MultiKey(mnemonic, new Long(cartridgeID)), 
						type);
				setOrderTypeIdsByMnemonic(mnemonic, id);
			}
			
			hintProvider = new HintProvider();
			dataProxy.setSQLString("SELECT * from OM_HINT");
			rs = dataProxy.execute();
			while(rs.next()) {
				String hintType = rs.getString("OM_REQ_TYPE");
				String hintText = rs.getString("OM_HINT");
				hintProvider.addHint(new Hint(hintType, hintText));
			}

			dataProxy.setSQLString("SELECT S.* from OM_ORDER_SOURCE S, OM_CARTRIDGE C where S.CARTRIDGE_ID=C.CARTRIDGE_ID and C.STATUS='VALID'");
			rs = dataProxy.execute();

			while (rs.next()) {
				long id = rs.getLong("ORDER_SOURCE_ID");
				String mnemonic = rs.getString("ORDER_SOURCE_MNEMONIC");
				String desc = rs.getString("ORDER_SOURCE_DESCRIPTION");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				
				OrderSource source = new OrderSource(id, mnemonic, desc,
						getMetaDataAccessorForID(cartridgeID, CartridgeDef.class)
						);
				CartridgeDef c = getCartridge(cartridgeID);
				source.setCartridge(c);
				orderSources.put(new Long(id), source);
				orderSourceSet.add(source);
				orderSourcesByMnemonicAndCartridge.put(
						new MultiKey(mnemonic, new Long(cartridgeID)), 
						source);
				setOrderSourceIdsByMnemonic(mnemonic, id);
			}

			dataProxy.setSQLString("SELECT S.* from OM_ORDER_TYPE_N_SOURCE S, OM_CARTRIDGE C where S.CARTRIDGE_ID=C.CARTRIDGE_ID and C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				long orderTypeID = rs.getInt("ORDER_TYPE_ID");
				long orderSourceID = rs.getInt("ORDER_SOURCE_ID");
				long taskID = rs.getInt("CREATION_TASK_ID");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				
				// Read only after the cartridge check, so skipped rows cost no lookups.
				String taskType = rs.getString("CREATION_TASK_TYPE");
				OrderType ordType = getOrderType(orderTypeID);
				OrderSource ordSource = getOrderSource(orderSourceID);
				Task creationTask = getTask(taskID, taskType);
				OrderTypeNSource orderTNS = new OrderTypeNSource(ordType,
						ordSource, creationTask, cartridgeID,
						getMetaDataAccessorForID(cartridgeID, CartridgeDef.class),
						rs.getShort("PRIORITY_MIN"),
						rs.getShort("PRIORITY_MAX"),
						rs.getString("PRIORITY_CALCULATION"),
						rs.getLong("STATE_POLICY_ID"),
						rs.getString("AMENDABLE").equals("Y"),
						rs.getString("VERSION"));
				orderTypeNSources.add(orderTNS);
				// The pair map is keyed by the type and source objects, not by their IDs. The key
				// and event queries below resolve IDs back to objects before looking up the pair.
				orderTypeNSourcesByID.put(ordType, ordSource, orderTNS);
			}
			
			// Sorted by key_position, so addOrderKey receives the keys in position order.
			dataProxy.setSQLString("SELECT * from OM_ORDER_TYPE_N_SOURCE_KEY order by key_position");
			rs = dataProxy.execute();
			while (rs.next()) {
				long orderTypeID = rs.getInt("ORDER_TYPE_ID");
				long orderSourceID = rs.getInt("ORDER_SOURCE_ID");
				OrderType ordType = getOrderType(orderTypeID);
				OrderSource ordSource = getOrderSource(orderSourceID);
				OrderTypeNSource orderTNS = orderTypeNSourcesByID.get(ordType, ordSource);
				// Also covers pairs skipped for an unloaded cartridge. This query has no cartridge
				// filter.
				if(orderTNS == null) {
					continue;
				}
				String key = rs.getString("KEY");
				orderTNS.addOrderKey(key);
			}

			dataProxy.setSQLString("SELECT * from OM_ORDER_TYPE_N_SOURCE_EVENT");
			rs = dataProxy.execute();
			while (rs.next()) {
				long orderTypeID = rs.getInt("ORDER_TYPE_ID");
				long orderSourceID = rs.getInt("ORDER_SOURCE_ID");
				OrderType ordType = getOrderType(orderTypeID);
				OrderSource ordSource = getOrderSource(orderSourceID);
				OrderTypeNSource orderTNS = orderTypeNSourcesByID.get(ordType, ordSource);
				if(orderTNS == null) {
					continue;
				}
				Integer eventID = rs.getInt("EVENT_TYPE_ID");
				orderTNS.addOrderEvent(eventID);
			}

			dataProxy.setSQLString("SELECT S.* from OM_PROCESS_STATUS S, OM_CARTRIDGE C where S.CARTRIDGE_ID=C.CARTRIDGE_ID and C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				long id = rs.getLong("PROCESS_STATUS_ID");
				String mnemonic = rs.getString("PROCESS_STATUS_MNEMONIC");
				String desc = rs.getString("PROCESS_STATUS_DESCRIPTION");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				
				// wasNull reports on the column read last. It must directly follow this getInt,
				// and a NULL severity selects the constructor without a severity.
				long allowableConstraintViolationSeverity = rs.getInt("CONSTRAINT_SEVERITY");
				Status status = null;
				if(rs.wasNull()) {
					status = new Status(id, mnemonic, desc, 
							getMetaDataAccessorForID(cartridgeID, CartridgeDef.class)
							);
				} else {
					status = new Status(id, mnemonic, desc, 
							getMetaDataAccessorForID(cartridgeID, CartridgeDef.class), 
							allowableConstraintViolationSeverity
							);
				}
                if (id == 0) {
                    desc = "";
                }
				CartridgeDef c = getCartridge(cartridgeID);
				status.setCartridge(c);
				statusesMap.put(new Long(id), status);
				statuses.add(status);
				// Unlike the other indexes, statuses use a string key: mnemonic, colon, cartridge
				// ID. Mnemonic "X" in cartridge 12 gives "X:12".
				statusesByMnemonicAndCartridge.put(mnemonic + ":" + cartridgeID, status);
			}

        	// Orchestration processes go into both processes and orchestrationProcesses. They must
        	// be loaded before the general process query so that they are not replaced there.
        	dataProxy.setSQLString("SELECT OP.PROCESS_ID, OP.PROCESS_ID_DESCRIPTION, OP.CARTRIDGE_ID, OP.PROCESS_ID_MNEMONIC, OP.ORCHESTRATION_NAMESPACE, OP.ORCHESTRATION_NAME "
        			+ "FROM OM_PROCESS OP, OM_CARTRIDGE C WHERE OP.PROCESS_TYPE = om_const_pkg.PROCESS_TYPE_ORCH AND OP.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID'");
        	rs = dataProxy.execute();
        	while (rs.next()) {
        		long id = rs.getLong("PROCESS_ID");
        		String desc = rs.getString("PROCESS_ID_DESCRIPTION");
        		long cartridgeID = rs.getInt("CARTRIDGE_ID");
        		
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
        		
        		String mnem = rs.getString("PROCESS_ID_MNEMONIC");
        		String orchestrationNamespace = rs.getString("ORCHESTRATION_NAMESPACE");
        		String orchestrationName = rs.getString("ORCHESTRATION_NAME");
        		
        		OrchestrationProcessDefImpl process = new OrchestrationProcessDefImpl(id, desc, 
        				getMetaDataAccessorForID(cartridgeID, CartridgeDef.class), 
        				mnem, orchestrationNamespace, orchestrationName);
        		CartridgeDef c = getCartridge(cartridgeID);
				process.setCartridge(c);
				
				// Attaches the XML definition for the same process ID.
				OrchestrationProcessType orchProcess = getOrchestrationProcessProvider().getEntity(Long.valueOf(id));
				process.setXmlRepresentation(orchProcess);					
        		
        		processes.put(new Long(process.getID()), process);
        		orchestrationProcesses.put(new Long(process.getID()), process);
        		setProcessIdsByMnemonic(mnem, id);        		
        	}
        	
        	// Outer join to start positions. A process without a start position gets -1 through
        	// NVL.
        	dataProxy.setSQLString("SELECT OP.*, NVL(OPSP.PROCESS_START_POSITION_ID, -1) PROCESS_START_POSITION_ID FROM OM_PROCESS OP, OM_PROCESS_START_POSITION OPSP, OM_CARTRIDGE C " +
        			"WHERE OP.PROCESS_ID = OPSP.PROCESS_ID (+) AND OP.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID'");
        	rs = dataProxy.execute();
        	while (rs.next()) {
        		long id = rs.getLong("PROCESS_ID");
        		String desc = rs.getString("PROCESS_ID_DESCRIPTION");
        		long cartridgeID = rs.getInt("CARTRIDGE_ID");
        		
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
        		
        		String mnem = rs.getString("PROCESS_ID_MNEMONIC");
        		String workstream = rs.getString("WORKSTREAM");
        		long startID = rs.getLong("PROCESS_START_POSITION_ID");
        		// Orchestration processes already in the map are kept as they are. Only the
        		// remaining processes get a plain Process object.
        		if (!processes.containsKey(id)) {
        			com.brivanex.oms.model.order.Process process = new com.brivanex.oms.model.order.Process(id, desc, 
        					getMetaDataAccessorForID(cartridgeID, CartridgeDef.class), 
        					mnem, workstream, startID);
        			CartridgeDef c = getCartridge(cartridgeID);
    				process.setCartridge(c);
					processes.put(process.getID(), process);
	        		setProcessIdsByMnemonic(mnem, id);
        		}
        	}
            // Processes with negative IDs get no positions.
            dataProxy.setSQLString("SELECT OPP.* FROM OM_PROCESS OP, OM_PROCESS_POSITION OPP, OM_CARTRIDGE C "
                                   + "WHERE OPP.PROCESS_ID = OP.PROCESS_ID AND OP.PROCESS_ID >= 0 AND OP.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID'");
            rs = dataProxy.execute();
            while (rs.next()) {
                long processID = rs.getLong("PROCESS_ID");
                long id = rs.getLong("PROCESS_POSITION_ID");
                long taskID = rs.getLong("TASK_ID");
                String taskType = rs.getString("TASK_TYPE");
                String desc = rs.getString("POSITION_DESCRIPTION");
                long cartridgeID = rs.getInt("CARTRIDGE_ID");
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}
                String mnem = rs.getString("POSITION_MNEMONIC");
                boolean showProcessHist = "Y".equalsIgnoreCase(rs.getString("SHOW_IN_PROCESS_HISTORY"));

                com.brivanex.oms.model.order.Process process = getProcess(processID);
                Task task = getTask(taskID, taskType);
                ProcessPosition processPos = new ProcessPosition(id, mnem, desc, 
                        getMetaDataAccessorForID(cartridgeID, CartridgeDef.class),
                        process,
                        task,
                        showProcessHist);
                // Positions must be attached here. The control, mandatory-check and jump queries
                // find them with getPosition.
                process.addPositionID(processPos);
			}

			// Only transitions where both the source and the target process are workstreams ('Y'
			// or 'y') are linked.
			dataProxy.setSQLString("SELECT OPC.PROCESS_ID, OPC.PROCESS_POSITION_ID, "
                    + "OPC.PROCESS_ID_TO, OPC.PROCESS_POSITION_ID_TO, OPC.CARTRIDGE_ID FROM OM_PROCESS_CONTROL OPC, OM_CARTRIDGE C WHERE OPC.PROCESS_ID IN (SELECT OP1.PROCESS_ID FROM "
			+ "OM_PROCESS OP1 WHERE OP1.WORKSTREAM IN ('Y', 'y')) AND OPC.PROCESS_ID_TO IN (SELECT OP2.PROCESS_ID "
			+ "FROM OM_PROCESS OP2 WHERE OP2.WORKSTREAM IN ('Y', 'y')) AND OPC.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				long processID = rs.getLong("PROCESS_ID");
				long processPosID = rs.getLong("PROCESS_POSITION_ID");
				long processIDTo = rs.getLong("PROCESS_ID_TO");
				long processPosIDTo = rs.getLong("PROCESS_POSITION_ID_TO");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				com.brivanex.oms.model.order.Process p = getProcess(processID);
				ProcessPosition pPos = p.getPosition(processPosID);

				com.brivanex.oms.model.order.Process pTo = getProcess(processIDTo);
				ProcessPosition pPosTo = pTo.getPosition(processPosIDTo);

				// Adds a directed edge from the source position to the target position.
				pPos.addNextPositionID(pPosTo);
				
			}

			// Mandatory checks use the same control table, restricted to rows flagged 'Y' or 'y'.
			dataProxy.setSQLString("SELECT OPC.PROCESS_ID, OPC.PROCESS_POSITION_ID, "
					+ "OPC.PROCESS_STATUS_ID, OPC.CARTRIDGE_ID FROM OM_PROCESS_CONTROL OPC, OM_CARTRIDGE C WHERE MANDATORY_CHECK IN ('Y','y') "
					+ "AND OPC.PROCESS_ID >= 0 AND OPC.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				com.brivanex.oms.model.order.Process p = getProcess(rs.getLong("PROCESS_ID"));
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				ProcessPosition pPos = p.getPosition(rs.getLong("PROCESS_POSITION_ID"));
				Status status = getStatus(rs.getLong("PROCESS_STATUS_ID"));
				pPos.addMandatoryCheckStatus(status);
			}
			
			// Sorted by display_order within each task. Together with LinkedHashSet, this keeps
			// each task's statuses in display order.
			dataProxy.setSQLString("SELECT S.* from OM_TASK_STATUS S, OM_CARTRIDGE C WHERE S.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID' order by task_id, task_type, display_order");
			rs = dataProxy.execute();
			while(rs.next()) {
				long statusID = rs.getLong("PROCESS_STATUS_ID");
				long taskID = rs.getLong("TASK_ID");
				String taskType = rs.getString("TASK_TYPE");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				Task task = getTask(taskID, taskType);
				Status status = getStatus(statusID);
				task.addStatus(status);
				Set<Status> statusesSet = taskStatuses.get(task);
				// A set is created on first sight of a task; the put below stores it. Repeating
				// the put for an existing set is harmless.
				if (statusesSet == null){
					statusesSet = new LinkedHashSet<Status>();
				}
				statusesSet.add(status);
				taskStatuses.put(task, statusesSet);
			}
			
			dataProxy.setSQLString("SELECT OPJ.PROCESS_ID, OPJ.PROCESS_STATUS_ID, OPJ.PROCESS_ID_TO, OPJ.PROCESS_POSITION_ID_TO, OP.WORKSTREAM, OP.CARTRIDGE_ID "
					+	"FROM OM_PROCESS_JUMP OPJ, OM_PROCESS OP, OM_CARTRIDGE C WHERE OPJ.PROCESS_ID = OP.PROCESS_ID AND OP.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				long processID = rs.getLong("PROCESS_ID");
				long statusID = rs.getLong("PROCESS_STATUS_ID");
				long processIDTo = rs.getLong("PROCESS_ID_TO");
				long processPosIDTo = rs.getLong("PROCESS_POSITION_ID_TO");
				// Case-insensitive, so both 'Y' and 'y' mark a workstream.
				boolean isWorkstream = "y".equalsIgnoreCase(rs.getString("WORKSTREAM"));
				long cartridgeID = rs.getInt("CARTRIDGE_ID");

				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				

				com.brivanex.oms.model.order.Process p = getProcess(processID);

				com.brivanex.oms.model.order.Process pTo = getProcess(processIDTo);
				ProcessPosition pPosTo = pTo.getPosition(processPosIDTo);
				// Only workstream processes record a direct jump target. The process exception
				// below is added for every row.
				if(isWorkstream) {
					p.addProcessJump(pPosTo);
				}
				ProcessException pex = new ProcessException();
				pex.setProcess(pTo);
				pex.setStatus(getStatus(statusID));
				pex.setTask(getTask(processPosIDTo));
				p.addProcessException(pex);
			}

			// This query has no cartridge filter. Rows are applied only when both the pair and the
			// process resolved to loaded entries.
			String findDefaultProcessSQL = "select ORDER_TYPE_ID, ORDER_SOURCE_ID, fs.PROCESS_ID from om_order_flow_start fs," +
				"om_process p,om_rule_def r where p.process_id=fs.process_id and r.rule_id=fs.rule_id and fs.rule_id=1";

			dataProxy.setSQLString(findDefaultProcessSQL);
			rs = dataProxy.execute();
			while (rs.next()) {
				long orderTypeID = rs.getInt("ORDER_TYPE_ID");
				long orderSourceID = rs.getInt("ORDER_SOURCE_ID");
				long processID = rs.getInt("PROCESS_ID");
				
				OrderTypeNSource tns = getOrderTypeNSource(orderTypeID, orderSourceID);
				com.brivanex.oms.model.order.Process defaultProcess = getProcess(processID);
				if (tns != null && defaultProcess != null){
					tns.setDefaultProcess(defaultProcess);
				}
			}
			dataProxy.setSQLString("SELECT S.* from OM_STATE S, OM_CARTRIDGE C WHERE S.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				long id = rs.getLong("STATE_ID");
				String mnemonic = rs.getString("STATE_MNEMONIC");
				String desc = rs.getString("STATE_DESCRIPTION");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				oracle.communications.ordermanagement.model.order.State state = new oracle.communications.ordermanagement.model.order.State(id, mnemonic, desc, 
						getMetaDataAccessorForID(cartridgeID, CartridgeDef.class));
				CartridgeDef c = getCartridge(cartridgeID);
				state.setCartridge(c);
				statesMap.put(new Long(id), state);
				// The long cartridge ID is boxed to Long, the same key form as order types and
				// sources.
				statesByMnemonicAndCartridge.put(new MultiKey(mnemonic, cartridgeID), state);
				states.add(state);
			}
			
			dataProxy.setSQLString("SELECT S.* from OM_RESPONSIBILITY S, OM_CARTRIDGE C WHERE S.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS='VALID'");
			rs = dataProxy.execute();
			while (rs.next()) {
				long id = rs.getLong("RESPONSIBILITY_ID");
				String desc = rs.getString("RESPONSIBILITY_DESCRIPTION");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				Responsibility responsibility = new Responsibility(id, desc, cartridgeID);
				CartridgeDef c = getCartridge(cartridgeID);
				responsibility.setCartridge(c);
				responsibilities.put(new Long(id), responsibility);
				responsibilitiesSet.add(responsibility);				
			}
			
			// Only keys known to FixedHeader get a display name; other keys are ignored.
			dataProxy.setSQLString("SELECT * from OM_server_strings where CLASS = 'fixed_header' OR CLASS='notification_fixed_header'");
			rs = dataProxy.execute();
			while (rs.next()) {
				String key = rs.getString("KEY");
				String description = rs.getString("DESCRIPTION");
				// Display names are set on shared FixedHeader objects, so they apply to every user
				// of that header.
				FixedHeader header = FixedHeader.getFixedHeader(key);
				if (header != null) {
					header.setDisplayName(description);
				}
			}			
			
			dataProxy
					.setSQLString("SELECT V.* from OM_ORDER_VIEW V, OM_CARTRIDGE C "
							+ "WHERE V.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS = 'VALID'");
			rs = dataProxy.execute();

			while (rs.next()) {
				long orderViewSeqID = rs.getInt("ORDER_VIEW_SEQ_ID");
				String orderViewDesc = rs.getString("ORDER_VIEW_DESCRIPTION");
				String dataNamespace = rs.getString("DATA_NAMESPACE");
				String stylesheet = rs.getString("STYLESHEET");
				String printStylesheet = rs.getString("PRINT_STYLESHEET");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				String mnem = rs.getString("ORDER_VIEW_MNEMONIC");
				
				BaseViewTemplate viewTemplate = new BaseViewTemplate(orderViewSeqID,
                        orderViewDesc, dataNamespace, stylesheet, printStylesheet, 
                        getMetaDataAccessorForID(cartridgeID, CartridgeDef.class), 
						mnem);
				viewTemplate.setCartridge(getCartridge(cartridgeID));
				viewTemplates.put(new Long(orderViewSeqID), viewTemplate);
			}
			
			dataProxy
			.setSQLString("SELECT V.* from OM_WORKGROUP_ORDER_VIEW V, OM_CARTRIDGE C "
					+ "WHERE V.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS = 'VALID'");
			rs = dataProxy.execute();
			
			while (rs.next()) {
				long workgroupID = rs.getInt("WORKGROUP_ID");
				long typeID = rs.getInt("ORDER_TYPE_ID");
				long sourceID = rs.getInt("ORDER_SOURCE_ID");
				long orderViewSeqID = rs.getInt("ORDER_VIEW_SEQ_ID");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				OrderType oT = getOrderType(typeID);
				OrderSource oS = getOrderSource(sourceID);
				OrderTypeNSource tns = getOrderTypeNSource(oT, oS);
				ViewTemplate vT = getViewTemplate(orderViewSeqID);	
				String wgMnemonic = getWorkgroupManager().getWorkgroup(workgroupID).getMnemonic();
				WorkgroupOrderView wOV = new WorkgroupOrderView(workgroupID, wgMnemonic, oT, oS, vT,
						true, false, false);
				// Keyed by type/source pair, view mnemonic and workgroup mnemonic. A later row
				// with the same three values replaces the earlier one.
				workgroupOrderViews.put(
						new MultiKey(tns, vT.getMnemonic(), wgMnemonic),
						wOV	
						);
			}
			
			dataProxy
				.setSQLString("SELECT V.* from OM_TASK_ORDER_VIEW V, OM_CARTRIDGE C "
					+ "WHERE V.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS = 'VALID'");
			rs = dataProxy.execute();

			while (rs.next()) {
				long taskID = rs.getLong("TASK_ID");
				String taskType = rs.getString("TASK_TYPE");
				long orderType = rs.getLong("ORDER_TYPE_ID");
				long orderSource = rs.getLong("ORDER_SOURCE_ID");
				long viewID = rs.getLong("ORDER_VIEW_SEQ_ID");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				
				Task task = getTask(taskID, taskType);
				OrderTypeNSource order = getOrderTypeNSource(orderType, orderSource);
				ViewTemplate view = getViewTemplate(viewID);
				// Rows pointing at a task, pair or view that was not loaded are skipped rather
				// than failing.
				if(task == null || order == null || view == null) {
					continue;
				}
				task.setView(order, view);
			}
			
			dataProxy
				.setSQLString("SELECT V.* from OM_CREATION_TASK_ORDER_VIEW V, OM_CARTRIDGE C "
					+ "WHERE V.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS = 'VALID'");
			rs = dataProxy.execute();

			while (rs.next()) {
				long taskID = rs.getLong("TASK_ID");
				String taskType = rs.getString("TASK_TYPE");
				long orderType = rs.getLong("ORDER_TYPE_ID");
				long orderSource = rs.getLong("ORDER_SOURCE_ID");
				long viewID = rs.getLong("ORDER_VIEW_SEQ_ID");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				
				// TASK_TYPE must resolve to a CreationTask. Any other task type throws, and the
				// catch then ends the remaining load.
				CreationTask task = (CreationTask)getTask(taskID, taskType);
				OrderTypeNSource order = getOrderTypeNSource(orderType, orderSource);
				ViewTemplate view = getViewTemplate(viewID);
				if(task == null || order == null || view == null) {
					continue;
				}
				task.addView(order, view);
			} 
			
			// Runs on the same open proxy, after task views and before task states.
			loadNotificationDefinitions(dataProxy);
			
			dataProxy
			.setSQLString("SELECT T.* from OM_TASK_STATE T, OM_CARTRIDGE C "
				+ "WHERE T.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS = 'VALID'");
			rs = dataProxy.execute();
			
			while (rs.next()) {
				long taskID = rs.getLong("TASK_ID");
				String taskType = rs.getString("TASK_TYPE");
				long stateID = rs.getLong("STATE_ID");
				long cartridgeID = rs.getInt("CARTRIDGE_ID");
				
				if (!isCartridgeLoaded(cartridgeID)){
					continue;
				}				
				Task task = getTask(taskID, taskType);
				oracle.communications.ordermanagement.model.order.State state = getState(stateID);
				task.addState(state);
				Set<oracle.communications.ordermanagement.model.order.State> statesSet = taskStates.get(task);
				if (statesSet == null){
					// Unlike task statuses, task states are kept in a HashSet, so they have no
					// defined order.
					statesSet = new HashSet<oracle.communications.ordermanagement.model.order.State>();
				}
				statesSet.add(state);
				taskStates.put(task, statesSet);
			}

			loadTaskPluginRegistrations(dataProxy);
		} catch (Exception ex) {
			LOG.error("Error loading metadata", ex);
		} finally {
			// Closing happens whether or not loading succeeded. A close failure is logged and does
			// not hide the load result.
			try {
				if (dataProxy != null) {
					dataProxy.close();
				}
			} catch (ProxyException ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}
		
		// These run after the proxy is closed, and they run even when the load above failed part
		// way.
		loadFallout();
		loadMnemonicPaths();
        loadEventDefs();
    }


    /**
     * Both maps are cleared before reloading, so until the load finishes they hold only part of
     * the registrations. Any failure is rethrown as OMSException, while a failure to close the
     * proxy is only logged.
     */
    public void refreshTaskPluginRegsitrations() throws OMSException {

        DataProxy dataProxy = null;
        try {
            LOG.info("Refreshing plug-ins registration definitions - RUNNING");
            notificationToTaskMap.clear();
            taskAutomatorToNotificationDef.clear();
            dataProxy = new DataProxy();
            loadTaskPluginRegistrations(dataProxy);
            LOG.info("Refreshing plug-ins registration definitions - COMPLETED");
        } catch (Exception ex) {
            throw new OMSException("Error refreshing plug-ins registration definitions", ex);
        } finally {
            try {
                if (dataProxy != null) {
                    dataProxy.close();
                }
            } catch (ProxyException ex) {
                LOG.error("Error closing dataProxy", ex);
            }
        }
    }

	public void refreshNotificationDefinitions() throws OMSException {
    	DataProxy dataProxy = null;
    
        try {
            LOG.info("Refreshing notification definitions - RUNNING");
            notificationsMap.clear();
            dataChangeNotificationsMap.clear();
            dataProxy = new DataProxy();
            loadNotificationDefinitions(dataProxy);
        } catch (Exception ex) {
            throw new OMSException("Error refreshing notification definitions", ex);
        } finally {
            try {
               if(dataProxy != null){
                  dataProxy.close();
               }
            } catch (ProxyException ex) {
                LOG.error("Error closing dataProxy", ex);
            }
        }
        // Event definitions are reloaded only when the notification load did not throw, and only
        // after the proxy is closed.
        eventDefsToOrderTypes.clear();
        loadEventDefs();
        LOG.info("Refreshing notification definitions - COMPLETED");
     }

     private void loadTaskPluginRegistrations(DataProxy dataProxy) throws ProxyException,
            SQLException {
        dataProxy.setSQLString("select N.* from om_task_notification N, OM_CARTRIDGE C WHERE N.CARTRIDGE_ID = C.CARTRIDGE_ID AND C.STATUS = 'VALID'");
        ResultSet rs = dataProxy.execute();

        while (rs.next()) {
            Long notifID = new Long(rs.getLong("NOTIFICATION_ID"));
            long taskID = rs.getLong("TASK_ID");
            String taskType = rs.getString("TASK_TYPE");
            Task task = getTask(taskID, taskType);
            long cartridgeID = rs.getInt("CARTRIDGE_ID");
            // Rows whose cartridge is not loaded are skipped after getTask has already run, so
            // they add nothing to either map.
            if(!isCartridgeLoaded(cartridgeID))
                 continue;
            notificationToTaskMap.put(notifID, task);

            TaskExecutionMode.Type execMode = TaskExecutionMode.Type.valueOfDb(rs.getString("EXECUTION_MODE"));

            NotificationDefinition notificationDef = getNotificationDefinition(notifID.longValue());

            // Mnemonics starting with "om:tn" or "om:on" are mapped to their task but are never
            // entered in the automator lookup.
            if (!notificationDef.getMnemonic().startsWith("om:tn")
                    && !notificationDef.getMnemonic().startsWith("om:on")) {
                // The key is task id, task type (as the metadata knows the task, the one a task
                // event looks up with: a create order task, K in its rows, is of type N there),
                // state id, process status id and execution mode. A later row with the same key
                // replaces the earlier definition, and the warning names both.
                MultiKey<?> key = new MultiKey(new Long(taskID), task.getTypeCodeAsString(), new Long(rs.getLong("STATE_ID")),
                        new Long(rs.getLong("PROCESS_STATUS_ID")), execMode);
                NotificationDefinition previous = taskAutomatorToNotificationDef.put(key, getNotificationDefinition(notifID
                        .longValue()));
                if(previous != null){
					LOG
                      .warn("Multiple automation plugins registered for the same task["
                               + task.getMnemonic() + "] cartridge[" + getCartridge(rs.getLong("CARTRIDGE_ID")) + "] notifications[" + previous.getMnemonic() + ", "
                               + getNotificationDefinition(notifID.longValue()).getMnemonic() + "]");
                }
            }
        }
    }

     private void loadNotificationDefinitions(DataProxy dataProxy) throws ProxyException, SQLException {

    	// Notifications go into a new map that is only published at the end, so the current maps
    	// are not touched while loading.
    	final Map<Long, NotificationDefinition> newNotifications = new ConcurrentHashMap<Long, NotificationDefinition>();
    	final Set<WorkgroupNotify> newWorkgroupNotifies = createSafeHashMap();
    	final Set<UserNotify> newUserNotifies = createSafeHashMap();
    	// Only notifications of VALID cartridges are read. The WHERE on cart.status also drops
    	// rows that have no cartridge, despite the outer join. Customization columns come only
    	// from rows with no owner or the SYSTEM owner.
    	String QUERY_STRING = "SELECT omn.*, oc.mnemonic, oc.namespace, oc.customization_target_type, oc.customization_owner "
			+ "FROM om_notification_def omn "
			+ "LEFT OUTER JOIN om_cartridge cart "
			+ " ON omn.cartridge_id = cart.cartridge_id "
			+ "LEFT OUTER JOIN om_customization oc "
			+ " ON oc.customization_target_id = omn.notification_id "
			+ "WHERE cart.status = 'VALID' " + " AND (oc.customization_owner IS NULL OR oc.customization_owner = 'SYSTEM')";
    	dataProxy.setSQLString(QUERY_STRING);
    	
    	try (ResultSet rs = dataProxy.execute()) {
    		NotificationDefinition nDef;
    		Map<MultiKey<String>, IDEntityMetaDataAccessor<OrderComponentErrorNotificationDefinition>> orderComponentNotificationMap = new HashMap<MultiKey<String>, IDEntityMetaDataAccessor<OrderComponentErrorNotificationDefinition>>();;
    		while (rs.next()) {
    			long id = rs.getInt("NOTIFICATION_ID");
    			String mnem = rs.getString("NOTIFICATION_MNEMONIC");
    			String desc = rs.getString("NOTIFICATION_DESCRIPTION");
    			long ruleID = rs.getInt("RULE_ID");
    			long priority = rs.getInt("PRIORITY");
    			String interval = rs.getString("INTERVAL");
    			String author = rs.getString("AUTHOR");
    			Date lastStart = rs.getDate("LAST_START");
    			Date lastFinish = rs.getDate("LAST_FINISH");
    			Date nStart = rs.getDate("NEXT_START");
    			String stat = rs.getString("STATUS");
    			String loopText = rs.getString("LOOP_TEXT");
    			String loopSource = rs.getString("LOOP_SOURCE");
    			String type = rs.getString("TYPE");
    			long cartridgeID = rs.getInt("CARTRIDGE_ID");
    			long wkgpViewId = rs.getLong("ORDER_VIEW_SEQ_ID");
    			IDEntityMetaDataAccessor<CartridgeDef> cartridgeDefAccessor = getMetaDataAccessorForID(cartridgeID, CartridgeDef.class);
    			// wasNull() reports on the last column read, which must stay ORDER_VIEW_SEQ_ID, so
    			// no other rs getter may come between that read and this check. A NULL view id
    			// becomes -1.
    			if (rs.wasNull()) {
    				wkgpViewId = -1;
    			}
    			// Only the exact value "Y" enables e-mail; NULL or any other value means false.
    			boolean email = "Y".equals(rs.getString("E_MAIL")) ? true : false;
    			// Order component error rows take their spec name and namespace from the
    			// customization columns and are also indexed by that pair. A repeated pair keeps
    			// the last accessor.
    			if (type.equals("ORCH_COMP_ERROR")) {
    				String orderComponentSpecName = rs.getString("MNEMONIC");
    				String orderComponentSpecNamespace = rs.getString("NAMESPACE");
    				MultiKey<String> componentSpecKey = new MultiKey<String>(orderComponentSpecName, orderComponentSpecNamespace);
    				OrderComponentErrorNotificationDefinition orderComponentErrorNotificationDef = new OrderComponentErrorNotificationDefinition(id, mnem, desc, cartridgeDefAccessor, orderComponentSpecName, orderComponentSpecNamespace);
    				((Map) newNotifications).put(new Long(id), orderComponentErrorNotificationDef);
    				orderComponentNotificationMap.put(componentSpecKey, getMetaDataAccessorForID(id, OrderComponentErrorNotificationDefinition.class));
    			} else {
    				nDef = new NotificationDefinition(id, mnem, desc, ruleID, priority, interval, author, lastStart, lastFinish, nStart, stat, loopText,
    						loopSource, type, cartridgeDefAccessor, wkgpViewId, email);
    				newNotifications.put(new Long(id), nDef);
    			}
    		}
    		//do the static setting of the orderComponentNotificationMap in OrderComponentErrorManager
    		OrderComponentErrorManager.setStaticOrderComponentNotificationMap(orderComponentNotificationMap);
    		//do the static setting of the OrchestrationPlanAccessor in OrderComponentErrorManager
    		OrderComponentErrorManager.setStaticOrchestrationPlanAccessor(new OrchestrationPlanAccessor() {

    			@Override
    			public OrchestrationPlan getEnrichedOrchestrationPlan(Long orderId) {
    				try {
    					OrchestrationManager opeManager = AppServerOrchestrationPlanManagerFactory
    					.getInstance(true, orderId.longValue());
    					return opeManager.getOrchestrationPlan();
    				} catch (OrchestrationExecutionException orchestrationError) {
    					if (LOG.isErrorEnabled()) {
    						LOG.error(
    								"Caught OrchestrationExecutionException while loading execution orchestration plan for order Id "
    								+ orderId, orchestrationError);
    					}
    					// Callers get null, not an exception, when the plan cannot be loaded.
    					return null;
    				}
    			}
    		});
    	}

    	//load order jeopardy notification definitions
    	OrderJeopardyDefinitionModelFactory ojProvider = getOrderJeopardyDefinitionModelFactory();
    	((OrderJeopardyDefinitionModelFactoryImpl)ojProvider).refreshOrderJeopardyDefinitions(newNotifications, newWorkgroupNotifies, newUserNotifies, Collections.unmodifiableMap(cartridgesByNamespace), this);

    	Map<Long, DataChangeNotificationDef> newDataChangeNotifications = new HashMap<Long, DataChangeNotificationDef>();

    	{ // open resultset scope
    		String query = "SELECT * from OM_DATA_NOTIFICATION_DEF";
    		dataProxy.setSQLString(query);
    		try (ResultSet rs1 = dataProxy.execute()) {
    			while (rs1.next()) {

    				Long notifID = new Long(rs1.getInt("NOTIFICATION_ID"));
    				long orderNodeId = rs1.getLong("ORDER_NODE_ID");
    				String orderNodeType = rs1.getString("ORDER_NODE_TYPE");
    				Long orderTypeId = rs1.getLong("ORDER_TYPE_ID");
    				Long orderSourceId = rs1.getLong("ORDER_SOURCE_ID");

    				NotificationDefinition nDef = newNotifications.get(notifID);
    				// When no definition was loaded for the id, -2 is passed as the cartridge id.
    				long cartridgeId = (nDef != null) ? nDef.getCartridgeID() : -2;

    				OrderTemplateNode otNode = getOrderTemplates().findMasterOrderTemplateNode(orderTypeId.longValue(),
    						orderSourceId.longValue(), orderNodeId, orderNodeType);
    				// Unlike the legacy pass below, an unresolved node in this pass is skipped
    				// without logging.
    				if (otNode == null) {
    					// skip notifications whose order template node cannot be found
    					continue;
    				}
					Set<OrderTemplateNode> otNodes = getOrderTemplateNodesToMonitor(otNode, orderTypeId, orderSourceId, cartridgeId);
					loadDataChangeNotifications(newNotifications, newDataChangeNotifications, notifID, orderTypeId, orderSourceId, otNodes);
    			}
    		}
    	}

    	NotificationProvider notificationProvider = getLegacyNotificationProvider();
    	Map<MultiKey<?>, NotificationType> notificationMap = notificationProvider.getEntities();
    	// Only legacy OrderDataChangeNotificationType entries that have an order entry are bound
    	// to order data. Other notification types are ignored.
    	for (NotificationType notification : notificationMap.values()) {
    		if (notification instanceof OrderDataChangeNotificationType) {
    			OrderDataChangeNotificationType dcNotification = (OrderDataChangeNotificationType) notification;
    			Long notifID = new Long(dcNotification.getId().longValue());
    			// only notifications with an order entry are bound to order data
    			if (dcNotification.getOrderEntry() != null) {
    				String orderTypeMnemonic = dcNotification.getOrderEntry().getOrderType();
    				String orderSourceMnemonic = dcNotification.getOrderEntry().getOrderSource();

    				NotificationDefinition nDef = newNotifications.get(notifID);
    				long cartridgeId = (nDef != null) ? nDef.getCartridgeID() : -2;

    				OrderTypeNSource orderTypeNSource = getOrderTypeNSource(orderTypeMnemonic, orderSourceMnemonic, cartridgeId);
    				if (orderTypeNSource==null) {
    					LOG.error("Error loading data change notification[" + dcNotification.getName() + "] cartridge[" + getCartridge(cartridgeId) +"] - cannot find order reference");
    					continue;
    				}
    				long orderTypeId = orderTypeNSource.getOrderType().getID();
    				long orderSourceId = orderTypeNSource.getOrderSource().getID();

    				// Each path is resolved on its own, so one unresolved path is logged and
    				// skipped without dropping the others.
    				for (String path : dcNotification.getOrderEntry().getOrderDataArray()) {
    					MnemonicPath mnemonicPath = MnemonicPath.buildFromString(path);
    					OrderTemplateNode otNode = getOrderTemplates().findMasterOrderTemplateNode(orderTypeId, orderSourceId, mnemonicPath, orderTypeNSource.getCartridgeId());
    					if (otNode==null) {
    						LOG.error("Error loading data change notification[" + dcNotification.getName() + "] cartridge[" + getCartridge(cartridgeId) + "] - cannot find order template node[" + mnemonicPath + "]");
    						continue;
    					}
    					Set<OrderTemplateNode> otNodes = getOrderTemplateNodesToMonitor(otNode, orderTypeId, orderSourceId, cartridgeId);
    					loadDataChangeNotifications(newNotifications, newDataChangeNotifications, notifID, orderTypeId, orderSourceId, otNodes);
    				}
    			}
    		}
    	}

    	// This runs after both data-change passes so the hierarchy sees the final set of
    	// DataChangeNotificationDef entries.
    	fillNotificationHierarchy(newNotifications, newDataChangeNotifications);

    	if (LOG.isDebugEnabled()) {
    		for (Long notifID : newDataChangeNotifications.keySet()) {
    			DataChangeNotificationDef dataChangeNotification = newDataChangeNotifications.get(notifID);
    			for (OrderTemplateNode otNode : dataChangeNotification.getNodes()) {
    				LOG.debug("Notification " + notifID + " is monitoring " + otNode.getMnemonicPath());
    				if (getMasterOrderTemplate().isReferenceNode(otNode)) {
    					LOG.debug("   - correspond to " + getMasterOrderTemplate().getReferencedNode(otNode).getMnemonicPath());
    				}
    			}
    		}

    	}

    	// The new maps are published only here, after every pass and the hierarchy fill have
    	// completed on the local copies.
    	notificationsMap = newNotifications;
    	dataChangeNotificationsMap = newDataChangeNotifications;

    	// The workgroup and user sets are replaced only if both loads succeed. On failure the
    	// notification maps above are already switched, but these fields keep their previous sets.
    	try {
    		LoadWorkgroupNotifiesProxy.loadWorkgroupNotifies(newWorkgroupNotifies);
    		LoadUserNotifiesProxy.loadUserNotifies(newUserNotifies);
    		workgroupNotifies = newWorkgroupNotifies;
    		userNotifies = newUserNotifies;
    	} catch (Exception ex) {
    		throw new ProxyException("Fail to load Notify Roles due to ", ex);
    	}
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.model.MetaData#getOrderTypeNSource(java.lang.String, java.lang.String, long)
     */
    @Override
	public OrderTypeNSource getOrderTypeNSource(String orderTypeMnemonic, String orderSourceMnemonic, long cartridgeId){
    	OrderTypeNSource orderTypeNSource = null;
    	OrderType orderType = getOrderType(orderTypeMnemonic, cartridgeId);
        OrderSource orderSource = getOrderSource(orderSourceMnemonic, cartridgeId);
        
		if (orderType !=null && orderSource != null)
			orderTypeNSource = getOrderTypeNSource(orderType, orderSource);
		return orderTypeNSource;
    }

    /**
     * The first call for an id wraps its NotificationDefinition in a DataChangeNotificationDef and
     * replaces it in newNotifications. Later calls for the same id, from either the table pass or
     * the legacy pass, only add nodes, so the order type and source of the first call are the ones
     * kept. Nothing is recorded when the id has no loaded definition.
     */
    private void loadDataChangeNotifications(Map<Long, NotificationDefinition> newNotifications,
            Map<Long, DataChangeNotificationDef> newDataChangeNotifications, Long notificationId, Long orderTypeId, Long orderSourceId, Set<OrderTemplateNode> otNodes) {
        if(newDataChangeNotifications.containsKey(notificationId)){
            DataChangeNotificationDef dcnDef = newDataChangeNotifications.get(notificationId);
            for (OrderTemplateNode tempNode : otNodes) {
                dcnDef.addNode(tempNode);
                tempNode.addDataChangeNotification(dcnDef);
            }
        } else {
            NotificationDefinition nDef = newNotifications.get(notificationId);
            if(nDef != null){
                DataChangeNotificationDef dcnDef = new DataChangeNotificationDef(nDef, orderSourceId, orderTypeId, otNodes);
                newNotifications.put(notificationId, dcnDef);
                newDataChangeNotifications.put(notificationId, dcnDef);
                for (OrderTemplateNode tempNode : otNodes) {
                    tempNode.addDataChangeNotification(dcnDef);
                }
            }
        }
    }


    
    /**
     * Load the XML metadata entities, apply the operational overrides
     * and register them with the XmlObjectMetaData facility.
     * Models that need validation are queued for it.
     */
    private void loadXMLMetadata(Map<String, XmlEntityProvider> metadataEntityTypeProviders)
    {        
        try 
        {        
            // ListOrderedMap keeps entity types in the order of XML_ENTITIES.
            Map<String, List<XmlObject>> xmlData = new ListOrderedMap<String, List<XmlObject>>();
            
            XmlOptions parseOptions = new XmlOptions();                         
            // External entities in the models are resolved through the bootstrap resolver on the
            // file system manager.
            parseOptions.setEntityResolver(getBootstrapUriResolver(getFileSystemManager()));
            
            for (String entityTypeName : XML_ENTITIES)
            {
                List<XmlObject> entities = new ArrayList<XmlObject>();            
            
                LoadXmlEntityTypeProxy dataProxy = null; 
                ResultSet rs = null;
                
                try
                {
                    dataProxy = new LoadXmlEntityTypeProxy(entityTypeName);
                    rs = dataProxy.execute();
                    
                    while (rs.next())
                    {
                        long cartridgeId = rs.getLong("CARTRIDGE_ID");
                        
                        long entityId = rs.getLong("ID");
                        String entityName = rs.getString("NAME");
                        
                        // Rows of unloaded cartridges are skipped before their CLOB is read or
                        // parsed.
                        if (!isCartridgeLoaded(cartridgeId))
                            continue;
                        
                        //Force reader to buffer the content.
                        Reader clobReader = new BufferedReader(
                                        rs.getClob("MODEL").getCharacterStream());
                        
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug("Loading XML Metadata Entity [cartridgeId:" + cartridgeId 
                                                                 + ", entityId:" + entityId 
                                                                 + ", entityName:" + entityName + "]");
                        }
                        
                        XmlObject xmlObject = null;
                        try
                        {
                            xmlObject = XmlObject.Factory.parse(clobReader, parseOptions);
                        }
                        finally
                        {
                            // The reader is closed even when parsing fails, which then skips the
                            // rest of the row.
                            IOUtils.closeQuietly(clobReader);
                        }
                        
                        // Properties are keyed by the namespace of the document's first child,
                        // e.g. namespace "urn:a" gives keys like "urn:a:ID" and
                        // "urn:a:CARTRIDGE_ID", so readers must build keys from the same
                        // namespace.
                        String ns = xmlObject.getDomNode().getFirstChild().getNamespaceURI();                        
                        xmlObject.documentProperties().put(ns + ":ID", new Long(entityId));
                        xmlObject.documentProperties().put(ns + ":CARTRIDGE_NAME", getCartridge(cartridgeId).getMnemonic());
                        xmlObject.documentProperties().put(ns + ":CARTRIDGE_VERSION", getCartridge(cartridgeId).getVersion());
                        xmlObject.documentProperties().put(ns + ":IS_DEFAULT_VERSION", getCartridge(cartridgeId).isDefaultVersion());
                        xmlObject.documentProperties().put(ns + ":CARTRIDGE_DEF", getCartridge(cartridgeId));
                        xmlObject.documentProperties().put(ns + ":CARTRIDGE_ID", new Long(cartridgeId));                        
                        
                        entities.add(xmlObject);
                        
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug(xmlObject.toString());
                        }
                    }
                }
                catch (Exception ex)
                {
                    // The exception goes out unchanged, after the finally block has closed the
                    // result set and proxy.
                    throw ex;
                }
                finally
                {
                    try
                    {
                        if (rs != null)
                        {    
                            rs.close();
                        }
                        
                        if (dataProxy != null)
                        {    
                            dataProxy.close();
                        }
                    }
                    catch (ProxyException ex)
                    {
                        // Only a ProxyException from closing is logged here. Other exceptions from
                        // closing propagate.
                        LOG.error("Error closing dataProxy", ex);
                    }
                }
                
                // Only these four types are queued for validation at this point.
                if (StringUtils.equals(entityTypeName, "orchestrationModel") 
                 || StringUtils.equals(entityTypeName, "orderJeopardy")
                 || StringUtils.equals(entityTypeName, "orderJeopardyByOperational")
                 || StringUtils.equals(entityTypeName, "orderJeopardyAssociationDefinition"))
                {
                    // This must run before the list is wrapped below, and it reads the same parsed
                    // documents that are stored for the entity type.
                    addModelMetadata(entities, entityTypeName);    
                }
                                
                xmlData.put(entityTypeName, Collections.unmodifiableList(entities));                
            }
            
            //Load operational overrides
            loadOperationalOverrides(operationalOverrideFileURLs , xmlData);
            
            // Overrides are applied while the map can still be changed. After this point the map
            // and each list in it are read-only.
            xmlData = Collections.unmodifiableMap(xmlData);
                                    
            XmlObjectMetaData xmlObjects = XmlObjectMetaData.instance();
            xmlObjects.setXmlObjectMap(xmlData, metadataEntityTypeProviders);
        }
        catch (Exception ex)
        {            
            // Errors are logged and not rethrown. A failure before setXmlObjectMap leaves
            // XmlObjectMetaData without this load's data.
            LOG.error("Error loading xml metadata", ex);
        }        
    }    
    
    /**
     * MT only serves the unchecked casts. Each entry's validator and collection were built
     * together in addModelMetadata, so the casts match that pairing.
     */
    private <MT extends EntityType> void validateModelMetadata()
    {        
        try
        {        
            //Validate models that have been added for validation.  
            for (Map.Entry<ModelValidator<? extends EntityType>, Collection<? extends EntityType>> map : validatorToModelsMap.entrySet())
            {
                @SuppressWarnings("unchecked")
                ModelValidator<MT> validator = (ModelValidator<MT>)map.getKey();
                
                @SuppressWarnings("unchecked")
                Collection<MT> models = (Collection<MT>)map.getValue();
                
                try 
                {
                    validator.validate(models);                    
                    // Faults are flushed after each validator, and the finally clears them, so one
                    // validator's faults are never logged with the next one's.
                    EventManagementFactory.getInstance().flushToLog();                    
                } 
                catch (Exception e) 
                {
                    if (LOG.isErrorEnabled())
                    {
                        LOG.error("Exception Validating MetaData " + e);
                    }
                } 
                finally
                {
                    try 
                    {    
                        //Clear the list of faults per model.
                        EventManagementFactory.getInstance().clear();
                    }
                    catch (Exception e1) 
                    {
                        LOG.error("Exception Clearing MetaData faults " + e1);
                    } 
                }
            }            
        }
        finally
        {
            //No need to keep the models around now that all have been validated
            validatorToModelsMap.clear();
        }
    }
    
    /**
     * Pulls the typed model out of each parsed document and queues the models under a new
     * validator chosen by entityTypeName. A later call for the same validator key replaces the
     * earlier collection.
     */
    private void addModelMetadata(Collection<XmlObject> metadataModels, String entityTypeName)
    {
        Collection<EntityType> models = new ArrayList<EntityType>();         
        ModelValidator<? extends EntityType> validator = null;
        
        if (StringUtils.equals(entityTypeName, "orchestrationModel"))
        {
            validator = new OrchestrationModelValidator();
            
            for (XmlObject obj : metadataModels)
            {
                OrchestrationModelDocument doc = (OrchestrationModelDocument)obj;
                models.add(doc.getOrchestrationModel());
            }                                    
        }
        else if (StringUtils.equals(entityTypeName, "orderJeopardy"))
        {
            validator = new OrderJeopardyValidator();
            
            for (XmlObject obj : metadataModels)
            {
                OrderJeopardyDocument doc = (OrderJeopardyDocument)obj;
                models.add(doc.getOrderJeopardy());
            }                                    
        }
        else if (StringUtils.equals(entityTypeName, "orderJeopardyByOperational"))
        {
            validator = new OrderJeopardyByOperationalValidator();
            
            for (XmlObject obj : metadataModels)
            {
                OrderJeopardyByOperationalDocument doc = (OrderJeopardyByOperationalDocument)obj;
                models.add(doc.getOrderJeopardyByOperational());
            }                                    
        }
        else if (StringUtils.equals(entityTypeName, "operational_orderJeopardy"))
        {
            validator = new OperationalOrderJeopardyValidator();
            
            for (XmlObject obj : metadataModels)
            {
                OperationalOrderJeopardyType oper = (OperationalOrderJeopardyType)obj;
                models.add(oper);
            }                                    
        }
        else if (StringUtils.equals(entityTypeName, "orderJeopardyAssociationDefinition"))
        {
            validator = new OrderJeopardyAssociationDefinitionValidator();
                        
            for (XmlObject obj : metadataModels)
            {
                ExtendedOrderDefinitionDocument doc = (ExtendedOrderDefinitionDocument)obj;
                models.add(doc.getExtendedOrderDefinition());
            }                                    
        }
        else if (StringUtils.equals(entityTypeName, "operational_orderJeopardyAssociationDefinition"))
        {
            validator = new OrderJeopardyAssociationDefinitionValidator();
            
            //Merge the operational overrides with the models already queued for this validator.
            Collection<? extends EntityType> existingModels = validatorToModelsMap.get(validator);
            if (existingModels != null)
            {
                // Models already queued go in first, so the collection holds the base models
                // followed by the overrides.
                models.addAll(existingModels);
            }
            
            for (XmlObject obj : metadataModels)
            {
                OrderJeopardyAssociationDefinitionType def = (OrderJeopardyAssociationDefinitionType)obj;
                models.add(def);
            }                                    
        }
        
        validatorToModelsMap.put(validator, models);
    }    
    
    /**
     * Load fallout definitions and register them with the tasks in
     * which run the fallouts.
     */
    private void loadFallout()
    {
        DataProxy dataProxy = null;
    
        //Registered fallout definitions:
        falloutMap = new HashMap<MultiKey<?>, Fallout>();
        falloutMapByID = new HashMap<Long, Fallout>();
        
        try
        {
            dataProxy = new DataProxy();
            
            //Query for nodes in MOT and ViewNodes:
            dataProxy.setSQLString("SELECT F.ID, F.MNEMONIC, F.CARTRIDGE_ID, FN.NODE_ID, FN.NODE_TYPE, I.DESCRIPTION " +
                                   "FROM OM_FALLOUT F, OM_FALLOUT_NODE FN, OM_I18N_DESCRIPTION I, OM_CARTRIDGE C " +
                                   "WHERE F.ID = FN.FALLOUT_ID AND F.CARTRIDGE_ID = FN.CARTRIDGE_ID " +
                                   "AND C.CARTRIDGE_ID = FN.CARTRIDGE_ID AND C.STATUS ='VALID' " +
                                   "AND I.ENTITY_TYPE = 'fallout' AND I.ENTITY_ID = F.ID");
            
            try (ResultSet rs = dataProxy.execute())
            {
                while (rs.next())
                {
                    String mnemonic = rs.getString("MNEMONIC");
                    long cartridgeId = rs.getLong("CARTRIDGE_ID");
                        
                    //Don't load/initialize fallout of cartridges that are not loaded
                    if (!isCartridgeLoaded(cartridgeId))
                        continue;
                    
                    // The key is (mnemonic, cartridge ID boxed as Long), in that order. MultiKey
                    // compares its elements with equals, so every lookup, including getFallout,
                    // must box the ID as Long too; an Integer 7 would not match Long 7.
                    MultiKey<?> falloutKey = new MultiKey<Object>(mnemonic, new Long(cartridgeId));
                    Fallout falloutDef = falloutMap.get(falloutKey);
                    
                    // The query yields one row per fallout node, so the first row for a key
                    // creates the definition and takes its ID and description. Later rows for the
                    // same key only add nodes, e.g. three rows for (M, 5) give one Fallout with
                    // three nodes.
                    if (falloutDef == null)
                    {                   
                        long id = rs.getLong("ID");
                        String description = rs.getString("DESCRIPTION");
                                            
                        falloutDef = new Fallout(id, mnemonic, description, getMetaDataAccessorForID(cartridgeId, CartridgeDef.class));
                            
                        falloutMap.put(falloutKey, falloutDef);
                        falloutMapByID.put(new Long(id), falloutDef);
                    }
                    
                    long nodeID = rs.getLong("NODE_ID");
                    String nodeType = rs.getString("NODE_TYPE");
                    
                    MasterOrderTemplateNode motNode = 
                                    MasterOrderTemplate.getInstance().findMasterOrderTemplateNode(nodeID, nodeType);
                    
                    falloutDef.addMOTNode(motNode);
                }
                // The summary table is built only when info logging is on and some fallout was
                // loaded.
                if(LOG.isInfoEnabled() && MapUtils.isNotEmpty(falloutMap)){
                TextTableSupport tbl = new TextTableSupport(false, new String[] {"Fallout Mnemonic","Cartridge ID","Fallout Description", "# of registered order nodes"});
                 // Build summary of the fallout definitions loaded from the database
            	for (MultiKey<?> falloutKey : falloutMap.keySet()) {
                    // Index 1 is the cartridge ID because keys are built as (mnemonic,
                    // cartridgeId).
                    Long cartridgeId = ((Long) falloutKey.getKey(1));
                    final Fallout fallout = falloutMap.get(falloutKey);
                    tbl.row(fallout.getMnemonic(),String.valueOf(cartridgeId), fallout.getDescription(), String.valueOf(fallout.getMotNodes().size()));
                }
                            
               StringBuilder sb = new StringBuilder();
               sb.append(SystemUtils.LINE_SEPARATOR);
               sb.append("Summary of the fallout definitions predating Oracle Communications OSM 7.2.4 modeling");
               sb.append(tbl.getText());
               LOG.info(sb);                 
              }
            }
            
            // Fallout definitions from the legacy fallout provider
            
            FalloutProvider falloutProvider = BaseMetaData.this.getLegacyFalloutProvider();  
            
            // This local map holds the legacy provider's entries and hides the field of the same
            // name, so from here on the loaded definitions must be reached as this.falloutMap; the
            // unqualified falloutMap in the summary below means the provider's map.
            Map<MultiKey<?>, FalloutType> falloutMap = falloutProvider.getEntities();
            for(final FalloutType fallout: falloutMap.values()){
            // for each fallout definition find its owner cartridge
            	String mnemonic = fallout.getName();
                long cartridgeId = falloutProvider.getCartridgeId(fallout);
            	MultiKey<?> falloutKey = new MultiKey<Object>(mnemonic, new Long(cartridgeId));
            	Fallout f = this.falloutMap.get(falloutKey);
             // check if the fallout definition is already present in the map of fallout definitions loaded above.  If it is present use its list of nodes
            	String description = null;
            	// A provider entry with the same mnemonic and cartridge as a database definition
            	// reuses that definition, so the database nodes stay and the provider's nodes are
            	// appended. Only new keys get a new Fallout, registered in both maps.
            	if(f == null){
            	// if not create
            		long id = falloutProvider.getEntityId(fallout);
            		// A null or empty description array leaves the description null, and only the
            		// first element is used.
            		if (ArrayUtils.isNotEmpty(fallout.getDescriptionArray()))
            			description = fallout.getDescriptionArray(0).getStringValue();
            	                                                                                                                                                                                          
            		f = new Fallout(id, mnemonic, description, getMetaDataAccessorForID(cartridgeId, CartridgeDef.class));
            		this.falloutMap.put(falloutKey, f);
            		falloutMapByID.put(new Long(id), f);
            	}
            // add all node for this fallout definition
            	String[] nodes = fallout.getErrorNodeArray();
            	
            	for(final String nodePath : nodes){
            		MnemonicPath mnemonicPath = MnemonicPath.buildFromString(nodePath);
            		MasterOrderTemplateNode motNode = MasterOrderTemplate.getInstance().findMasterOrderTemplateNode(mnemonicPath, cartridgeId);
            		// An error path that resolves to no template node is logged and skipped, and
            		// the fallout stays registered even if none of its paths resolve.
            		if(motNode == null){
                		// fail to resolved error path
            			LOG.error("Error resolving fallout path for cartridge["+BaseMetaData.this.getCartridge(cartridgeId)+"] - cannot find master order template node for the path["+mnemonicPath+"]");
            		} else {
            			f.addMOTNode(motNode);

            		}           		
            	}           
           
            }
            // This lists only the provider's entries. It is logged at error level if any of them
            // has no registered definition.
            if (LOG.isInfoEnabled() && MapUtils.isNotEmpty(falloutMap)){
            	boolean hadErrors = false;
            	TextTableSupport tbl = new TextTableSupport(false, new String[] {"Fallout Mnemonic","Cartridge ID","# of registered order nodes"});
            	for(final FalloutType fallout : falloutMap.values()){
                    String mnemonic = fallout.getName();
                    long cartridgeId = falloutProvider.getCartridgeId(fallout);
                    MultiKey<?> falloutKey = new MultiKey<Object>(mnemonic, new Long(cartridgeId));
                    Fallout f = this.falloutMap.get(falloutKey);
                    if (f != null)
                    	tbl.row(mnemonic, String.valueOf(cartridgeId), String.valueOf(f.getMotNodes().size()));
                    else {
                    	tbl.row(mnemonic, String.valueOf(cartridgeId), "Pre-OSM-7.2.4 Fallout definition is missing");
                    	hadErrors = true;
                    }
            	}
            	StringBuilder sb = new StringBuilder();
                sb.append(SystemUtils.LINE_SEPARATOR);
                sb.append("Summary of the fallout definitions after application of Oracle Communications OSM 7.2.4 modeling (changes shown only)");
                sb.append(tbl.getText());
            	if(hadErrors) {
            		LOG.error(sb);
            	} else {
            		LOG.info(sb);
            	}
             }

            //Assign the fallout definitions to tasks, directly and through fallout groups:
            dataProxy.setSQLString("SELECT F.MNEMONIC, F.CARTRIDGE_ID, " +
                                   "TF.TASK_ID, TF.TASK_TYPE, " +
                                   "TF.ORDER_TYPE_ID, TF.ORDER_SOURCE_ID " +
                                   "FROM OM_FALLOUT F, OM_TASK_FALLOUT TF, OM_CARTRIDGE C " +
                                   "WHERE F.ID = TF.FALLOUT_ID AND F.CARTRIDGE_ID = TF.CARTRIDGE_ID " +
                                   "AND F.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID' " +
                                   "UNION " +
                                   "SELECT F.MNEMONIC, F.CARTRIDGE_ID, " +
                                   "TFG.TASK_ID, TFG.TASK_TYPE, " +
                                   "TFG.ORDER_TYPE_ID, TFG.ORDER_SOURCE_ID " +
                                   "FROM OM_FALLOUT F, OM_FALLOUT_GROUP FG, OM_FALLOUT_GROUP_MEMBER FGM, " +
                                   "OM_TASK_FALLOUT_GROUP TFG, OM_CARTRIDGE C " +
                                   "WHERE TFG.FALLOUT_GROUP_ID = FG.ID AND TFG.CARTRIDGE_ID = FG.CARTRIDGE_ID " +
                                   "AND FG.ID = FGM.FALLOUT_GROUP_ID AND FG.CARTRIDGE_ID = FGM.CARTRIDGE_ID " +
                                   "AND FGM.FALLOUT_ID = F.ID AND FGM.CARTRIDGE_ID = F.CARTRIDGE_ID " +
                                   "AND F.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID'" );

            // The UNION merges direct task assignments with those made through fallout groups and
            // drops duplicate rows. A fallout assigned to the same task, type and source both ways
            // is added once.
            try (ResultSet rs = dataProxy.execute())
            {
               TextTableSupport badAssignmentsTable = new TextTableSupport(false, new String[] {"Task Mnemonic","Task Cartridge ID","Fallout Mnemonic","Fallout Cartridge ID"});
               boolean hadErrors = false;
              
                while (rs.next())
                {
                    final String mnemonic = rs.getString("MNEMONIC");
                    final long cartridgeId = rs.getLong("CARTRIDGE_ID");
                
                    //Don't load/initialize fallout definitions that refer to cartridges that are not loaded.
                    if (!isCartridgeLoaded(cartridgeId))
                        continue;
                    
                    MultiKey<?> falloutKey = new MultiKey<Object>(mnemonic, new Long(cartridgeId));
                    Fallout falloutDef = this.falloutMap.get(falloutKey);
                        
                    long taskID = rs.getLong("TASK_ID");
                    String taskType = rs.getString("TASK_TYPE");
                    
                    long orderTypeId = rs.getLong("ORDER_TYPE_ID");
                    long orderSourceId = rs.getLong("ORDER_SOURCE_ID");
                
                    OrderTypeNSource typeNSource = getOrderTypeNSource(orderTypeId, orderSourceId);
                                                            
                    Task t = getTask(taskID, taskType);                        
                    // A row naming a fallout that was never registered does not stop the loop. It
                    // is collected into the table and reported as one error after all rows are
                    // read.
                    if(falloutDef != null){
                    	t.addFallout(falloutDef, typeNSource);
                    }
                    else {
                    	hadErrors = true;
                    	badAssignmentsTable.row(t.getMnemonic(), String.valueOf(t.getCartridgeID()), mnemonic, String.valueOf(cartridgeId));
                    }
                }
                if (hadErrors) {
                	StringBuilder sb = new StringBuilder();
                    sb.append(SystemUtils.LINE_SEPARATOR);
                    sb.append("The following assignments of fallouts to tasks FAILED as the referenced fallout definition was missing");
                    sb.append(badAssignmentsTable.getText());
                    LOG.error(sb);
                }
            }
        }
        catch(Exception ex)
        {
            // Any failure ends fallout loading here without rethrowing. Task assignments after the
            // failing step are not made.
            LOG.error("Error loading fallout definitions", ex);
        }
        finally
        {
            dataProxy.closeQuietly();
        }
    }
    
    /**
    * Get Fallout definition by mnemonic and cartridge ID.  
    * @param mnemonic Fallout mnemonic.
    * @param cartridgeId Cartridge ID associated with fallout mnemonic.
    * @return Fallout definition, or null if not found.
    */
    @Override
    public Fallout getFallout(String mnemonic, long cartridgeId)
    {
        // Built the same way as the keys in loadFallout, so a lookup only matches when both
        // mnemonic and cartridge ID are equal.
        MultiKey<?> falloutKey = new MultiKey<Object>(mnemonic, new Long(cartridgeId));
        
        return falloutMap.get(falloutKey);
    }

    /**
     * Get Fallout definition by ID
     * 
     * @param id Fallout id.
     * @return Fallout definition, or null if not found.
     */
    @Override
    public Fallout getFallout(long id)
    {
         // Looks up by fallout ID alone. Definitions from both the database and the legacy
         // provider are indexed here.
         return falloutMapByID.get(new Long(id));
    }
    
    /**
     * Load view rules for the data dictionary, master order template,
     * order templates and view nodes
     */
    private void loadViewRules()
    {
        loadViewRulesForDataDictionary();
        loadViewRulesForMasterOrderTemplate();
        loadViewRulesForOrderTemplate();
        loadViewRulesForViewNodes();
    }


	/**
	 * Checked exception for an expression that cannot be parsed. It keeps the underlying cause.
	 *
	 * Checked exception carrying a message and the underlying cause. The fixed serialVersionUID
	 * keeps its serialized form stable.
	 */
	public static class XPathParseException extends Exception {
		private static final long serialVersionUID = -5941456808276373955L;

		public XPathParseException(String msg, Throwable e) {
			super(msg, e);
		}
	}

	private void loadViewRulesForDataDictionary() {

		DataProxy dataProxy = null;

		try {
			dataProxy = new DataProxy();

			dataProxy.setSQLString("SELECT * from OM_ORDER_VIEW_RULE_DEF_DD where status='ENABLED'");

			ResultSet rs = dataProxy.execute();

			while (rs.next()) {
				// JDBC getLong returns 0 for SQL NULL, so a null id becomes the key 0L here.
				Long viewRuleId = new Long(rs.getLong("VIEW_RULE_ID"));
				Long dataDictionaryId = new Long(rs.getLong("DATA_DICTIONARY_ID"));

				// Rows whose rule type gives no definition are logged and skipped. They add
				// nothing to the map.
				XMLRuleDef ruleDef = createViewRuleDef(viewRuleId, rs);
				if (ruleDef != null) {
					// The map keeps several rules per key. Another rule for the same data
					// dictionary id is added beside the existing ones and does not replace them.
					viewRuleDefsForDataTypes.put(dataDictionaryId, ruleDef);
				} else {
					LOG.warn("Unknown type for view Rule Id [" + viewRuleId
							+ "] table[OM_ORDER_VIEW_RULE_DEF_DD] - ignoring.");
				}
			}

			// The same proxy is reused for the second query. It joins only enabled rules, and the
			// ORDER BY keeps each rule's expressions together and in expression id order.
			dataProxy
					.setSQLString("SELECT r.view_rule_id, r.view_rule_type, r.data_dictionary_id, r.status, r.rule_description, r.rule_comment, r.rule_is_final, r.rule_overrides, e.expression_id, e.expression_type, e.expression_text, e.property1, e.property2, e.property3, e.property4, e.property5, e.property6, D.data_dictionary_mnemonic \"mnemonic\", C.*  from OM_ORDER_VIEW_RULE_EXPR_DEF_DD E, OM_ORDER_VIEW_RULE_DEF_DD R, OM_ORDER_DATA_DICTIONARY D, OM_CARTRIDGE C where D.data_dictionary_id = R.data_dictionary_id and D.cartridge_id = C.cartridge_id and E.VIEW_RULE_ID = R.VIEW_RULE_ID AND R.STATUS = 'ENABLED' ORDER BY E.VIEW_RULE_ID, E.EXPRESSION_ID");
			rs = dataProxy.execute();

			// If one expression fails to parse, the handler reads EXPRESSION_TEXT and
			// DATA_DICTIONARY_ID from the current row of rs. It must therefore get the same result
			// set, still open and on the failing row.
			try {
				addAllExpressionsForViewRuleDef(rs);
			} catch (XPathParseException e) {
				logDataDictExprException(rs, e);
			}
		} catch (Exception ex) {
			LOG.error("Error reading data dictionary view rules", ex);
		} finally {
			// The proxy is closed even when reading failed partway.
			try {
				dataProxy.close();
			} catch (ProxyException ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}
	}

	/**
	 * Logs a parse failure with its cartridge and data dictionary context, looked up by the row's
	 * data dictionary id. If the lookup finds no row, nothing is logged.
	 */
	private void logDataDictExprException(ResultSet rs, Throwable e) {

		LogDataDictExprExProxy proxy = null;
		ResultSet result = null;
		try {
			String expressionText = rs.getString("EXPRESSION_TEXT");
			long ddID = rs.getLong("DATA_DICTIONARY_ID");

			proxy = new LogDataDictExprExProxy(ddID);
			result = proxy.execute();

			if (result.next()) {
				String cartName = result.getString("namespace_description");
				String cartMnem = result.getString("namespace_mnemonic");
				String version = result.getString("version");
				String fieldName = result.getString("business_name");
				String fieldMnem = result.getString("data_dictionary_mnemonic");
				String msg = "Exception loading view rule expression ["
						+ expressionText + "] in cartridge [" + cartName + "("
						+ cartMnem + ")], version [" + version
						+ "], data dictionary element [" + fieldName + "("
						+ fieldMnem + ")]";
				LOG.error(msg, e);
			}
		} catch (Exception ex) {
			// If building the context fails, only the original parse exception is logged, not ex.
			LOG.error(e.getMessage(), e);
		} finally {
			try {
				// The lookup result is closed before its proxy, and each close runs only if that
				// object was created.
				if (result != null)
					result.close();
				if (proxy != null)
					proxy.close();
			} catch (Exception ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}

	}

	private void loadViewRulesForMasterOrderTemplate() {

		DataProxy dataProxy = null;

		try {
			dataProxy = new DataProxy();

			dataProxy
					.setSQLString("SELECT * from OM_ORDER_VIEW_RULE_DEF_OH where status='ENABLED'");

			ResultSet rs = dataProxy.execute();

			while (rs.next()) {
				Long viewRuleId = new Long(rs.getLong("VIEW_RULE_ID"));
				Long orderNodeId = new Long(rs.getLong("ORDER_NODE_ID"));
				String orderNodeType = rs.getString("ORDER_NODE_TYPE");

				XMLRuleDef ruleDef = createViewRuleDef(viewRuleId, rs);
				if (ruleDef != null) {
					// The key is the pair (node id, node type) in that order. Lookups must build a
					// MultiKey with equal values in the same order, or they will not match.
					MultiKey<?> motKey = new MultiKey<Object>(orderNodeId, orderNodeType);
					viewRuleDefsForMasterOrderTemplate.put(motKey, ruleDef);

				} else {
					LOG.error("WARNING! Unknown type for view Rule Id ["
							+ viewRuleId + "] table[OM_ORDER_VIEW_RULE_DEF_OH] - ignoring.");
				}
			}
			dataProxy
					.setSQLString("SELECT e.expression_id, e.view_rule_id, e.expression_type, e.expression_text, e.property1, e.property2, e.property3, e.property4, e.property5, e.property6, r.view_rule_type, r.order_node_id, r.order_node_type, r.status, r.rule_description, r.rule_comment, r.rule_is_final, r.rule_overrides from OM_ORDER_VIEW_RULE_EXPR_DEF_OH E, OM_ORDER_VIEW_RULE_DEF_OH R where E.VIEW_RULE_ID = R.VIEW_RULE_ID AND R.STATUS = 'ENABLED'");
			rs = dataProxy.execute();

			try {
				addAllExpressionsForViewRuleDef(rs);
			} catch (XPathParseException e) {
				logMOTExprException(rs, e);
			}

		} catch (Exception ex) {
			LOG.error("Error reading master order template view rules", ex);
		} finally {
			try {
				dataProxy.close();
			} catch (ProxyException ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}
	}

	private void logMOTExprException(ResultSet rs, Throwable e) {

		LogMOTExprExProxy proxy = null;
		ResultSet result = null;
		try {
			String expressionText = rs.getString("EXPRESSION_TEXT");
			long orderNodeID = rs.getLong("ORDER_NODE_ID");
			String orderNodeType = rs.getString("ORDER_NODE_TYPE");

			proxy = new LogMOTExprExProxy(orderNodeID, orderNodeType);
			result = proxy.execute();

			// Any failure while building the message, including in the template node lookup or its
			// getters, falls to the catch. The catch logs only the original exception.
			if (result.next()) {
				String cartName = result.getString("namespace_description");
				String cartMnem = result.getString("namespace_mnemonic");
				String version = result.getString("version");
				MasterOrderTemplateNode motNode = MasterOrderTemplate
						.getInstance().findMasterOrderTemplateNode(orderNodeID,
								orderNodeType);
				String msg = "Exception loading view rule expression ["
						+ expressionText + "] in cartridge [" + cartName + "("
						+ cartMnem + ")], version [" + version
						+ "], MOT element [" + motNode.getBusinessName() + "("
						+ motNode.getMnemonicPath() + ")]";
				LOG.error(msg, e);
			}
		} catch (Exception ex) {
			LOG.error(e.getMessage(), e);
		} finally {
			try {
				if (result != null)
					result.close();
				if (proxy != null)
					proxy.close();
			} catch (Exception ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}

	}

	private void loadViewRulesForOrderTemplate() {

		DataProxy dataProxy = null;

		try {
			dataProxy = new DataProxy();

			dataProxy.setSQLString(
					"SELECT * from OM_ORDER_VIEW_RULE_DEF_OT where status='ENABLED'");

			ResultSet rs = dataProxy.execute();

			while (rs.next()) {
				Long viewRuleId = new Long(
						rs.getLong("VIEW_RULE_ID"));
				Long orderNodeId = new Long(
						rs.getLong("ORDER_NODE_ID"));
				String orderNodeType = rs
						.getString("ORDER_NODE_TYPE");
				Long orderTypeId = new Long(
						rs.getLong("ORDER_TYPE_ID"));
				Long orderSourceId = new Long(
						rs.getLong("ORDER_SOURCE_ID"));

				XMLRuleDef ruleDef = createViewRuleDef(viewRuleId, rs);
				if (ruleDef != null) {
					// The four-part key order is node id, node type, order type id, order source
					// id. A lookup with a different order or arity will not match.
					MultiKey<?> orderTemplateKey = new MultiKey<Object>(orderNodeId,
							orderNodeType, orderTypeId, orderSourceId);
					viewRuleDefsForOrderTemplate.put(orderTemplateKey, ruleDef);
				} else {
					LOG.warn("Unknown type for view Rule Id [" + viewRuleId
							+ "] table[OM_ORDER_VIEW_RULE_DEF_OT] - ignoring.");
				}
			}
			dataProxy.setSQLString(
					"SELECT e.expression_id, e.view_rule_id, e.expression_type, e.expression_text, e.property1, e.property2, e.property3, e.property4, e.property5, e.property6, r.view_rule_type, r.order_node_id, r.order_node_type, r.order_type_id, r.order_source_id, r.status, r.rule_description, r.rule_comment, r.rule_is_final, r.rule_overrides from OM_ORDER_VIEW_RULE_EXPR_DEF_OT E, OM_ORDER_VIEW_RULE_DEF_OT R where E.VIEW_RULE_ID = R.VIEW_RULE_ID AND R.STATUS = 'ENABLED'");
			rs = dataProxy.execute();

			try {
				addAllExpressionsForViewRuleDef(rs);
			} catch (XPathParseException e) {
				logOTExprException(rs, e);
			}

		} catch (Exception ex) {
			LOG.error("Error reading order template view rules", ex);
		} finally {
			try {
				dataProxy.close();
			} catch (ProxyException ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}
	}

	private void logOTExprException(ResultSet rs, Throwable e) {

		LogOTExprExProxy proxy = null;
		ResultSet result = null;
		try {
			String expressionText = rs.getString("EXPRESSION_TEXT");
			long orderNodeID = rs.getLong("ORDER_NODE_ID");
			String orderNodeType = rs.getString("ORDER_NODE_TYPE");

			proxy = new LogOTExprExProxy(orderNodeID, orderNodeType);
			result = proxy.execute();

			if (result.next()) {
				String cartName = result.getString("namespace_description");
				String cartMnem = result.getString("namespace_mnemonic");
				String version = result.getString("version");
				// Order template failures also report order type and order source, so the message
				// names the exact template.
				String typeName = result.getString("order_type_description");
				String typeMnem = result.getString("order_type_mnemonic");
				String sourceName = result.getString("order_source_description");
				String sourceMnem = result.getString("order_source_mnemonic");
				MasterOrderTemplateNode motNode = MasterOrderTemplate
						.getInstance().findMasterOrderTemplateNode(orderNodeID,
								orderNodeType);
				String msg = "Exception loading view rule expression ["
						+ expressionText + "] in cartridge [" + cartName + "("
						+ cartMnem + ")], version [" + version
						+ "], order type [" + typeName + "(" + typeMnem
						+ ")], source [" + sourceName + "(" + sourceMnem
						+ ")], order template element ["
						+ motNode.getBusinessName() + "("
						+ motNode.getMnemonicPath() + ")]";
				LOG.error(msg, e);
			}
		} catch (Exception ex) {
			LOG.error(e.getMessage(), e);
		} finally {
			try {
				if (result != null)
					result.close();
				if (proxy != null)
					proxy.close();
			} catch (Exception ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}

	}

	private void loadViewRulesForViewNodes() {

		DataProxy dataProxy = null;

		try {
			dataProxy = new DataProxy();

			dataProxy
					.setSQLString("SELECT * from OM_ORDER_VIEW_RULE_DEF_VN where status='ENABLED'");

			ResultSet rs = dataProxy.execute();

			while (rs.next()) {
				Long viewRuleId = new Long(
						rs.getLong("VIEW_RULE_ID"));
				Long orderNodeId = new Long(
						rs.getLong("ORDER_NODE_ID"));
				String orderNodeType = rs
						.getString("ORDER_NODE_TYPE");
				Long orderViewSeqId = new Long(
						rs.getLong("ORDER_VIEW_SEQ_ID"));

				XMLRuleDef ruleDef = createViewRuleDef(viewRuleId, rs);
				if (ruleDef != null) {
					// The three-part key order is node id, node type, view sequence id. The
					// sequence id separates rules on the same node in different views.
					MultiKey<?> viewKey = new MultiKey<Object>(orderNodeId,
							orderNodeType, orderViewSeqId);
					viewRuleDefsForViewNodes.put(viewKey, ruleDef);
				} else {
					LOG.warn("Unknown type for view Rule Id [" + viewRuleId
							+ "] table[OM_ORDER_VIEW_RULE_DEF_VN] - ignoring.");
				}
			}
			dataProxy
					.setSQLString("SELECT e.expression_id, e.view_rule_id, e.expression_type, e.expression_text, e.property1, e.property2, e.property3, e.property4, e.property5, e.property6, r.view_rule_type, r.order_node_id, r.order_node_type, r.order_view_seq_id, r.status, r.rule_description, r.rule_comment, r.rule_is_final, r.rule_overrides from OM_ORDER_VIEW_RULE_EXPR_DEF_VN E, OM_ORDER_VIEW_RULE_DEF_VN R where E.VIEW_RULE_ID = R.VIEW_RULE_ID AND R.STATUS = 'ENABLED'");
			rs = dataProxy.execute();

			try {
				addAllExpressionsForViewRuleDef(rs);
			} catch (XPathParseException e) {
				logViewExprException(rs, e);
			}
		} catch (Exception ex) {
			LOG.error("Error reading view level view rules", ex);
		} finally {
			try {
				dataProxy.close();
			} catch (ProxyException ex) {
				LOG.error("Error closing dataProxy", ex);
			}
		}
	}



  /**
   * Each location is parsed in turn into one shared model. An exception from any location sets the
   * model to null and is logged.
   */
  private void loadCustomMenuActions() {
    String locationParam = getParameter("custommenuaction_model_location", "");
    if (StringUtils.isBlank(locationParam)) {
      customMenuActionModel = null;
      return;
    }
    // StringUtils.split drops empty tokens, so "a;;b;" gives two locations.
    String[] locations = StringUtils.split(locationParam, ";");
    customMenuActionModel = new CustomMenuActionModel();
    for (String location : locations) {
      try {

        StreamSource menuActionSource =
            getModuleUriResolver().resolveAsStreamSource(location);

        InputStream menuActionSourceStream = menuActionSource.getInputStream();
        MenuActionModelDocument menuDoc = null;
        try {
          menuDoc = MenuActionModelDocument.Factory.parse(menuActionSourceStream);
        } finally {
          // The stream is closed even when parsing throws.
          IOUtils.closeQuietly(menuActionSourceStream);
        }
        MenuActionModelDocument.MenuActionModel menuActionModel = menuDoc.getMenuActionModel();

        // Actions are added before menus because each menu item looks up its action by name.
        for (AbstractActionType currentAction : menuActionModel.getActionArray()) {
          CustomMenuActionModel.ActionType actionType;
          JavascriptImplementationType jsImpl;
          if (currentAction instanceof OrderContextActionType) {
            actionType = CustomMenuActionModel.ActionType.ORDERCONTEXT;
            jsImpl = ((OrderContextActionType) currentAction).getImplementation();
          } else if (currentAction instanceof JavascriptActionType) {
            actionType = CustomMenuActionModel.ActionType.JAVASCRIPT;
            jsImpl = ((JavascriptActionType) currentAction).getImplementation();
          } else {
            actionType = CustomMenuActionModel.ActionType.URI;
            jsImpl = null;
          }
          Implementation impl = null;
          if (jsImpl != null) {
            impl = new Implementation(jsImpl.getHref(), jsImpl.getStringValue());
          }
          Action action = new Action(currentAction.getName(), actionType, impl);
          action.setDescriptionArray(currentAction.getDescriptionArray());
          action.setHintArray(currentAction.getHintArray());
          action.setIcon(currentAction.getIcon());
          try {
            if (actionType == CustomMenuActionModel.ActionType.URI) {
              action.setActionUri(new URI(((UriActionType) currentAction).getUri()));
            }
          } catch (URISyntaxException e) {
            action.setActionUri(null);
          }
          customMenuActionModel.addAction(action);
        }
        for (MenuActionModelDocument.MenuActionModel.Menu current : menuActionModel.getMenuArray()) {
          Menu menu =
              new Menu(current.getName(),
                  current.getDescriptionArray());

          for (MenuItemType currentMenuItem : current.getMenuItemArray()) {

            MenuItem menuItem = new MenuItem(currentMenuItem.getName(),
                currentMenuItem.getDescriptionArray());

            menuItem.setAction(
                customMenuActionModel.getAction(currentMenuItem.getAction().getName()));

            // A style containing both ICON and TEXT becomes ICONTEXT. A style containing neither
            // leaves the item's style unset.
            if (currentMenuItem.getDisplayStyle().contains("ICON")) {
              if (currentMenuItem.getDisplayStyle().contains("TEXT")) {
                menuItem.setDisplayStyle(MenuItem.DisplayStyle.ICONTEXT);
              } else {
                menuItem.setDisplayStyle(MenuItem.DisplayStyle.ICON);
              }
            } else if (currentMenuItem.getDisplayStyle().contains("TEXT")) {
              menuItem.setDisplayStyle(MenuItem.DisplayStyle.TEXT);
            }

            // The item is only changed when the attribute is present. Only "true()", "true", "yes"
            // or "y", in any case, enable it, and any other value disables it.
            if (currentMenuItem.isSetEnabled()) {
              String enableValue = currentMenuItem.getEnabled();
              if ("true()".equalsIgnoreCase(enableValue) || "true".equalsIgnoreCase(enableValue)
                  || "yes".equalsIgnoreCase(enableValue) || "y".equalsIgnoreCase(enableValue)) {
                menuItem.setEnabled(true);
              } else {
                menuItem.setEnabled(false);
              }
            }
            menuItem.setHintsArray(currentMenuItem.getHintArray());
            // The same accepted values and defaulting apply to visibility.
            if (currentMenuItem.isSetVisible()) {
              String visibleValue = currentMenuItem.getVisible();
              if ("true()".equalsIgnoreCase(visibleValue) || "true".equalsIgnoreCase(visibleValue)
                  || "yes".equalsIgnoreCase(visibleValue) || "y".equalsIgnoreCase(visibleValue)) {
                menuItem.setVisible(true);
              } else {
                menuItem.setVisible(false);
              }
            }
            menu.addMenuItem(menuItem);

          }

          customMenuActionModel.addMenu(menu);
        }
      } catch (Exception e) {
        customMenuActionModel = null;
        LOG.error(e.getMessage(), e);
      }
    }

  }

  @Override
  public CustomMenuActionModel getCustomMenuActionModel() {
    return customMenuActionModel;
  }
  
  /**
   * This looks up the cartridge, view and field names for the row whose expression failed, so the
   * log says where the expression lives. Only the first lookup row is used, and if there is none
   * nothing is logged.
   */
  private void logViewExprException(final ResultSet rs, final Throwable e) {
    LogViewExprExProxy proxy = null;
    ResultSet result = null;
    try {
      String expressionText = rs.getString("EXPRESSION_TEXT");
      long orderNodeID = rs.getLong("ORDER_NODE_ID");
      String orderNodeType = rs.getString("ORDER_NODE_TYPE");
      long orderViewSeqID = rs.getLong("ORDER_VIEW_SEQ_ID");
      proxy = new LogViewExprExProxy(orderNodeID, orderNodeType, orderViewSeqID);
      result = proxy.execute();
      if (result.next()) {
        String cartName = result.getString("namespace_description");
        String cartMnem = result.getString("namespace_mnemonic");
        String version = result.getString("version");
        String viewName = result.getString("order_view_description");
        String viewMnem = result.getString("order_view_mnemonic");

        String fieldName = result.getString("business_name");
        String fieldMnem = result.getString("data_dictionary_mnemonic");
        String msg =
            "Exception loading view rule expression [" + expressionText + "] in cartridge ["
                + cartName + "(" + cartMnem + ")], version [" + version + "], view [" + viewName
                + "(" + viewMnem + ")], view element [" + fieldName + "(" + fieldMnem + ")]";
        LOG.error(msg, e);
      }
    } catch (Exception ex) {
      // If the lookup itself fails, the original expression exception is logged instead of the
      // lookup error.
      LOG.error(e.getMessage(), e);
    } finally {
      // The result set is closed before the proxy that produced it.
      try {
        if (result != null) {
          result.close();
        }
        if (proxy != null) {
          proxy.close();
        }
      } catch (Exception ex) {
        LOG.error("Error closing dataProxy", ex);
      }
    }
  }

  /**
   * 
   * Returns the rules that apply to the passed view node parameters.
   * 
   * @param dataDictionaryId The data dictionary id for the view node.
   * @param orderNodeId The order node id for the view node.
   * @param orderNodeType The order node type for the view node.
   * @param orderTypeId The order type id for the view node.
   * @param orderSourceId The order source id for the view node.
   * @param orderViewSeqId The order view id for the view node.
   * @return The rules that apply to the passed view node parameters.
   */
  @Override
  public Collection<XMLRuleDef> findRulesDefsForViewNode(long dataDictionaryId, long orderNodeId,
      String orderNodeType, long orderTypeId, long orderSourceId, long orderViewSeqId) {

    // The six parts must stay in this order and stay boxed as Long, because MultiKey equality
    // compares element by element. A key built with an Integer, or with two parts swapped, never
    // hits the cache.
    MultiKey<?> key = new MultiKey(new Object[] {new Long(dataDictionaryId),
        new Long(orderNodeId), orderNodeType, new Long(orderTypeId), new Long(orderSourceId),
        new Long(orderViewSeqId)});
    Collection<XMLRuleDef> result = cachedViewRuleDefsResolvedForViewNode.get(key);
    if (result != null) {
      return result;
    }

    // Add rules for the data type
    Collection<XMLRuleDef> ruleDefs = viewRuleDefsForDataTypes.get(new Long(dataDictionaryId));
    if (ruleDefs != null) {
      // The first non-null set is copied because a MultiValuedMap get returns a view backed by the
      // map, and the addAll calls below would otherwise write into the cached per-type rules.
      result = new ArrayList<XMLRuleDef>(ruleDefs);
    }

    // Add rules for the master order template
    MultiKey<?> motKey = new MultiKey(new Long(orderNodeId), orderNodeType);
    ruleDefs = viewRuleDefsForMasterOrderTemplate.get(motKey);
    if (ruleDefs != null) {
      if (result == null) {
        result = new ArrayList<XMLRuleDef>(ruleDefs);
      } else {
        result.addAll(ruleDefs);
      }
    }

    // Add rules for the order template
    MultiKey<?> orderTemplateKey = new MultiKey(new Long(orderNodeId), orderNodeType,
        new Long(orderTypeId), new Long(orderSourceId));
    ruleDefs = viewRuleDefsForOrderTemplate.get(orderTemplateKey);
    if (ruleDefs != null) {
      if (result == null) {
        result = new ArrayList<XMLRuleDef>(ruleDefs);
      } else {
        result.addAll(ruleDefs);
      }
    }

    // Add rules for the view node
    MultiKey<?> viewKey = new MultiKey(new Long(orderNodeId), orderNodeType, new Long(orderViewSeqId));
    ruleDefs = viewRuleDefsForViewNodes.get(viewKey);
    if (ruleDefs != null) {
      if (result == null) {
        result = new ArrayList<XMLRuleDef>(ruleDefs);
      } else {
        result.addAll(ruleDefs);
      }
    }

    // An empty result is cached too, so a node with no rules is not resolved again on the next
    // call.
    if (result == null) {
      result = Collections.emptyList();
    }

    // The cached collection is handed to every caller, so it is made read-only.
    result = Collections.unmodifiableCollection(result);

    // Cache the result
    cachedViewRuleDefsResolvedForViewNode.put(key, result);

    return result;
  }


    /**
     * Attaches each expression row to a rule def that must already be in viewRuleDefsForAll, which
     * must be non-null. The five generic expression types are checked first and apply to any
     * AbstractViewRuleDef. Only other types are dispatched on the rule def's class. Unknown
     * combinations are ignored without a log.
     */
    private void addAllExpressionsForViewRuleDef(ResultSet rs) throws SQLException, XPathParseException
    {
        while (rs.next()) {
            // getLong returns 0 for SQL NULL, so a missing id becomes 0 rather than null.
            Long expressionId = new Long(rs.getLong("EXPRESSION_ID"));
            Long viewRuleId = new Long(rs.getLong("VIEW_RULE_ID"));
            String expressionType = rs.getString("EXPRESSION_TYPE");
            String expressionText = rs.getString("EXPRESSION_TEXT");
            String property1 = rs.getString("PROPERTY1");
            String property2 = rs.getString("PROPERTY2");
            String property3 = rs.getString("PROPERTY3");
            String property4 = rs.getString("PROPERTY4");
            String property5 = rs.getString("PROPERTY5");
            String property6 = rs.getString("PROPERTY6");
            String viewRuleType = rs.getString("VIEW_RULE_TYPE");
            XMLRuleDef viewRuleDef = viewRuleDefsForAll.get(viewRuleId);

            // Expressions whose rule was not created are skipped, so the rules must be loaded
            // before this runs.
            if (viewRuleDef == null) {
                LOG.warn("View Rule Expression[" + expressionId + "] not linked to view rule[" + viewRuleId
                        + "] - ignoring.");
                continue;
            }

            try {
                if ("expression".equals(expressionType)) {
                    AbstractViewRuleDef ruleDef = (AbstractViewRuleDef) viewRuleDef;
                    ruleDef.addExpression(expressionText);
                }
                else if ("externalInstance".equals(expressionType)) {
                    String instanceName = property1, language = property2, adapter = property3, cacheScopeVal = property4, cacheTimeout = property5, cacheSize = property6;

                    // An empty or missing language falls back to the JVM default locale in lower
                    // case, for example "en_us".
                    if (language == null || language.equals("")) {
                        language = Locale.getDefault().toString().toLowerCase();
                    }
                    AbstractViewRuleDef ruleDef = (AbstractViewRuleDef) viewRuleDef;
                    // A missing name becomes "", so all unnamed rows for one language share a
                    // single instance def.
                    if (instanceName == null) {
                        instanceName = "";
                    }
                    if (adapter != null) {
                        // getOrCreateInstanceDef keys on name and language. An externalInstance
                        // row and its parameter rows therefore meet in the same def whichever
                        // comes first in the result set.
                        BaseExternalInstanceDef externalInstanceDef = (BaseExternalInstanceDef) ruleDef
                                .getOrCreateInstanceDef(instanceName, language, new InstanceType("externalInstance",
                                        InstanceType.TypeSource.DB_SOURCE));
                        try {
                            externalInstanceDef.setAdapterClass(adapter,getModelClassLoader());
                        }
                        catch (ClassNotFoundException x) {
                            LOG.warn("View Rule instance[" + instanceName + "] has invalid adapter class [" + adapter
                                    + "]. This rule will be ignored." + viewRuleDef.toString());
                            ruleDef = null;
                        }
                        if (cacheScopeVal != null) {
                            // Scope mapping: NO_CACHE gives 0, NODE_CACHE_SCOPE gives 300, and
                            // SYSTEM_CACHE_SCOPE gives 500. Any other text is parsed as an
                            // integer, so "500" equals SYSTEM. Unparsable text keeps 300.
                            int cacheScope = 300;
                            if (cacheScopeVal.equalsIgnoreCase("NO_CACHE")) {
                                cacheScope = 0;
                                LOG.warn("View Rule external instance["
                                        + instanceName
                                        + "] has a cache scope value of NONE. This setting is not generally recommended as it may degrade performance. A cache scope of NODE or SYSTEM is prefered.");
                            }
                            else if (cacheScopeVal.equalsIgnoreCase("NODE_CACHE_SCOPE")) {
                                cacheScope = 300;
                            }
                            else if (cacheScopeVal.equalsIgnoreCase("SYSTEM_CACHE_SCOPE")) {
                                cacheScope = 500;
                            }
                            else {
                                try {
                                    cacheScope = new Integer(cacheScopeVal).intValue();
                                }
                                catch (NumberFormatException x) {
                                    LOG.warn("View Rule external instance[" + instanceName + "] has invalid cache scope["
                                            + cacheScopeVal + "] " + viewRuleDef.toString(), x);
                                }
                            }
                            externalInstanceDef.setCacheScope(cacheScope);
                        }
                        if (cacheTimeout != null) {
                            try {
                                // The timeout is parsed as a long and narrowed to int, so only the
                                // low 32 bits survive. For example, "3000000000" becomes
                                // -1294967296.
                                externalInstanceDef.setCacheTimeout(new Long(cacheTimeout).intValue());
                            }
                            catch (NumberFormatException x) {
                                LOG.warn("View Rule instance[" + instanceName + "] has invalid cache timeout["
                                        + cacheTimeout + "] " + viewRuleDef.toString(), x);
                            }
                        }
                        if (cacheSize != null) {
                            try {
                                externalInstanceDef.setCacheMaxSize(new Integer(cacheSize).intValue());
                            }
                            catch (NumberFormatException x) {
                                LOG.warn("View Rule instance[" + instanceName + "] has invalid cache max Size["
                                        + cacheSize + "] " + viewRuleDef.toString(), x);
                            }
                        }
                    }
                    else {
                        LOG.warn("Adapter class is missing for View Rule instance[" + instanceName
                                + "]. This rule will be ignored." + viewRuleDef.toString());
                    }
                }
                else if ("parameter".equals(expressionType)) {
                    AbstractViewRuleDef ruleDef = (AbstractViewRuleDef) viewRuleDef;
                    String instanceName = property1, language = property2, propertyName = property3, parameterExpressionType = property4;

                    if (language == null || language.equals("")) {
                        language = Locale.getDefault().toString().toLowerCase();
                    }
                    if (instanceName == null) {
                        instanceName = "";
                    }
                    // Parameters without an explicit type are treated as "xpathType".
                    if (parameterExpressionType == null) {
                        parameterExpressionType = "xpathType";
                    }
                    BaseExternalInstanceDef externalInstanceDef = (BaseExternalInstanceDef) ruleDef.getOrCreateInstanceDef(
                            instanceName, language, new InstanceType("externalInstance",
                                    InstanceType.TypeSource.DB_SOURCE));
                    externalInstanceDef.addParameter(propertyName, expressionText, parameterExpressionType);
                }
                else if ("inlineInstance".equals(expressionType)) {
                    String instanceName = property1, language = property2;

                    if (language == null || language.equals("")) {
                        language = Locale.getDefault().toString().toLowerCase();
                    }
                    AbstractViewRuleDef ruleDef = (AbstractViewRuleDef) viewRuleDef;
                    if (instanceName == null) {
                        instanceName = "";
                    }
                    BaseInlineInstanceDef inlineInstanceDef = (BaseInlineInstanceDef) ruleDef.getOrCreateInstanceDef(
                            instanceName, language, new InstanceType("inlineInstance", InstanceType.TypeSource.DB_SOURCE));
                    try {
                        // Every exception, including an XPathException, is caught here and only
                        // logged. A bad inline instance therefore leaves the rule enabled, unlike
                        // errors that reach the outer handlers.
                        inlineInstanceDef.setInstanceContent(expressionText);
                    }
                    catch (Exception x) {
                        LOG.warn("View Rule instance[" + instanceName + "] has invalid inline xml instance ["
                                + expressionText + "] " + viewRuleDef.toString());
                    }
                }
                else if ("xqueryInstance".equals(expressionType)) {
                    String instanceName = property1, language = property2;

                    if (language == null || language.equals("")) {
                        language = Locale.getDefault().toString().toLowerCase();
                    }
                    AbstractViewRuleDef ruleDef = (AbstractViewRuleDef) viewRuleDef;
                    if (instanceName == null) {
                        instanceName = "";
                    }
                    BaseXQueryInstanceDef xqueryInstanceDef = (BaseXQueryInstanceDef) ruleDef.getOrCreateInstanceDef(
                            instanceName, language, new InstanceType("xqueryInstance", InstanceType.TypeSource.DB_SOURCE));
                    try {
                        // As with inline instances, a bad XQuery expression is only logged here
                        // and the rule stays enabled.
                        xqueryInstanceDef.setXQueryExpression(expressionText);
                    }
                    catch (Exception x) {
                        LOG.warn("View Rule instance[" + instanceName + "] has invalid inline xquery expression ["
                                + expressionText + "] " + viewRuleDef.toString());
                    }

                }
                else if (viewRuleDef instanceof BaseLookupRuleDef) {
                    BaseLookupRuleDef lookupRuleDef = (BaseLookupRuleDef) viewRuleDef;

                    if (expressionType.equalsIgnoreCase("labelSelector")) {
                        // Without an explicit column name, the selector expression itself names
                        // the column.
                        if (property1 == null) {
                            property1 = expressionText;
                        }
                        String columnName = property1;
                        // Integer.MAX_VALUE stays as the position when property2 is empty or does
                        // not parse.
                        int position = Integer.MAX_VALUE;
                        if (property2 != null && !property2.equals("")) {
                            try {
                                position = Integer.parseInt(property2);
                            }
                            catch (Exception x) {
                                LOG.warn("Invalid position value (property2) for lookup rule[" + viewRuleId + "]", x);
                            }
                        }
                        // Visibility is passed only when property3 is non-empty.
                        // Boolean.parseBoolean makes any text other than "true" (any case) false.
                        if (property3 != null && !property3.equals("")) {
                            lookupRuleDef.addColumn(columnName, expressionText, position, Boolean.parseBoolean(property3));
                        }
                        else {
                            lookupRuleDef.addColumn(columnName, expressionText, position);
                        }
                        // Sort order property4 and sort direction property5
                        int sortOrder = -1;
                        String sortDirection = null;
                        if (property4 != null && !property4.equals("")) {
                            // The sort order in property4 must be numeric when present. A
                            // NumberFormatException here is not caught by the handlers below, so
                            // it leaves the method and stops loading all remaining rows.
                            sortOrder = new Integer(property4).intValue();
                        }
                        if (property5 != null && !property5.equals("")) {
                            sortDirection = property5;
                        }
                        // Only a positive sort order adds a sort column. Zero, a negative value or
                        // an absent value leaves the column unsorted.
                        if (sortOrder > 0) {
                            lookupRuleDef.addSortbyColumn(sortOrder, property1, sortDirection);
                        }
                    }
                    else if (expressionType.equalsIgnoreCase("valueSelector")) {
                        if (property1 == null) {
                            property1 = expressionText;
                        }
                        String columnName = property1;
                        int position = Integer.MAX_VALUE;
                        if (property2 != null && !property2.equals("")) {
                            try {
                                position = Integer.parseInt(property2);
                            }
                            catch (Exception x) {
                                LOG.warn("Invalid position value (property2) for lookup rule[" + viewRuleId + "]", x);
                            }
                        }
                        // The value selector also names the result column, so a later
                        // valueSelector row for the same rule replaces it.
                        lookupRuleDef.setResultColumnName(columnName);
                        lookupRuleDef.addColumn(columnName, expressionText, position);
                        // Displayed and hidden are set as opposites. Any value other than "true"
                        // (any case) hides the column.
                        if (property3 != null) {
                            lookupRuleDef.setIsResultColumnDisplayed(Boolean.valueOf(property3));
                            lookupRuleDef.addColumnHidden(columnName, !Boolean.valueOf(property3));
                        }
                        // Open selection severity in property4
                        if (property4 != null && !property4.equals("")) {
                            try {
                                // VALID maps to 0, WARNING to 500, ERROR to 1000 and CRITICAL to
                                // 1500. Unrecognised text keeps 1000, the same as ERROR.
                                int severity = 1000;
                                if (property4.equalsIgnoreCase("VALID"))
                                    severity = 0;
                                else if (property4.equalsIgnoreCase("WARNING"))
                                    severity = 500;
                                else if (property4.equalsIgnoreCase("ERROR"))
                                    severity = 1000;
                                else if (property4.equalsIgnoreCase("CRITICAL"))
                                    severity = 1500;
                                lookupRuleDef.setOpenSelectionSeverity(severity);
                            }
                            catch (Exception x) {
                                LOG.warn("Invalid openSelectionSeverity value (property4) for lookup rule[" + viewRuleId
                                        + "]", x);
                            }
                        }
                        // Sort order property5 and sort direction property6
                        int sortOrder = -1;
                        String sortDirection = null;
                        if (property5 != null && !property5.equals("")) {
                            // The sort order in property5 must be numeric when present. A bad
                            // value throws out of the method and ends the loop for every remaining
                            // row.
                            sortOrder = new Integer(property5).intValue();
                        }
                        if (property6 != null && !property6.equals("")) {
                            sortDirection = property6;
                        }
                        if (sortOrder > 0) {
                            lookupRuleDef.addSortbyColumn(sortOrder, property1, sortDirection);
                        }
                    }
                    else if (expressionType.equalsIgnoreCase("baseSelector")) {
                        lookupRuleDef.setResultSelector(expressionText);
                    }
                    else if (expressionType.equals("label")) {
                        String columnName = property1;
                        String language = property2;
                        if (language == null || language.equals("")) {
                            language = Locale.getDefault().toString().toLowerCase();
                        }
                        lookupRuleDef.addColumnDescription(language, columnName, expressionText);
                    }
                }
                else if (viewRuleDef instanceof BaseCalculateRuleDef) {
                    BaseCalculateRuleDef calculateRuleDef = (BaseCalculateRuleDef) viewRuleDef;
                    if (expressionType.equalsIgnoreCase("calculation")) {
                        calculateRuleDef.setCalculationExpression(expressionText);
                    }
                }
                else if (viewRuleDef instanceof BaseConstraintRuleDef) {
                    BaseConstraintRuleDef constraintRuleDef = (BaseConstraintRuleDef) viewRuleDef;
                    if (expressionType.equalsIgnoreCase("message")) {
                        String language = property1;
                        if (language == null || language.equals("")) {
                            language = Locale.getDefault().toString().toLowerCase();
                        }

                        constraintRuleDef.addMessage(language, expressionText);
                    }
                }
                else if (viewRuleDef instanceof BaseStyleRuleDef) {
                    BaseStyleRuleDef styleRuleDef = (BaseStyleRuleDef) viewRuleDef;

                    if (expressionType.equalsIgnoreCase("newline")) {
                        styleRuleDef.setNewLineExpression(expressionText);
                    }
                    else if (expressionType.equalsIgnoreCase("placeInNewPage")) {
                        BaseLocationDef location = (BaseLocationDef) styleRuleDef.getLocationDef();
                        // Only "true" in any case places the field on a new page. Null and other
                        // text give false.
                        location.setPlaceInNewPage(Boolean.valueOf(expressionText));
                    }
                    else if (expressionType.equalsIgnoreCase("placeInPage")) {
                        BaseLocationDef location = (BaseLocationDef) styleRuleDef.getLocationDef();
                        location.setPageName(property1);
                    }
                    else if (expressionType.equalsIgnoreCase("pageDef")) {
                        BaseLayoutDef layoutDef = (BaseLayoutDef) styleRuleDef.getLayout();
                        String pageName = property1;
                        layoutDef.addPage(pageName);
                    }
                    else if ("tableDef".equals(expressionType)) {
                        BaseLayoutDef layoutDef = (BaseLayoutDef) styleRuleDef.getLayout();
                        BaseTableDef tableDef = (BaseTableDef) layoutDef.getTable();
                        tableDef.setEnabled(true);
                    }
                    else if ("columnDef".equals(expressionType)) {
                        BaseLayoutDef layoutDef = (BaseLayoutDef) styleRuleDef.getLayout();
                        BaseTableDef tableDef = (BaseTableDef) layoutDef.getTable();
                        String path = expressionText;
                        // A null or non-"true" property1 leaves the column visible.
                        boolean hidden = Boolean.valueOf(property1);
                        tableDef.addColumn(path, hidden);
                    }
                    else if (expressionType.equals("label")) {
                        BaseLayoutDef layoutDef = (BaseLayoutDef) styleRuleDef.getLayout();
                        String pageName = property1;
                        String language = property2;
                        if (language == null || language.equals("")) {
                            language = Locale.getDefault().toString().toLowerCase();
                        }
                        layoutDef.addPageDescription(language,pageName, expressionText);
                    }
                    else if (expressionType.equalsIgnoreCase("secretField")) {
                        styleRuleDef.setSecretFieldExpression(expressionText);
                    }
                }
                else if (viewRuleDef instanceof BaseInformationRuleDef) {
                    BaseInformationRuleDef informationRuleDef = (BaseInformationRuleDef) viewRuleDef;
                    // Information rules take the language from property1, not property2 as the
                    // instance and label rows do. property2 holds the help topic instead.
                    String language = property1;

                    if (language == null || language.equals("")) {
                        language = Locale.getDefault().toString().toLowerCase();
                    }
                    if (expressionType.equalsIgnoreCase("label")) {
                        informationRuleDef.setLabelForLanguage(language, expressionText);
                    }
                    else if (expressionType.equalsIgnoreCase("hint")) {
                        informationRuleDef.setHintForLanguage(language, expressionText);
                    }
                    else if (expressionType.equalsIgnoreCase("help")) {
                        BaseHelpDef helpDef = new BaseHelpDef();
                        helpDef.setHelpTopic(property2);
                        helpDef.setHelpHtml(expressionText);
                        informationRuleDef.setHelpForLanguage(language, helpDef);
                    }
                }
            }
            catch (XPathException x) {
                LOG.error("Error loading view rule: ruleType[" + viewRuleType + "] expressionType[" + expressionType + "] rule["
                        + viewRuleId + "]", x);
                ((AbstractViewRuleDef) viewRuleDef).setEnabled(false);
            }
            catch (JaxenException x)
            {
                LOG.error("Error loading view rule: ruleType[" + viewRuleType + "] expressionType[" + expressionType + "] rule["
                        + viewRuleId + "] expression["+expressionText+"]", x);
                ((AbstractViewRuleDef) viewRuleDef).setEnabled(false);
            }

        }
    }

    /**
     * Reads the rule-level columns of the current row without moving the cursor. The caller must
     * position viewRuleRS first.
     */
    private XMLRuleDef createViewRuleDef(Long viewRuleId, ResultSet viewRuleRS) throws SQLException
    {
        String viewRuleType = viewRuleRS.getString("VIEW_RULE_TYPE");
        String isFinal = viewRuleRS.getString("RULE_IS_FINAL");
        String override = viewRuleRS.getString("RULE_OVERRIDES");
        String property1 = viewRuleRS.getString("PROPERTY1");
        String property2 = viewRuleRS.getString("PROPERTY2");
        String property3 = viewRuleRS.getString("PROPERTY3");
        String property4 = viewRuleRS.getString("PROPERTY4");
        String property5 = viewRuleRS.getString("PROPERTY5");
        String property6 = viewRuleRS.getString("PROPERTY6");
        return createViewRuleDef(viewRuleId, viewRuleType, isFinal, override, property1, property2, property3, property4,
                property5, property6);
    }


	

	/**
	 * Creates a ViewRuleDef and registers it in the set of all ViewRules.
	 *
	 * @param viewRuleId  the view rule id
	 * @param viewRuleType  the view rule type
	 * @param isFinal  "Y" if the rule is final
	 * @param override  "Y" if the rule overrides
	 * @param property1  type specific property 1
	 * @param property2  type specific property 2
	 * @param property3  type specific property 3
	 * @param property4  type specific property 4
	 * @param property5  type specific property 5
	 * @param property6  type specific property 6
	 * @return the rule definition, or null for an unknown type
	 */
	private XMLRuleDef createViewRuleDef(Long viewRuleId, String viewRuleType, String isFinal,
			String override, String property1, String property2, String property3, String property4,
			String property5, String property6) {
		XMLRuleDef ruleDef = null;
		// viewRuleType must not be null, and matching is case-insensitive. An unrecognised type
		// yields null and nothing is registered.
		if (viewRuleType.equalsIgnoreCase("calculate")) {
			ruleDef = new BaseCalculateRuleDef();
		} else if (viewRuleType.equalsIgnoreCase("style")) {
			BaseStyleRuleDef viewRuleDef = new BaseStyleRuleDef();
			// A missing value or "default" gives -1, and "minimal", "compact" and "full" give 0, 1
			// and 2.
			int appearance = -1; 
			if (property1 != null) {
				if (property1.equalsIgnoreCase("minimal")) {
					appearance = 0;
				} else if (property1.equalsIgnoreCase("compact")) {
					appearance = 1;
				} else if (property1.equalsIgnoreCase("full")) {
					appearance = 2;
				} else if (property1.equalsIgnoreCase("default")) {
					appearance = -1;
				} else { // Fall back to a numeric appearance value
					// Any other text must parse as an integer, e.g. "3" gives 3. Non-numeric text
					// throws NumberFormatException out of this method.
					appearance = new Integer(property1);
				}
			}
	        viewRuleDef.setAppearance(appearance);
			viewRuleDef.setValueStyle(property2);
			viewRuleDef.setValueCSSClassName(property3);	        
			viewRuleDef.setLabelStyle(property4);
			viewRuleDef.setLabelCSSClassName(property5);
			ruleDef = viewRuleDef;
		} else if (viewRuleType.equalsIgnoreCase("relevant")) {
			ruleDef = new BaseRelevantRuleDef();
		} else if (viewRuleType.equalsIgnoreCase("lookup")) {
			BaseLookupRuleDef viewRuleDef = new BaseLookupRuleDef();
			ruleDef = viewRuleDef;
		}  else if (viewRuleType.equalsIgnoreCase("constraint")) {
			BaseConstraintRuleDef viewRuleDef = new BaseConstraintRuleDef();
			ruleDef = viewRuleDef;
			if (property1 != null ) {
				try {
					// Text outside the four levels keeps 1000, the same as ERROR and the same as a
					// missing property1.
					int severity = 1000;
					if (property1.equalsIgnoreCase("VALID")) {
						severity = 0;
					} else if (property1.equalsIgnoreCase("WARNING")) {
						severity = 500;
					} else if (property1.equalsIgnoreCase("ERROR")) {
						severity = 1000;
					} else if (property1.equalsIgnoreCase("CRITICAL")) {
						severity = 1500;
					}
					viewRuleDef.setSeverity(severity);
				} catch (NumberFormatException x) {
					LOG.warn("Constraint view Rule has invalid cache scope["+property1+"] "+viewRuleDef.toString(),x);
					viewRuleDef.setSeverity(1000);
				}
			} else {
				viewRuleDef.setSeverity(1000);
			}
		} else if (viewRuleType.equalsIgnoreCase("readonly")) {
			ruleDef = new BaseReadOnlyRuleDef();
		} else if (viewRuleType.equalsIgnoreCase("information")) {
			ruleDef = new BaseInformationRuleDef();
		} else if (viewRuleType.equalsIgnoreCase("event")) {
			BaseEventRuleDef viewRuleDef = new BaseEventRuleDef();
			viewRuleDef.setEvent(property1);
			viewRuleDef.setAction(property2);
			// The flag is left unset when property3 is null. Boolean.valueOf is true only for
			// "true" in any case, so any other text gives false.
			if(property3 != null){
			  viewRuleDef.setAllowMouseScroll(Boolean.valueOf(property3));
			}
			ruleDef = viewRuleDef;
		}
		else if("instancedeclaration".equalsIgnoreCase(viewRuleType)) {
			ruleDef = new BaseInstanceDeclarationRuleDef();
		}
		// The casts require every rule type built above to extend AbstractViewRuleDef. Only "Y",
		// in either case, sets a flag, and null or any other value means false.
		if (ruleDef != null) {
			((AbstractViewRuleDef)ruleDef).setFinal("Y".equalsIgnoreCase(isFinal));
			((AbstractViewRuleDef)ruleDef).setOverride("Y".equalsIgnoreCase(override));
			// A later rule with the same id replaces the earlier one.
			viewRuleDefsForAll.put(viewRuleId, ruleDef);
		}
		return ruleDef;
	}
															

	
	@Override
	public com.brivanex.oms.model.order.Process getProcess(long id) {
		// This returns null when no process has this id.
		return processes.get(new Long(id));
	}


	@Override
	public OrchestrationProcessDefImpl getOrchestrationProcess(long id) {
		return orchestrationProcesses.get(new Long(id));
	}


	@Override
	public Responsibility getResponsibility(long id) {

		return responsibilities.get(new Long(id));

	}


	@Override
	public Set<Responsibility> getResponsibilities() {
		// This returns null until responsibilities are loaded, and otherwise a read-only view of
		// the live set.
		if (responsibilitiesSet == null) {
			return null;
		}
		return Collections.unmodifiableSet(responsibilitiesSet);
	}

	/**
	 * Returns the Responsibilities for the specified Cartridge.
	 * 
	 * @param cartridgeID the Cartridge Id.
	 * @return the Set.
	 */
	@Override
	public Set<Responsibility> getResponsibilities(long cartridgeID) {
		// Responsibilities must be loaded first, since getResponsibilities() returns null before
		// that.
		Iterator<Responsibility> iter = getResponsibilities().iterator();

		Set<Responsibility> subset = new HashSet<Responsibility>();

		while (iter.hasNext()) {
			Responsibility respty = iter.next();
			if (respty.getCartridgeID() == cartridgeID) {
				subset.add(respty);
			}
		}

		return Collections.unmodifiableSet(subset);
	}

	/**
	 * Returns the Responsibilities for the specified Cartridges.
	 * 
	 * @param cartridges the Cartridge List.
	 * @return the Set.
	 */
	@Override
	public Set<Responsibility> getResponsibilities(List<CartridgeDef> cartridges) {
		Set<Responsibility> subset = new HashSet<Responsibility>();

		// A cartridge repeated in the list adds nothing twice, because the results are gathered in
		// a set.
		for (CartridgeDef cart : cartridges) {
			subset.addAll(getResponsibilities(cart.getID()));
		}

		return Collections.unmodifiableSet(subset);
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}


	@Override
	public Date getLastWorkgroupNUserReloadDate() {
		return lastWorkgroupNUserReloadDate;
	}

	@Override
	public OrderViewTemplate getOrderViewTemplate(ViewTemplate viewTemplate, OrderType orderType, OrderSource orderSource) {
	 MultiKey<Long> key = new MultiKey<Long>(new Long(viewTemplate.getID()),new Long(orderType.getID()), new Long(orderSource.getID()));
	 // The cache is static, so templates are shared by every BaseMetaData instance. A miss builds
	 // a template, gives it the order type's cartridge and stores it under the three ids.
	 OrderViewTemplate template = orderViewTemplateCache.get(key);
	 if (null == template) {
		 template = new BaseOrderViewTemplate(viewTemplate, orderType, orderSource);
		 template.setCartridge(orderType.getCartridge());
		 orderViewTemplateCache.put(key, template);
	 }
	 return template;
	}

	@Override
	public OrderViewTemplate getOrderViewTemplate(long viewId, long orderTypeId, long orderSourceId) {
		OrderSource orderSource = getOrderSource(orderSourceId);
		OrderType orderType = getOrderType(orderTypeId);
		// A viewId of 0 means the view template comes from the pairing of order type and order
		// source.
		ViewTemplate viewTemplate = (viewId == 0) 
		    ?  getOrderTypeNSource(orderType, orderSource).getViewTemplate()
		    : getViewTemplate(viewId);
		if (viewTemplate != null) {
			return getOrderViewTemplate(viewTemplate, orderType, orderSource);
		} else {
			return null;
		}
	}

	@Override
	public NotificationDefinition getAutomatorNotificationForTask(Long taskID, String taskType,
			TaskExecutionMode.Type execMode) {
		MultiKey<?> key;
		// Amend executions reuse the notification defined for the plain mode: AMEND_DO looks up
		// DO, and FAILED_AMEND_DO looks up FAILED_DO.
		if (execMode == TaskExecutionMode.Type.AMEND_DO) {
			// The key parts must be in the same order as the map's keys: task id, task type,
			// state, process status, mode. State and status are always the fixed received and
			// no-status values.
			key = new MultiKey<Object>(taskID, taskType, RECEIVED_STATE, NO_PROCESS_STATUS, TaskExecutionMode.Type.DO);
		} else if (execMode == TaskExecutionMode.Type.FAILED_AMEND_DO) {
			key = new MultiKey<Object>(taskID, taskType, RECEIVED_STATE, NO_PROCESS_STATUS, TaskExecutionMode.Type.FAILED_DO);
		} else {
			key = new MultiKey<Object>(taskID, taskType, RECEIVED_STATE, NO_PROCESS_STATUS, execMode);
		}

		return taskAutomatorToNotificationDef.get(key);
	}
	
	private long getResourceDateTime(String propertiesName) {
		// The result stays -1 when no row matches or the query fails. Failures are logged, not
		// thrown. If several rows match, the last one read wins.
		long propertiesDateTime = -1;
		GetResourceDateTimeProxy proxy = null;
		ResultSet rs = null;
		try {
			proxy = new GetResourceDateTimeProxy(propertiesName);
			rs = proxy.execute();
			while (rs.next()) {
				propertiesDateTime = rs.getLong("value");
			}	
		} catch (Exception ex) {
			LOG.error("Error loading resource.properties DateTime", ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				LOG.error("Error closing ResultSet", ex);
			}
			try {
				if (proxy != null) {
					proxy.close();
				}
			} catch (ProxyException ex) {
				LOG.error("Error closing proxy", ex);
			}
		}
		return propertiesDateTime;
	}
	
	static class UpdateDateTimeProxy extends PreparedProxy {
		
		private final String fileName;
		private final String jarFileName;
		private final long propTime;
		
		public UpdateDateTimeProxy(String fileName, String jarFileName, long propTime) {
			this.fileName = fileName;
			this.jarFileName = jarFileName;
			this.propTime = propTime;
		}

		/**
		 * Specifies the paramters.
		 */
		private enum Parameters {
			/**
			 * JDBC parameter indexes start at 1, so this placeholder takes ordinal 0 and each real
			 * constant's ordinal is its parameter index. The enum order decides which value binds
			 * to which "?", not the order of the setter calls.
			 */
			_dummy,
			/**
			 * These ordinals follow the SQL: PROPERTIES=1 is VALUE, JAR_FILE_NAME=2 is
			 * DESCRIPTION, and FILE_NAME=3 is the MNEMONIC in the WHERE clause.
			 */
			PROPERTIES,
			JAR_FILE_NAME,
			FILE_NAME			
		}
		/**
		 * The SQL statement.
		 */
		private static final String SQL = 
			"UPDATE OM_PARAMETER SET VALUE=?, DESCRIPTION=? WHERE MNEMONIC=?";

		@Override
		public void prepareStatement(PreparedStatement statement) throws SQLException {
			statement.setString(Parameters.FILE_NAME.ordinal(), this.fileName);
			statement.setString(Parameters.JAR_FILE_NAME.ordinal(), this.jarFileName);
			statement.setLong(Parameters.PROPERTIES.ordinal(), this.propTime);
		}

		@Override
		protected String formSQL() throws Exception {
				return SQL;
		}
	}
	
	static class GetResourceDateTimeProxy extends PreparedProxy {
		
		private final String propertiesName;
		
		public GetResourceDateTimeProxy(String propertiesName) {
			this.propertiesName = propertiesName;
		}

		/**
		 * Specifies the paramters.
		 */
		private enum Parameters {
			/**
			 * This placeholder holds ordinal 0, so PROPERTIES_NAME binds to parameter 1.
			 */
			_dummy,
			PROPERTIES_NAME			
		}
		/**
		 * The SQL statement.
		 */
		private static final String SQL = 
			"SELECT value from OM_PARAMETER where MNEMONIC = ?";

		@Override
		public void prepareStatement(PreparedStatement statement) throws SQLException {
			statement.setString(Parameters.PROPERTIES_NAME.ordinal(), this.propertiesName);		
		}

		@Override
		protected String formSQL() throws Exception {
				return SQL;
		}
	}
	
	static class InsertDateTimeProxy extends PreparedProxy {
		
		private final String fileName;
		private final String jarFileName;
		private final long propTime;
		
		public InsertDateTimeProxy(String fileName, String jarFileName, long propTime) {
			this.fileName = fileName;
			this.jarFileName = jarFileName;
			this.propTime = propTime;
		}

		/**
		 * Specifies the paramters.
		 */
		private enum Parameters {
			/**
			 * This uses the same offset. The INSERT names no columns, so ordinals 1 to 3 bind in
			 * the table's own column order, and reordering these constants moves the values into
			 * other columns.
			 */
			_dummy,
			FILE_NAME,
			JAR_FILE_NAME,
			PROPERTIES
		}


		/**
		 * The SQL statement.
		 */
		private static final String SQL = 
			"INSERT INTO OM_PARAMETER VALUES(?,?,?)";

		@Override
		public void prepareStatement(PreparedStatement statement) throws SQLException {
			statement.setString(Parameters.FILE_NAME.ordinal(), this.fileName);
			statement.setString(Parameters.JAR_FILE_NAME.ordinal(), this.jarFileName);
			statement.setLong(Parameters.PROPERTIES.ordinal(), this.propTime);
		}

		@Override
		protected String formSQL() throws Exception {
				return SQL;
		}
	}
	
	/**
	 * Failures here are only logged, so the caller cannot tell whether the row was written.
	 */
	private void insertDateTime(String fileName, String jarFileName, long propTime) {
		InsertDateTimeProxy proxy = null;
		ResultSet rs = null;
		try {
			proxy = new InsertDateTimeProxy(fileName, jarFileName, propTime);
			rs = proxy.execute();
		} catch (Exception e) {
			LOG.error("Error inserting resource.properties DateTime", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				LOG.error("Error closing ResultSet", e);
			}
			try {
				if (proxy != null) {
					proxy.close();
				}
			} catch (ProxyException e) {
				LOG.error("Error closing proxy", e);
			}
		}
	}
	
	/**
	 * Failures here are only logged. An UPDATE that matches no MNEMONIC changes nothing and
	 * reports nothing here.
	 */
	private void updateDateTime(String fileName, String jarFileName, long propTime) {
		UpdateDateTimeProxy proxy = null;
		ResultSet rs = null;
		try {
			proxy = new UpdateDateTimeProxy(fileName, jarFileName, propTime);
			rs = proxy.execute();
		} catch (Exception e) {
			LOG.error("Error updating resource.properties DateTime", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				LOG.error("Error closing ResultSet", e);
			}
			try {
				if (proxy != null) {
					proxy.close();
				}
			} catch (ProxyException e) {
				LOG.error("Error closing proxy", e);
			}
		}
	}
	
	
	static class DeleteLocaleProxy extends PreparedProxy {
		
		private final String localeName;
		
		public DeleteLocaleProxy(String localeName) {
			this.localeName = localeName;
		}

		/**
		 * Specifies the paramters.
		 */
		private enum Parameters {
			/**
			 * This placeholder holds ordinal 0, so LOCALE_NAME binds to parameter 1.
			 */
			_dummy,
			LOCALE_NAME			
		}
		/**
		 * The SQL statement.
		 */
		private static final String SQL = 
			"DELETE FROM OM_LOCALIZATION WHERE LANG_CODE=?";

		@Override
		public void prepareStatement(PreparedStatement statement) throws SQLException {
			statement.setString(Parameters.LOCALE_NAME.ordinal(), this.localeName);
		}

		@Override
		protected String formSQL() throws Exception {
				return SQL;
		}
	}

	/**
	 * This removes every localized value for the language code. Errors are only logged.
	 */
	private void deleteLocale(String localeName) {
		DeleteLocaleProxy proxy = null;
		ResultSet rs = null;
		try {
			proxy = new DeleteLocaleProxy(localeName);
			rs = proxy.execute();
		} catch (Exception ex) {
			LOG.error("Error deleting resource.properties["+localeName+"]", ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				LOG.error("Error closing ResultSet", ex);
			}
			try {
				if (proxy != null) {
					proxy.close();
				}
			} catch (ProxyException ex) {
				LOG.error("Error closing proxy", ex);
			}
		}
	}

	static class InsertLocalizedValueProxy extends PreparedProxy {
		
		private final Locale locale;
		private final String resourceKey;
		private final String resourceValue;
		
		public InsertLocalizedValueProxy(Locale locale, String resourceKey, String resourceValue) {
			this.locale = locale;
			this.resourceKey = resourceKey;
			this.resourceValue = resourceValue;
		}

		/**
		 * Specifies the paramters.
		 */
		private enum Parameters {
			/**
			 * This placeholder holds ordinal 0, so LANG_CODE, RESOURCE_KEY and RESOURCE_VALUE bind
			 * to parameters 1 to 3, matching the order of the column list.
			 */
			_dummy,
			LANG_CODE,
			RESOURCE_KEY,
			RESOURCE_VALUE
		}
		/**
		 * The SQL statement.
		 */
		private static final String SQL = 
			"INSERT INTO OM_LOCALIZATION (LANG_CODE,RESOURCE_KEY,RESOURCE_VALUE) VALUES(?,?,?)";

		@Override
		public void prepareStatement(PreparedStatement statement) throws SQLException {
			// Language codes are stored in lower case, e.g. Locale "en_US" becomes "en_us".
			statement.setString(Parameters.LANG_CODE.ordinal(), this.locale.toString().toLowerCase());
			statement.setString(Parameters.RESOURCE_KEY.ordinal(), this.resourceKey);		
			statement.setString(Parameters.RESOURCE_VALUE.ordinal(), this.resourceValue);
		}

		@Override
		protected String formSQL() throws Exception {
				return SQL;
		}
	}


    
    private void loadProperties(final ZipEntry propertiesFile,
            final String jarFileName, String fileName) {
        try {
            if (StringUtils.isBlank(fileName)) {
                return;
            }

            LOG.info("Loading resource properties from: " + fileName);

            // Cuts the extension so the stored key has no suffix, e.g. "resources_fr.properties"
            // becomes "resources_fr". A name without ".proper" makes substring throw, and the
            // outer catch logs it, so nothing is loaded for that entry.
            fileName = fileName.substring(0, fileName.indexOf(".proper"));

            long savedDateTime = getResourceDateTime(fileName);

            // An entry whose time matches the stored one has already been loaded, so it is skipped
            // and the database is not rewritten for an unchanged file.
            if (savedDateTime == propertiesFile.getTime()) {
                return;
            }

            Locale locale;

            // The locale is taken from the text after the first underscore, e.g. "resources_fr"
            // gives new Locale("fr"). A name without an underscore is loaded as "en_us".
            if (fileName.indexOf("_") > -1) {
                locale = new Locale(fileName.substring(fileName.indexOf("_")
                        + 1));
            } else {
                locale = new Locale("en_us");
            }

            // Existing rows for this locale are removed first, so keys dropped from the bundle do
            // not remain in the database.
            deleteLocale(locale.toString());

            // Keys and values come from the "resources/resources" bundle looked up by locale, not
            // from the bytes of this zip entry. The entry only decides which locale is reloaded
            // and when.
            final Enumeration<String> keys = ResourceBundle.getBundle(
                    "resources/resources", locale).getKeys();
            while (keys.hasMoreElements()) {
                final String key = keys.nextElement().toString();
                // Descriptions are cut to at most 254 characters. Shorter values are kept as they
                // are.
                final String desc = StringUtils.left(
                        I18NResources.getResourceBundle("resources/resources",
                                locale).getString(key), 254);

                // The proxy is closed in finally even when execute throws. The exception still
                // ends the loop and reaches the outer catch, so the timestamp below is not written
                // and the next load tries this file again.
                @SuppressWarnings("resource")
                InsertLocalizedValueProxy proxy = null;
                try {
                    proxy = new InsertLocalizedValueProxy(locale, key, desc);
                    proxy.execute();
                } finally {
                    if (proxy != null) {
                        proxy.close();
                    }
                }
            }

            // -1 means no timestamp has been stored for this file yet, so a row is inserted.
            // Otherwise the existing row is updated. The timestamp is written only after every key
            // has been inserted.
            if (savedDateTime == -1) {
                insertDateTime(fileName, jarFileName, propertiesFile.getTime());
            } else {
                updateDateTime(fileName, jarFileName, propertiesFile.getTime());
            }

        } catch (Exception ex) {
            LOG.error("Error updating locale descriptions in database", ex);
        }
    }

    /**
     * Scans every jar entry whose path contains "resources" and whose size is positive. An unknown
     * size (-1) or an empty entry is skipped. Returns false only when the scan itself fails. A
     * single file that fails to load is logged inside loadProperties and still leads to true.
     */
    private boolean loadPropertyFile(final JarFile jarPropertyFile) {
        try {
            final Enumeration<JarEntry> e = jarPropertyFile.entries();
            while (e.hasMoreElements()) {
                final ZipEntry nextZip = e.nextElement();
                String propertiesName = nextZip.getName();
                if (propertiesName.lastIndexOf("resources") > -1) {
                    if (nextZip.getSize() > 0) {
                        // Keeps the name from the last "resources" on, e.g.
                        // "x/resources/resources_de.properties" becomes "resources_de.properties".
                        propertiesName = propertiesName
                                .substring(propertiesName
                                        .lastIndexOf("resources"));
                        loadProperties(nextZip, jarPropertyFile.getName(),
                                propertiesName);
                    }
                }
            }
            return true;

        } catch (Exception x) {
            LOG.error("Error loading properties", x);
            return false;
        }
    }

    @Override
    public Task getTask(final long taskID) {
        // workgroupMgr starts as null and must be assigned before tasks are looked up.
        return workgroupMgr.getTask(taskID);
    }

    private void setupDocumentBuilderFactoryNameProvider() {
        // Initialize DocumentBuilderFactoryNameProvider(s)
        DocumentBuilderFactoryNameProviderFactory
                .setDocumentBuilderFactoryNameProvider(new DocumentBuilderFactoryNameProvider() {
                    /**
                     * @see oracle.communications.ordermanagement.util.xml.
                     *      DocumentBuilderFactoryNameProvider
                     *      #getDocumentBuilderFactoryName()
                     */
                    @Override
                    public String getDocumentBuilderFactoryName() {
                        // Reads the parameter on every call, so the provider always reflects the
                        // current value, while XMLHelper below receives the value present at setup
                        // time.
                        return BaseMetaData.this.getParameter("com.brivanex.oms.util.xml.XMLHelper.DocumentBuilderFactory");
                    }

                });
        XMLHelper.setDocumentBuilderFactoryName(
                getParameter("com.brivanex.oms.util.xml.XMLHelper.DocumentBuilderFactory"));
    }
    

    /**
     * Expands each data change notification that watches group, complex type or complex reference
     * nodes so it also watches every descendant that can change their contents. New nodes are
     * gathered in tempMap and merged only after the scan, so the node sets being iterated are not
     * changed during the loop.
     */
    private void fillNotificationHierarchy(
            final Map<Long, NotificationDefinition> notifications,
            final Map<Long, DataChangeNotificationDef> dataChangeNotifications) {
        Map<Long, DataChangeNotificationDef> tempMap = new HashMap<Long, DataChangeNotificationDef>();
        for (Long notifID : dataChangeNotifications.keySet()) {
            DataChangeNotificationDef dataChangeNotification = dataChangeNotifications
                    .get(notifID);
            for (OrderTemplateNode otNode : dataChangeNotification.getNodes()) {
                if (LOG.isDebugEnabled())
                    LOG.debug("Checking "
                            + otNode.getMnemonicPath().toString() + " for "
                            + notifID);
                // Only container-like nodes are expanded. A notification made up only of simple
                // nodes gets no entry in tempMap and is left unchanged.
                if (otNode.isNodeType(MasterOrderTemplateNode.Type.GROUP)
                        || otNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)
                        || (otNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE) && otNode
                                .isComplexType())) {
                    NotificationDefinition nDef = notifications.get(notifID);
                    Long orderSourceId = dataChangeNotification
                            .getOrderSourceId();
                    Long orderTypeId = dataChangeNotification.getOrderTypeId();
                    DataChangeNotificationDef tempNotification;
                    // Several container nodes in one notification add to the same temporary
                    // definition, so their monitored nodes collect in one place.
                    if (tempMap.containsKey(notifID)) {
                        tempNotification = tempMap.get(notifID);
                    } else {
                        tempNotification = new DataChangeNotificationDef(nDef,
                                orderSourceId, orderTypeId);
                    }
                    // Assume that all notification nodes are from the same cartridge
                    long cartridgeId = tempNotification.getCartridgeID();
                    Set<OrderTemplateNode> descendants = getDescendants(otNode);
                    for (OrderTemplateNode motNode : descendants) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Children: " + motNode.getMnemonic());
                            LOG.debug("  orderTypeId: " + orderTypeId);
                            LOG.debug("  orderSourceId: " + orderSourceId);
                            LOG.debug("  cartridgeId: " + cartridgeId);
                            LOG.debug("  orderNodeId: " + motNode.getNodeID());
                            LOG.debug("  typeCode: " + motNode.getNodeTypeCode());
                        }

                        Set<OrderTemplateNode> monitorNodes = getOrderTemplateNodesToMonitor(
                                motNode, orderTypeId, orderSourceId,
                                cartridgeId);
                        for (OrderTemplateNode monitorNode : monitorNodes) {
                            if (LOG.isDebugEnabled())
                                LOG.debug("Adding node to temporary notification map: "
                                        + monitorNode.getMnemonicPath()
                                        + " : "
                                        + tempNotification.getNodes().size());
                            tempNotification.addNode(monitorNode);
                            if (LOG.isDebugEnabled())
                                LOG.debug("Added node to temporary notification map: "
                                        + monitorNode.getMnemonicPath()
                                        + " : "
                                        + tempNotification.getNodes().size());
                        }
                    }
                    tempMap.put(notifID, tempNotification);
                }
            }
        }
        for (Long notifID : tempMap.keySet()) {
            DataChangeNotificationDef dataChangeNotification = dataChangeNotifications
                    .get(notifID);
            DataChangeNotificationDef tempDataChangeNotification = tempMap
                    .get(notifID);
            if (LOG.isDebugEnabled()) {
                LOG.debug(notifID
                        + " - Existing data change notification has "
                        + dataChangeNotification.getNodes().size());
                LOG.debug(notifID
                        + " - Temporary data change notification has "
                        + tempDataChangeNotification.getNodes().size());
            }
            // Links both ways: the notification gains the node, and the node records the
            // notification, so a change on either side can find the other.
            for (OrderTemplateNode otNode : tempDataChangeNotification
                    .getNodes()) {
                dataChangeNotification.addNode(otNode);
                otNode.addDataChangeNotification(dataChangeNotifications
                        .get(notifID));
                if (LOG.isDebugEnabled()) {
                    LOG.debug(notifID
                            + " - Adding data change notification has "
                            + dataChangeNotifications.get(notifID).getNodes()
                                    .size());
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug(notifID + " - Final data change notification has "
                        + dataChangeNotifications.get(notifID).getNodes().size());
            }
        }
    }

    /**
     * Returns a new HashSet of the node's descendants, or an immutable empty set when getChildren
     * returns null, so callers must not add to the result. Group nodes and reference nodes are
     * included along with what lies below them. For a complex type container, its anchor nodes are
     * included in place of the container itself. Recursion follows references with no visited set,
     * so references must not form a cycle. A reference child is expected to have a non-null
     * referenced node.
     */
    public static Set<OrderTemplateNode> getDescendants(
            final OrderTemplateNode otNode) {
        Set<OrderTemplateNode> emptySet = Collections.emptySet();

        ObjectHolder<Set<OrderTemplateNode>> allDescendants = new ObjectHolder<Set<OrderTemplateNode>>(
                emptySet);
        Collection<OrderTemplateNode> children = otNode
                .getChildren(getOrderTemplatesPrivateStatic());
        if (children != null) {
            Set<OrderTemplateNode> descendants = new HashSet<OrderTemplateNode>();
            for (OrderTemplateNode cotNode : children) {
                if (cotNode.isNodeType(MasterOrderTemplateNode.Type.GROUP)) {
                    if (LOG.isDebugEnabled())
                        LOG.debug("Getting descendants for group: "
                                + cotNode.getMnemonicPath());
                    descendants.addAll(getDescendants(cotNode));
                } else if (cotNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
                    // First get descendants from all the containers in the nodes branch
                    if (cotNode
                            .getReferencedOrderTemplateNode()
                            .isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) {
                        if (LOG.isDebugEnabled())
                            LOG.debug("Getting descendants for reference node: "
                                    + cotNode.getMnemonicPath());
                        // Check for containers
                        if (cotNode.isComplexTypeContainer()) {
                            List<OrderTemplateNode> anchorNodes = cotNode
                                    .getAnchorNodes();
                            for (OrderTemplateNode anchorNode : anchorNodes) {
                                descendants.addAll(getDescendants(anchorNode));
                            }
                        }
                    }
                    // Then get descendants from the referenced node
                    if (LOG.isDebugEnabled())
                        LOG.debug("Getting descendants for referenced node: "
                                + cotNode.getReferencedOrderTemplateNode()
                                        .getMnemonicPath());
                    descendants.addAll(getDescendants(cotNode
                            .getReferencedOrderTemplateNode()));
                } else if (cotNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) {
                    if (cotNode.isComplexTypeContainer()) {
                        List<OrderTemplateNode> anchorNodes = cotNode
                                .getAnchorNodes();
                        for (OrderTemplateNode anchorNode : anchorNodes) {
                            descendants.addAll(getDescendants(anchorNode));
                        }
                    }
                }

                // Runs for every child whatever branch was taken above, and decides which node or
                // nodes stand for the child itself in the result.
                if (cotNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) {
                    if (cotNode.isComplexTypeContainer()) {
                        List<OrderTemplateNode> anchorNodes = cotNode
                                .getAnchorNodes();
                        for (OrderTemplateNode anchorNode : anchorNodes) {
                            if (LOG.isDebugEnabled())
                                LOG.debug("Adding node as descendant: "
                                        + anchorNode.getMnemonicPath());
                            descendants.add(anchorNode);
                        }
                    } else {
                        if (LOG.isDebugEnabled())
                            LOG.debug("Adding node as descendant: "
                                    + cotNode.getMnemonicPath());
                        descendants.add(cotNode);
                    }
                } else {
                    if (LOG.isDebugEnabled())
                        LOG.debug("Adding node as descendant: "
                                + cotNode.getMnemonicPath());
                    descendants.add(cotNode);
                }
            }
            allDescendants.setObject(descendants);
        }
        return allDescendants.getObject();
    }

    /*
     * Gets the OrderTemplateNodes to setup notifications on for the node passed in.
     * Notifications are setup on every node that effects the value or contents of a node when it changes.
     */
    public static Set<OrderTemplateNode>  getOrderTemplateNodesToMonitor(
            final OrderTemplateNode motNode, final long orderTypeId, final long orderSourceId, final long cartridgeId) {
        Set<OrderTemplateNode> monitoredSet = new HashSet<OrderTemplateNode>();
        if (motNode.getReferencedOrderTemplateNode() != null) {
            if (LOG.isDebugEnabled())
                LOG.debug(motNode.getMnemonicPath() + " is reference type.");
            OrderTemplateNode rmotNode = motNode
                    .getReferencedOrderTemplateNode();
            if (rmotNode.isType(DataType.COMPLEX_TYPE)) {
                Collection<OrderTemplateNode> allExtendedNodes = getExtendedNodes(motNode, cartridgeId);
                monitoredSet.addAll(allExtendedNodes);
                if (isReferencePath(motNode)) {
                    // Check for references of references and add them as well
                    OrderTemplateNode referencedNode = getReferencedOrderTemplateNode(motNode);
                    // getReferencedOrderTemplateNode returns its argument when no reference is
                    // found on the path, so the path comparison skips adding the same nodes a
                    // second time.
                    if (referencedNode != null && !motNode.getMnemonicPath().equals(referencedNode.getMnemonicPath())) {
                        Collection<OrderTemplateNode> allReferencedNodes = getExtendedNodes(referencedNode, cartridgeId);
                        monitoredSet.addAll(allReferencedNodes);
                    }
                }
            } else {
                monitoredSet.add(getOrderTemplatesPrivateStatic()
                        .findMasterOrderTemplateNode(orderTypeId, orderSourceId,
                                motNode.getNodeID(),
                                motNode.getNodeTypeCode()));
                monitoredSet.add(getOrderTemplatesPrivateStatic()
                        .findMasterOrderTemplateNode(orderTypeId, orderSourceId,
                                rmotNode.getNodeID(),
                                rmotNode.getNodeTypeCode()));
            }
        } else if (getMasterOrderTemplateStatic().isReferenceNode(
                motNode)) {
            if (LOG.isDebugEnabled())
                LOG.debug(motNode.getMnemonicPath() + " is referencing node.");
            MasterOrderTemplateNode rmotNode = getMasterOrderTemplateStatic()
                    .getReferencedNode(motNode);
            monitoredSet.add(getOrderTemplatesPrivateStatic()
                    .findMasterOrderTemplateNode(orderTypeId, orderSourceId,
                            rmotNode.getNodeID(),
                            rmotNode.getNodeTypeCode()));
        } else {
            if (LOG.isDebugEnabled())
                LOG.debug(motNode.getMnemonicPath() + " is a monitored node.");
            if (motNode.isComplexType()) {
                if (motNode.isComplexTypeContainer()) {
                    monitoredSet.addAll(motNode.getAnchorNodes());
                } else if (motNode.isComplexTypeChildElement()) {
                    Collection<OrderTemplateNode> allExtendedNodes = getExtendedNodes(motNode, cartridgeId);
                    monitoredSet.addAll(allExtendedNodes);
                    if (isReferencePath(motNode)) {
                        // Check for references of references and add them as well
                        OrderTemplateNode referencedNode = getReferencedOrderTemplateNode(motNode);
                        if (referencedNode != null && !motNode.getMnemonicPath().equals(referencedNode.getMnemonicPath())) {
                            Collection<OrderTemplateNode> allReferencedNodes = getExtendedNodes(referencedNode, cartridgeId);
                            monitoredSet.addAll(allReferencedNodes);
                        }
                    }
                } else {
                    // Complex type so add complex type node only
                    Collection<OrderTemplateNode> allExtendedNodes = getExtendedNodes(motNode, cartridgeId);
                    monitoredSet.addAll(allExtendedNodes);
                }
            } else if (motNode.isType(DataType.COMPLEX_TYPE)) {
                // A node in this branch is expected to have a parent. A missing matching child
                // adds nothing.
                OrderTemplateNode parentNode = motNode.getParent();
                OrderTemplateNode cdtNode = parentNode.findChild(
                        motNode.getMnemonic(), motNode.getComplexTypeName(),
                        motNode.getComplexTypeNamespace(), cartridgeId);
                if (cdtNode != null) {
                    Collection<OrderTemplateNode> allExtendedNodes = getExtendedNodes(cdtNode, cartridgeId);
                    monitoredSet.addAll(allExtendedNodes);
                }
            } else {
                monitoredSet.add(motNode);
            }
        }
        return monitoredSet;
    }     
    
    /**
     * Resolves each concrete path of the node's mnemonic path for the cartridge. Paths with no
     * matching master node are dropped, so the result may be empty but is never null.
     */
    private static Collection<OrderTemplateNode> getExtendedNodes(OrderTemplateNode otNode, long cartridgeId) {
        Collection<OrderTemplateNode> extendedNodes = new HashSet<OrderTemplateNode>();
        OrderTemplates ot = getOrderTemplatesPrivateStatic();
        Collection<MnemonicPathDef> concretePaths = otNode.getMnemonicPath().getConcretePaths(cartridgeId);
        for (MnemonicPathDef concretePath : concretePaths) {
            MnemonicPath mnemonicPath = (MnemonicPath) concretePath;
            OrderTemplateNode extendedNode = ot.findMasterOrderTemplateNode(otNode.getOrderType(), otNode.getOrderSource(), mnemonicPath, cartridgeId);
            if (extendedNode != null) {
                extendedNodes.add(extendedNode);
            }
        }
        return extendedNodes;
    }

    /**
     * True if the node or any ancestor below the root matches the check. The walk continues after
     * a match but the result cannot change. It also stops at a null parent when no root is
     * reached.
     */
    private static boolean isReferencePath(OrderTemplateNode otNode) {
        boolean found = false;
        OrderTemplateNode curNode = otNode;
        // Search up the path to see if there are any reference nodes
        while (curNode != null && !curNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
            if (curNode.isType(DataType.REFERENCE) && curNode.getReferencedOrderTemplateNode() != null) {
                found = true;
            }
            curNode = curNode.getParent();
        }
        return found;
    }

    /**
     * Climbs from otNode to the first ancestor-or-self that holds a reference, prepending each
     * relative path on the way. That segment is then rewritten to the referenced node's mnemonic
     * under the referenced node's parent path. For example, with relative paths "b" and "c", where
     * b refers to y under /x, the lookup path is "/x/y/c". Returns otNode itself when no reference
     * is found.
     */
    private static OrderTemplateNode getReferencedOrderTemplateNode(OrderTemplateNode otNode) {
        Validate.notNull(otNode);

        OrderTemplateNode curNode = otNode;
        List<String> paths = new ArrayList<String>();
        boolean found = false;
        while (curNode != null && !found) {
            if(curNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
                // End of the path
                curNode = null;
                continue;
            }
            if (curNode.isType(DataType.REFERENCE) && curNode.getReferencedOrderTemplateNode() != null) {
                OrderTemplateNode rCurNode = curNode.getReferencedOrderTemplateNode();
                // Get the old parent path. If the current node is a complex type container then
                // strip the complex type node from the relative path.
                String refPath;
                if (curNode.isComplexTypeContainer()) {
                    refPath = curNode.getMnemonic();
                } else {
                    refPath = curNode.getRelativePath();
                }
                // replaceFirst reads the mnemonic as a regular expression and replaces only its
                // first match.
                String referencedPath = refPath.replaceFirst(curNode.getMnemonic(), rCurNode.getMnemonic());
                paths.add(0, referencedPath);
                if (rCurNode.getParent() != null) {
                    paths.add(0, rCurNode.getParent().getMnemonicPath().toString());
                }
                found = true;
            } else {
                paths.add(0, curNode.getRelativePath());
                curNode = curNode.getParent();
            }
        }
        if (found) {
            StringBuilder builder = new StringBuilder();
            // Puts a "/" before each segment that does not start with one, unless the previous
            // segment ended with "/". Starting as true makes the result begin with "/".
            boolean addSeparator = true;
            for (String path : paths) {
                if (!path.startsWith("/") && addSeparator) {
                    builder.append("/");
                }
                builder.append(path);
                if (path.endsWith("/")) {
                    addSeparator = false;
                } else {
                    addSeparator = true;
                }
            }
            String referencedPath = builder.toString();
            MnemonicPath referencedMnemonicPath = MnemonicPath.buildFromString(referencedPath);
            return getOrderTemplatesPrivateStatic().findMasterOrderTemplateNode(
                    otNode.getOrderType(), otNode.getOrderSource(), referencedMnemonicPath, otNode.getCartridgeID());
        }
        return otNode;
    }

    @Override
    public OrderComponentSpec getOrderComponentSpec(
            OrderComponentSpecRef orderComponentSpecRef) {
        // Lookup failures are logged without the exception and give null, so callers must handle a
        // null spec.
        try {
            return OrchestrationModelFactory.getOrchestrationPlanModel()
                    .getEntity(orderComponentSpecRef);
        } catch (OrchestrationPlanGeneratorException e) {
            LOG.warn("Error retrieving order component spec: "
                    + orderComponentSpecRef);
            return null;
        }
    }

    @Override
    public OrderItemSpec getOrderItemSpec(OrderItemSpecRef orderItemSpecRef) {
        try {
            return OrchestrationModelFactory.getOrchestrationPlanModel()
                    .getEntity(orderItemSpecRef);
        } catch (OrchestrationPlanGeneratorException e) {
            LOG.warn("Error retrieving order item spec: " + orderItemSpecRef);
            return null;
        }
    }

    @Override
    public OrchestrationSequenceType getOrchestrationSequence(
            EntityReferenceType orchestrationSequenceRef) {
        try {
            // The cast expects the entity found under this name and namespace to be an
            // orchestration sequence.
            return (OrchestrationSequenceType) OrchestrationModelFactory
                    .getOrchestrationPlanModel().getEntity(
                            orchestrationSequenceRef.getName(),
                            orchestrationSequenceRef.getNamespace(),
                            OrchestrationSequenceType.type);
        } catch (OrchestrationPlanGeneratorException e) {
            LOG.warn("Error retrieving orchestration sequence spec: "
                    + orchestrationSequenceRef);
            return null;
        }
    }
   
    @Override
    public DefaultFileSystemManager getFileSystemManager() {
        return fileSystemManager;
    }

    @SuppressWarnings("unused")
    private void setXmlCatalogEntityProvider(
            final XmlCatalogEntityProvider xmlCatalogEntityProvider) {
        this.xmlCatalogEntityProvider = xmlCatalogEntityProvider;
    }

    @SuppressWarnings("unused")
    private XmlCatalogEntityProvider getXmlCatalogEntityProvider() {
        return xmlCatalogEntityProvider;
    }

    @SuppressWarnings("unused")
    private void setModelResourceProvider(
            final ModelResourceEntityProvider modelResourceProvider) {
        this.modelResourceProvider = modelResourceProvider;
    }

    @SuppressWarnings("unused")
    private ModelResourceEntityProvider getModelResourceProvider() {
        return modelResourceProvider;
    }


	/**
	 * Installs the resolver as the system-wide resolver on both CatalogModuleUriResolver and
	 * CatalogUriResolver, so this instance's resolver replaces any earlier one for every caller of
	 * those statics.
	 */
	private void setModuleUriResolver(
			CatalogModuleUriResolver moduleUriResolver) {
		this.moduleUriResolver = moduleUriResolver;
		CatalogModuleUriResolver.setSystemCatalogUriResolver(this.moduleUriResolver);
		CatalogUriResolver.setSystemCatalogUriResolver(this.moduleUriResolver);
	}
	
	/** Get the uri resolver associated with the model file system
	 * @return the uri resolver
	 */
	protected CatalogModuleUriResolver getModuleUriResolver() {
		return moduleUriResolver;
	}
	@Override
	public ClassLoader getModelClassLoader() {
		/* This class loader is cartridge agnostic. To get a cartridge 
		 * specific class loader use {@link #getModelClassLoader(CartridgeDef)}. 
		 * */
		return ModelResourceEntityProvider.getModelClassLoader();
	}
	
	@Override
	public void close() {
		// The warning is logged on Windows only, before any cleanup starts.
		if (SystemUtils.IS_OS_WINDOWS) {
			LOG.warn("Exception messages may be displayed relating to deleting temporary files. These can safely be ignored.");
		}
		// Failures are swallowed one step at a time so that later steps always run. The replicator
		// and the file system manager are closed before the temporary directories are deleted.
		try {
			replicator.close();
		} catch (Exception e) {
		}
		if(getFileSystemManager()!= null) {
			try {
				getFileSystemManager().close();
			} catch (Exception e) {
			}
		}
		FileUtils.deleteQuietly(tempModelRootDir);
		FileUtils.deleteQuietly(tempTmpRootDir);
	}
	
	@Override
	public String getModelFileSystemRootUri() {
		return tempModelRootDir.toURI().toString();
	}
	
	@Override
	public String getModelScheme() {
		return ModelResourceEntityProvider.getModelScheme();
	}	
	
	/**
	 * Creates the map and the per-mnemonic set on first use. A repeated ID for the same mnemonic
	 * collapses into one entry.
	 */
	private void setOrderTypeIdsByMnemonic(String orderTypeMnemonic, long orderTypeID ) {
		if(orderTypeIdsByMnemonic == null) {
			orderTypeIdsByMnemonic = new HashMap<>();		
		}
		if(orderTypeIdsByMnemonic.get(orderTypeMnemonic) == null) {
			orderTypeIdsByMnemonic.put(orderTypeMnemonic,new HashSet<>());
		}
		orderTypeIdsByMnemonic.get(orderTypeMnemonic).add(String.valueOf(orderTypeID));
	}	
	
	@Override
	public Map<String, Set<String>> getOrderTypeIdsByMnemonic() {
		// Returns null until at least one order type has been registered. Otherwise it returns the
		// live map, not a copy.
		if(orderTypeIdsByMnemonic == null) {
			return null;
		}
		return orderTypeIdsByMnemonic;
	}
	

	private void setOrderSourceIdsByMnemonic(String orderSourceMnemonic, long orderSourceID ) {
		if(orderSourceIdsByMnemonic == null) {
			orderSourceIdsByMnemonic = new HashMap<>();		
		}
		if(orderSourceIdsByMnemonic.get(orderSourceMnemonic) == null) {
			orderSourceIdsByMnemonic.put(orderSourceMnemonic,new HashSet<>());
		}
		orderSourceIdsByMnemonic.get(orderSourceMnemonic).add(String.valueOf(orderSourceID));
	}
	
	@Override
	public Map<String, Set<String>> getOrderSourceIdsByMnemonic() {
		// Returns null until at least one order source has been registered. Otherwise it returns
		// the live map.
		if(orderSourceIdsByMnemonic == null) {
			return null;
		}
		return orderSourceIdsByMnemonic;
	}
	
	private void setProcessIdsByMnemonic(String processMnemonic, long processID ) {
		if(processIdsByMnemonic == null) {
			processIdsByMnemonic = new HashMap<>();			
		}
		if(processIdsByMnemonic.get(processMnemonic) == null) {
			processIdsByMnemonic.put(processMnemonic,new HashSet<>());
		}
		
		processIdsByMnemonic.get(processMnemonic).add(String.valueOf(processID));		
	}
	
	@Override
	public Map<String, Set<String>> getProcessIdsByMnemonic() {
			// Returns null until at least one process has been registered. Otherwise it returns
			// the live map.
			if(processIdsByMnemonic == null) {
				return null;
			}
		return processIdsByMnemonic;
		
	}
	
	@Override
	public String getHealthPolicyResults() {
		return healthPolicyResults;
	}

	@Override
	public ClassLoader getModelClassLoader(CartridgeDef cartridge) {
		return getModelResourceProvider().getModelClassLoader(cartridge);
	}
	
	@Override
	public ClassLoader getModelClassLoader(String cartridgeNamespace, String cartridgeVersion) {
		return getModelResourceProvider().getModelClassLoader(cartridgeNamespace, cartridgeVersion);
	}

	/** Get the functions of the specified order type and source for the specified view template
	 * 
	 * @param orderTypeNSource the order type and source
	 * @param orderViewTemplate the order view template
	 * @return the collection of functional operations as view nodes
	 */
	@Override
	public Collection<ViewNode> getFunctionsViewNodes(OrderTypeNSource orderTypeNSource,
			OrderViewTemplate orderViewTemplate) {
		// Returns an empty list when the template has no /ControlData/Functions node.
		ViewNode functionsViewNode = getControlDataFunctionsViewNode(
				orderTypeNSource, orderViewTemplate);
		if (functionsViewNode != null) {
			return functionsViewNode.getChildren();
		}
		return Collections.emptyList();
	}

	private ViewNode getControlDataFunctionsViewNode(OrderTypeNSource orderTypeNSource, OrderViewTemplate orderViewTemplate) {
		ViewNode rootViewNode = orderViewTemplate.getRootViewNode();
		// The path is resolved from the template root. The result is null when the template does
		// not define it.
		return rootViewNode.findDescendant(MnemonicPath.buildFromString("/ControlData/Functions"));
	}
	
	

	@Override
	public Collection<Long> getExternalFulfillmentStateNodeIds(OrderTypeNSource orderTypeNSource) {
		// Results are cached per order type and source, so the template walk runs only until an
		// entry is stored. When the functions node is absent, no entry is stored and the final
		// lookup returns null.
		if (!externalFulfillmentNodeIds.containsKey(orderTypeNSource)) {
			Set<Long> emptyNodeIdList = Collections.emptySet();
			Set<Long> nodeIds =  new HashSet<Long>();
			try {
				ViewTemplate viewTemplate = orderTypeNSource.getViewTemplate();
				OrderViewTemplate orderViewTemplate = getOrderViewTemplate(viewTemplate, orderTypeNSource.getOrderType(), orderTypeNSource.getOrderSource());
				orderViewTemplate.getRootViewNode();
				ViewNode functionsViewNode = getControlDataFunctionsViewNode(
						orderTypeNSource, orderViewTemplate);
				if (functionsViewNode != null) {
					String orderMnemonic = orderTypeNSource.getOrderType().getMnemonic();
					String cartridgeNamespace = orderTypeNSource.getOrderType().getCartridge().getMnemonic();
					String cartridgeVersion = orderTypeNSource.getOrderType().getCartridge().getVersion();
					EntityReferenceType orderType = EntityReferenceType.Factory.newInstance();					
					orderType.setName(orderMnemonic);
					// For cartridge mnemonic "Demo" version "1.0", the namespace is
					// "urn:oracle:communications:ordermanagement:Demo:1.0".
					orderType.setNamespace("urn:oracle:communications:ordermanagement:" + cartridgeNamespace + ":" + cartridgeVersion);
					String pathType = AppServerFulfillmentStateProvider.getInstance().getExternalFulfillmentStateLocationType(orderType);
					String externalPath = AppServerFulfillmentStateProvider.getInstance().getExternalFulfillmentStateLocation(orderType);
					
					// ABSOLUTE_PATH is matched case-insensitively, and any other type is handled
					// as relative. A null type throws here and ends in the catch block.
					if (pathType.equalsIgnoreCase("ABSOLUTE_PATH")) {
						// An absolute path is looked up once against the whole template, so it
						// yields at most one node ID.
						ViewNode externalFullfillmentNode = orderViewTemplate.findDescendant(MnemonicPath.buildFromString(externalPath));
						if (externalFullfillmentNode != null) {
							nodeIds.add(externalFullfillmentNode.getNodeID());
						}
						if (nodeIds.isEmpty()) {
							LOG.info("No External Fulfillment State nodes found for OrderType " + orderTypeNSource.getOrderType());
						}
						externalFulfillmentNodeIds.put(orderTypeNSource, nodeIds);
						
					} else {
						// Relative paths are resolved below both orderItem and transformedOrderItem of every function
						StringBuilder relativePath = new StringBuilder("orderItem/");
						relativePath.append(externalPath);
						MnemonicPath externalFulfillmentStateMnemonicPath = MnemonicPath.buildFromString(relativePath.toString());
						for (ViewNode fulfillmentFunctionNode : functionsViewNode.getChildren()) {
							ViewNode externalFullfillmentNode = fulfillmentFunctionNode.findDescendant(externalFulfillmentStateMnemonicPath);
							if (externalFullfillmentNode != null) {
								nodeIds.add(externalFullfillmentNode.getNodeID());
							}				
						}
						StringBuilder transformedOrderItemRelativePath = new StringBuilder("transformedOrderItem/");
						transformedOrderItemRelativePath.append(externalPath);
						MnemonicPath transformedOrderItemExternalFulfillmentStateMnemonicPath = MnemonicPath.buildFromString(transformedOrderItemRelativePath.toString());
						for (ViewNode fulfillmentFunctionNode : functionsViewNode.getChildren()) {
							ViewNode externalFullfillmentNode = fulfillmentFunctionNode.findDescendant(transformedOrderItemExternalFulfillmentStateMnemonicPath);
							if (externalFullfillmentNode != null) {
								nodeIds.add(externalFullfillmentNode.getNodeID());
							}				
						}
						if (nodeIds.isEmpty()) {
							LOG.info("No External Fulfillment State nodes found for OrderType " + orderTypeNSource.getOrderType());
						}
						// The set is wrapped as unmodifiable before caching because callers
						// receive the cached instance.
						externalFulfillmentNodeIds.put(orderTypeNSource, Collections.unmodifiableSet(nodeIds));						
					}	
				} else {
					LOG.debug("OrderType " + orderTypeNSource.getOrderType() +" does not defines " + "/ControlData/Functions");
				}
			} catch (Exception e) {
				// Any failure caches an empty set, so the lookup is not retried for this order
				// type and source.
				LOG.info("Error retrieving External Fulfillment State Nodes for OrderType " + orderTypeNSource.getOrderType(), e);
				externalFulfillmentNodeIds.put(orderTypeNSource, emptyNodeIdList);
				return emptyNodeIdList;
			}
		}
		
		return externalFulfillmentNodeIds.get(orderTypeNSource);
	}
	/** Get the composite cartridge object provider
	 * @return the provider
	 */
	public CompositeCartridgeProvider getCompositeCartridgeProvider() {
		return compositeCartridgeProvider;
	}

	private void setCompositeCartridgeProvider(
			CompositeCartridgeProvider compositeCartridgeProvider) {
		this.compositeCartridgeProvider = compositeCartridgeProvider;
	}
	

	@Override
	public Collection<CartridgeDef> getReferencedCartridges(
			CompositeCartridgeDef compositeCartridgeDef) {
		final List<CartridgeDef> referencedCartridges = new ArrayList<CartridgeDef>();
		final CompositeCartridgeProvider compositeCartridgeProvider = getCompositeCartridgeProvider();
		// A missing provider or a null composite definition yields an empty result.
		if(compositeCartridgeProvider != null && compositeCartridgeDef != null) {
			final List<Long> referencedCartridgeIds = 
				compositeCartridgeProvider.getReferencedCartridges(compositeCartridgeDef.getID());
			// Referenced IDs that no longer resolve to a cartridge are skipped rather than
			// returned as null.
			for (Long cartridgeId : referencedCartridgeIds) {
				CartridgeDef referencedCartridge = getCartridge(cartridgeId.longValue());
				if(referencedCartridge != null) {
					referencedCartridges.add(referencedCartridge);
				}
			}
		}
		
		return Collections.unmodifiableCollection(referencedCartridges);
	}

	private boolean isCompositeCartridge(CartridgeDef cartridge) {
		return (cartridge != null && cartridge instanceof CompositeCartridgeDef);
	}
	@Override
	public boolean isCompositeCartridge(long cartridgeID) {
		CartridgeDef cartridge = getCartridge(cartridgeID);
		return isCompositeCartridge(cartridge);
	}
	
	@Override
	public boolean isCompositeCartridge(String namespace, String version) {
		CartridgeDef cartridge = getCartridge(namespace, version);
		return isCompositeCartridge(cartridge);
	}
	
	@Override
	public Collection<String> getResourceFolderUris() {
		return getModelResourceProvider().getResourceFolderUris();
	}	
	
	@Override
	public Collection<String> getResourceFolderUris(CartridgeDef cartridge) {
		// A null cartridge yields an empty unmodifiable collection instead of a lookup.
		Collection<String> emptyUris = Collections.emptyList();
		return cartridge != null ? Collections.unmodifiableCollection(getModelResourceProvider().getResourceFolderUris(
				cartridge.getMnemonic(), cartridge.getVersion())) : 
					Collections.unmodifiableCollection(emptyUris);
	}
	
	@Override
	public Collection<String> getResourceFolderUris(String namespace,
			String version) {
		// An unknown namespace and version pair yields an empty collection.
		CartridgeDef cartridge = getCartridge(namespace, version);
		Collection<String> emptyUris = Collections.emptyList();
		return cartridge != null ? Collections.unmodifiableCollection(getModelResourceProvider().getResourceFolderUris(
				cartridge)) : Collections.unmodifiableCollection(emptyUris);
	}
	
	@Override
	public Collection<String> getXmlCatalogResourceUris() {
		return getXmlCatalogEntityProvider().getAllXmlCatalogUris();
	}
	
	@Override
	public Collection<String> getXmlCatalogResourceUris(CartridgeDef cartridge) {
		Collection<String> empty = Collections.emptyList();
		// A null cartridge yields an empty unmodifiable collection.
		return cartridge != null ? getXmlCatalogEntityProvider().getAllXmlCatalogUris(cartridge.getID()) : 
			Collections.unmodifiableCollection(empty);
	}
	
	@Override
	public Collection<String> getXmlCatalogResourceUris(String namespace,
			String version) {
		// An unknown namespace and version pair resolves to a null cartridge, which gives an empty
		// result.
		return getXmlCatalogResourceUris(getCartridge(namespace, version));
	}

	@Override
	public Collection<String> getRolePatternsWithGlobalQueryAccess() {
		// The parameter is read on first use and then cached. If the read returns null, it is
		// repeated on the next call. The same pattern applies to every role-pattern getter below.
		if (rolesWithGlobalQueryAccess == null) {
			rolesWithGlobalQueryAccess = getParameterAsCollection("oracle.communications.ordermanagement.security.GlobalQueryRoles",
					";,:");
		}
		return rolesWithGlobalQueryAccess;
	}

	
	@Override
	public Collection<String> getRolePatternsWithUnionOfFiltersAcrossRoles() {
		if (rolesWithUnionOfFiltersAcrossRoles == null) {
			rolesWithUnionOfFiltersAcrossRoles = getParameterAsCollection(
					"oracle.communications.ordermanagement.order.UseUnionOfFiltersAcrossRoles",
					";,:");
		}
		return rolesWithUnionOfFiltersAcrossRoles;
	}

	@Override
	public Collection<String> getRolePatternsWithSummaryTabAccess() {
		if (rolesWithSummaryTabAccess == null) {
			rolesWithSummaryTabAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.summary",
					";,:");
		}
		return rolesWithSummaryTabAccess;
	}

	@Override
	public Collection<String> getRolePatternsWithDataTabAccess() {
		if (rolesWithDataTabAccess == null) {
			rolesWithDataTabAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.data",
					";,:");
		}
		return rolesWithDataTabAccess;
	}

	@Override
	public Collection<String> getRolePatternsWithOrchestrationPlanTabAccess() {
		if (rolesWithOrchPlanTabAccess == null) {
			rolesWithOrchPlanTabAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.orchestration-plan",
					";,:");
		}
		return rolesWithOrchPlanTabAccess;
	}

	@Override
	public Collection<String> getRolePatternsWithDependenciesTabAccess() {
		if (rolesWithDependenciesTabAccess == null) {
			rolesWithDependenciesTabAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.dependencies",
					";,:");
		}
		return rolesWithDependenciesTabAccess;
	}

	@Override
	public Collection<String> getRolePatternsWithAmendmentsTabAccess() {
		if (rolesWithAmendmentsTabAccess == null) {
			rolesWithAmendmentsTabAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.amendments",
					";,:");
		}
		return rolesWithAmendmentsTabAccess;
	}

	@Override
	public Collection<String> getRolePatternsWithActivityTabAccess() {
		if (rolesWithActivityTabAccess == null) {
			rolesWithActivityTabAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.activity",
					";,:");
		}
		return rolesWithActivityTabAccess;
	}

	@Override
	public Collection<String> getRolePatternsWithDataTreeAccess() {
		if (rolesWithDataTreeAccess == null) {
			rolesWithDataTreeAccess = getParameterAsCollection(
					"oracle.communications.ordermanagement.security.access.data-tree",
					";,:");
		}
		return rolesWithDataTreeAccess;
	}
	
	@Override
	public Collection<String> getRolePatternsRequiringWorklistExplicitRefresh() {
		if (rolesRequringExplicitWorklistRefresh == null) {
			rolesRequringExplicitWorklistRefresh = getParameterAsCollection(
					"oracle.communications.ordermanagement.worklist.requires.explicit.refresh",
					";,:");
		}
		return rolesRequringExplicitWorklistRefresh;
	}	

	@Override
	public Collection<String> getRolePatternsAllowingConcurrentQueryRequests() {
		if (rolesAllowingConcurrentQueryRequests == null) {
			rolesAllowingConcurrentQueryRequests = getParameterAsCollection(
					"oracle.communications.ordermanagement.concurrent.queries.allowed",
					";,:");
		}
		return rolesAllowingConcurrentQueryRequests;
	}	

	private void SetComplexTypeEntityProvider (ComplexTypeEntityProvider complexTypeEntityProvider) {
		this.complexTypeEntityProvider = complexTypeEntityProvider;
	}

	private ComplexTypeEntityProvider getComplexTypeEntityProvider () {
		return complexTypeEntityProvider;
	}

	public ComplexTypeManager getComplexTypeManager() {
		return ComplexTypeResolver.getInstance().getComplexTypeManager();
	}
	
	
	public boolean isCartridgeHasOrder(Long cartridgeId) {
		ObjectHolder<Boolean> hasOrder = new ObjectHolder<Boolean>(
				Boolean.FALSE);
		// Answers false until the set of cartridges with an order definition has been populated.
		if (cartridgesHasOrderDef != null) {
			hasOrder.setObject(cartridgesHasOrderDef.contains(cartridgeId));
		}
		return hasOrder.getObject().booleanValue();
	}

	public boolean isAllowAccessToSystemScope(Long cartridgeId) {
		ObjectHolder<Boolean> allowAccess = new ObjectHolder<Boolean>(
				Boolean.FALSE);
		// Answers false until the set of cartridges with full access has been populated.
		if (cartridgesHasFullAccess != null) {
			allowAccess.setObject(cartridgesHasFullAccess.contains(cartridgeId));
		}
		return allowAccess.getObject().booleanValue();
	}
	
	@Override
	public String getMnemonicPath(long pathId) {
		// The long is boxed to match the map key.
		MnemonicPathHolder pathHolder = mnemonicPaths.get(pathId);
		if (pathHolder != null) {
			return pathHolder.getMnemonicPath();
		}
		// An unknown path ID yields an empty string, never null.
		return "";
	}



    /**
     * Returns the id (database id) of the mnemonic path for the given cartridge or one of the
     * cartridges it references, or -1 when the path can not be found.
     */
    @Override
    public long getMnemonicPathId(String mnemonicPath, long cartridgeID) {
        // An example mnemonic path would be:    "[OrderItem]/BilledSupplementalAsset";
        // Examine the cache to see if we have the node information ...
        MultiKey key = new MultiKey(mnemonicPath, new Long(cartridgeID));
        MnemonicPathHolder pathHolder = mnemonicPathsBycartridgIdPath.get(key);
        if (pathHolder != null) {
            return pathHolder.getPathId();
        }

        // On a miss for the exact cartridge, referenced cartridges are searched in the order the
        // provider returns them, and the first one holding the path wins. Misses are never cached,
        // so an unknown path walks the references again on every call.
        for (Long cartridgeId : compositeCartridgeProvider.getReferencedCartridges(cartridgeID)) {
            key = new MultiKey(mnemonicPath, new Long(cartridgeId));
            pathHolder = mnemonicPathsBycartridgIdPath.get(key);
            if (pathHolder != null) {
                // Before returning the found value, we will go ahead and ensure that there's a cache index which maps to it!
                mnemonicPathsBycartridgIdPath.put(new MultiKey(mnemonicPath, new Long(cartridgeID)), pathHolder);
                return pathHolder.getPathId();
            }
        }

        return -1L;
    }

    /**
     * Load mnemonic paths cache for valid cartridges
     *
     */
    private void loadMnemonicPaths() {
        // Only paths with compile = 'N' that belong to a cartridge with status VALID are loaded;
        // rows of other cartridges are never found by getMnemonicPathId.
        String sql = "select a.path_id, a.mnemonic_path,a.cartridge_id from om_mnemonic_path a,om_cartridge b where a.compile = 'N' and a.cartridge_id =b.cartridge_id and b.status='VALID'";
        DataProxy dataProxy = null;
        try {
            dataProxy = new DataProxy();
            dataProxy.setSQLString(sql);
            ResultSet rs = dataProxy.execute();

            while (rs.next()) {
                long pathId = rs.getLong("PATH_ID");
                String mnemonicPath = rs.getString("MNEMONIC_PATH");
                long cartridgeId = rs.getLong("CARTRIDGE_ID");

                MnemonicPathHolder mnemonicPathHolder =
                    new MnemonicPathHolder(mnemonicPath, pathId, cartridgeId);
                // The same holder instance is stored in both caches, one keyed by path and
                // cartridge and one keyed by path id.
                mnemonicPathsBycartridgIdPath.put(new MultiKey(mnemonicPath, new Long(cartridgeId)),
                                                  mnemonicPathHolder);
                mnemonicPaths.put(pathId, mnemonicPathHolder);
            }

        } catch (Exception ex) {
            // Errors are logged and swallowed, so rows read before a failure stay in the caches
            // and the load is left partial.
            LOG.error("Error loading mnemonic paths", ex);
        } finally {
            try {
                dataProxy.close();
            } catch (ProxyException ex) {
                LOG.error("Error closing dataProxy", ex);
            }
        }
    }

    @Override
    public OrderJeopardyDefinitionModelFactory getOrderJeopardyDefinitionModelFactory() {
        // The factory instance is looked up on the first call and reused afterwards.
        if (this.orderJeopardyDefinitionModelFactory == null) {
            OrderJeopardyDefinitionModelFactory ojProvider =
                OrderJeopardyDefinitionModelFactoryImpl.instance();
            this.orderJeopardyDefinitionModelFactory = ojProvider;
        }
        return this.orderJeopardyDefinitionModelFactory;
    }

    /**
     * Returns the id (database id) of the order node based upon the provided user specified ControlDataMnemonic.
     *
     * Returns INVALID_ORDER_NODE_ID when the Order Item Node can not be found
     */
    @Override
    public long getOrderItemNodeId(OrderTypeNSource orderTypeNSource, ControlDataMnemonic mnemonic) {
        // containsKey is checked before get because the cached value is unboxed; only lookups that
        // found a node are ever stored, so a stored value is never null.
        Map<ControlDataMnemonic, Long> orderTypeMnemonics = orderItemNodeIds.get(orderTypeNSource);
        if (orderTypeMnemonics != null && orderTypeMnemonics.containsKey(mnemonic)) {
            return orderTypeMnemonics.get(mnemonic).longValue();
        }

        try {
            OrderViewTemplate orderViewTemplate =
                getOrderViewTemplate(orderTypeNSource.getViewTemplate(),
                                     orderTypeNSource.getOrderType(),
                                     orderTypeNSource.getOrderSource());
            ViewNode rootViewNode = orderViewTemplate.getRootViewNode();
            String mnemonicPath = getMnemonicPath(orderTypeNSource, mnemonic);
            if (StringUtils.isEmpty(mnemonicPath)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Unable to find mnemonic path for mnemonic=[%s] for OrderType=[%s]",
                                            mnemonic, orderTypeNSource.getOrderType()));
                }
                return INVALID_ORDER_NODE_ID;
            }

            ViewNode viewNode =
                rootViewNode.findDescendant(MnemonicPath.buildFromString(mnemonicPath));
            if (viewNode != null) {
                long nodeId = viewNode.getNodeID();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Found mnemonic=[%s (nodeId=[%s])] for OrderType=[%s]",
                                            mnemonic, nodeId, orderTypeNSource.getOrderType()));
                }
                // Let's add it to a map so we don't have to recompute it
                if (orderTypeMnemonics == null) {
                    // The per-order-type map is created only on the first hit for that
                    // OrderTypeNSource.
                    orderItemNodeIds.put(orderTypeNSource,
                                         new HashMap<ControlDataMnemonic, Long>());
                    orderTypeMnemonics = orderItemNodeIds.get(orderTypeNSource);
                }
                orderTypeMnemonics.put(mnemonic, nodeId);
                return nodeId;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Unable to locate mnemonic=[%s] within [%s] - for OrderType=[%s]",
                                            mnemonicPath, CONTROL_DATA_ORDER_ITEM,
                                            orderTypeNSource.getOrderType()));
                }
            }

        } catch (Exception ex) {
            LOG.error(String.format("Error retrieving [%s] Node for OrderType=[%s]",
                                    mnemonic, orderTypeNSource.getOrderType()), ex);
        }

        // Failures are not cached: a missing path, a missing node or any exception (logged, not
        // rethrown) returns INVALID_ORDER_NODE_ID, and the whole lookup runs again on the next
        // call.
        return INVALID_ORDER_NODE_ID;
    }

    /**
     * Returns the string representation of the mnemonic.
     *
     * Method determines the dynamic string representation. Logic handles Complex DataTypes (in ORDER_ITEM)
     */
    private String getMnemonicPath(OrderTypeNSource orderTypeNSource, ControlDataMnemonic mnemonic)
        throws OrchestrationPlanGeneratorException {
        OrderViewTemplate orderViewTemplate =
            getOrderViewTemplate(orderTypeNSource.getViewTemplate(),
                                 orderTypeNSource.getOrderType(),
                                 orderTypeNSource.getOrderSource());

        // Find the Order Item relative to the root node
        ViewNode rootViewNode = orderViewTemplate.getRootViewNode();
        ViewNode orderItemViewNode =
            rootViewNode.findDescendant(MnemonicPath.buildFromString(CONTROL_DATA_ORDER_ITEM));

        // Without an order item node no path can be built, and "" makes the caller return
        // INVALID_ORDER_NODE_ID.
        if (orderItemViewNode == null)
            return "";

        boolean isComplexDataType = orderItemViewNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE);
        String complexDataTypeNamespace = orderItemViewNode.getComplexTypeNamespace();
        String orderMnemonic = orderTypeNSource.getOrderType().getMnemonic();
        String cartridgeNamespace = orderTypeNSource.getOrderType().getCartridge().getMnemonic();
        String cartridgeVersion = orderTypeNSource.getOrderType().getCartridge().getVersion();

        EntityReferenceType orderType = EntityReferenceType.Factory.newInstance();
        orderType.setName(orderMnemonic);
        // The namespace is the fixed prefix, the cartridge mnemonic and its version joined by
        // colons; cartridge "X" version "1.0" gives
        // "urn:oracle:communications:ordermanagement:X:1.0". Only the two fulfillment-state
        // branches use this reference.
        orderType.setNamespace(String.format("%s:%s:%s",
                                             "urn:oracle:communications:ordermanagement",
                                             cartridgeNamespace,
                                             cartridgeVersion));

        switch (mnemonic) {
        case ORDER_ITEM_NAME: {
            // First we will get the location of the name
            Collection<EntityType> entities =
                OrchestrationModelFactory.getOrchestrationPlanModel().getEntities(OrderItemSpec.type);
            // The first OrderItemSpec whose namespace matches the order item's complex type
            // namespace, ignoring case, supplies the item name property; other entity types are
            // skipped.
            for (EntityType entity : entities) {
                if (!(entity instanceof OrderItemSpec) ||
                    !StringUtils.equalsIgnoreCase(complexDataTypeNamespace,
                                                  entity.getNamespace())) {
                    continue;
                }
                LocalOrderItemPropertyRef itemNameProperty =
                    ((OrderItemSpec)entity).getItemNameProperty();
                return constructMnemonicPath(isComplexDataType,
                                             complexDataTypeNamespace,
                                             orderItemViewNode.getComplexTypeName(),
                                             XMLHelper.getText(itemNameProperty.getDomNode()));
            }

            // No matching spec leaves the switch and returns "".
            break;
        }
        case ORDER_FULFILLMENT_STATE: {
            return AppServerFulfillmentStateProvider.getInstance().getOrderFulfillmentStateLocation(orderType);
        }
        case ORDER_ITEM_FULFILLMENT_STATE:
            // A fixed mnemonic takes precedence; the fulfillment-state provider is asked only when
            // there is none.
            if (mnemonic.hasFixedMnemonic()) {
                return constructMnemonicPath(isComplexDataType,
                                             complexDataTypeNamespace,
                                             orderItemViewNode.getComplexTypeName(),
                                             mnemonic.getMnemonic());
            }
            return AppServerFulfillmentStateProvider.getInstance().getOrderItemFulfillmentStateLocation(orderType);
        default:
            // Mnemonics without a fixed string and without a case of their own cannot be resolved,
            // and "" is returned after the error is logged.
            if (mnemonic.hasFixedMnemonic()) {
                return constructMnemonicPath(isComplexDataType,
                                             complexDataTypeNamespace,
                                             orderItemViewNode.getComplexTypeName(),
                                             mnemonic.getMnemonic());
            }
            LOG.error(String.format("Unable to determine the string representation for ControlDataMnemonic [%s]",
                                    mnemonic));
            break;
        }


        return "";
    }


    private String constructMnemonicPath(boolean isComplexDataType, String complextTypeNamespace,
                                         String complexTypeName, String mnemonic) {
        // With namespace "ns", type "T" and mnemonic "name" the complex form is
        // CONTROL_DATA_ORDER_ITEM followed by [@type="{ns}T"]/name; the simple form is
        // CONTROL_DATA_ORDER_ITEM followed by /name.
        if (isComplexDataType) {
            return String.format("%s[@type=\"{%s}%s\"]/%s",
                                 CONTROL_DATA_ORDER_ITEM,
                                 complextTypeNamespace,
                                 complexTypeName,
                                 mnemonic);
        }
        return String.format("%s/%s", CONTROL_DATA_ORDER_ITEM, mnemonic);

    }

    @Override
    public <T extends IDEntity> IDEntityMetaDataAccessor<T> getMetaDataAccessorForID(long entityID,
                                                                                     Class<T> entityClazz) {
        // A new accessor is created on every call and reads its metadata back through this object.
        return new DefaultIDEntityMetaDataAccessor<>(entityID, entityClazz, this);
    }

    @Override
    public long getEntityDomainId(String orderTypeMnemonic) {
        // Both a null mnemonic and a failed lookup give 0, which getDeployedEntityCartridgeIds
        // reads as "not an entity order type".
        if (orderTypeMnemonic == null) {
            return 0;
        }

        try {
            // The factory is built on first use and kept for later calls.
            initCommercialEntityModelFactory();
            return entityModelFactory.getEntityTypeId(orderTypeMnemonic);
        } catch (Exception e) {
            LOG.error("getEntityDomainId failed", e);
        }
        return 0;
    }


    private void initCommercialEntityModelFactory() {
        if (entityModelFactory == null) {
            entityModelFactory =
                    CommercialEntityModelFactoryImpl.newInstance(AppServerEntityModelProviderImpl.getInstance());
        }
    }


    @Override
    public Set<Long> getDeployedEntityCartridgeIds() {
        // A LinkedHashSet keeps the order of getOrderTypes and collapses cartridges that hold
        // several entity order types into one id.
        Set<Long> cartridgeIds = new LinkedHashSet<Long>();

        for (OrderType orderType : getOrderTypes()) {
            // Only a domain id above 0 marks an order type as an entity type; 0 covers both "none"
            // and "lookup failed".
            if (getEntityDomainId(orderType.getMnemonic()) > 0) {
                cartridgeIds.add(orderType.getCartridgeID());
            }
        }

        return cartridgeIds;
    }

    @Override
    public List<PartitioningRealm> getPartitioningRealms() {
        return PartitioningRealmMetaData.getInstance().getRealms();
    }

    private void loadEventDefs() {
        // Event definitions of cartridges that are not VALID are left out, so
        // getOrderTypeNSourceForEventDef returns null for them.
        String sql = "select e.* from om_event_def e, om_cartridge c where e.cartridge_id = c.cartridge_id and c.status = 'VALID'";
        DataProxy dataProxy = null;
        try {
            dataProxy = new DataProxy();
            dataProxy.setSQLString(sql);
            ResultSet rs = dataProxy.execute();

            while (rs.next()) {
                long eventDefId = rs.getLong("EVENT_DEF_ID");
                long orderTypeId = rs.getLong("ORDER_TYPE_ID");
                long orderSourceId = rs.getLong("ORDER_SOURCE_ID");
                // A repeated event definition id replaces the earlier entry.
                eventDefsToOrderTypes.put(eventDefId,
                                          getOrderTypeNSource(orderTypeId, orderSourceId));
            }

        } catch (Exception ex) {
            LOG.error("Error loading event definitions", ex);
        } finally {
            // Unlike loadMnemonicPaths, close errors here are not logged.
            AbstractProxy.closeQuietly(dataProxy);
        }
    }

    @Override
    public OrderTypeNSource getOrderTypeNSourceForEventDef(long eventDefId) {
        // An unknown id gives null.
        return eventDefsToOrderTypes.get(eventDefId);
    }

    interface DatabaseResource {

        void close();
    }

	//endregion
}
