package oracle.communications.ordermanagement.entity;

import com.metasolv.provisioning.ws.xmlbean.FindEntityItemResponseType;

import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.entity.exception.EntityManagerException;

import org.w3c.dom.Node;

/**
 * Define the service for a commercial entity
 */
public interface EntityService {
    /**
     * get commercial entity type
     *
     * @return commercial entity type
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    EntityType getEntityType() throws EntityManagerException;

    /**
     * validate the node as a commercial entity
     * @param node commercial entity node
     * @param parameter validation parameter
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    void validate(Node node, String parameter) throws EntityManagerException;
    /**
     * validate the node as a commercial entity against an existing one
     * @param entityNode commercial entity node
     * @param existingEntityNode existing commercial entity node
     * @param entityOperation the requested operation
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    void validate(Node entityNode, Node existingEntityNode, String entityOperation) throws EntityManagerException;

    /**
     * determine the operation for a request.
     * @param requestNode request node
     * @param requestedOperation the operation requested explicitly.
     * @throws EntityManagerException any exception during this action wrapped as an exception
     * @return operation determined
     */
    String determineOperation(Node requestNode, EntityOperation requestedOperation) throws EntityManagerException;

    /**
     * take action before an update or create action.
     *
     * @param parentNode  parent commercial entity node
     * @param requestNode request node
     * @param operation   the required operation
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    void preAction(Node parentNode, Node requestNode, String operation) throws EntityManagerException;

    /**
     * take action after an update or create action.
     *
     * @param parentNode       parent commercial entity node
     * @param entityId         id of the entity
     * @param operation        the required operation
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    void postAction(Node parentNode, long entityId, String operation) throws EntityManagerException;


    /**
     * resolve the entity Id from the entity requestedXpath
     *
     * @param requestNode   node containing the requestedXpath to shape an entity.
     * @param requestedXpath resolving context XPath
     * @return resolved entity id
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    Long resolveEntityId(Node requestNode, String requestedXpath) throws EntityManagerException;

    /**
     * resolve the entity from requestedXpath
     *
     * @param requestNode   node containing the requestedXpath to shape an entity.
     * @param requestedXpath resolving context XPath
     * @return resolved entity node
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    Node resolveEntity(Node requestNode, String requestedXpath) throws EntityManagerException;


    /**
     * get the key used for lookup of the entity
     * @param currentCtxNode current node
     * @return key of lookup
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    String getLookupKey(Node currentCtxNode) throws EntityManagerException;


    /**
     * do some additional tasks based on the request and response.
     *
     * @param requestNode   request node
     * @param responseNode response node
     * @param operation request operation
     * @param entityId      id of updated entity
     * @throws EntityManagerException any exception during this action wrapped as an exception
     */
    void postResponseAction(Node requestNode, Node responseNode, String operation, String entityId) throws EntityManagerException;
    /**
     * the pseudo bidirectional relations between entities
     *
     * @return pseudo bidirectional relations among the entity model
     */
    Map<String, String> getPseudoBidirectionalRelations();



    /**
     * the relations which will be ignored when expanding recursively
     *
     * @return entity relations to ignore
     */
    List<String> getRelationsToIgnore();

    /**
     * the relations which will be expanded recursively
     *
     * @return the relations mapped to their dependent relations
     */
    Map<String, List<String>> getRelationsToExpandRecursively();

    /**
     * associate the expanded related nodes back to the entity nodes.
     *
     * @param entityItems          the expanded entity items to associate with the entity resource nodes
     * @param entityResourceNodes  the entity nodes to associate the entity items with
     * @param entityName           the entity name which is expanded on
     * @param relationName         the relation for expanding
     * @param dependentRelationName the dependent relation of the expanded relation
     * @return associated entity items keyed by entity id
     * @throws EntityManagerException unable to evaluate the relation and to perform expand operation
     */

    Map<Long, Node> associateExpandedEntityWithEntity(
        FindEntityItemResponseType[] entityItems, List<Node> entityResourceNodes, String entityName, String relationName,
        String dependentRelationName)
        throws EntityManagerException;
}
