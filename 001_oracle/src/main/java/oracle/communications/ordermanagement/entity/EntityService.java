package oracle.communications.ordermanagement.entity;

import com.metasolv.provisioning.ws.xmlbean.FindEntityItemResponseType;

import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.entity.exception.EntityManagerException;

import org.w3c.dom.Node;

/**
 * Entity Service Interface
 * 
 */
public interface EntityService
{
    /**
     * Get the Entity Type which this Service represents.
     */
    public EntityType getEntityType() throws EntityManagerException;
    
	/**
	 * Perform validation on the request Entity node prior to executing the given command/operation
	 * @param entityNode					Entity node (document element) representing a request to be executed against the Entity framework.
	 * @param command						Mnemonic key indicating the Entity command to be executed.
	 * @throws EntityManagerException
	 */
	public void validate(Node entityNode, String command) throws EntityManagerException;
	
	/**
	 * Perform validation on the request Entity node prior to executing the given command/operation
	 * @param entityNode					Entity node (document element) representing a request to be executed against the Entity framework.
	 * @param parentNode					Entity node parent, representing the entity node within the document request.
	 * @param command						Mnemonic key indicating the Entity command to be executed.
	 * @throws EntityManagerException
	 */
	public void validate(Node entityNode, Node parentNode, String command) throws EntityManagerException;
	
	/**
	 * Determine the operation to be executed for the given entity node.
	 * 
	 * @param entityNode					Entity containing resolution criteria.
	 * @param declaredOperation				The operation declared by the caller which the class can either accept or modify.
	 * @return								The operation to be executed
	 * @throws EntityManagerException
	 */
	public String determineOperation(Node entityNode, EntityOperation declaredOperation) throws EntityManagerException;
	
	/**
	 * Perform prerequisite logic if applicable prior to invoking an entity operation. 
	 * @param entityNode					Entity node (context/document element) representing a request to be executed against the Entity framework.
	 * @param parentNode					Parent Node of entityNode
	 * @param operation						Entity Operation to perform.
	 * @throws EntityManagerException
	 */
	public void preAction(Node entityNode, Node parentNode, String operation)
	        throws EntityManagerException;
	
	/**
	 * Perform post action logic for this entity after execution of the 
	 * primary operation has completed.
	 * 
	 * @param entityNode					Entity node (context/document element) representing a request to be executed against the Entity framework.
	 * @param entityId						Identifier of the Entity
	 * @param operation						Operation performed
	 * @throws EntityManagerException
	 */
	public void postAction(Node entityNode, long entityId, String operation)
			throws EntityManagerException;

	/**
	 * Attempt to resolve the entity represented by the given component node.
	 * 
	 * @param componentNode					The component entity node representing a
	 *                                      node to be resolved by the implementing class.
	 * @param declaredOperation				The operation declared by the caller.
	 * @return								Resolution entity ID.
	 * @throws EntityManagerException       Thrown if the entity could not be resolved.
	 */
	public Long resolveEntity(Node componentNode, String declaredOperation) throws EntityManagerException;

	/**
	 * Determine the lookup key for the given component node.
	 * 
	 * @param componentNode					The component (root document) node to be queried.
	 * @return								A string representation of the lookup key.
	 * @throws EntityManagerException		Thrown if the lookup key could not be determined.
	 */
	public String getLookupKey(Node componentNode) throws EntityManagerException;
	
	/**
	 * Process any post response operations by the implementation class.
	 * @param indexEntry					The response entry (may be null)
	 * @param componentNode					The component (root document) node 
	 * @param componentKey					The component key returned by the implementing class 
	 * @param operation						Operation performed
	 * @throws EntityManagerException		On any type of exception.
	 */
	public void postResponseAction(Node indexEntry, Node componentNode, String componentKey, String operation)
			throws EntityManagerException;
	
	/**
	 * Obtain the definition of pseudo bidirectional relations.
	 * @return Map of pseudo bidirectional relations of the form 
	 * 		   <biDirectional Relation Mnemonic RId, Unidirectional Relation information, 
	 * 		    separated by double colon, <Entity name>::<Relation mnemonic>::<Relation RId>::<Relation Role mnemonic>
	 */
	public Map<String, String> getPseudoBidirectionalRelations();
	
	/**
	 * Obtain a list of distinct relations, at the first level, that should be excluded from processing.
	 * @return List of String representing relation mnemonics to ignore
	 */
	public List<String> getRelationsToIgnore();
	
	/**
	 * Obtain a Map of relations to expand recursively.  The key of the Map is the top-level entity
	 * while the list of String is an Ordered List of relations to be expanded.  Ordered here means
	 * that each subsequent list entry will be looked for within each previous element of the list.
	 * <p>
	 * NOTE:  Be careful and make sure you always terminate the list with a defined relation 
	 * so you do not potentially end up in a recursive loop.
	 * @return Map<String, List> of Map where Key is entity and List is list of relations to expand
	 */
	public Map<String, List<String>> getRelationsToExpandRecursively();
	
	/**
	 * This method is to allow implementers to inject Nodes, that are unique to the implementing classes, into the Map
	 * in order to properly map the nodes to the response of the recursive expand.
	 * @param expandRecurseList - List of expanded entities
	 * @param expandRecursiveUpdateNodes - Nodes to be associated with the expanded entities
	 * @param relationName - Name of the relation
	 * @param parentObjId - Affected parent node's object id
	 * @param parentName - Affected parent node's entity name
	 * @return Map<Long, Node> containing <entityId, Node>
	 * @throws EntityManagerException when an error occurs associating the node
	 */
	public Map<Long, Node> associateExpandedEntityWithEntity(FindEntityItemResponseType[] expandRecurseList, List<Node> expandRecursiveUpdateNodes, String relationName, String parentObjId, String parentName)
			throws EntityManagerException;
}
