package oracle.communications.ordermanagement.entity.model;

import com.oracle.xmlns.communications.ordermanagement.model.CommercialEntityDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityDataTypesType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityOperationDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityParameterBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityRelationDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityURITemplateDefinitionType;

import java.util.Map;

import oracle.communications.ordermanagement.entity.EntityType;
import oracle.communications.ordermanagement.entity.exception.EntityModelException;
import oracle.communications.ordermanagement.entity.exception.InvalidEntityTypeException;

/**
 * 
 * CommercialEntityModelFactory supplies model information of entities and
 * their relations during run time. 
 * 
 */
public interface CommercialEntityModelFactory
{

    /**
     * Get the entity model for an entity type
     * 
     * @param entityType
     *            The entity type string
     * @return The CommercialEntityDefinitionType java bean for the type.
     * @throws EntityModelException
     *             If the entity model is invalid or not loaded.
     * @throws InvalidEntityTypeException
     *             If the entity type is invalid or not defined in current entity model.
     */
    public CommercialEntityDefinitionType getEntityDefinition(String entityType)
        throws EntityModelException, InvalidEntityTypeException;

    /**
     * Get the entity's queryable fields map (FieldName to
     * ClauseName)
     * 
     * @param entityType
     * @return map
     * @throws EntityModelException 
    * @throws InvalidEntityTypeException
    *             If the entity type is invalid or not defined in current entity model.
     */
    public Map<String, String> getEntityQueryFieldMap(String entityType)
        throws EntityModelException, InvalidEntityTypeException;

    /**
     * Get the entity type id.
     * 
     * @param entityType
     *            the string for entity type
     * @return the long value of entity type id
     * @throws EntityModelException
     */
    public long getEntityTypeId(String entityType)
    throws EntityModelException, InvalidEntityTypeException;

    /**
     * Query all the relation model information by source entity type
     * 
     * @param entityType
     *            of the source
     * @return a map of relation names and relation definitions by the source
     *         entity type.
     * @throws EntityModelException 
     * @throws InvalidEntityTypeException 
     */
    public Map<String, EntityRelationDefinitionType>
    getRelationsBySource(String entityType)
		throws InvalidEntityTypeException, EntityModelException;

    /**
     * Query all the relation model information by target entity type
     * 
     * @param entityType
     * @return a map of relation names and relation definitions by the target
     *         entity type.
     */
    public Map<String, EntityRelationDefinitionType>
    getRelationsByTarget(String entityType)
    	throws InvalidEntityTypeException, EntityModelException;

    /**
     * Get relation by its name.
     * 
     * @param relationName
     *            The name of the relation.
     * @return EntityRelationDefinitionType
     */
    public EntityRelationDefinitionType getRelationByName(String relationName) throws EntityModelException; 

    /**
     * Get the entity operation by its name
     * 
     * @param operationName
     *            , the name of operation
     * @return the definition
     * @throws EntityModelException
     */
    public EntityOperationDefinitionType getOperationByName(String operationName) throws EntityModelException;

    /**
     * Get the entity's datatypes
     * 
     * @param entityType
     *            The entity type
     * @return The data types definition for the entity type
     * @throws EntityModelException
     */
    public EntityDataTypesType getEntityDataTypes(EntityType entityType) throws EntityModelException;

    /**
     * Get the entity's operation input or output parameter bindings
     * 
     * @param entityType
     *            The string of entity type
     * @param operationName
     *            The operation id
     * @return The EntityParameterBindingsType object
     * @throws EntityModelException
     */
    public EntityParameterBindingType getEntityParameterBindings(String entityType,
                                                          String operationName) throws InvalidEntityTypeException, EntityModelException;
    
    /**
     * Get the entity URI template from entity definition
     * @param entityType
     * @param templateId
     * @return entity URI template
     * @throws EntityModelException
     */
    public EntityURITemplateDefinitionType getURITemplateByEntity(String entityType,
    														String templateId)
    													throws EntityModelException;
}
