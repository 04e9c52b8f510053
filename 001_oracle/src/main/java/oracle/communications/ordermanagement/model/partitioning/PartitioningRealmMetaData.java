package oracle.communications.ordermanagement.model.partitioning;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.order.OrderType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmModelDocument;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmType;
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
import oracle.communications.ordermanagement.model.partitioning.validation.PartitioningRealmValidationException;
import oracle.communications.ordermanagement.system.health.adapter.PartitioningRealmValidationAdapter;
import oracle.communications.ordermanagement.util.txtfmt.TextTableSupport;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class reads and parses the partitioning realm configuration
 * XML files, and stores the data in PartitioningRealm objects.
 *
 * The order partitioning realm files are taken from the configuration
 * parameter below. More than one pathname may be entered using comma
 * as delimiter.
 *   oracle.communications.ordermanagement.OrderPartitioningRealmConfigFileURLs
 *
 * The entity partitioning realm files are taken from the configuration
 * parameter below. More than one pathname may be entered using comma
 * as delimiter.
 *   oracle.communications.ordermanagement.EntityPartitioningRealmConfigFileURLs
 *
 * The partitioning realm lookup methods assume that the metadata has been
 * loaded. While load operations are protected by locks, read operations are not.
 */
public class PartitioningRealmMetaData {

  public static final int ORDER_DOMAIN_ID = 0;

  /**
   * {0} is the realm type and {1} is the fallback, "default" or "last known good". MessageFormat
   * is not thread-safe, but format is only called while the write lock is held.
   */
  private static final MessageFormat REALM_XML_CONFIG_ERROR_MSG = new MessageFormat("Unable to load {0} realm configuration:  reverting to {1} realm configuration.");

  /** Used to parse delimited list of configuration attribute URLs. */
  private static final String URL_LIST_DELIMITER = ",";

  private static final PartitioningRealmMetaData INSTANCE = new PartitioningRealmMetaData();

  private static final Log LOG = LogFactory.getLog(PartitioningRealmMetaData.class);

  public static final boolean ENABLED_DEFAULT_VALUE = true;

  /**
   * Maps XML parameter element names to the keys stored on a realm; an element missing from this
   * map is rejected while parsing.
   */
  public static final Map<String, String> REALM_PARAM_MAP;
  static {
    Map<String,String> tmpParamMap = new HashMap<>();
    tmpParamMap.put("rangePartitionSize", "range_partition_size");
    REALM_PARAM_MAP = Collections.unmodifiableMap(tmpParamMap);
  }

  public List<PartitioningRealm> getRealms()
  {
    return partitioningRealmMasterList.get().getEnabledPartitioningRealms();
  }

  public PartitioningRealm getRealm(final String mnemonic) {
    return partitioningRealmMasterList.get().findByKey(mnemonic);
  }

  public PartitioningRealm getRealm(final long realmId) {
    return partitioningRealmMasterList.get().findByKey(realmId);
  }

  public PartitioningRealm findRealm(final long logicalDomainId, final CartridgeDef cartridgeDef, final OrderType orderType) {
    PartitioningRealm realm = partitioningRealmMasterList.get().findByKeyWithDefault(cartridgeDef, orderType, logicalDomainId);
    if (realm == null) {
      PartitioningRealmMetaData metaData = getInstance();
      // A domain id of 0 (ORDER_DOMAIN_ID) yields a new default order realm; any other id yields a
      // default entity realm. A fresh instance is created on every miss and is not added to the
      // master list.
      realm = logicalDomainId == 0 ? metaData.createDefaultRealm(RealmType.ORDER) : metaData.createDefaultRealm(RealmType.ENTITY);
    }
    return realm;
  }

  public RealmType.Enum getRealmType(final long realmId) {
    RealmType.Enum realmType = null;
    
    if (LOG.isDebugEnabled())
    {
        LOG.debug("Retrieving realm type for realm Id [" + realmId + "]");
    }
    
    PartitioningRealm candidate = getRealm(realmId);
  
    // The id is checked again so that a lookup returning a realm with a different id gives null
    // rather than that realm's type.
    if (candidate != null && candidate.getRealmId() == realmId) {
      realmType = candidate.getRealmType();
    }
    
    if (LOG.isDebugEnabled())
    {
        LOG.debug("Retrieved realm type for realm Id [realmId:" + realmId + ";realmType:" + ((realmType==null)?"null":realmType.toString()) + "]");
    }
    
    return realmType;
  }

  /**
   * The write lock serialises loads and the DAO lookup; readers of the realm set do not take it,
   * they rely on the AtomicReference swap.
   */
  private final ReentrantReadWriteLock LOAD_CONFIG_LOCK = new ReentrantReadWriteLock();

  private volatile PartitioningRealmDAO partitioningRealmDAO;
  
  /* Times of the last successful load, shown in the configuration summary */
  private long orderConfigLoadTimestamp = 0L;
  private long entityConfigLoadTimestamp = 0L;


  public static PartitioningRealmMetaData getInstance() {
    return INSTANCE;
  }

  private PartitioningRealmMetaData() {
  }

  private PartitioningRealmDocumentProvider partitioningRealmDocumentProvider = new PartitioningRealmDocumentProviderImpl();

  /**
   * Starts as an empty set, so lookups before the first load find nothing, and findRealm falls
   * back to a new default realm.
   */
  private final AtomicReference<PartitioningRealmSet> partitioningRealmMasterList = new AtomicReference<>(new PartitioningRealmSet());
  
  /**
   * Load the partitioning realm configuration XML files specified in the OMS
   * configuration service.
   **/
  public void loadConfiguration()
  {
    LOG.info("Loading partitioning realm configuration");
    PartitioningRealmSet workingRealmSet = new PartitioningRealmSet();

    try
    {
      final ConfigurationProvider provider = ConfigurationProviderFactory.getConfigurationProvider();

      LOAD_CONFIG_LOCK.writeLock().lock();

      PartitioningRealmSet existingMasterList = partitioningRealmMasterList.get();

      List<PartitioningRealm> orderRealmsFromConfig = new ArrayList<>();
      Collection<String> orderUrls = provider.getParameterAsCollection("oracle.communications.ordermanagement.OrderPartitioningRealmConfigFileURLs", PartitioningRealmMetaData.URL_LIST_DELIMITER);
      // Starts from the previous load time, so a failed order load leaves the summary showing when
      // the reused realms were last loaded; it only becomes now on success.
      long tmpOrderConfigLoadTimestamp = orderConfigLoadTimestamp;
      if (loadRealmTypeConfiguration(orderRealmsFromConfig, orderUrls, RealmType.ORDER)) {
        workingRealmSet.addAll(orderRealmsFromConfig);
        tmpOrderConfigLoadTimestamp = System.currentTimeMillis();
      } else {
        // "default" is reported when nothing has been loaded yet (the initial empty set), since
        // the fallback then copies no order realms and only the default realms added below remain.
        String[] msgArgs = {"order", existingMasterList.isEmpty()?"default":"last known good"};
        LOG.warn(REALM_XML_CONFIG_ERROR_MSG.format(msgArgs));
        // Reuses only the order realms of the current set, so an invalid order configuration does
        // not stop a valid entity configuration from being applied in the same load.
        workingRealmSet.addAll(existingMasterList.getRealmsByType(RealmType.ORDER));
      }

      List<PartitioningRealm> entityRealmsFromConfig = new ArrayList<>();
      Collection<String> entityUrls = provider.getParameterAsCollection("oracle.communications.ordermanagement.EntityPartitioningRealmConfigFileURLs", PartitioningRealmMetaData.URL_LIST_DELIMITER);
      long tmpEntityConfigLoadTimestamp = entityConfigLoadTimestamp;
      if (loadRealmTypeConfiguration(entityRealmsFromConfig, entityUrls, RealmType.ENTITY)) {
        workingRealmSet.addAll(entityRealmsFromConfig);
        tmpEntityConfigLoadTimestamp = System.currentTimeMillis();
      } else {
        String[] msgArgs = {"entity", existingMasterList.isEmpty()?"default":"last known good"};
        LOG.warn(REALM_XML_CONFIG_ERROR_MSG.format(msgArgs));
        workingRealmSet.addAll(existingMasterList.getRealmsByType(RealmType.ENTITY));
      }

      // Realms are persisted before the default realms are checked, so the set written here holds
      // only configured or reused realms, not defaults read back from the database.
      getPartitioningRealmDAO().persistRealms(workingRealmSet);

      // Verify default realms and add them to the partitioning realm master list if they are not already there.
      final long[] defaultRealmIds = new long[] {0, -1};
      // Ids 0 and -1 are the default order and entity realms; each must end up in the set, either
      // from configuration or from the database, otherwise the whole load fails with OMSException.
      for (long defaultRealmId : defaultRealmIds) {
        PartitioningRealm defaultRealm = workingRealmSet.findByKey(defaultRealmId);
        if (defaultRealm == null) {
          defaultRealm = getPartitioningRealmDAO().getRealmByRealmId(defaultRealmId);
          if (defaultRealm == null) {
            // Only id 0 maps to ORDER here; every other id in the array is reported as ENTITY.
            RealmType.Enum realmType = defaultRealmId == 0 ? RealmType.ORDER : RealmType.ENTITY;
            throw new OMSException("Unable to retrieve default " + realmType.toString().toLowerCase() + " realm from database. Please check the database and contact your Oracle support representative.");
          }
          if (LOG.isDebugEnabled()) {
            LOG.debug("Adding default realm '" + defaultRealm.getMnemonic() + "' from database to master partitioning realm list");
          }
          workingRealmSet.add(defaultRealm);
        }
      }

      // Sealed before publication; the set is read later without locks, so it must not change
      // after set().
      workingRealmSet.seal();

      // Swap in the generated list.
      partitioningRealmMasterList.set(workingRealmSet);

      // Only reset entity & order timestamps once reference is swapped.
      orderConfigLoadTimestamp = tmpOrderConfigLoadTimestamp;
      entityConfigLoadTimestamp = tmpEntityConfigLoadTimestamp;

    } catch (OMSException
              | PartitioningRealmValidationException
              | ProxyException
              | SQLException e) {
      // On the first load there is nothing to fall back to, so any failure is fatal; once a realm
      // set has been swapped in, a failed reload only logs and keeps serving the previous set.
      if (partitioningRealmMasterList.get().isEmpty()) {
        throw new RuntimeException("Unrecoverable error during partitioning realm configuration initialization: " + e.getMessage(), e);
      } else {
        LOG.error("Unable to load partitioning realm configuration. " +
                  "Last known valid configuration will be used.  Error: " +
                  e.getMessage(), e);
      }
    } finally {
      // Unlock runs even when the lock was never taken, because getConfigurationProvider() sits
      // inside the try ahead of lock(); if it throws, unlock() raises IllegalMonitorStateException
      // instead of the original error.
      LOAD_CONFIG_LOCK.writeLock().unlock();
    }

    logRealmConfigurationSummary(RealmType.ORDER);
    logRealmConfigurationSummary(RealmType.ENTITY);
  }

  /**
   * Loads the specified realm type configuration. This method will return {@code true} if the configuration
   * XML was determined to be valid and the configuration was successfully loaded.  Otherwise, it will
   * return {@code false}.  If no exception is thrown, it is guaranteed that {@code realmsFromConfig} will
   * contain all realms for the specified type from the specified urls, if the configuration is valid.
   *
   * @param realmsFromConfig the List of realms loaded from the specified config files.  This method adds
   * the configured realms to the specified list.
   * @param urls the Collection of urls for configuration files of the specified realm type.
   * @param realmType the partitioning realm type (must be either {@code RealmType.ORDER} or {@code RealmType.ENTITY}).
   * @return {@code true} if the configuration files were successfully processed, or {@code false} if the configuration
   * is invalid and the data was not added to {@code realmsFromConfig}.
   * @throws OMSException if an error occurs loading the configuration files.
   */
  private boolean loadRealmTypeConfiguration(List<PartitioningRealm> realmsFromConfig, final Collection<String> urls, final RealmType.Enum realmType) throws OMSException {
    boolean isValid = true;

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Loading configuration for realm type " + realmType.toString());
    }
    // Validity is decided by the adapter before any file is read; when it fails, no URL for this
    // type is parsed and the caller falls back to the previous realms.
    if (PartitioningRealmValidationAdapter.isXmlConfigValid(realmType)) {
      List<PartitioningRealm> tmpRealmsFromConfig = loadConfiguration(realmType, urls);
      realmsFromConfig.addAll(tmpRealmsFromConfig);
    } else {
      LOG.warn("One or more errors detected in partitioning realm configuration for " + realmType.toString().toLowerCase() + " realms. " +
                "Skipping " + realmType.toString().toLowerCase() + " partitioning realm configuration. Please see the logs for details.");

      isValid = false;
    }

    return isValid;
  }

  /**
   * Load the partitioning realm configuration XML files at the given URLs
   * for the provided realm type.
   *
   * @throws OMSException
   *           if an error occurs.
   */
  private List<PartitioningRealm> loadConfiguration(final RealmType.Enum realmType, final Collection<String> urls) throws OMSException {
    List<PartitioningRealm> realmList = new ArrayList<>();
    // An empty URL collection gives an empty list, which counts as a successful load and replaces
    // any previous realms of this type.
    if (!urls.isEmpty()) {
      for (String url : urls) {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Loading " + realmType.toString().toLowerCase() + " configuration from url " + url);
        }
        realmList.addAll(loadPartitioningRealmDocument(loadConfiguration(url)));
      }
    }
    return realmList;
  }

  private List<PartitioningRealm> loadPartitioningRealmDocument(final PartitioningRealmModelDocument document) {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Loading configuration from XML");
    }

    List<PartitioningRealm> realmList = new ArrayList<>();
    RealmType.Enum realmType = document.getPartitioningRealmModel().getRealmType();

    for (PartitioningRealmType xmlPartitioningRealm : document.getPartitioningRealmModel().getPartitioningRealmArray()) {
      PartitioningRealm partitioningRealm = createRealm(realmType, StringUtils.trim(xmlPartitioningRealm.getName()));
      // The default realm does not take the enabled flag from the XML; only ordinary realms
      // default to ENABLED_DEFAULT_VALUE (true) when the attribute is absent.
      if (!(partitioningRealm instanceof DefaultPartitioningRealm)) {
        boolean isEnabled = xmlPartitioningRealm.isSetEnabled() ? xmlPartitioningRealm.getEnabled() : ENABLED_DEFAULT_VALUE;
        partitioningRealm.setEnabled(isEnabled);
      }
      partitioningRealm.setDescription(StringUtils.trimToNull(xmlPartitioningRealm.getDescription()));
      // The type comes from the document, not from the realmType the caller asked for, so a file
      // of the wrong type adds realms of its own type.
      partitioningRealm.setRealmType(document.getPartitioningRealmModel().getRealmType());
      partitioningRealm.setPurgeStrategy(xmlPartitioningRealm.getPurgeStrategy());

      // Handle mappings (only when present).
      if (xmlPartitioningRealm.isSetMappings()) {
        partitioningRealm.setMappings(xmlPartitioningRealm.getMappings());
      }

      // Handle oldname (only when present).
      if (xmlPartitioningRealm.isSetOldName()) {
        partitioningRealm.setOldName(StringUtils.trimToNull(xmlPartitioningRealm.getOldName()));
      }

      // Handle parameters (only when present).
      if (xmlPartitioningRealm.isSetParameters()) {
        Map<String,String> parameterMap = getParameterMap(xmlPartitioningRealm);
        partitioningRealm.setParameters(parameterMap);
      }

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Loaded partitioning realm " + partitioningRealm.toString());
      }
      realmList.add(partitioningRealm);
    }

    return realmList;
  }

  private Map<String, String> getParameterMap(PartitioningRealmType xmlPartitioningRealm)
  {
    // Set up a HashMap to hold parameter values.
    NodeList childNodes = xmlPartitioningRealm.getParameters().getDomNode().getChildNodes();
    Map<String, String> parameterMap = new HashMap<>(childNodes.getLength());

    // Iterate over all child nodes and add the text of all element nodes to the map, using the REALM_PARAM_MAP to map the element names to keys.
    for (final Node node : XMLHelper.toIterable(childNodes))
    {
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        // Get the node name and verify that it maps to a key.
        String nodeName = node.getLocalName();
        // An unknown parameter element aborts the whole load with IllegalArgumentException, which
        // the catch in loadConfiguration does not handle. For example, rangePartitionSize is
        // stored under the key range_partition_size.
        if (!REALM_PARAM_MAP.containsKey(nodeName))
        {
          throw new IllegalArgumentException("REALM_PARAM_MAP does not contain a parameter called " + nodeName);
        }
        parameterMap.put(REALM_PARAM_MAP.get(nodeName), XMLHelper.getText(node));
      }
    }
    return parameterMap;
  }

  public void setPartitioningRealmDAO(PartitioningRealmDAO partitioningRealmDAO)
  {
    this.partitioningRealmDAO = partitioningRealmDAO;
  }

  public PartitioningRealmDAO getPartitioningRealmDAO() throws OMSException {
    // Double-checked lazy lookup: the field is volatile and re-tested under the write lock so that
    // only one thread performs the JNDI lookup. This is reentrant when called from
    // loadConfiguration, which already holds the write lock.
    if (partitioningRealmDAO == null) {
      try {
        LOAD_CONFIG_LOCK.writeLock().lock();
        if (partitioningRealmDAO == null) {
          try {
            partitioningRealmDAO = InitialContext.doLookup(PartitioningRealmDAO.PORTABLE_JNDI_NAME);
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

  public PartitioningRealmDocumentProvider getPartitioningRealmDocumentProvider()
  {
    return partitioningRealmDocumentProvider;
  }

  public void setPartitioningRealmDocumentProvider(PartitioningRealmDocumentProvider partitioningRealmDocumentProvider)
  {
    this.partitioningRealmDocumentProvider = partitioningRealmDocumentProvider;
  }

  /**
   * Creates a partitioning realm of the specified mnemonic.  This method currently accepts the following realm
   * mnemonic to generate the following PartitioningRealm objects:
   *
   * <table>
   * <thead><th>Mnemonic</th><th>PartitioningRealm</th></thead>
   * <tbody>
   * <tr><td>default</td><td>Instance of DefaultPartitioningRealm class</td></tr>
   * <tr><td>(all others)</td><td>Instance of PartitioningRealm class with the specified mnemonic and type</td></tr>
   * </tbody>
   * <table>
   * 
   * @param realmType the RealmType of the PartitioningRealm to be returned.
   * 
   * @param mnemonic the mnemonic of the PartitioningRealm to be returned.
   * @return a PartitioningRealm of the specified mnemonic.
   */
  public PartitioningRealm createRealm(final RealmType.Enum realmType, final String mnemonic) {
    return DefaultPartitioningRealm.isDefaultMnemonic(mnemonic) ? this.createDefaultRealm(realmType) : new PartitioningRealm(mnemonic, realmType);
  }

  /**
   * Creates a partitioning realm of the specified mnemonic and realmId.  This method currently accepts the following realm
   * mnemonic to generate the following PartitioningRealm objects:
   *
   * <table>
   * <thead><th>Mnemonic</th><th>PartitioningRealm</th></thead>
   * <tbody>
   * <tr><td>default</td><td>Instance of DefaultPartitioningRealm class (specified realmId ignored)</td></tr>
   * <tr><td>(all others)</td><td>Instance of PartitioningRealm class with the specified mnemonic, type, and id</td></tr>
   * </tbody>
   * <table>
   * 
   * @param realmType the RealmType of the PartitioningRealm to be returned.
   * 
   * @param mnemonic the mnemonic of the PartitioningRealm to be returned.
   * @return a PartitioningRealm of the specified mnemonic and id.
   */
  public PartitioningRealm createRealm(final RealmType.Enum realmType, final String mnemonic, final long realmId) {
    PartitioningRealm realm = createRealm(realmType, mnemonic);
    // A default mnemonic gets a DefaultPartitioningRealm and realmId is ignored for it.
    if (!DefaultPartitioningRealm.isDefaultMnemonic(mnemonic)) {
      realm.setRealmId(realmId);
    }
    return realm;
  }

  /**
   * Creates a default realm of the specified type.
   * @param realmType the type to be associated with the realm.
   * @return a default PartitioningRealm of the specified type.
   */
  public PartitioningRealm createDefaultRealm(final RealmType.Enum realmType) {
    return new DefaultPartitioningRealm(realmType);
  }

  private PartitioningRealmModelDocument loadConfiguration(String url) throws OMSException {
    return getPartitioningRealmDocumentProvider().loadConfiguration(url);
  }

  /**
   * Write partitioning realms summary to a table in the OMS log file.
   * The master partitioning realm list is read through its reference; the order and
   * entity timestamps are read under the configuration read lock.
   *
   * @param realmType the RealmType of the realm summary to log.
   */
  private void logRealmConfigurationSummary(RealmType.Enum realmType) {
    PartitioningRealmSet masterList = null;

    StringBuilder tableHeader =
        new StringBuilder(StringUtils.capitalize(realmType.toString().toLowerCase()) + " Partitioning Realm Configuration Summary:");
    // Only the timestamps need the read lock; the realm set is taken from the reference, and the
    // rows are built after the lock is released.
    LOAD_CONFIG_LOCK.readLock().lock();
    try {
      tableHeader.append(" Loaded on ").append(new Date(realmType==RealmType.ORDER? orderConfigLoadTimestamp : entityConfigLoadTimestamp));
      masterList = partitioningRealmMasterList.get();
    } finally {
      LOAD_CONFIG_LOCK.readLock().unlock();
    }

    final TextTableSupport.Column[] columns ={new TextTableSupport.Column("Mnemonic", 10, 40),
                             new TextTableSupport.Column("Realm Id", 8, 8),
                             new TextTableSupport.Column("Purge Strategy", 14, 14),
                             new TextTableSupport.Column("Enabled", 7, 7),
                             new TextTableSupport.Column("Parameters", 10, 50)};

    TextTableSupport logTable = new TextTableSupport(tableHeader.toString(), false, columns);

    List<PartitioningRealm> sortedList = new ArrayList<>(masterList.size());
    sortedList.addAll(masterList);
    // Enabled realms sort first (rhs compared to lhs); the sort is stable, so realms with the same
    // flag keep their set order.
    Collections.sort(sortedList, new Comparator<PartitioningRealm>() {
      @Override public int compare(PartitioningRealm lhs, PartitioningRealm rhs) {
        return Boolean.compare(rhs.isEnabled(), lhs.isEnabled());
      }
    });

    for (PartitioningRealm realm : sortedList) {
      // The master list holds both types, so rows are filtered here; each summary call shows only
      // one type.
      if (realm.getRealmType() == realmType) {
        final TextTableSupport.Row row = logTable.newRow();
        row.append(realm.getOldName()==null? realm.getMnemonic() : (realm.getMnemonic() + "(was " + realm.getOldName() + ")"));
        row.append(realm.getRealmId());
        row.append(realm.getPurgeStrategy().toString());
        row.append(realm.isEnabled());
        row.append((realm.getParameters().isEmpty() ? "" : realm.getParameters().toString()));
      }
    }
    LOG.info(logTable.getText());
  }
}
