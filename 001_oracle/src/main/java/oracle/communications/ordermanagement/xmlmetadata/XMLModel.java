package oracle.communications.ordermanagement.xmlmetadata;

import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.LocalEntityType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.SchemaType;

/**
 * XML model.
 */
public class XMLModel<MT> {

    /**
     * This is a plain HashMap, unlike the maps below, so addEntity must not run at the same time
     * as lookups.
     */
    protected final Map<EntityKey, EntityType> entityMap = new HashMap<EntityKey, EntityType>();

    protected final Map<LocalEntityType, String> entityNameMap = new ConcurrentHashMap<LocalEntityType, String>();
    protected final Map<LocalEntityType, String> entityNamespaceMap = new ConcurrentHashMap<LocalEntityType, String>();
    protected final ConcurrentMap<SchemaType, Collection<EntityType>> entitiesByType = new ConcurrentHashMap<SchemaType, Collection<EntityType>>();

    /**
     * This marker stands for a null name or namespace, because ConcurrentHashMap cannot hold null
     * values. It must not collide with any real entity name.
     */
    private static final String NULL_NAME = ":ORACLE_OSM_NULL_NAME___!";

    /**
     * Constructor.
     */
    protected XMLModel() {
    }

    /**
     * Get the entities with the specified type.
     * 
     * @param <T>
     *            the entity class
     * @param schemaType
     *            the entity type
     * @return the entities with the specified type
     */
    @SuppressWarnings({ "unchecked" })
    public <T extends EntityType> Collection<T> getEntities(SchemaType schemaType) {
        Collection<T> result = (Collection<T>) entitiesByType.get(schemaType);
        if (result == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableCollection(result);
    }

    /**
     * Get a local entity.
     * 
     * @param entityKey
     *            the entity key, must not be null
     * @return the entity
     */
    public EntityType getEntity(EntityKey entityKey) {
        EntityType result = entityMap.get(entityKey);
        Validate.notNull(result, "Cannot find entity in model: {0}", entityKey);
        return result;
    }

    /**
     * Get an entity.
     * 
     * @param name
     *            the entity name
     * @param namespace
     *            the entity namespace
     * @param schemaType
     *            the entity type
     * @return the entity
     */
    public EntityType getEntity(String name, String namespace, SchemaType schemaType) {
        return getEntity(new EntityKey(name, namespace, schemaType));
    }

    /**
     * Get the entity name
     * 
     * @param entity
     *            the entity, must not be null
     * @return the name
     */
    public String getEntityName(LocalEntityType entity) {
        String name = entityNameMap.get(entity);
        if (name == null) {
            // Caching the marker means a null name is looked up on the entity only once, and later
            // calls still return null.
            name = StringUtils.defaultString(entity.getName(), NULL_NAME);
            entityNameMap.put(entity, name);
        }
        if (NULL_NAME.equals(name)) {
            return null;
        }
        return name;
    }

    /**
     * Get the entity namespace
     * 
     * @param entity
     *            the entity, must not be null
     * @return the namespace
     */
    public String getEntityNamespace(EntityType entity) {
        String namespace = entityNamespaceMap.get(entity);
        if (namespace == null) {
            namespace = StringUtils.defaultString(entity.getNamespace(), NULL_NAME);
            entityNamespaceMap.put(entity, namespace);
        }
        // Like getEntityName, this returns null for a null namespace. Keys built by addEntity
        // therefore hold null, not the marker.
        if (NULL_NAME.equals(namespace)) {
            return null;
        }
        return namespace;
    }

    /**
     * Get the entity name.
     * 
     * @param entity
     *            the entity reference, must not be null
     * @return the entity name
     */
    public String getEntityName(EntityReferenceType entity) {
        Validate.notNull(entity, "Invaliad method parameter: entity reference is null.");
        return entity.getName();
    }

    /**
     * Get the entity namespace.
     * 
     * @param entity
     *            the entity reference, must not be null
     * @return the entity namespace
     */
    public String getEntityNamespace(EntityReferenceType entity) {
        Validate.notNull(entity, "Invaliad method parameter: entity reference is null.");
        return entity.getNamespace();
    }

    /**
     * Get an entity given an entity reference and entity type.
     * 
     * @param entityRef
     *            the entity reference
     * @param schemaType
     *            the entity type
     * @return the entity
     */
    @SuppressWarnings("unchecked")
    protected <T extends EntityType> T getEntity(EntityReferenceType entityRef, SchemaType schemaType) {
        // Reference lookups pass the raw namespace. An entity stored with a null namespace
        // matches a reference whose namespace is null.
        return (T) getEntity(getEntityName(entityRef), getEntityNamespace(entityRef), schemaType);
    }

    /**
     * Add an entity.
     * 
     * @param entity
     *            the entity to add
     */
    protected void addEntity(EntityType entity) {
        // A second entity with the same name, namespace and type replaces the first in entityMap,
        // but both stay in entitiesByType.
        entityMap.put(new EntityKey(getEntityName(entity), getEntityNamespace(entity), entity.schemaType()), entity);

        // putIfAbsent returns null when our new queue was stored. In that case the stored queue is
        // fetched so that every thread adds to the same collection.
        Collection<EntityType> entities = entitiesByType.putIfAbsent(entity.schemaType(), new ConcurrentLinkedQueue<EntityType>());
        if (entities == null) {
            entities = entitiesByType.get(entity.schemaType());
        }
        entities.add(entity);
    }
}
