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

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Contract for storing and reading entities as orders. Each method maps entity calls onto order
 * operations and reports failures as the exceptions declared on that method.
 */
public interface EntityPersistenceProvider {

    /**
     * Creates an order of the specified entity type and root node from the given userId.
     * 
     * Performs model and data validation before CompleteOrder  operation is performed.
     * 
     * @param rootNode
     * @param entityType
     * @param userId
     * @param importFlag
     * @param importAttachment
     * @return
     * @throws EntityManagerException
     */
    
    long create(String entityType, Node rootNode, String userId, boolean importFlag, AttachmentType importAttachment) throws EntityManagerException;
    /**
     * Updates an order with the specified orderId, entity type and root node. Ambiguity occurs make sure orderId and versions are matching
     * 
     * Performs model and data validation before UpdateOrder operation is performed.
     * 
     * @param orderId
     * @param entityType
     * @param rootNode
     * @param userId
     * @param view
     * @param responseView
     * @return
     * @throws EntityManagerException
     */
    UpdateEntityResponseType updateEntity(long orderId, String entityType, Node rootNode, String userId, String view, String responseView) throws EntityManagerException;


    /**
     * updateData performs partial update on the order data. When non-leaf node is specified or compound data node is specified, <ListValue/> or
     * <ListData/> on the data node determine which of the following actions needs to be taken: add, replace or delete. If no Action field is specified for
     * non-leaf & compound node, replace action is taken.
     * ListValue Node attribute is_id_node determines whether a node is coming from a model or from data.
     * 
     * if a non id node and a list node is passed and no Operation field is specified, the replace operation is taken.
     * 
     * If a non id non list node is passed, then q replace command is executed.
     * 
     * If an id node is passed, then find node is executed and the corresponding data is replaced with the input data.
     * 
     * Performs data validation before SyncOrder and Update operations are performed.
     * When updating a value, only the data that actually changes will be validated. For compound nodes, all the data nodes will be validated.
     * If no data is changed, entity data validation error should be returned.
     * 
     * @param entityId
     * @param entityType
     * @param entity
     * @param userId
     * @param view
     * @param responseView
     * @return
     * @throws EntityManagerException
     */

    UpdateEntityResponseType updateData(long entityId, String entityType, Node entity, String userId, String view, String responseView)
            throws EntityManagerException;

    /**
     * Delete data of compound node or leaf node using SyncOrder operation.
     * 
     * @param entityId
     * @param entityType
     * @param entity
     * @param userId
     * @param view
     * @param responseView
     * @return
     * @throws EntityManagerException
     */
    UpdateEntityResponseType deleteData(long entityId, String entityType, Node entity, String userId, String view, String responseView)
            throws EntityManagerException;


    /**
     * Gets and finds order based on the given GetEntityRequest information.
     * Perform model validation on getting the rootnode.
     * 
     * @param requestType
     * @param userId
     * @return
     * @throws EntityPersistenceException
     * @throws EntityModelException
     * @throws InvalidEntityTypeException
     */
    GetEntityResponseType get(GetEntityRequestType requestType, String userId) throws EntityPersistenceException, EntityModelException,
            InvalidEntityTypeException;

    /**
     * Finds entities matching the request's criteria. It declares the same exceptions as get, so
     * callers can handle both calls the same way.
     */
    FindEntityResponseType find(FindEntityRequestType requestType, String userId) throws EntityPersistenceException, EntityModelException,
            InvalidEntityTypeException;

    /**
     * return orderId if one match order returned
     * return -1 if no orders return
     * throws EntityManagerException if multiple orders returned
     * 
     * @param rootNode
     * @param entityType
     * @param userId
     * @return
     * @throws EntityPersistenceException
     * @throws EntityModelException
     * @throws InvalidEntityTypeException
     */
    long findByKey(Element rootNode, String entityType, String userId) throws EntityPersistenceException, EntityModelException,
            InvalidEntityTypeException;

}
