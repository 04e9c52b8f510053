package oracle.communications.ordermanagement.entity;

import com.metasolv.provisioning.ws.xmlbean.CreateEntityBulkRequestType;
import com.metasolv.provisioning.ws.xmlbean.CreateEntityBulkResponseType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityResponseType;
import com.metasolv.provisioning.ws.xmlbean.GetEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.GetEntityResponseType;
import com.metasolv.provisioning.ws.xmlbean.UpdateEntityBulkRequestType;
import com.metasolv.provisioning.ws.xmlbean.UpdateEntityBulkResponseType;

import oracle.communications.ordermanagement.entity.exception.EntityManagerException;

/**
 * The bulk create and update calls take a whole list of entities per request. Any failure is
 * reported as an EntityManagerException.
 */
public interface EntityManager {

    /**
     * Create the list of Entities.
     *
     * @param requestData
     *            The list of Entities to be created
     * @return The response of the create request
     * @throws EntityManagerException
     */
    public CreateEntityBulkResponseType createEntities(CreateEntityBulkRequestType requestData)
            throws EntityManagerException;

    /**
     * Update the list of Entities.
     *
     * @param requestData
     *            The list of Entities to be updated
     * @return The response of the update request
     * @throws EntityManagerException
     */
    public UpdateEntityBulkResponseType updateEntities(UpdateEntityBulkRequestType requestData)
            throws EntityManagerException;

    /**
     * Get the specified Entity or Entities.
     *
     * @param requestData
     *            The Entity or Entities to be queried
     * @return The requested Entity or Entities
     * @throws EntityManagerException
     */
    public GetEntityResponseType getEntity(GetEntityRequestType requestData)
            throws EntityManagerException;

    /**
     * Find Entities matching the given filter query.
     *
     * @param requestData
     *            The Entity Filter Query
     * @return The filter query results
     * @throws EntityManagerException
     */
    public FindEntityResponseType findEntity(FindEntityRequestType requestData)
            throws EntityManagerException;
}
