package oracle.communications.ordermanagement.model.partitioning;

import javax.ejb.Local;

/**
 * Data Access Object local interface for {@link PartitioningRealm} operations.
 * 
 */
@Local
public interface PartitioningRealmDAOLocal extends PartitioningRealmDAO {

    /** The portable JNDI name used to obtain the Stateless Session bean interface. */
    public static final String PORTABLE_JNDI_NAME = "java:global/oms/osm-core-ejbs/PartitioningRealmDAOBean!"
        + PartitioningRealmDAOLocal.class.getName();
}
