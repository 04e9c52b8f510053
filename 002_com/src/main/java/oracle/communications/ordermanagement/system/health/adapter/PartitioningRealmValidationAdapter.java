/*
 * Builds a health-check XML element that reports whether the order and entity partitioning realm
 * setup is consistent. retrieveInstance reads the database's partitioned flag and the configured
 * order and entity file URLs, and loads every persisted realm. It then builds one validator chain
 * per realm type and loads and schema-checks each file before running the chain on it. After that
 * it confirms that enabled persisted realms still appear in the files and that the two default
 * realms exist in the database. Errors gather in a per-instance list, and the per-type results are
 * also kept in static flags that isXmlConfigValid reads. initializeDatabaseParameters must run
 * before initializeValidators, because building the purge-strategy validator reads the partitioned
 * flag and throws while it is unset.
 */
package oracle.communications.ordermanagement.system.health.adapter;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.dataaccesslayer.QueryProxy;
import com.brivanex.oms.jsp.xmlapi.XMLProcessorUtil;
import com.brivanex.oms.view.rule.ExternalInstanceAdapter;
import com.brivanex.oms.view.rule.ViewRuleContext;
import com.brivanex.oms.view.rule.adapter.AbstractAdapter;
import com.brivanex.oms.view.rule.adapter.AdapterException;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmModelDocument;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.RealmType;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import oracle.communications.ordermanagement.metadata.provider.ConfigurationProvider;
import oracle.communications.ordermanagement.metadata.provider.ConfigurationProviderFactory;
import oracle.communications.ordermanagement.model.partitioning.DefaultPartitioningRealm;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealm;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmDAO;
import oracle.communications.ordermanagement.model.partitioning.impl.PartitioningRealmDAOImpl;
import oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation.DefaultPartitioningRealmValidator;
import oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation.EntityRealmPurgeStrategyValidator;
import oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation.PartitionBasedPurgeStrategyDBValidator;
import oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation.PartitioningRealmConfigurationValidator;
import oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation.PartitioningRealmValidator;
import oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation.PartitioningRealmsDocumentRealmTypeValidator;
import oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation.PartitioningRealmsSchemaValidator;
import oracle.communications.ordermanagement.util.configuration.ConfigParametersXMLDAO;
import oracle.communications.ordermanagement.util.net.CatalogUriResolver;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PartitioningRealmValidationAdapter extends AbstractAdapter implements ExternalInstanceAdapter {

  private static final Log LOG = LogFactory.getLog(PartitioningRealmValidationAdapter.class);

  /* Input Parameter */
  private static final String DATA_SOURCE = "oms:dataSource";

  /* Response Document Elements */
  private static final String ISVALID_PARAM = "IsValid";
  /**
   * Element that carries only the first collected error; the full numbered list goes to the log.
   */
  private static final String ERROR_MSG_PARAM = "ErrorMessage";

  /**
   * Collects messages from file loading, schema checks, validator chains, the persisted-realm
   * comparison and the default-realm check, in the order those steps run.
   */
  private final List<String> errorMessages = new ArrayList<String>();
  /**
   * Static, so every instance shares them. Each retrieveInstance call overwrites them, and they
   * stay false until the first call.
   */
  private static boolean orderXmlConfigValid = false;
  private static boolean entityXmlConfigValid = false;

  /**
   * This one set goes to the single PartitioningRealmValidator instance that both the order and
   * entity chains use.
   */
  private final TreeSet<String> partitioningRealmNames = new TreeSet<String>();
  /**
   * Stays null unless the USER_TABLES query returns a row; isDatabasePartitioned throws while it
   * is null.
   */
  private Boolean databasePartitioned = null;

  /**
   * Filled by initializeValidators and run in list order on each schema-valid file of the matching
   * realm type.
   */
  private final List<PartitioningRealmConfigurationValidator> orderConfigValidators = new ArrayList<PartitioningRealmConfigurationValidator>();
  private final List<PartitioningRealmConfigurationValidator> entityConfigValidators = new ArrayList<PartitioningRealmConfigurationValidator>();

  /**
   * Static method called by objects representing Order and Entity partitioning realm metadata to
   * retrieve the validation status of the most recent partitioning realm configuration files.
   * 
   * @param realmType The type of realm (ORDER or ENTITY)
   * @return true if the configuration files of the given realm type are valid; false otherwise.
   */
  public static boolean isXmlConfigValid(RealmType.Enum realmType) {
    // Any value other than ORDER, null included, returns the entity flag.
    return realmType == RealmType.ORDER ? orderXmlConfigValid : entityXmlConfigValid;
  }

  @Override
  public Element retrieveInstance(final ViewRuleContext context,
      final Map<String, Object> parameters) throws Exception {

    final String jndiName = getStringParam(parameters, DATA_SOURCE);
    // Must come before initializeValidators, which needs the partitioned flag that this call sets.
    this.initializeDatabaseParameters(jndiName);

    final ConfigurationProvider provider = ConfigurationProviderFactory.getConfigurationProvider();
    // Each parameter is split on commas into a collection of file URLs, one entry per
    // configuration file.
    final Collection<String> orderUrls = provider.getParameterAsCollection(
        "oracle.communications.ordermanagement.OrderPartitioningRealmConfigFileURLs", ",");
    final Collection<String> entityUrls = provider.getParameterAsCollection(
        ConfigParametersXMLDAO.ENTITY_PARTITIONING_REALM_CONFIG_FILE_URLS, ",");

    final PartitioningRealmDAO partitioningRealmDAO = new PartitioningRealmDAOImpl();
    // A single snapshot keyed by realm name serves both the order and entity comparisons.
    final Map<String, PartitioningRealm> persistedRealmsByName = partitioningRealmDAO
        .getAllRealms();

    this.initializeValidators();
    // Both flags are stored before the overall result is built, so isXmlConfigValid reflects this
    // run even when the default-realm check fails.
    orderXmlConfigValid = this.loadAndValidateConfiguration(orderUrls, this.orderConfigValidators,
        persistedRealmsByName, RealmType.ORDER);
    entityXmlConfigValid = this.loadAndValidateConfiguration(entityUrls, this.entityConfigValidators,
        persistedRealmsByName, RealmType.ENTITY);

    final StringBuilder buf = new StringBuilder();
    buf.append("<partitioningRealmValidator>");
    // The default-realm check comes first in the expression, so it always runs and records its
    // messages, whatever the two flags hold.
    final boolean isValid = this.verifyPersistedDefaultRealms(partitioningRealmDAO) && orderXmlConfigValid
        && entityXmlConfigValid;
    XMLProcessorUtil.appendXMLElement(buf, ISVALID_PARAM, String.valueOf(isValid));
    // With errors ["A", "B", "C"], ErrorMessage becomes "A. Additional errors found. Please see
    // the logs for details."; with only ["A"] it is just "A".
    if (!isValid && !this.errorMessages.isEmpty()) {
      final StringBuilder healthPolicyConstraintMessage = new StringBuilder(this.errorMessages.get(0));
      if (this.errorMessages.size() > 1) {
        healthPolicyConstraintMessage
            .append(". Additional errors found. Please see the logs for details.");
      }
      XMLProcessorUtil.appendXMLElement(buf, ERROR_MSG_PARAM,
          healthPolicyConstraintMessage.toString());

      // Logged as " 1. A", " 2. B" and so on, one per line, in the order the errors were
      // collected.
      final StringBuilder allErrorMessages = new StringBuilder("Partitioning Realm validation errors:")
          .append(SystemUtils.LINE_SEPARATOR);
      int errorCount = 1;
      for (final String errorMessage : this.errorMessages) {
        allErrorMessages.append(' ').append(errorCount++).append(". ").append(errorMessage)
            .append(SystemUtils.LINE_SEPARATOR);
      }
      LOG.error(allErrorMessages.toString());
    }
    buf.append("</partitioningRealmValidator>");

    // The assembled string is parsed back into a DOM so the caller receives an Element and not
    // text.
    final Document doc = XMLHelper.parseText(buf.toString());
    if (LOG.isDebugEnabled()) {
      // Any failure while pretty-printing is dropped, so debug logging cannot change the health
      // result.
      try {
        LOG.debug(XMLHelper.prettyPrintXML(doc));
      } catch (final Exception ignored) {
      }
    }
    return doc.getDocumentElement();
  }

  /**
   * Validates the partitioning realm configuration using all available validators for this
   * metadata.
   * 
   * @param urls The list of partitioning realm configuration files
   * @param validators The validators to run on this metadata
   * @param persistedRealmsByName The list of persisted realms indexed by name
   * @param realmType The type of realm to validate (either ORDER or ENTITY)
   * @return True if the metadata is valid; false otherwise.
   */
  private boolean loadAndValidateConfiguration(final Collection<String> urls,
      final List<PartitioningRealmConfigurationValidator> validators,
      final Map<String, PartitioningRealm> persistedRealmsByName, final RealmType.Enum realmType) {

    // isValid tracks validator and persisted-realm failures; isValidXml turns false when any file
    // fails to load or fails its schema check.
    boolean isValid = true;
    boolean isValidXml = true;
    final List<PartitioningRealmType> partitioningRealmTypes = new ArrayList<PartitioningRealmType>();
    for (final String url : urls) {
      final PartitioningRealmModelDocument document = this.loadConfiguration(url);
      // A file that did not load (null) or failed the schema check gets no chain run, and its
      // realms are not pooled.
      if ((null != document) && this.isValidXmlDocument(url, document)) {
        // Every validator runs even after an earlier one fails, so all their messages are
        // collected.
        for (final PartitioningRealmConfigurationValidator validator : validators) {
          final boolean validatorResult = validator.validate(url, document);
          if (!validatorResult) {
            isValid = false;
            this.errorMessages.addAll(validator.getErrorMessages());
          }
        }
        // Realms from every good file are pooled, so the persisted-realm comparison sees the whole
        // configuration for this type.
        partitioningRealmTypes
            .addAll(Arrays.<PartitioningRealmType> asList(document.getPartitioningRealmModel()
                .getPartitioningRealmArray()));
      } else {
        isValidXml = false;
      }
    }
    // Skipped when any file was unusable, since realms defined only in that file would otherwise
    // be reported as missing.
    if (isValidXml) {
      // The check is written first so it runs even when isValid is already false, which lets its
      // message still be recorded.
      isValid = this.checkPersistedPartitioningRealms(persistedRealmsByName, partitioningRealmTypes,
          realmType) && isValid;
    }
    return isValid && isValidXml;
  }

  private void initializeValidators() throws Exception {
    // The realm validator, default validator and purge-strategy DB validator are single instances
    // placed in both chains; only the realm-type document validator differs per chain.
    final PartitioningRealmConfigurationValidator partitioningRealmValidator = new PartitioningRealmValidator(
        this.partitioningRealmNames);
    // isDatabasePartitioned throws OMSException when the status is unknown, and that exception
    // leaves retrieveInstance.
    final PartitioningRealmConfigurationValidator partitionBasePurgeStrategyDBValidator = new PartitionBasedPurgeStrategyDBValidator(
        this.isDatabasePartitioned());
    final PartitioningRealmsDocumentRealmTypeValidator entityDocumentValidator = new PartitioningRealmsDocumentRealmTypeValidator(
        RealmType.ENTITY);
    final PartitioningRealmsDocumentRealmTypeValidator orderDocumentValidator = new PartitioningRealmsDocumentRealmTypeValidator(
        RealmType.ORDER);
    final PartitioningRealmConfigurationValidator defaultValidator = new DefaultPartitioningRealmValidator();

    // Entity Configuration Validators
    this.entityConfigValidators.add(entityDocumentValidator);
    this.entityConfigValidators.add(partitioningRealmValidator);
    this.entityConfigValidators.add(defaultValidator);
    this.entityConfigValidators.add(partitionBasePurgeStrategyDBValidator);
    // Only the entity chain gets this extra purge-strategy check.
    this.entityConfigValidators.add(new EntityRealmPurgeStrategyValidator());

    // Order Configuration Validators
    this.orderConfigValidators.add(orderDocumentValidator);
    this.orderConfigValidators.add(partitioningRealmValidator);
    this.orderConfigValidators.add(defaultValidator);
    this.orderConfigValidators.add(partitionBasePurgeStrategyDBValidator);
  }

  /**
   * Resolves the URL through the system catalog resolver and parses the stream, which the finally
   * block closes. Any failure is logged and recorded, and the method returns null.
   */
  private PartitioningRealmModelDocument loadConfiguration(final String url) {
    PartitioningRealmModelDocument doc = null;
    try {
      final CatalogUriResolver resolver = CatalogUriResolver.getSystemCatalogUriResolver();
      final FileObject configFile = resolver.resolveAsFileObject(url);
      final InputStream inputStream = configFile.getContent().getInputStream();
      try {
        doc = PartitioningRealmModelDocument.Factory.parse(inputStream);
      } finally {
        IOUtils.closeQuietly(inputStream);
      }
    } catch (final Exception e) {
      LOG.error("Unable to load file with URL " + url, e);
      this.errorMessages.add("Unable to load file with URL " + url + ": " + e.getMessage());
    }

    return doc;
  }

  private void setDatabasePartitioned(final String val) {
    // Trims the value and compares it to "YES" ignoring case, so " yes " gives TRUE and "NO" or
    // any other text gives FALSE.
    this.databasePartitioned = "YES".equalsIgnoreCase(val.trim()) ? Boolean.TRUE : Boolean.FALSE;
  }

  private boolean isDatabasePartitioned() throws Exception {
    if (null == this.databasePartitioned) {
      throw new OMSException("Unable to determine partitioned status of the database");
    }
    return this.databasePartitioned.booleanValue();
  }

  private void initializeDatabaseParameters(final String jndiName) throws Exception {
    // Reads the PARTITIONED column for the OM_ORDER_HEADER table; when no row comes back, the flag
    // stays null.
    final QueryProxy proxy = QueryProxy.makeProxy("SELECT PARTITIONED FROM USER_TABLES "
        + "WHERE TABLE_NAME = 'OM_ORDER_HEADER'");
    ResultSet rs = null;
    try {
      rs = proxy.execute();
      if (rs.next()) {
        final String val = rs.getString(1);
        this.setDatabasePartitioned(val);
      }
    } catch (final ProxyException sqle) {
      LOG.error("Unable to get database partitioning status", sqle);
      // Both the proxy and SQL failures are logged and rethrown as AdapterException, which ends
      // retrieveInstance before any validation runs.
      throw new AdapterException(sqle);
    } catch (final SQLException sqle) {
      LOG.error("Unable to get database partitioning status", sqle);
      throw new AdapterException(sqle);
    } finally {
      // Runs on every path, so the proxy is closed whether or not the query succeeds.
      proxy.closeQuietly();
    }
  }

  private boolean isValidXmlDocument(final String url, final PartitioningRealmModelDocument document) {
    // A new schema validator is built for each file, so its error messages belong to that file
    // alone.
    final PartitioningRealmConfigurationValidator validator = new PartitioningRealmsSchemaValidator();
    final boolean isValid = validator.validate(url, document);
    if (!isValid) {
      this.errorMessages.addAll(validator.getErrorMessages());
    }
    return isValid;
  }

  /**
   * Compares the list of persisted realms to those read from the XML partitioning realm
   * configuration files. This validation will detect when a partitioning realm that was present
   * previously but is no longer present in the XML configuration.
   * 
   * @param persistedPartitioningRealms Set of persisted partitioning realms
   * @param realmsFromConfig List of partitioning realms from configuration files
   * @param realmType The type of realm to validate (ORDER, ENTITY)
   * @return True if the realm mnemonics match; false otherwise.
   */
  private boolean checkPersistedPartitioningRealms(
      final Map<String, PartitioningRealm> persistedPartitioningRealms,
      final List<PartitioningRealmType> realmsFromConfig, final RealmType.Enum realmType) {

    boolean isValid = true;
    final List<String> missingRealms = new ArrayList<String>();

    // Make sure all persisted partitioning realms show up in the provided configuration
    for (final PartitioningRealm fromDb : persistedPartitioningRealms.values()) {
      // Default realms are skipped here; verifyPersistedDefaultRealms checks them separately by
      // id.
      if (!(fromDb instanceof DefaultPartitioningRealm)) {
        // Only enabled realms of the requested type must appear. For example, an enabled ORDER
        // realm "gold" passes if a file has a realm named "Gold" or one with oldName "gold"; a
        // disabled "gold" is ignored.
        if (fromDb.isEnabled() && (fromDb.getRealmType() == realmType)
            && !findRealmInList(fromDb.getMnemonic(), realmsFromConfig)) {
          missingRealms.add(fromDb.getMnemonic());
          isValid = false;
        }
      }
    }
    if (!isValid) {
      // A single message lists every missing mnemonic, for example "[gold, silver]", and not one
      // message per realm.
      this.errorMessages
          .add("Missing partitioning realm configuration for "
              + realmType.toString().toLowerCase()
              + " realms "
              + missingRealms.toString()
              + ". If no longer required, these partitioning realms should be disabled first, "
              + "and then can be removed from the configuration files.");
    }
    return isValid;
  }

  // Looks for a realm in realmList whose name or old name matches the mnemonic, ignoring case.
  private static boolean findRealmInList(final String mnemonic,
      final List<PartitioningRealmType> realmList) {
    // Stops at the first match; an empty list returns false.
    boolean foundIt = false;
    for (final PartitioningRealmType realm : realmList) {
      if (realm.getName().equalsIgnoreCase(mnemonic)
          || ((realm.getOldName() != null) && realm.getOldName().equalsIgnoreCase(mnemonic))) {
        foundIt = true;
        break;
      }
    }
    return foundIt;
  }

  /**
   * Used to verify that the default realms exists in the database. These realms have specific
   * realm ids and must have a record in the database before proceeding.
   * 
   * @param dao Data Access Object
   * @throws ProxyException
   * @throws SQLException
   */
  private boolean verifyPersistedDefaultRealms(final PartitioningRealmDAO dao)
      throws ProxyException, SQLException {
    // Realm id 0 is the default order realm and -1 the default entity realm. Both are checked, so
    // when both are missing two messages are added.
    boolean isValid = true;
    if(null == dao.getRealmByRealmId(0L)) {
      isValid = false;
      this.errorMessages.add("Default order partitioning realm missing in database.");
    }
    if(null == dao.getRealmByRealmId(-1L)) {
      isValid = false;
      this.errorMessages.add("Default entity partitioning realm missing in database.");
    }
    return isValid;
  }
}
