/*
 * Loads and saves partitioning realm definitions and their name/value parameters in the
 * om_partitioning_realm and om_partitioning_realm_param tables. Each SQL statement is wrapped in a
 * small proxy subclass that supplies its SQL and binds its values, and each proxy is closed in a
 * finally block after execute. Reads build a realm from its row through the metadata factory, then
 * attach its parameter rows. persistRealms locks the realm table, matches configured realms
 * against stored ones by upper-cased mnemonic or old name, and inserts or updates them. It then
 * returns a fresh read of all stored realms.
 */
package oracle.communications.ordermanagement.model.partitioning.impl;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.dataaccesslayer.QueryProxy;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PurgeStrategyType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.RealmType;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;

import oracle.communications.ordermanagement.model.partitioning.DefaultPartitioningRealm;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealm;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmDAOLocal;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmMetaData;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmSet;
import oracle.communications.ordermanagement.model.partitioning.validation.PartitioningRealmBeanValidator;
import oracle.communications.ordermanagement.model.partitioning.validation.PartitioningRealmValidationException;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The partitioning realm DAO, deployed as the stateless session bean PartitioningRealmDAOBean
 * behind {@link PartitioningRealmDAOLocal}.
 */
@Stateless(name = "PartitioningRealmDAOBean")
public class PartitioningRealmDAOImpl implements PartitioningRealmDAOLocal {
  private final static Log LOG = LogFactory
      .getLog(PartitioningRealmDAOImpl.class);

  /**
   * Partitioning Realm enabled values.
   */
  private enum EnabledValues {
    Y, N;
    /**
     * Maps true to "Y" and false to "N", the text form written to the ENABLED column and compared
     * against when reading it back.
     */
    public static String getEnabledString(boolean enabledValue) {
      return enabledValue ? EnabledValues.Y.toString()
          : EnabledValues.N.toString();
    }
  }

  /**
   * Used to add partitioning realm metadata to the database.
   */
  private static class AddRealmProxy extends CallableProxy {
    /**
     * These are the procedure's parameter names, so values are bound by name rather than by
     * position and can be set in any order.
     */
    private final static String REALM_ID = "a_realm_id";
    private final static String MNEMONIC = "a_mnemonic";
    private final static String REALM_TYPE = "a_realm_type";
    private final static String DESCRIPTION = "a_description";
    private final static String PURGE_STRATEGY = "a_purge_strategy";
    private final static String ENABLED = "a_enabled";
    private final static String SQL = "{call om_order_id_pkg.add_partitioning_realm(?,?,?,?,?,?)}";
    private final PartitioningRealm realm;
    /**
     * Only meaningful after execute has run retrieveOutputValues; before that it stays 0.
     */
    private long realmId;

    public AddRealmProxy(PartitioningRealm realm) {
      super();
      this.realm = realm;
    }

    @Override
    protected void prepareStatement(CallableStatement statement)
        throws SQLException {
      // The id is generated by the procedure and returned through this out parameter, not supplied
      // by the caller.
      statement.registerOutParameter(REALM_ID, java.sql.Types.INTEGER);
      statement.setString(MNEMONIC, realm.getMnemonic());
      statement.setString(DESCRIPTION, realm.getDescription());
      statement.setString(REALM_TYPE, realm.getRealmType().toString());
      statement.setString(PURGE_STRATEGY, realm.getPurgeStrategy().toString());
      statement.setString(ENABLED, EnabledValues.getEnabledString(realm
          .isEnabled()));
    }

    @Override
    protected String formSQL() {
      return SQL;
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement)
        throws SQLException {
      // Registered as INTEGER but read as a long to match the realm id type; null is returned
      // because this call yields no result set.
      realmId = statement.getLong(REALM_ID);
      return null;
    }

    public long getRealmId() {
      return realmId;
    }
  }

  /**
   * Both constructors capture the id once, so later changes to a passed realm do not affect the
   * query.
   */
  private static class GetRealmByRealmIdProxy extends PreparedProxy {
    private final static String SQL = "select * from om_partitioning_realm where realm_id = ?";
    private final long realmId;
    public GetRealmByRealmIdProxy(long realmId) {
      super();
      this.realmId = realmId;
    }
    public GetRealmByRealmIdProxy(PartitioningRealm realm) {
      this.realmId = realm.getRealmId();
    }
    @Override
    public void prepareStatement(PreparedStatement pstatement)
        throws SQLException {
      pstatement.setLong(1, realmId);
    }
    @Override
    protected String formSQL() {
      return SQL;
    }
  }

  /**
   * Removes every parameter row of the realm, leaving its om_partitioning_realm row in place.
   */
  private static class DropRealmParametersProxy extends PreparedProxy {
    private final static String SQL = "delete from om_partitioning_realm_param where realm_id = ?";
    private final long realmId;

    public DropRealmParametersProxy(PartitioningRealm realm) {
      super();
      this.realmId = realm.getRealmId();
    }

    @Override
    public void prepareStatement(PreparedStatement pstatement)
        throws SQLException {
      pstatement.setLong(1, realmId);
    }

    @Override
    protected String formSQL() {
      return SQL;
    }
  }

  /**
   * Writes all of a realm's parameters in one multi-row statement; the realm id must already be
   * set because each row stores it.
   */
  private static class AddRealmParametersProxy extends PreparedProxy {
    private final PartitioningRealm realm;
    private final static String INTO_SQL = " into om_partitioning_realm_param(realm_id,mnemonic,value) values (?,?,?)";

    public AddRealmParametersProxy(PartitioningRealm realm) {
      this.realm = realm;
    }

    @Override
    protected String formSQL() {
      // For two parameters the text is "insert all", two INTO clauses, then "select 1 from dual",
      // giving six placeholders.
      StringBuilder sqlBuilder = new StringBuilder("insert all").append(
          SystemUtils.LINE_SEPARATOR);
      // The clause count must equal the map size at bind time, since prepareStatement binds three
      // values per entry; an empty map would leave no INTO clause, which is why the caller skips
      // that case.
      for (int i = 0; i < realm.getParameters().size(); i++) {
        sqlBuilder.append(INTO_SQL).append(SystemUtils.LINE_SEPARATOR);
      }
      sqlBuilder.append("select 1 from dual");
      if (LOG.isDebugEnabled()) {
        LOG.debug("AddRealmProxy SQL:\n" + sqlBuilder.toString());
      }
      return sqlBuilder.toString();
    }

    @Override
    public void prepareStatement(PreparedStatement pstatement)
        throws SQLException {
      // Binds realm id, parameter name and value for each entry in key-set iteration order, so
      // position 1 to 3 is the first entry, 4 to 6 the second, and so on.
      int idx = 1;
      for (String parameterName : realm.getParameters().keySet()) {
        pstatement.setLong(idx++, realm.getRealmId());
        pstatement.setString(idx++, parameterName);
        pstatement.setString(idx++, realm.getParameters().get(parameterName));
      }
    }
  }

  private static class UpdateRealmProxy extends PreparedProxy {
    private final static String SQL = "update om_partitioning_realm set mnemonic=?,description=?,realm_type=?,purge_strategy=?,enabled=? where realm_id=?";
    private final PartitioningRealm realm;

    /**
     * The constant order must follow the placeholder order in SQL, because getBindPosition is
     * ordinal plus one (MNEMONIC is 1, REALM_ID is 6). The names are also used as column labels by
     * createRealmFromResultSet, so renaming or reordering them changes both binding and reading.
     */
    public static enum Parameters {
      MNEMONIC, DESCRIPTION, REALM_TYPE, PURGE_STRATEGY, ENABLED, REALM_ID;
      public int getBindPosition() {
        return this.ordinal() + 1;
      }
    };

    public UpdateRealmProxy(PartitioningRealm realm) {
      super();
      this.realm = realm;
    }

    @Override
    public void prepareStatement(PreparedStatement pstatement)
        throws SQLException {
      pstatement.setString(Parameters.MNEMONIC.getBindPosition(),
          realm.getMnemonic());
      pstatement.setString(Parameters.DESCRIPTION.getBindPosition(),
          realm.getDescription());
      pstatement.setString(Parameters.REALM_TYPE.getBindPosition(), realm
          .getRealmType().toString());
      pstatement.setString(Parameters.PURGE_STRATEGY.getBindPosition(), realm
          .getPurgeStrategy().toString());
      pstatement.setString(Parameters.ENABLED.getBindPosition(),
          EnabledValues.getEnabledString(realm.isEnabled()));
      pstatement.setLong(Parameters.REALM_ID.getBindPosition(),
          realm.getRealmId());
    }

    @Override
    protected String formSQL() {
      return SQL;
    }
  }

  private static class GetAllRealmsProxy extends PreparedProxy {
    /**
     * Rows with realm_id -999 are left out of the full listing; a lookup by id does not filter
     * them.
     */
    private final static String SQL = "select * from om_partitioning_realm where realm_id != -999";

    public GetAllRealmsProxy() {
      super();
    }

    @Override
    public void prepareStatement(PreparedStatement pstatement)
        throws SQLException {
      // nothing to do
    }

    @Override
    protected String formSQL() {
      return SQL;
    }
  }

  private static class GetRealmParametersProxy extends PreparedProxy {
    private final static String SQL = "select * from om_partitioning_realm_param where realm_id = ?";
    private final long realmId;

    public GetRealmParametersProxy(PartitioningRealm realm) {
      super();
      this.realmId = realm.getRealmId();
    }

    @Override
    public void prepareStatement(PreparedStatement pstatement)
        throws SQLException {
      pstatement.setLong(1, realmId);
    }

    @Override
    protected String formSQL() {
      return SQL;
    }
  }

  /**
   * Replaces the stored row and then the full parameter set, so removed parameters disappear and
   * no duplicate parameter rows are left.
   */
  private void updatePartitioningRealm(PartitioningRealm realm)
      throws PartitioningRealmValidationException, ProxyException, SQLException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Updating realm '" + realm.toString() + "' in database");
    }
    UpdateRealmProxy proxy = new UpdateRealmProxy(realm);
    try {
      proxy.execute();
      LOG.info("Updated realm '" + realm.getMnemonic() + "' in database");
    } finally {
      proxy.closeQuietly();
    }
    // Delete must run before insert; reversing them would remove the freshly inserted parameters.
    dropPartitioningRealmParameters(realm);
    addPartitioningRealmParameters(realm);
  }

  private void dropPartitioningRealmParameters(PartitioningRealm realm)
      throws ProxyException, SQLException {
    DropRealmParametersProxy proxy = new DropRealmParametersProxy(realm);
    try {
      proxy.execute();
    } finally {
      proxy.closeQuietly();
    }
  }

  private void addPartitioningRealmParameters(PartitioningRealm realm)
      throws ProxyException, SQLException {
    // A null or empty map writes nothing, so after an update such a realm keeps no parameter rows.
    if (realm.getParameters() != null && !realm.getParameters().isEmpty()) {
      AddRealmParametersProxy proxy = new AddRealmParametersProxy(realm);
      try {
        proxy.execute();
      } finally {
        proxy.closeQuietly();
      }
    }
  }

  private void addPartitioningRealm(PartitioningRealm realm)
      throws PartitioningRealmValidationException, ProxyException, SQLException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Adding new realm '" + realm.getMnemonic() + "' to database");
    }
    AddRealmProxy proxy = new AddRealmProxy(realm);
    try {
      proxy.execute();
      // The generated id is copied back onto the caller's realm before its parameters are written,
      // since each parameter row carries that id.
      realm.setRealmId(proxy.getRealmId());
      LOG.info("Added new realm '" + realm.getMnemonic() + "' to database");
    } finally {
      proxy.closeQuietly();
    }
    addPartitioningRealmParameters(realm);
  }

  @Override
  public PartitioningRealm getRealmByRealmId(long realmId)
      throws ProxyException, SQLException {
    GetRealmByRealmIdProxy proxy = new GetRealmByRealmIdProxy(realmId);
    PartitioningRealm realm = null;
    try {
      // Only the first matching row is used; when none matches, null is returned and no parameter
      // query runs.
      ResultSet rs = proxy.execute();
      if (rs.next()) {
        realm = createRealmFromResultSet(rs);
        getPartitioningRealmParameters(realm);
      }
    } finally {
      proxy.closeQuietly();
    }
    return realm;
  }

  @Override
  public Map<String, PartitioningRealm> getAllRealms()
      throws ProxyException, SQLException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Retrieving persisted partitioning realms from database");
    }
    Map<String, PartitioningRealm> persistedRealms = new HashMap<String, PartitioningRealm>();
    GetAllRealmsProxy proxy = new GetAllRealmsProxy();
    try {
      ResultSet rs = proxy.execute();
      while (rs.next()) {
        PartitioningRealm realm = createRealmFromResultSet(rs);
        getPartitioningRealmParameters(realm);
        // Keys are upper-cased mnemonics, so lookups ignore case; two rows whose mnemonics differ
        // only in case collapse to the one read last.
        persistedRealms.put(realm.getMnemonic().toUpperCase(), realm);
      }
    } finally {
      proxy.closeQuietly();
    }
    return persistedRealms;
  }

  /**
   * Always replaces the realm's parameter map with a new one, which is empty when the realm has no
   * parameter rows; a repeated parameter name keeps the last value read.
   */
  private void getPartitioningRealmParameters(PartitioningRealm realm)
      throws ProxyException, SQLException {
    GetRealmParametersProxy proxy = new GetRealmParametersProxy(realm);
    try {
      Map<String, String> parameters = new HashMap<String, String>();
      ResultSet rs = proxy.execute();
      while (rs.next()) {
        String paramName = rs.getString("MNEMONIC");
        String paramValue = rs.getString("VALUE");
        parameters.put(paramName, paramValue);
      }
      realm.setParameters(parameters);
    } finally {
      proxy.closeQuietly();
    }
  }

  /**
   * Validation runs per realm inside the loop, so a failure on one realm stops processing and
   * leaves earlier realms already written during this call. The returned map comes from a new
   * read, so it carries the ids the database assigned.
   */
  @Override
  public Map<String, PartitioningRealm> persistRealms(
      PartitioningRealmSet realmsFromConfig)
      throws PartitioningRealmValidationException, ProxyException, SQLException {
    int addedRealms = 0;
    int changedRealms = 0;
    int unchangedRealms = 0;
    // The exclusive table lock, waiting up to 60 seconds, keeps concurrent callers from reading
    // and writing the realm set at the same time; in Oracle it lasts until the transaction ends,
    // not until this proxy is closed.
    QueryProxy proxy = QueryProxy
        .makeProxy("lock table om_partitioning_realm in exclusive mode wait 60");
    LOG.info("Persisting partitioning realm configuration in database");
    try {
      proxy.execute();
      // The stored realms are read once, after the lock is taken; realms added in the loop are not
      // added to this map.
      Map<String, PartitioningRealm> persistedPartitioningRealms = getAllRealms();
      for (PartitioningRealm fromConfig : realmsFromConfig) {
        PartitioningRealmBeanValidator.validate(fromConfig);
        String mnemonicUpperCase = fromConfig.getMnemonic().toUpperCase();
        String oldNameUpperCase = fromConfig.getOldName() != null ? fromConfig
            .getOldName().toUpperCase() : null;
        PartitioningRealm fromDb = null;

        // check if the version from the config with the old name is
        // present in the db (and rename it)
        if (!persistedPartitioningRealms.containsKey(mnemonicUpperCase)
            && oldNameUpperCase != null) {
          // Rename case: with stored "A", a configured realm "B" whose old name is "A" matches the
          // "A" row and is updated to "B". If "B" is already stored, the old name is ignored.
          fromDb = persistedPartitioningRealms.get(oldNameUpperCase);
        }
        // or get the existing version of the realm with the mnemonic
        else {
          fromDb = persistedPartitioningRealms.get(mnemonicUpperCase);
        }

        // With no stored match under either name, the realm is inserted and gets a new id.
        if (fromDb == null) {
          addPartitioningRealm(fromConfig);
          addedRealms++;
        } else {
          // Only an unsealed realm takes the stored id; a sealed one keeps its own id for the
          // comparison and the update.
          if (!fromConfig.isSealed()) {
            fromConfig.setRealmId(fromDb.getRealmId());
          }

          // A write happens only when the stored realm differs, so an unchanged configuration
          // issues no updates.
          if (!fromDb.isEqualTo(fromConfig)) {
            updatePartitioningRealm(fromConfig);
            changedRealms++;
          } else {
            unchangedRealms++;
          }
        }
      }
    } finally {
      proxy.closeQuietly();
      // Logged in the finally block, so the counts are reported even when the loop stops on an
      // exception, reflecting only the realms handled so far.
      LOG.info("Finished persisting partitioning realms in the database: "
          + addedRealms + " added, " + changedRealms + " updated, "
          + unchangedRealms + " unchanged");
    }
    return getAllRealms();
  }

  private PartitioningRealm createRealmFromResultSet(ResultSet rs)
      throws SQLException {
    // Column labels come from UpdateRealmProxy.Parameters constant names, such as "REALM_ID" and
    // "MNEMONIC".
    long realmId = rs.getLong(UpdateRealmProxy.Parameters.REALM_ID.toString());
    String mnemonic = rs
        .getString(UpdateRealmProxy.Parameters.MNEMONIC.toString());
    RealmType.Enum realmType = RealmType.Enum.forString(rs
        .getString(UpdateRealmProxy.Parameters.REALM_TYPE.toString()));
    String description = rs
        .getString(UpdateRealmProxy.Parameters.DESCRIPTION.toString());
    PurgeStrategyType.Enum purgeStrategy = PurgeStrategyType.Enum
        .forString(rs.getString(UpdateRealmProxy.Parameters.PURGE_STRATEGY
            .toString()));
    // ENABLED is stored as 'Y' or 'N' and read as text compared with the 'Y' of EnabledValues.
    boolean enabled = EnabledValues.Y.toString().equals(rs.getString(UpdateRealmProxy.Parameters.ENABLED
        .toString()));

    // The metadata factory chooses the realm class from the stored realm type, so the type must be
    // read before any other field is set.
    PartitioningRealm realm = PartitioningRealmMetaData.getInstance()
        .createRealm(realmType, mnemonic, realmId);
    realm.setDescription(description).setPurgeStrategy(purgeStrategy);
    // The stored enabled flag is applied only to realms that are not DefaultPartitioningRealm
    // instances; those keep the value the factory gave them.
    if (!(realm instanceof DefaultPartitioningRealm)) {
      realm.setEnabled(enabled);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Read realm from database: " + realm.toString());
    }

    return realm;
  }
}
