package oracle.communications.ordermanagement.model.partitioning;

import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.SQLException;
import java.util.Map;

import oracle.communications.ordermanagement.model.partitioning.validation.PartitioningRealmValidationException;

/**
 * Data Access Object (DAO) interface for {@link PartitioningRealm}. This intended purpose for this
 * class is to provide an abstraction layer for management of {@link PartitioningRealm} objects.
 * 
 */
public interface PartitioningRealmDAO {

    /**
     * Returns all of the partitioning realms in the system.
     * 
     * @return Map whose
     *         keys are the mnemonics of the realms, and values are {@link PartitioningRealm}'s
     *         with those mnemonics.
     * @throws ProxyException
     *             If an underlying Business object exception occurs.
     * @throws SQLException
     *             If a DB access error occurs.
     */
    Map<String, PartitioningRealm> getAllRealms() throws ProxyException, SQLException;

    /**
     * Returns the {@link PartitioningRealm} with a matching realmId.
     * 
     * @param realmId
     *            The realmId of the partitioning realm we are looking for.
     * @return The {@link PartitioningRealm} with a matching realmId; or null if there is no
     *         {@link PartitioningRealm} with a matching realmId.
     * @throws ProxyException
     *             If an unrecoverable error occurs trying to get the partitioning realm from the
     *             database.
     * @throws SQLException
     *             If the db tries and fails to get the partitioning realm.
     */
    PartitioningRealm getRealmByRealmId(long realmId) throws ProxyException, SQLException;

    /**
     * Persists and registers deployed partitioning realms, and returns the latest value of the
     * DB managed partitioning realms.
     * 
     * @param realmSet
     *            {@link PartitioningRealmSet} representing the {@link PartitioningRealm}s to be
     *            persisted.
     * 
     * @return A map containing the latest partitioning realms, where keys are the mnemonics of the
     *         realms and the values are the {@link PartitioningRealm}s.
     * @throws PartitioningRealmValidationException
     *             If there are validation errors.
     * @throws ProxyException
     *             If there an underlying business services error.
     * @throws SQLException
     *             If the database operation fails.
     */
    Map<String, PartitioningRealm> persistRealms(PartitioningRealmSet realmSet)
        throws PartitioningRealmValidationException, ProxyException, SQLException;
}
