package oracle.communications.ordermanagement.model.partitioning;

import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.SQLException;
import java.util.Map;

import javax.ejb.Local;

import oracle.communications.ordermanagement.model.partitioning.validation.PartitioningRealmValidationException;

/**
 * Partitioning realm data access object.
 */
@Local
public interface PartitioningRealmDAO {

    /**
     * Portable global JNDI name for looking up the local bean implementation.
     */
    static final String PORTABLE_JNDI_NAME = "java:global/oms/osm-core-ejbs/PartitioningRealmDAOBean!" + PartitioningRealmDAO.class.getName();

    /**
   * Get all configured realms.
   *
   * @return map of name->realm objects.
   */
  Map<String, PartitioningRealm> getAllRealms() throws ProxyException, SQLException;

  /**
   * Get a realm.
   *
   * @param realmId Realm id.
   * @return realm object.
   */
  PartitioningRealm getRealmByRealmId(long realmId) throws ProxyException, SQLException;

  /**
   * Persist realms.
   *
     * @return map of name->realm objects as persisted.
   */
    Map<String, PartitioningRealm> persistRealms(PartitioningRealmSet realmSet)
    throws PartitioningRealmValidationException, ProxyException, SQLException;
}
