/*
 * Stores partitioning realm definitions and their name/value parameters in the
 * om_partitioning_realm and om_partitioning_realm_param tables, and reads them back as
 * PartitioningRealm beans. Each SQL statement sits in its own nested proxy class, and the DAO
 * methods create, execute and close a proxy per statement. persistRealms is the main entry point:
 * it locks the realm table, loads the stored realms, then adds or updates each configured realm.
 * An update rewrites the realm row, deletes all of its parameter rows and inserts the current ones
 * again. Reading a realm always runs a second query to fill in its parameters.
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
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.model.partitioning.DefaultPartitioningRealm;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealm;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmDAO;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmMetaData;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmSet;
import oracle.communications.ordermanagement.model.partitioning.validation.PartitioningRealmBeanValidator;
import oracle.communications.ordermanagement.model.partitioning.validation.PartitioningRealmValidationException;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of PartitioningRealmDAO as database access using proxies for prepared statements.
 */
public class PartitioningRealmDAOImpl implements PartitioningRealmDAO {

    private static final Log LOG = LogFactory.getLog(PartitioningRealmDAOImpl.class);

    /**
     * Maps the boolean enabled flag to the "Y"/"N" text stored in the enabled column;
     * createRealmFromResultSet reads it back by comparing with Y.
     */
    private enum EnabledValues {
        Y, N;

        public static String getEnabledString(boolean enabled) {
            return enabled ? Y.toString() : N.toString();
        }
    }

    /**
     * Calls the stored procedure that creates a realm row, binding arguments by name rather than
     * position, and captures the realm id the procedure returns.
     */
    private static class AddRealmProxy extends CallableProxy {
        private static final String REALM_ID = "a_realm_id";
        private static final String MNEMONIC = "a_mnemonic";
        private static final String REALM_TYPE = "a_realm_type";
        private static final String DESCRIPTION = "a_description";
        private static final String PURGE_STRATEGY = "a_purge_strategy";
        private static final String ENABLED = "a_enabled";

        private static final String SQL = "{call om_order_id_pkg.add_partitioning_realm(?,?,?,?,?,?)}";
        private final PartitioningRealm realm;
        private long realmId;

        public AddRealmProxy(final PartitioningRealm realm) {
            this.realm = realm;
        }

        @Override
        protected void prepareStatement(CallableStatement statement)
                throws SQLException {
            // The id comes back as an out parameter, so it must be registered before execution;
            // retrieveOutputValues reads it afterwards.
            statement.registerOutParameter(REALM_ID, Types.INTEGER);
            statement.setString(MNEMONIC, realm.getMnemonic());
            statement.setString(DESCRIPTION, realm.getDescription());
            statement.setString(REALM_TYPE, realm.getRealmType().toString());
            statement.setString(PURGE_STRATEGY, realm.getPurgeStrategy().toString());
            statement.setString(ENABLED, EnabledValues.getEnabledString(realm.isEnabled()));
        }

        @Override
        protected String formSQL() {
            return SQL;
        }

        @Override
        protected ResultSet retrieveOutputValues(CallableStatement statement)
                throws SQLException {
            // The call yields no result set, so null is returned and the id is kept in a field for
            // getRealmId, which is only meaningful after execute.
            realmId = statement.getLong(REALM_ID);
            return null;
        }

        public long getRealmId() {
            return realmId;
        }

    }

    /**
     * Selects a realm row by id; the second constructor takes the id from a bean that already
     * carries one.
     */
    private static class GetRealmByRealmIdProxy extends PreparedProxy {
        private static final String SQL = "select * from om_partitioning_realm where realm_id = ?";
        private final long realmId;

        public GetRealmByRealmIdProxy(final long realmId) {
            this.realmId = realmId;
        }
        
        public GetRealmByRealmIdProxy(final PartitioningRealm realm) {
        	this.realmId = realm.getRealmId();
        }
        
        @Override
        public void prepareStatement(PreparedStatement statement) throws SQLException {
            statement.setLong(1, realmId);
        }

        @Override
        protected String formSQL() {
            return SQL;
        }
    }
    
    /**
     * Deletes every parameter row of a realm, so that a fresh set can be inserted by
     * AddRealmParametersProxy.
     */
    private static class DropRealmParametersProxy extends PreparedProxy {
        private static final String SQL = "delete from om_partitioning_realm_param where realm_id = ?";
        private final long realmId;

        public DropRealmParametersProxy(final PartitioningRealm realm) {
        	this.realmId = realm.getRealmId();
        }
        
        @Override
        public void prepareStatement(PreparedStatement statement) throws SQLException {
            statement.setLong(1, realmId);
        }

        @Override
        protected String formSQL() {
            return SQL;
        }
    }
    
    /**
     * Inserts all of a realm's parameters in a single multi-row INSERT ALL statement.
     */
    private static class AddRealmParametersProxy extends PreparedProxy {

        private final PartitioningRealm realm;
        private static final String INTO_SQL = " into om_partitioning_realm_param(realm_id,mnemonic,value) values (?,?,?)";

        public AddRealmParametersProxy(final PartitioningRealm realm) {
            this.realm = realm;
        }

        @Override
        protected String formSQL() {
            // One INTO clause is added per parameter. For two parameters the text is "insert all",
            // two INTO lines, then "select 1 from dual", with six placeholders. The one-row select
            // from dual makes each INTO run exactly once. formSQL and prepareStatement both walk
            // the same parameter map, so they agree on the placeholder count only while the map is
            // unchanged between the two calls.
            final StringBuilder sqlBuilder = new StringBuilder("insert all").
            append(SystemUtils.LINE_SEPARATOR);

            for (int i = 0; i < realm.getParameters().size(); i++) {
                sqlBuilder.append(INTO_SQL).
                append(SystemUtils.LINE_SEPARATOR);
            }

            sqlBuilder.append("select 1 from dual");

            if (LOG.isDebugEnabled())
                LOG.debug("AddRealmProxy SQL:\n" + sqlBuilder.toString());

            return sqlBuilder.toString();
        }

        @Override
        public void prepareStatement(PreparedStatement statement) throws SQLException {
            // Three positions are bound per parameter, in keySet order: realm id, name, value.
            // With two entries the positions are 1..3 and 4..6.
            int idx = 1;
            for (String parameterName : realm.getParameters().keySet()) {
                statement.setLong(idx++, realm.getRealmId());
                statement.setString(idx++, parameterName);
                statement.setString(idx++, realm.getParameters().get(parameterName));
            }
        }
    }

    private static class UpdateRealmProxy extends PreparedProxy {
        private static final String SQL = "update om_partitioning_realm set mnemonic=?,description=?,realm_type=?,purge_strategy=?,enabled=? where realm_id=?";

        /**
         * A constant's bind position is its ordinal plus one, so MNEMONIC is 1 and REALM_ID is 6.
         * The declaration order must match the placeholders in SQL. createRealmFromResultSet also
         * uses the constant names as column labels, so renaming a constant changes which column is
         * read.
         */
        public enum Parameters {
            MNEMONIC, DESCRIPTION, REALM_TYPE, PURGE_STRATEGY, ENABLED, REALM_ID;
            public int getBindPosition() {
                return this.ordinal() + 1;
            }
        }

        private final PartitioningRealm realm;

        public UpdateRealmProxy(final PartitioningRealm realm) {
            this.realm = realm;
        }

        @Override
        public void prepareStatement(PreparedStatement statement) throws SQLException {
            statement.setString(Parameters.MNEMONIC.getBindPosition(), realm.getMnemonic());
            statement.setString(Parameters.DESCRIPTION.getBindPosition(), realm.getDescription());
            statement.setString(Parameters.REALM_TYPE.getBindPosition(), realm.getRealmType().toString());
            statement.setString(Parameters.PURGE_STRATEGY.getBindPosition(), realm.getPurgeStrategy().toString());
            statement.setString(Parameters.ENABLED.getBindPosition(), EnabledValues.getEnabledString(realm.isEnabled()));
            statement.setLong(Parameters.REALM_ID.getBindPosition(), realm.getRealmId());
        }

        @Override
        protected String formSQL() {
            return SQL;
        }
    }

    private static class GetAllRealmsProxy extends PreparedProxy {
        /**
         * Returns every realm row except the one with realm_id -999.
         */
        private static final String SQL = "select * from om_partitioning_realm where realm_id != -999";

        public GetAllRealmsProxy() {
        }

        @Override
        public void prepareStatement(PreparedStatement statement) throws SQLException {
        }

        @Override
        protected String formSQL() {
            return SQL;
        }
    }
    
    private static class GetRealmParametersProxy extends PreparedProxy {
        private static final String SQL = "select * from om_partitioning_realm_param where realm_id = ?";
        private final long realmId;

        public GetRealmParametersProxy(final PartitioningRealm realm) {
            this.realmId = realm.getRealmId();
        }
        
        @Override
        public void prepareStatement(PreparedStatement statement) throws SQLException {
            statement.setLong(1, realmId);
        }

        @Override
        protected String formSQL() {
            return SQL;
        }
    }
    
	/**
	 * Requires the bean's realm id to be set already (persistRealms copies it from the stored
	 * row). The realm is validated before anything is written. The parameters are then replaced
	 * wholesale: all stored rows are deleted, then the current map is inserted.
	 */
	private void updatePartitioningRealm(final PartitioningRealm realm)
			throws PartitioningRealmValidationException, ProxyException,
			SQLException {
        if (LOG.isDebugEnabled())
            LOG.debug("Updating realm '" + realm.toString() + "' in database");
        
        PartitioningRealmBeanValidator.validate(realm);

        final UpdateRealmProxy proxy = new UpdateRealmProxy(realm);
        try {
            proxy.execute();
            LOG.info("Updated realm '" + realm.getMnemonic() + "' in database");
        } finally {
            proxy.closeQuietly();
        }
        
        dropPartitioningRealmParameters(realm);
        addPartitioningRealmParameters(realm);
	}

	private void dropPartitioningRealmParameters(final PartitioningRealm realm)
			throws ProxyException, SQLException {
		final DropRealmParametersProxy proxy = new DropRealmParametersProxy(realm);
		try {
			proxy.execute();
		} finally {
			proxy.closeQuietly();
		}
	}

	private void addPartitioningRealmParameters(final PartitioningRealm realm)
			throws ProxyException, SQLException {
		// A null or empty map inserts nothing. Without this check the generated INSERT ALL would
		// have no INTO clauses.
		if (realm.getParameters() != null && !realm.getParameters().isEmpty()) {
            final AddRealmParametersProxy proxy = new AddRealmParametersProxy(realm);
            try {
                proxy.execute();
            } finally {
                proxy.closeQuietly();
            }
        }
	}

	/**
	 * Validates the realm, then has the stored procedure assign its id. The id is copied onto the
	 * bean before the parameters are inserted, because each parameter row is bound with
	 * realm.getRealmId().
	 */
	private void addPartitioningRealm(final PartitioningRealm realm)
			throws PartitioningRealmValidationException, ProxyException,
			SQLException {
        if (LOG.isDebugEnabled())
            LOG.debug("Adding new realm '" + realm.getMnemonic() + "' to database");
        
        PartitioningRealmBeanValidator.validate(realm);

        final AddRealmProxy proxy = new AddRealmProxy(realm);
        try {
            proxy.execute();
            realm.setRealmId(proxy.getRealmId());
            LOG.info("Added new realm '" + realm.getMnemonic() + "' to database");
        } finally {
            proxy.closeQuietly();
        }
        
        addPartitioningRealmParameters(realm);
	}

	/**
	 * Returns null when no row has the id; otherwise it builds the realm and loads its parameters.
	 */
	@Override
	public PartitioningRealm getRealmByRealmId(final long realmId) throws ProxyException, SQLException {
        final GetRealmByRealmIdProxy proxy = new GetRealmByRealmIdProxy(realmId);
        PartitioningRealm realm = null;
        try {
            final ResultSet rs = proxy.execute();
            if (rs.next()) {
            	realm = createRealmFromResultSet(rs);
            	getPartitioningRealmParameters(realm);
            }
        } finally {
            proxy.closeQuietly();
        }
        return realm;
	}

	/**
	 * Keys the map by upper-cased mnemonic, so a lookup ignores case. Rows whose mnemonics differ
	 * only in case overwrite each other, and the last one read wins. A parameter query runs for
	 * each row while the outer result set is still open.
	 */
	@Override
	public Map<String, PartitioningRealm> getAllRealms() throws ProxyException, SQLException {
        if (LOG.isDebugEnabled())
            LOG.debug("Retrieving persisted partitioning realms from database");
        
        final Map<String, PartitioningRealm> persistedRealms = new HashMap<String, PartitioningRealm>();
        final GetAllRealmsProxy proxy = new GetAllRealmsProxy();
        try {
            final ResultSet rs = proxy.execute();
            while (rs.next()) {
                final PartitioningRealm realm = createRealmFromResultSet(rs);
            	getPartitioningRealmParameters(realm);
                persistedRealms.put(realm.getMnemonic().toUpperCase(), realm);
            }
        } finally {
            proxy.closeQuietly();
        }
        return persistedRealms;
	}
	
	/**
	 * Replaces the realm's parameter map with the stored rows. If there are none the map is empty,
	 * not null; if a name repeats, the last row's value is kept.
	 */
	private void getPartitioningRealmParameters(final PartitioningRealm realm) throws ProxyException, SQLException {
        final GetRealmParametersProxy proxy = new GetRealmParametersProxy(realm);
        try {
            final Map<String, String> parameters = new HashMap<String, String>();
            final ResultSet rs = proxy.execute();
            while (rs.next()) {
            	final String paramName = rs.getString("MNEMONIC");
            	final String paramValue = rs.getString("VALUE");
            	parameters.put(paramName, paramValue);
            }
            realm.setParameters(parameters);
        } finally {
            proxy.closeQuietly();
        }
	}

	/**
	 * Holds an exclusive lock on the realm table, waiting up to 60 seconds for it, while it
	 * compares configured realms with stored ones. The counts are logged in the finally block, so
	 * a failure still logs the realms handled so far. The result is re-read from the database, so
	 * it includes realm ids and stored rows that are not in the configuration.
	 */
	@Override
	public Map<String, PartitioningRealm> persistRealms(final PartitioningRealmSet realmsFromConfig)
			throws PartitioningRealmValidationException, ProxyException,
			SQLException {
        int addedRealms = 0;
        int changedRealms = 0;
        int unchangedRealms = 0;
        final QueryProxy proxy = QueryProxy.makeProxy("lock table om_partitioning_realm in exclusive mode wait 60");
        LOG.info("Persisting partitioning realm configuration in database");
        try {
            proxy.execute();
            final Map<String, PartitioningRealm> persistedPartitioningRealms = getAllRealms();

            for (PartitioningRealm fromConfig : realmsFromConfig) {
                final String mnemonicUpperCase = fromConfig.getMnemonic().toUpperCase(); 
                final String oldNameUpperCase = fromConfig.getOldName() != null ? fromConfig.getOldName().toUpperCase() : null; 
                
                // The mnemonic wins when it is already stored or when there is no old name; only
                // otherwise is the old name looked up. Example: config "east" with old name
                // "West", and only "WEST" stored. The WEST row is found, its id is copied, and the
                // update renames it. If "EAST" were also stored, the old name would be ignored.
                PartitioningRealm fromDb = persistedPartitioningRealms.containsKey(
                			mnemonicUpperCase) || oldNameUpperCase == null
                		? persistedPartitioningRealms.get(mnemonicUpperCase)
                		: persistedPartitioningRealms.get(oldNameUpperCase);
                
                if (fromDb == null) {
                	addPartitioningRealm(fromConfig);
                	addedRealms++;
                	continue;
                }

                // The realm already exists in the database. Make sure the Realm ID of the bean is set correct - needed during update for instance. 
                fromConfig.setRealmId(fromDb.getRealmId());
                
                // A realm is written only when isEqualTo reports a difference; an equal realm is
                // just counted.
                if (!fromDb.isEqualTo(fromConfig)) {
                	updatePartitioningRealm(fromConfig);
                	changedRealms++;
                } else {
                	unchangedRealms++;
                }

            }
        } finally {
            proxy.closeQuietly();
            LOG.info("Finished persisting partitioning realms in the database: " +
                addedRealms + " added, " +
                changedRealms + " updated, " +
                unchangedRealms + " unchanged");
        }
        return getAllRealms();
	}


    /**
     * Column labels come from the UpdateRealmProxy.Parameters constant names, for example REALM_ID
     * and MNEMONIC. The realm type string picks the concrete realm class through
     * PartitioningRealmMetaData.
     */
    private PartitioningRealm createRealmFromResultSet(final ResultSet rs)
			throws SQLException {
		final long realmId = rs.getLong(UpdateRealmProxy.Parameters.REALM_ID.toString());
        final String mnemonic = rs.getString(UpdateRealmProxy.Parameters.MNEMONIC.toString());
        final RealmType.Enum realmType = RealmType.Enum.forString(rs.getString(UpdateRealmProxy.Parameters.REALM_TYPE.toString()));
        final String description = rs.getString(UpdateRealmProxy.Parameters.DESCRIPTION.toString());
        final PurgeStrategyType.Enum purgeStrategy = PurgeStrategyType.Enum.forString(rs.getString(UpdateRealmProxy.Parameters.PURGE_STRATEGY.toString()));
        // The value is read as text and compared with the "Y" written by EnabledValues.
        final boolean enabled = EnabledValues.Y.toString().equals(rs.getString(UpdateRealmProxy.Parameters.ENABLED.toString()));

        final PartitioningRealm realm = PartitioningRealmMetaData.getInstance().createRealm(realmType, mnemonic, realmId);
        realm.setDescription(description).setPurgeStrategy(purgeStrategy);

        if (!(realm instanceof DefaultPartitioningRealm)) {
        	// Only non-default realms take the enabled flag stored in the database.
        	realm.setEnabled(enabled);
        }
        
        if (LOG.isDebugEnabled())
            LOG.debug("Read realm from database: " + realm.toString());
		
		return realm;
	}


}
