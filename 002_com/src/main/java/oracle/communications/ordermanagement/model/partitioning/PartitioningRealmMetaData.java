package oracle.communications.ordermanagement.model.partitioning;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.order.OrderType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmModelDocument;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PurgeStrategyType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.RealmType;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.provider.ConfigurationProvider;
import oracle.communications.ordermanagement.metadata.provider.ConfigurationProviderFactory;
import oracle.communications.ordermanagement.model.partitioning.impl.PartitioningRealmDocumentProviderImpl;
import oracle.communications.ordermanagement.system.health.adapter.PartitioningRealmValidationAdapter;
import oracle.communications.ordermanagement.util.configuration.ConfigParametersXMLDAO;
import oracle.communications.ordermanagement.util.txtfmt.TextTableSupport;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The singleton which is responsible for loading Partitioning realm 
 * configuration into the system from config files and/or database.
 */
public class PartitioningRealmMetaData {

	/**
	 * The id of the order domain model.  The order domain model stores the order and error log tables.
	 */
	public static final int ORDER_DOMAIN_ID = 0;
	
	/**
	 * The maximum number of times to retry certain operations which involve persisting
	 * partitioning realm configuration state to the database.
	 */
	private static final int MAX_RETRIES = 10;
	
    private static final MessageFormat REALM_XML_CONFIG_ERROR_MSG = new MessageFormat("Unable to load {0} realm configuration:  reverting to {1} realm configuration.");
	
    private static final String URL_LIST_DELIMITER = ",";
	
	private static final PartitioningRealmMetaData INSTANCE = new PartitioningRealmMetaData();
	
	private static final Log LOG = LogFactory.getLog(PartitioningRealmMetaData.class);
	
	/**
	 * The default value for determining if a realm is enabled or not if no
	 * value is provided.
	 */
	public static final boolean ENABLED_DEFAULT_VALUE = true;
	
	/**
	 * Returns the singleton instance of this class
	 * @return the singleton instance of this class
	 */
	public static PartitioningRealmMetaData getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Value used for purge strategy if no purge strategy is provided.  This value is only used for
	 * order realms.
	 */
	public static final PurgeStrategyType.Enum DEFAULT_ORDER_PURGE_STRATEGY = PurgeStrategyType.ANY;
	
	/**
	 * Valued used for purge strategy if no purge strategy is provided.  This value is only used for
	 * entity realms.
	 */
	public static final PurgeStrategyType.Enum DEFAULT_ENTITY_PURGE_STRATEGY = PurgeStrategyType.ROW_BASED;
	
	/**
	 * Flag to determine if the metadata has been started or not
	 */
	private boolean started = false;
	
        /**
         * Map that contains partitioning parameter names as specified in xml file as keys and their corresponding
         * DB names as values
         */
        public static final Map<String, String> REALM_PARAM_MAP;
        static {
            // The map is built once and wrapped as unmodifiable, so adding a parameter name means
            // adding it here.
            Map<String, String> tmpParamMap = new HashMap<String, String>();
            tmpParamMap.put("rangePartitionSize", "range_partition_size"); //NOI18N
            REALM_PARAM_MAP = Collections.unmodifiableMap(tmpParamMap);
        }

	/**
	 * Lock used to make sure only one partitioning realm master list is loaded at a time
	 */
	private final ReentrantReadWriteLock LOAD_CONFIG_LOCK = new ReentrantReadWriteLock();
	
	/**
	 * Reference to the partitioning realm DAO (partitioningRealmDAO)
	 */
	private volatile PartitioningRealmDAO partitioningRealmDAO;
	
	/**
	 * Timestamp of when the order partitioning realm configuration was last loaded.
	 */
	private long orderConfigLoadTimestamp = 0;
	
	/**
	 * Timestamp of when the entity partitioning realm configuration was last loaded.
	 */
	private long entityConfigLoadTimestamp = 0;
	
	/**
	 * Reference to the realm document provider.
	 */
	private PartitioningRealmDocumentProvider partitioningRealmDocumentProvider = new PartitioningRealmDocumentProviderImpl();
	
	/**
	 * The partitioning realm master list.
	 */
	private final AtomicReference<PartitioningRealmSet> partitioningRealmMasterList = new AtomicReference<PartitioningRealmSet>(
		new PartitioningRealmSet());
	
	/**
	 * Private constructor since this is a singleton
	 */
	private PartitioningRealmMetaData() {
	}
	
	/**
	 * Returns a list of all enabled partitioning realms.
	 * @return A list of all enabled partitioning realms.
	 */
	public List<PartitioningRealm> getRealms() {
		return partitioningRealmMasterList.get().getEnabledPartitioningRealms();
	}

	/**
	 * Returns the partitioning realm with the given mnemonic or null if
	 * no such realm exists in the system.
	 * @param mnemonic The mnemonic ID of the partitioning realm to retrieve
	 * @return the partitioning realm with the given mnemonic or null if
	 * no such realm exists in the system.
	 * 
	 * @see PartitioningRealm#getMnemonic()
	 */
	public PartitioningRealm getRealm(String mnemonic) {
		return partitioningRealmMasterList.get().findByKey(mnemonic);
	}
	
	/**
	 * Returns the partitioning realm with the given id or null if no such realm 
	 * exists in the system.
	 * @param realmId The unique identifier of the realm to retrieve.
	 * @return the partitioning realm with the given id or null if no such realm 
	 * exists in the system.
	 * @see PartitioningRealm#getRealmId()
	 */
	public PartitioningRealm getRealm(long realmId) {
		return partitioningRealmMasterList.get().findByKey(realmId);
	}
	
	/**
	 * Convenience method for allowing a realm to be resolved from a logical domain,
	 * cartridge definition, and order type
	 * 
	 * @param logicalDomainId The logical domain identifier of the partition realm
	 * 	to return
	 * @param cartridgeDef The cartridge associated with the cartridge realm to return.
	 * @param orderType The order type associated with the realm to return.
	 * @return The partitioning realm for the given logical domain, cartridge and order
	 * 	type.  If no such partitioning realm has been configured then this method
	 * 	will return a new default realm, of order type if the given logical
	 * 	domain is 0 and of entity type if it is anything else.
	 */
	public PartitioningRealm findRealm(long logicalDomainId, CartridgeDef cartridgeDef, OrderType orderType) {
		// findByKeyWithDefault may still return null when no realm matches, so a new default realm
		// is created rather than returning null.
		PartitioningRealm realm = partitioningRealmMasterList.get().findByKeyWithDefault(cartridgeDef, 
			orderType, logicalDomainId);
		if(realm == null) {
			PartitioningRealmMetaData metaData = PartitioningRealmMetaData.getInstance();
			// Logical domain 0 (ORDER_DOMAIN_ID) maps to an order realm; any other domain id maps
			// to an entity realm.
			realm = (logicalDomainId == PartitioningRealmMetaData.ORDER_DOMAIN_ID ? 
					metaData.createDefaultRealm(RealmType.ORDER) : 
					metaData.createDefaultRealm(RealmType.ENTITY));
		}
		return realm;
	}
	
	/**
	 * @param realmId The Id of the realm to retrieve
	 * @return The realm type for the given realm ID.  This return value is null
	 * if no realm could be found for the given ID.
	 */
	public RealmType.Enum getRealmType(long realmId) {
		RealmType.Enum realmType = null;
		
		if ( LOG.isDebugEnabled() ) LOG.debug("Retrieving realm type for realm Id ["+realmId+"]");
		PartitioningRealm candidate = getRealm(realmId);
		
		// The id is checked again so only an exact match gives a realm type; otherwise null is
		// returned.
		if ( candidate != null && candidate.getRealmId() == realmId ) {
			realmType = candidate.getRealmType();
		}
		if ( LOG.isDebugEnabled() ) LOG.debug("Retrieved realm type for realm Id [realmId:"+realmId+";realmType:"+(realmType == null ? "null" : realmType.toString())+"]");
		return realmType;
	}
	
	/**
	 * Loads (or reloads) the partitioning realm configuration.  The modified configuration will be
	 * exposed to the system once all the configuration has been loaded.
	 * @return True if the configuration load was attempted and false if the metadata is not started.
	 */
	public boolean loadConfiguration() {
		
		// Until startup() has run, a load request is ignored and false is returned; the master
		// list then stays empty.
		if ( !isStarted() ) {
			if ( LOG.isDebugEnabled() ) {
				LOG.debug("PartitioningRealmMetaData not started. Skipping realm configuration");
			}
			return false;
		}
		
		LOG.info("Loading partitioning realm configuration");
		
		PartitioningRealmSet workingRealmSet = new PartitioningRealmSet();
		try {
			ConfigurationProvider provider = ConfigurationProviderFactory.getConfigurationProvider();
			
			/* Lock write lock so other processes cannot obtain the current working realm set */
			LOAD_CONFIG_LOCK.writeLock().lock();
			
			PartitioningRealmSet existingMasterList = this.partitioningRealmMasterList.get();
			
			List<PartitioningRealm> orderRealmsFromConfig = new ArrayList<PartitioningRealm>();
			Collection<String> orderUrls = provider.getParameterAsCollection("oracle.communications.ordermanagement.OrderPartitioningRealmConfigFileURLs", URL_LIST_DELIMITER);
			long tmpOrderConfigLoadTimestamp = orderConfigLoadTimestamp; 
			if(loadRealmTypeConfiguration(orderRealmsFromConfig, orderUrls, RealmType.ORDER)) {
				workingRealmSet.addAll(orderRealmsFromConfig);
				tmpOrderConfigLoadTimestamp =  System.currentTimeMillis();
			} else {
				// With an empty master list nothing is copied below, which is why the message says
				// "default" rather than "last known good".
				String []msgArgs = {"order", existingMasterList.isEmpty()?"default":"last known good"};
				LOG.warn(REALM_XML_CONFIG_ERROR_MSG.format(msgArgs));
				// When the XML is invalid, the order realms already in memory are reused so that a
				// bad file does not drop realms that were loaded before.
				workingRealmSet.addAll(existingMasterList.getRealmsByType(RealmType.ORDER));
			}
			
			List<PartitioningRealm> entityRealmsFromConfig = new ArrayList<PartitioningRealm>();
			Collection<String> entityUrls = provider.getParameterAsCollection(ConfigParametersXMLDAO.ENTITY_PARTITIONING_REALM_CONFIG_FILE_URLS, URL_LIST_DELIMITER);
			long tmpEntityConfigLoadTimestamp = entityConfigLoadTimestamp; 
			
			if(loadRealmTypeConfiguration(entityRealmsFromConfig, entityUrls, RealmType.ENTITY)) {
				workingRealmSet.addAll(entityRealmsFromConfig);
				tmpEntityConfigLoadTimestamp =  System.currentTimeMillis();
			} else {
				String []msgArgs = {"entity", existingMasterList.isEmpty()?"default":"last known good"};
				LOG.warn(REALM_XML_CONFIG_ERROR_MSG.format(msgArgs));
				workingRealmSet.addAll(existingMasterList.getRealmsByType(RealmType.ENTITY));
			}
			
			// Realms are persisted before the default realm check, so the database lookup below
			// can see the rows that were just written.
			persistRealms(workingRealmSet);
			
			long []defaultRealmIds = {PartitioningRealmMetaData.ORDER_DOMAIN_ID, DefaultPartitioningRealm.DEFAULT_ENTITY_REALM_ID};
			// Each id listed here must resolve either from the loaded configuration or from the
			// database; otherwise the load fails and the previous list stays in use.
			for ( long defaultRealmId : defaultRealmIds ) {
				/* Ensure that the default realm accessible, whether the user configured it or not. */
				PartitioningRealm defaultRealm = workingRealmSet.findByKey(defaultRealmId);
				if ( defaultRealm == null ) {
					// The default realm may be absent from the XML, so it is read back from the
					// database instead of being created in memory.
					defaultRealm = this.getPartitioningRealmDAO().getRealmByRealmId(defaultRealmId);
					if ( defaultRealm == null ) {
						RealmType.Enum realmType = (defaultRealmId == PartitioningRealmMetaData.ORDER_DOMAIN_ID ?
							RealmType.ORDER : RealmType.ENTITY);
						throw new OMSException(
							"Unable to retrieve default "+realmType.toString().toLowerCase()+" realm from database." +
							" Please check the database and contact your Oracle support representative.");
					}
					if ( LOG.isDebugEnabled() ) LOG.debug("Adding default realm '"+defaultRealm.getMnemonic()+"' from database to master partitioning realm list");
					workingRealmSet.add(defaultRealm);
				}
			}
			/* Seal the master realm list to make it immutable */
			workingRealmSet.seal();
			// The new set is published only after every step has succeeded, so readers see either
			// the whole previous list or the whole new one, never a partly built set.
			this.partitioningRealmMasterList.set(workingRealmSet);
			// The load timestamps are copied back only together with the new list, so a failed
			// load leaves the previous timestamps matching the previous list.
			this.orderConfigLoadTimestamp = tmpOrderConfigLoadTimestamp;
			this.entityConfigLoadTimestamp = tmpEntityConfigLoadTimestamp;
		} catch ( OMSException | ProxyException | SQLException e ) {
			// If nothing was ever published, for example on the first load at startup, there is no
			// configuration to fall back to, so the failure becomes a RuntimeException instead of
			// a logged error.
			if ( partitioningRealmMasterList.get().isEmpty() ) {
				throw new RuntimeException("Unrecoverable error during partitioning realm configuration initialization: "+e.getMessage(),e);
			}
			LOG.error("Unable to load partitioning realm configuration. Last known valid configuration will be used.  Error: "+e.getMessage(),e);
		} finally {
			LOAD_CONFIG_LOCK.writeLock().unlock();
		}
		
		// The summary is logged after the lock is released because logRealmConfigurationSummary
		// takes the read lock itself.
		logRealmConfigurationSummary(RealmType.ORDER);
		
		return true;
	}

	private boolean loadRealmTypeConfiguration(List<PartitioningRealm> realmsFromConfig, Collection<String> urls, RealmType.Enum realmType) throws OMSException {
		boolean isValid = true;
		
		if ( LOG.isDebugEnabled()) LOG.debug("Loading configuration for realm type " + realmType.toString());

		// The XML is parsed only when validation has passed; otherwise false is returned and
		// realmsFromConfig is left unchanged.
		if(PartitioningRealmValidationAdapter.isXmlConfigValid(realmType)) {
			List<PartitioningRealm> tmpRealmsFromConfig  = loadConfiguration(realmType, urls);
			realmsFromConfig.addAll(tmpRealmsFromConfig);
		} else {
			LOG.warn("One or more errors detected in partitioning realm configuration for " + 
				realmType.toString().toLowerCase() + " realms. Skipping " + realmType.toString().toLowerCase() + 
				" partitioning realm configuration. Please see the logs for details.");
			isValid = false;
		}
		
		return isValid;
	}
	
	private List<PartitioningRealm> loadConfiguration(RealmType.Enum realmType, Collection<String> urls) throws OMSException {
		List<PartitioningRealm> realmList = new ArrayList<PartitioningRealm>();
		
		// An empty URL list yields an empty realm list, which counts as a successful load with no
		// configured realms.
		if(!urls.isEmpty()) {
			for(String url: urls) {
				if ( LOG.isDebugEnabled()) LOG.debug("Loading "+
					realmType.toString().toLowerCase()+" configuration from url "+url);
				// Realms from every URL are combined in URL order; duplicates are not checked
				// here.
				realmList.addAll(loadPartitioningRealmDocument(loadConfiguration(url)));
			}
		}
		return realmList;
	}
    
    private List<PartitioningRealm> loadPartitioningRealmDocument(PartitioningRealmModelDocument document) {
        if ( LOG.isDebugEnabled() ) LOG.debug("Loading configuration from XML");
        List<PartitioningRealm> realmList = new ArrayList<PartitioningRealm>();
        
        RealmType.Enum realmType = document.getPartitioningRealmModel().getRealmType();
        
        for ( PartitioningRealmType xmlPartitioningRealm : document.getPartitioningRealmModel().getPartitioningRealmArray() ) {
            PartitioningRealm partitioningRealm = createRealm(realmType, StringUtils.trim(xmlPartitioningRealm.getName()));
            // A default realm is never enabled or disabled from XML; only other realms take the
            // enabled flag, which defaults to true when it is not set.
            if(!(partitioningRealm instanceof DefaultPartitioningRealm)) {
            	boolean isEnabled = (xmlPartitioningRealm.isSetEnabled() ? xmlPartitioningRealm.getEnabled() : ENABLED_DEFAULT_VALUE);
            	partitioningRealm.setEnabled(isEnabled);
            }
            // A blank description is stored as null rather than as an empty string.
            partitioningRealm.setDescription(StringUtils.trimToNull(xmlPartitioningRealm.getDescription()));
            partitioningRealm.setRealmType(document.getPartitioningRealmModel().getRealmType());
            PurgeStrategyType.Enum purgeStrategy = xmlPartitioningRealm.getPurgeStrategy();
            
            // A missing purge strategy takes the default for the realm type: ANY for order realms
            // and ROW_BASED for entity realms.
            partitioningRealm.setPurgeStrategy(purgeStrategy != null ? purgeStrategy : 
                    getDefaultPurgeStrategy(partitioningRealm.getRealmType()));
            
            if ( xmlPartitioningRealm.isSetMappings() ) {
                partitioningRealm.setMappings(xmlPartitioningRealm.getMappings());
            }
            
            if ( xmlPartitioningRealm.isSetOldName() ) {
                partitioningRealm.setOldName(StringUtils.trimToNull(xmlPartitioningRealm.getOldName()));
            }
            
            if (xmlPartitioningRealm.isSetParameters()) {
                Map<String, String> parameterMap = getParameterMap(xmlPartitioningRealm);
                
                partitioningRealm.setParameters(parameterMap);
            }
            
            if ( LOG.isDebugEnabled() ) LOG.debug("Loaded partitioning realm "+partitioningRealm.toString());
            
            realmList.add(partitioningRealm);
        }
        return realmList;
    }

    private Map<String, String> getParameterMap(PartitioningRealmType xmlPartitioningRealm) {
        NodeList childNodes = xmlPartitioningRealm.getParameters().getDomNode().getChildNodes();
        Map<String, String> parameterMap = new HashMap<String, String>(childNodes.getLength());
        for(Node node : XMLHelper.toIterable(childNodes)) {
            // Only element children count as parameters; whitespace text and comments between them
            // are skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getLocalName();
                // An unknown parameter name fails the whole load instead of being ignored, so
                // every XML name must have a database name in REALM_PARAM_MAP.
                if (!REALM_PARAM_MAP.containsKey(nodeName)) {
                    throw new IllegalArgumentException("REALM_PARAM_MAP does not contain a parameter called " + nodeName);
                } 
                // Keys are stored under their database column names, for example
                // rangePartitionSize becomes range_partition_size.
                parameterMap.put(REALM_PARAM_MAP.get(nodeName), XMLHelper.getText(node));
            }
        }
        return parameterMap;
    }
	
	/**
	 * Sets the partitioning DAO implementation to use when accessing
	 * partitioning realm meta data. When not set, this will
	 * be initialized automatically.
	 * 
	 * @param partitioningRealmDAO The partitioning realm DAO implementation to use when accessing
	 * partitioning realm meta data.
	 */
	public void setPartitioningRealmDAO(PartitioningRealmDAO partitioningRealmDAO) {
		this.partitioningRealmDAO = partitioningRealmDAO;
	}
	
	public PartitioningRealmDAO getPartitioningRealmDAO() throws OMSException {
		// Double-checked lazy lookup: the volatile field lets the unlocked first check be used,
		// and the second check under the write lock keeps concurrent callers from each doing a
		// JNDI lookup.
		if ( partitioningRealmDAO == null ) {
			try {
				// The write lock is reentrant, so this also works when called from
				// loadConfiguration while that method already holds it.
				LOAD_CONFIG_LOCK.writeLock().lock();
				if( partitioningRealmDAO == null ) {
					try {
						partitioningRealmDAO = (PartitioningRealmDAO)InitialContext.doLookup(
								PartitioningRealmDAOLocal.PORTABLE_JNDI_NAME);
					} catch (NamingException e) { 
						throw new OMSException("Unable to initialize PartitioningRealmDAOBean", e);
					}
				}
			} finally {
				LOAD_CONFIG_LOCK.writeLock().unlock();
			}
		}
		return partitioningRealmDAO;
	}
        
        public PartitioningRealmDocumentProvider getPartitioningRealmDocumentProvider() {
            return partitioningRealmDocumentProvider;
        }

        public void setPartitioningRealmDocumentProvider(PartitioningRealmDocumentProvider partitioningRealmDocumentProvider) {
            this.partitioningRealmDocumentProvider = partitioningRealmDocumentProvider;
        }
	
    /**
     * 
     * @param realmType The type of the realm to create (e.g., order, entity)
     * @param mnemonic  The mnemonic of the realm to create
     * @return A new partitioning realm instance which has been initialised with the given mnemonic
     * and realm type.  If the mnemonic is equal to the default realm mnemonic then the instance of the returned
     * realm will be DefaultPartitioningRealm (which is a sub-class of PartitioningRealm).
     * 
     * @see PartitioningRealm#getMnemonic()
     * @see DefaultPartitioningRealm
     */
	public PartitioningRealm createRealm(RealmType.Enum realmType, String mnemonic) {
		return DefaultPartitioningRealm.isDefaultMnemonic(mnemonic) ? 
				new DefaultPartitioningRealm(realmType) : new PartitioningRealm(mnemonic, realmType);
	}
	
	
	/**
	 * 
	 *  @param realmType The type of the realm to create (e.g., order, entity)
     * @param mnemonic  The mnemonic of the realm to create
	 * @param realmId The realm id to set, ignored for the default realm
	 * @return A new partitioning realm instance which has been initialised with the given mnemonic
     * and realm type.  If the mnemonic is equal to the default realm mnemonic then the instance of the returned
     * realm will be DefaultPartitioningRealm (which is a sub-class of PartitioningRealm).
	 * 
	 * @see #createRealm(RealmType.Enum, String)
	 */
	public PartitioningRealm createRealm(RealmType.Enum realmType, String mnemonic, long realmId) {
		PartitioningRealm realm = createRealm(realmType, mnemonic);
		// A default realm keeps its own id and the given realmId is ignored.
		if(!DefaultPartitioningRealm.isDefaultMnemonic(mnemonic)) {
			realm.setRealmId(realmId);
		}
		return realm;
	}
	
	/**
	 * Creates a new default realm of the given realm type
	 * @param realmType The type of the default realm to create
	 * @return The new default realm
	 */
	public PartitioningRealm createDefaultRealm(RealmType.Enum realmType) {
		return new DefaultPartitioningRealm(realmType);
	}
	
	private PartitioningRealmModelDocument loadConfiguration(String url) throws OMSException {
		return getPartitioningRealmDocumentProvider().loadConfiguration(url);
	}
	
	private void logRealmConfigurationSummary(RealmType.Enum realmType) {
		
		PartitioningRealmSet masterList = null;
		StringBuilder tableHeader = new StringBuilder(StringUtils.capitalize(realmType.toString().toLowerCase()) + " Partitioning Realm Configuration Summary:");
		
		/* Using a reader/writer lock so that the synchronization here completes quickly  */
		this.LOAD_CONFIG_LOCK.readLock().lock();
		try {
			// The timestamp is read under the read lock so it matches the master list taken in the
			// same block; it stays 0 until a load from XML succeeds.
			tableHeader.append(" Loaded on ").append(new Date(realmType == RealmType.ORDER ? this.orderConfigLoadTimestamp : this.entityConfigLoadTimestamp));
			masterList = this.partitioningRealmMasterList.get();
		} finally {
			this.LOAD_CONFIG_LOCK.readLock().unlock();
		}
		
		TextTableSupport.Column[] columns = {
				new TextTableSupport.Column("Mnemonic", 10, 40),
				new TextTableSupport.Column("Realm Id", 8, 8),
				new TextTableSupport.Column("Purge Strategy", 14, 14),
				new TextTableSupport.Column("Enabled", 7, 7),
				new TextTableSupport.Column("Parameters", 10, 50),
		};
		// currently we are just driving this off a single table...
		final TextTableSupport logTable = new TextTableSupport(tableHeader.toString(), false, columns);
		
		List<PartitioningRealm> sortedList = new ArrayList<PartitioningRealm>(masterList.size());
		sortedList.addAll(masterList);
		
		// Only the enabled flag is compared, so enabled realms are listed first; Collections.sort
		// is stable, so the set's order is kept within each group.
		Collections.sort(sortedList, new Comparator<PartitioningRealm>() {
			@Override
			public int compare(PartitioningRealm lhs, PartitioningRealm rhs) {
				return Boolean.compare(rhs.isEnabled(), lhs.isEnabled());
			}
		});

		for ( PartitioningRealm realm : sortedList ) {
			// The master list holds every realm type, so rows of other types are filtered out
			// here.
			if(realm.getRealmType() == realmType) {
				TextTableSupport.Row row = logTable.newRow();
				// A renamed realm is shown as its new mnemonic with the old name in brackets, for
				// example "r2(was r1)".
				row.append(realm.getOldName() != null ? realm.getMnemonic() + "(was "+realm.getOldName()+")" : realm.getMnemonic());
				row.append(realm.getRealmId());
				row.append(realm.getPurgeStrategy().toString());
				row.append(realm.isEnabled());
				row.append(realm.getParameters().isEmpty()?"":realm.getParameters().toString());
			}
		}
		LOG.info(logTable.getText());
	}
	
	private void persistRealms(PartitioningRealmSet realms) throws OMSException {
		int attempt = 1;
		/* we'll store the throwable so we can get a root cause stack trace in the exception we throw
		 * if we don't succeed */
		Throwable rootCauseOfFailure = null;
		boolean success = false;
		
		// Persisting is tried at most MAX_RETRIES times with a one second pause after each
		// failure, so a database that stays unavailable delays the load by about ten seconds
		// before the OMSException is thrown.
		while ( !success && attempt <= MAX_RETRIES ) {
			try {
				this.getPartitioningRealmDAO().persistRealms(realms);
				success = true;
			} catch ( Throwable t ) {
				// The attempt counter is incremented inside this message, so after the loop
				// attempt is one past the number of tries made; the final error message subtracts
				// one to report the real count.
				LOG.warn("Failed to persist realm configuration on attempt #"+attempt+++": "+t.getMessage()+"; will retry");
				rootCauseOfFailure = t;
				try {
					Thread.sleep(1000); /* sleep for a second before retrying */
				} catch (InterruptedException ie) {
					throw new OMSException("Interrupted while trying to persist partitioning realm configuration",ie);
				}
			}
		}
		if ( !success ) {
			// rootCauseOfFailure is never null here, because success stays false only after at
			// least one caught Throwable.
			throw new OMSException("Error persisting partitioning realm configuration after "+(attempt-1)+" attempts: "+rootCauseOfFailure.getMessage(),
				rootCauseOfFailure);
		}
	}
        	
	/**
	 * @return Whether this metadata instance has been started or not.
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * Sets the started state of the metadata instance to true and loads the
	 * partitioning realm configuration
	 */
	public void startup() {
		
		LOG.info("Starting Partitioning Realm Metadata");
		
		// The flag must be set before loading, because loadConfiguration does nothing while the
		// metadata is not started.
		started = true;
		loadConfiguration();
	}
	
	/**
	 * Returns the default purge strategy for partitioning realms of the given realm type.
	 * @param realmType The type of the realm (which can be ORDER or ENTITY) (see {@linkplain RealmType}).
	 * @return the default purge strategy for partitioning realms of the given realm type.
	 */
	static private PurgeStrategyType.Enum getDefaultPurgeStrategy(RealmType.Enum realmType) {
		return realmType == RealmType.ORDER ? DEFAULT_ORDER_PURGE_STRATEGY : DEFAULT_ENTITY_PURGE_STRATEGY;
	}
}
