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

import org.w3c.dom.Document;

/**
 * Handles interactions with commercial entities.
 */
public interface EntityManager {
    /**
     * bulk create entities
     * @param createRequest request of creating entities
     * @return response of creating entities
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    CreateEntityBulkResponseType createEntities(CreateEntityBulkRequestType createRequest) throws EntityManagerException;

    /**
     * get an entity
     * @param getRequest request of getting entities
     * @return response of getting the entity
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    GetEntityResponseType getEntity(GetEntityRequestType getRequest) throws EntityManagerException;

    /**
     * get an entity and return it as a document
     * @param getRequest request of getting entities
     * @return response of getting the entity in document format
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    Document getEntityAsDocument(GetEntityRequestType getRequest) throws EntityManagerException;

    /**
     * find an entity
     * @param findRequest request of finding an entity
     * @return response of finding an entity
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    FindEntityResponseType findEntity(FindEntityRequestType findRequest) throws EntityManagerException;

    /**
     * bulk update entities
     * @param updateRequest request of updating entities
     * @return response of updating entities
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    UpdateEntityBulkResponseType updateEntities(UpdateEntityBulkRequestType updateRequest) throws EntityManagerException;
}
