/*
 * Declares the persistence contract for entities passed as DOM nodes. Creating an entity returns
 * its numeric id. Updates, partial data changes and deletions address an entity by id and type,
 * and take the node, the user and a request and response view name. Reads take whole get and find
 * request beans and return response beans. Failures surface as EntityManagerException, or, for
 * reads, as EntityPersistenceException, model or entity-type exceptions.
 */
package oracle.communications.ordermanagement.entity.provider;

import com.metasolv.provisioning.ws.xmlbean.AttachmentType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityResponseType;
import com.metasolv.provisioning.ws.xmlbean.GetEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.GetEntityResponseType;
import com.metasolv.provisioning.ws.xmlbean.UpdateEntityResponseType;

import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.EntityModelException;
import oracle.communications.ordermanagement.entity.exception.InvalidEntityTypeException;

import org.w3c.dom.Node;

public interface EntityPersistenceProvider {

    /**
     * @param entityType
     * @param entityNode
     * @param userId
     * @param validate
     * @param attachment
     * @return The id of the created entity
     * @throws EntityManagerException
     */
    public long create(String entityType, Node entityNode, String userId, boolean validate, AttachmentType attachment) throws EntityManagerException;
    
    /**
     * Shares its argument list with updateData, deleteData and delete, so an implementation can
     * route all four through the same view handling.
     */
    public UpdateEntityResponseType updateEntity(long id, String entityType, Node entityNode, String userId, String view, String responseView) throws EntityManagerException;
    
    public UpdateEntityResponseType updateData(long id, String entityType, Node entityNode, String userId, String view, String responseView) throws EntityManagerException;
    
    public UpdateEntityResponseType deleteData(long id, String entityType, Node entityNode, String userId, String view, String responseView) throws EntityManagerException;

    /**
     * Unlike the id-based methods, the entity id and view travel inside the request bean rather
     * than as separate arguments.
     */
    public GetEntityResponseType get(GetEntityRequestType getEntityRequest, String userId) throws EntityPersistenceException, EntityModelException, InvalidEntityTypeException;
    
    public FindEntityResponseType find(FindEntityRequestType findEntityRequest, String userId) throws EntityPersistenceException, EntityModelException, InvalidEntityTypeException;
    
    /**
     * Takes the same arguments as deleteData but returns nothing, so any response produced while
     * deleting is not passed back.
     */
    public void delete(long id, String entityType, Node entityNode, String userId, String view, String responseView) throws EntityManagerException;
    
    
    /**
     * Check the indicated instance for any changes and return the revision number
     * @param id
     * @return the Revision #
     */
    public long revision(String id, Node entityNode, String user) throws EntityManagerException;

}
