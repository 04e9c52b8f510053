package oracle.communications.ordermanagement.model.partitioning;

import com.brivanex.oms.OMSException;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmModelDocument;

/**
 * Provides the {@link PartitioningRealm} configuration document.
 * 
 */
public interface PartitioningRealmDocumentProvider {

    /**
     * Loads the partitioning realm configuration document.
     * 
     * @param xmlPath
     *            Path of the configuration file containing the partitioning realm configuration.
     * 
     * @return The partitioning realm document.
     * 
     * @throws OMSException
     *             If an unexpected error occurs loading the file.
     */
    PartitioningRealmModelDocument loadConfiguration(String xmlPath) throws OMSException;
}
