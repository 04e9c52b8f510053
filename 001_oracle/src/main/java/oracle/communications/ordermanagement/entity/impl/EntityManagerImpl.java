/*
 * Creates, reads, updates and finds commercial entities through an EntityPersistenceProvider,
 * working on DOM copies of the XMLBeans requests. Create and update look up a per-type
 * EntityService for operation choice, validation and hooks. They then rewrite each owning-side
 * relation element into an id-only reference, resolving or cascade-creating its target, and
 * replace complex-data-type elements with xsi:type-tagged copies. After persisting, they write the
 * inverse side of each bidirectional relation onto its targets. Finds can walk a parent-account
 * chain and merge related entities into the result items. Two instance caches link calls: created
 * entities indexed by type and lookup key, and fetched entities memoized by id.
 */
package oracle.communications.ordermanagement.entity.impl;

import com.metasolv.provisioning.ws.xmlbean.CreateEntityBulkRequestType;
import com.metasolv.provisioning.ws.xmlbean.CreateEntityBulkResponseType;
import com.metasolv.provisioning.ws.xmlbean.CreateEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.CreateEntityResponseType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityItemResponseType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityResponseType;
import com.metasolv.provisioning.ws.xmlbean.GetEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.GetEntityResponseType;
import com.metasolv.provisioning.ws.xmlbean.UpdateEntityBulkRequestType;
import com.metasolv.provisioning.ws.xmlbean.UpdateEntityBulkResponseType;
import com.metasolv.provisioning.ws.xmlbean.UpdateEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.UpdateEntityResponseType;
import com.oracle.xmlns.communications.ordermanagement.model.CascadeType;
import com.oracle.xmlns.communications.ordermanagement.model.CommercialEntityDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityDataTypeType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityDataTypesType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityOperationDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityPropertyType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityRelationDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.OwningRelationshipType;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.XMLConstants;

import oracle.communications.ordermanagement.entity.EntityManager;
import oracle.communications.ordermanagement.entity.EntityOperation;
import oracle.communications.ordermanagement.entity.EntityService;
import oracle.communications.ordermanagement.entity.EntityServiceFactory;
import oracle.communications.ordermanagement.entity.EntityType;
import oracle.communications.ordermanagement.entity.EntityUtil;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.EntityModelException;
import oracle.communications.ordermanagement.entity.exception.InvalidEntityTypeException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
import oracle.communications.ordermanagement.entity.model.impl.CommercialEntityModelFactoryImpl;
import oracle.communications.ordermanagement.entity.provider.EntityModelProvider;
import oracle.communications.ordermanagement.entity.provider.EntityPersistenceProvider;
import oracle.communications.ordermanagement.entity.util.DomUtil;
import oracle.communications.ordermanagement.orchestration.generation.OrderItemFactory;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every persistence call passes the user id given to the constructor. Both caches live as long as
 * the instance, so entries written by one public call stay visible to later calls on the same
 * instance.
 */
public class EntityManagerImpl implements EntityManager {

    private static final Log LOG = LogFactory.getLog(EntityManagerImpl.class);
    public static final String PRIMARY_RELATION_KEY = "primary";
    /**
     * Static, so all instances share it. It is used only to evaluate the XQuery conditions on the
     * inverse side of relations in setupInverseRelations.
     */
    private static XQueryExpressionRuleHelper xqueryHelper = new XQueryExpressionRuleHelper();

    private final CommercialEntityModelFactory modelFactory;
    private final String userId;
    private final EntityPersistenceProvider persistenceProvider;
    /**
     * Maps (entity type, lookup key) to copies of entities created by this instance, with relation
     * nodes stripped and the new id set. createEntity fills it and resolveEntity reads it, so a
     * later relation in the same instance can refer to an entity by lookup key alone. Duplicate
     * keys add further values, but resolveEntity only reads the first one.
     */
    private final MultiValueMap<MultiKey<String>, Node> transactionLookupCache =
            new MultiValueMap<MultiKey<String>, Node>();
    /**
     * Memo of entities fetched by retrieveExistingEntity. It is keyed by id alone, whatever the
     * type, and later lookups for that id return the stored node without asking the persistence
     * provider again.
     */
    private final HashMap<Long, Node> retrievedEntities = new HashMap<Long, Node>();

    public EntityManagerImpl(String userId, EntityPersistenceProvider persistenceProvider, EntityModelProvider modelProvider) {
        this.userId = userId;
        this.persistenceProvider = persistenceProvider;
        // All entity definitions, relation definitions, operation definitions and data types used
        // below come through this factory.
        this.modelFactory = CommercialEntityModelFactoryImpl.newInstance(modelProvider);
    }

    protected String getUserId() {
        return userId;
    }

    protected EntityPersistenceProvider getPersistenceProvider() {
        return persistenceProvider;
    }

    /**
     * Create the entities.
     * 
     * @param request A {@link CreateEntityBulkRequestType} instance  that holds the entity payload.
     * @return a {@link CreateEntityBulkResponseType} instance  that holds the response after entity created.
     */
    @Override
    public CreateEntityBulkResponseType createEntities(CreateEntityBulkRequestType request) throws EntityManagerException {

        // The request is serialized only when debug is on; setSaveOuter makes the text include the
        // outer element.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Inbound CreateEntityBulkRequestType:\n");
            XmlOptions xmlOptions = new XmlOptions();
            xmlOptions.setSaveOuter();
            LOG.debug(request.xmlText(xmlOptions));
        }
        CreateEntityRequestType[] entities = request.getItemArray();
        CreateEntityBulkResponseType response = CreateEntityBulkResponseType.Factory.newInstance();
        List<CreateEntityResponseType> createResponses = new ArrayList<CreateEntityResponseType>();
        // Items are created one after another in request order. The first failure tags the
        // exception with that item's headers and rethrows it, so no bulk response is built and the
        // items before it have already passed through createEntity.
        for (CreateEntityRequestType entity : entities) {
            try {
                CreateEntityResponseType resp = createEntity(entity);
                createResponses.add(resp);
            } catch (EntityManagerException ex) {
                ex.setEntityHeaders(entity);
                throw ex;
            }
        }
        // Responses keep the order of the request items.
        response.setResponseArray(createResponses.toArray(new CreateEntityResponseType[0]));
        return response;
    }

    /**
     * Create the entity.
     * 
     * @param request A {@link CreateEntityRequestType} instance  that holds the entity payload.
     * @return a {@link CreateEntityResponseType} instance  that holds the response after entity created.
     */
    @SuppressWarnings("unused")
    public CreateEntityResponseType createEntity(CreateEntityRequestType request) throws EntityManagerException {
        CreateEntityResponseType response = CreateEntityResponseType.Factory.newInstance();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Raw createEntity request:\n");
            XmlOptions xmlOptions = new XmlOptions();
            xmlOptions.setSaveOuter();
            LOG.debug(request.xmlText(xmlOptions));
        }

        // The name is copied only when present, while the external id is copied even when null.
        if (request.getName() != null) {
            response.setName(request.getName());
        }
        String externalId = request.getExternalId();

        response.setExternalId(externalId);

        // The request becomes a DOM element in a new document, and the private createEntity
        // rewrites this element in place.
        Node inboundReq = DomUtil.getNewDocumentNode(request).getDocumentElement();

        long entityId = createEntity(request.getType(), inboundReq);

        response.setId(entityId);
        response.setType(request.getType());

        // Version and state are read from the DOM after the private createEntity has rewritten it,
        // not from the original XMLBeans request.
        response.setVersion(EntityUtil.getOSMVersion(inboundReq));
        response.setState(EntityUtil.getOSMState(inboundReq));

        return response;
    }

    /**
     * Runs the whole create pipeline for one entity DOM and returns its id. resolveEntityRelations
     * also calls it for cascaded targets, so one request can create a tree of entities. The order
     * matters: parameters are transformed before the relation-free copy is taken, relations are
     * resolved before data types, and the entity is persisted before inverse relations are written
     * to its targets.
     */
    private long createEntity(String type, Node inboundReq) throws EntityManagerException {
        EntityType entityType = EntityType.fromString(type);
        CommercialEntityDefinitionType definition = this.modelFactory.getEntityDefinition(type);
        EntityService service =
                EntityServiceFactory.getEntityService(entityType, this, this.modelFactory);
        EntityDataTypesType dataTypes = this.modelFactory.getEntityDataTypes(entityType);

        // determineOperation starts from CREATE and may choose a more specific operation name.
        // Validation runs before any node is changed.
        String operation = service.determineOperation(inboundReq, EntityOperation.CREATE);
        service.validate(inboundReq, operation);

        // Resolve entity parameters
        transformAssetParameters(type, inboundReq);

        // This copy keeps the transformed parameters but has no owning-side relation nodes. It is
        // the node later passed to postAction and stored in the lookup cache.
        Node cachedEntity = DomUtil.copyEntityNode(inboundReq);
        removeEntityRelations(cachedEntity, service);

        // When any relation of this type has both cascade and an inverse side, the entity is first
        // saved without commit from a relation-free, data-typed copy to obtain an id. That id is
        // written into inboundReq so cascaded children created during relation resolution can
        // point back to it through addBiDirectionRelation.
        boolean generateNewId = hasBiDirectionAndCascadeRelation(type);
        Long entityId = null;
        if (generateNewId) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Transformed CreateEntityRequest commit=false:\n");
                LOG.debug(XMLHelper.prettyPrintXML(cachedEntity));
            }
            // A further copy keeps cachedEntity free of the data-type rewrite applied for this
            // preliminary save.
            Node cachedEntityCDT = DomUtil.copyEntityNode(cachedEntity);
            resolveEntityDataTypes(cachedEntityCDT, entityType, dataTypes);
            entityId = this.persistenceProvider.create(type, cachedEntityCDT, this.userId, false, null);
            EntityUtil.setId(inboundReq, entityId);
        }

        // establishedRelations collects (relation name, target id) pairs whose inverse side must
        // be written after the save. oldRelations stays empty on create because no stored entity
        // is passed.
        Set<Map.Entry<String, Long>> establishedRelations = new HashSet<Map.Entry<String, Long>>();
        Map<String, Long> oldRelations = new HashMap<String, Long>();
        resolveEntityRelations(inboundReq, null, establishedRelations, oldRelations, service, EntityOperation.CREATE.name());

        // preAction sees relations already reduced to id references but complex data types still
        // unresolved.
        service.preAction(inboundReq, null, operation);

        resolveEntityDataTypes(inboundReq, entityType, dataTypes);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Transformed CreateEntityRequest/UpdateEntityRequest:\n");
            LOG.debug(XMLHelper.prettyPrintXML(inboundReq));
        }

        // A missing or unreadable id is ignored, and entityId keeps its earlier value, either the
        // pre-saved id or null.
        try {
            entityId = EntityUtil.getId(inboundReq);
        } catch (Exception ex) {
        }

        // A create with commit=true happens only when no id was pre-generated and the payload
        // carries none. Otherwise the record is updated with the creation view. For example, with
        // generateNewId true, the row saved earlier without commit is now completed through
        // updateEntity.
        if (!generateNewId && entityId == null) {
            entityId = this.persistenceProvider.create(type, inboundReq, this.userId, true, null);
        } else {
            String view = definition.getCreationView();
            String responseView = definition.getSummaryView();
            this.persistenceProvider.updateEntity(entityId, type, inboundReq, view, responseView, this.userId);
        }
        // The id is stamped on the cached copy so that a lookup-cache hit in resolveEntity can
        // return it.
        EntityUtil.setId(cachedEntity, entityId);

        // isNew=true makes every recorded relation with a passing condition and an id of at least
        // 1 write its inverse side on the target.
        setupInverseRelations(entityId, inboundReq, establishedRelations, oldRelations, this.userId, service, true);

        service.postAction(cachedEntity, entityId, operation);

        // A null lookup key leaves the entity out of the cache, so it can only be found later
        // through the service's own resolution.
        String lookupKey = service.getLookupKey(cachedEntity);
        if (lookupKey != null) {
            MultiKey<String> composeKey = new MultiKey<String>(type, lookupKey);
            this.transactionLookupCache.put(composeKey, cachedEntity);
        }

        return entityId;
    }

    /**
     * Get the entity identified by the request, resolving its id from the external id when no id is set.
     * 
     * @param entity A {@link GetEntityRequestType} instance identifying the entity to retrieve.
     * @return a {@link GetEntityResponseType} instance holding the result of the operation.
     * @throws EntityManagerException
     */
    @Override
    public GetEntityResponseType getEntity(GetEntityRequestType entity) throws EntityManagerException {
        GetEntityResponseType response = null;
        try {
            // An id of zero or less counts as unset. The service then resolves the id from the
            // request, and null means no match or an ambiguous match, as the message says.
            if (entity.getId() <= 0L) {
                EntityType entityType = EntityType.fromString(entity.getType());
                EntityService service =
                        EntityServiceFactory.getEntityService(entityType, this, this.modelFactory);
                Node inboundReq = DomUtil.getNewDocumentNode(entity).getDocumentElement();
                Long id = service.resolveEntity(inboundReq, entity.getType());
                if (id == null) {
                    throw new EntityManagerException(
                            EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                            "",
                            "Unable to resolve entity from external Id " + entity.getExternalId() +
                                    ". Either it does not exists, or there are duplicated entities with same external id.");
                }
                // The caller's request object is changed to carry the resolved id before the
                // provider is asked.
                entity.setId(id.longValue());
            }
            response = this.persistenceProvider.get(entity, this.userId);
            // The response type is copied from the request as given.
            response.setType(entity.getType());
        } catch (EntityManagerException ex) {
            ex.setEntityHeaders(entity);
            throw ex;
        }
        return response;
    }

    /**
     * Update the entity in the system.
     * 
     * @param request A {@link UpdateEntityRequestType} instance  that holds the entity payload and other contextual information specific to the operation.
     * @return a {@link UpdateEntityResponseType} instance  that holds the response after entity updated.
     */
    protected UpdateEntityResponseType updateEntity(UpdateEntityRequestType request, EntityService service) throws EntityManagerException {
        // Updates one entity and returns the provider's response. When a service is passed in, its
        // entity type must match the request type. Without one, a service is looked up from the
        // type. The id is resolved when absent, and the stored entity is fetched through the memo
        // so validation and relation handling can compare new values with old ones. Unlike create,
        // preAction runs before the parameter transform and relation resolution.
        UpdateEntityResponseType response = null;
        String type = request.getType();
        EntityType entityType = EntityType.fromString(request.getType());
        if (service == null) {
            service = EntityServiceFactory.getEntityService(entityType, this, this.modelFactory);
        } else if (!service.getEntityType().equals(entityType)) {
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                    "Entity type for each entity in the collection must match entity type defined in transaction header.");
        }

        if (service == null) {
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_ENTITY_DEFINITON.getErrCode(),
                    "Entity type not supported: " + entityType);
        }

        // All rewriting from here on works on this DOM copy, while the XMLBeans request only
        // receives the resolved id.
        Node inboundReq = DomUtil.getNewDocumentNode(request).getDocumentElement();
        Long id = request.getId();
        // A null or non-positive id triggers resolution, for example from the external id. An
        // unresolved id fails the update before anything is written.
        if ((id == null) || (id.longValue() <= 0L)) {
            id = service.resolveEntity(inboundReq, request.getType());
            if (id == null) {
                throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                        "",
                        "Unable to resolve entity from external Id " + request.getExternalId() +
                                ". Either it does not exists, or there are duplicated entities with same external id.");
            }
        }
        // The id is set on both the request and the DOM, so the response code and the persistence
        // provider see the same value.
        request.setId(id);
        EntityUtil.setId(inboundReq, id);

        // The stored entity, memoized by id, drives validation, preAction and the old relation ids
        // used to detect changed single-valued relations.
        Node entityInDB = retrieveExistingEntity(id.longValue(), entityType.toString());

        String operation = service.determineOperation(inboundReq, EntityOperation.UPDATE);
        service.validate(inboundReq, entityInDB, operation);
        service.preAction(inboundReq, entityInDB, operation);

        transformAssetParameters(type, inboundReq);

        EntityUtil.removeEntityHeaders(inboundReq);
        Set<Map.Entry<String, Long>> establishedRelations = new HashSet<Map.Entry<String, Long>>();
        Map<String, Long> oldRelations = new HashMap<String, Long>();

        // Passing entityInDB makes isNew false in establishResolvedRelationship, so a relation is
        // recorded only when its id is new or its inverse side has a condition.
        resolveEntityRelations(inboundReq, entityInDB, establishedRelations, oldRelations, service, operation);
        EntityDataTypesType dataTypes = this.modelFactory.getEntityDataTypes(entityType);
        resolveEntityDataTypes(inboundReq, entityType, dataTypes);
        // The operation definition chosen by the service supplies the update view. An operation
        // name unknown to the model stops the update before persistence.
        EntityOperationDefinitionType operationDef = this.modelFactory.getOperationByName(operation);
        if (operationDef == null) {
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_ENTITY_DEFINITON.getErrCode(),
                    "Entity operation is not defined: " + operation);
        }
        String view = operationDef.getView();
        String responseView;
        // The response view comes from the operation when it defines one, and otherwise falls back
        // to the entity definition's summary view.
        if (operationDef.isSetResponseView()) {
            responseView = operationDef.getResponseView();
        } else {
            CommercialEntityDefinitionType definition = this.modelFactory.getEntityDefinition(type);
            responseView = definition.getSummaryView();
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Transformed UpdateEntityRequest:\n");
            LOG.debug(XMLHelper.prettyPrintXML(inboundReq));
        }
        response = this.persistenceProvider.updateData(id.longValue(), entityType.toString(), inboundReq, view,
                responseView, this.userId);

        // Inverse relations are written only after the entity's own update succeeded, so a failing
        // updateData leaves the targets untouched.
        setupInverseRelations(id.longValue(), inboundReq, establishedRelations, oldRelations, this.userId, service, false);

        // The type is rebuilt from the enum name, lower-cased and then capitalized; a constant
        // named FOO would give "Foo".
        response.setType(StringUtils.capitalize(entityType.name().toLowerCase()));
        response.setExternalId(request.getExternalId());
        return response;
    }

    /**
     * Update the entity in the system.
     * 
     * @param request A {@link UpdateEntityBulkRequestType} instance  that holds the entity payload and other contextual information specific to the operation.
     * @return a {@link UpdateEntityBulkResponseType} instance  that holds the response after entity updated.
     */
    @Override
    public UpdateEntityBulkResponseType updateEntities(UpdateEntityBulkRequestType request) throws EntityManagerException {
        UpdateEntityRequestType[] entities = request.getItemArray();

        UpdateEntityBulkResponseType response = UpdateEntityBulkResponseType.Factory.newInstance();
        List<UpdateEntityResponseType> updateResponses = new ArrayList<UpdateEntityResponseType>();
        // Each item gets its own service from its type, because null is passed. The first failure
        // is tagged with that item's headers and rethrown, and earlier items are not rolled back
        // here.
        for (UpdateEntityRequestType entity : entities) {

            try {
                UpdateEntityResponseType resp = updateEntity(entity, null);
                updateResponses.add(resp);
            } catch (EntityManagerException ex) {
                ex.setEntityHeaders(entity);
                throw ex;
            }
        }
        response.setResponseArray(updateResponses.toArray(new UpdateEntityResponseType[0]));
        return response;
    }

    /**
     * Find a list of entities based on the specified criteria in the query request.
     * 
     * @param request A {@link FindEntityRequestType} instance that holds the query request criteria.
     * @return a {@link FindEntityResponseType} instance holding the result of the operation.
     * @throws EntityManagerException
     */
    @Override
    public FindEntityResponseType findEntity(FindEntityRequestType request) throws EntityManagerException {
        // Builds the result from one provider find, then reshapes it. The hierarchy walk runs only
        // when viewBy explicitly asks for it. Expansion runs only when viewBy has expand entries.
        // Entries carrying target ids go through expandRelationsById, and every entry with an
        // empty value array is then handled per item by expandRelatedEntities. entitiesRetrieved
        // is local to this call and memoizes every entity DOM fetched during expansion.
        FindEntityResponseType response = null;
        ArrayList<FindEntityItemResponseType> findEntityItems = new ArrayList<FindEntityItemResponseType>();
        Map<Long, Node> entitiesRetrieved = new HashMap<Long, Node>();
        try {
            response = this.persistenceProvider.find(request, this.userId);
            response.setType(request.getType());
            if ((request.isSetViewBy()) && (request.getViewBy().isSetHierarchy()) && (request.getViewBy().getHierarchy())) {
                response = getHierarchy(response);
            }
            FindEntityItemResponseType[] items = response.getItemArray();
            // When viewBy exists but has no expand entries, findEntityItems stays empty, and the
            // response keeps the items and count the provider returned.
            if (request.getViewBy() != null) {
                if (request.getViewBy().getExpandArray() != null && request.getViewBy().getExpandArray().length > 0) {

                    // Handle ViewBy Expand for Relations whose target is specifed
                    boolean idsPresent = false;
                    // One expand entry with at least one target id is enough to run the by-id pass
                    // over all entries.
                    for (FindEntityRequestType.ViewBy.Expand anEntityField : request.getViewBy().getExpandArray()) {
                        // Check if there is at least one "Expand" node with "targets" sub-nodes for Find by ids
                        if (anEntityField.getValueArray() != null && anEntityField.getValueArray().length > 0) {
                            idsPresent = true;
                        }
                    }
                    if (idsPresent) {
                        // The by-id pass returns the items for the last expand entry that had ids,
                        // and they replace the provider's items for the following loop.
                        items = expandRelationsById(request, items, request.getViewBy().getExpandArray(), entitiesRetrieved);
                    }
                    
                    // Expand the complete relations, if "viewBy" "expand" nodes have no "targets" (whose ids are mentioned) sub-node
                    for (FindEntityItemResponseType item : items) {
                        // Each item is memoized before its relations are expanded, so a relation
                        // that leads back to the item reuses this DOM instead of fetching it
                        // again.
                        entitiesRetrieved.put(item.getId(), item.getDomNode());
                        FindEntityItemResponseType expandedEntity = expandRelatedEntities(request, item, entitiesRetrieved);
                        if (expandedEntity != null) {
                            findEntityItems.add(expandedEntity);
                        }
                    }
                }
            } else {
                for (FindEntityItemResponseType item : items) {
                    findEntityItems.add(item);
                }
            }
            // Only a non-empty result replaces the provider's items and count. Otherwise the
            // provider response is returned unchanged.
            if (findEntityItems.size() > 0) {
                FindEntityItemResponseType[] array =
                        findEntityItems.toArray(new FindEntityItemResponseType[findEntityItems.size()]);
                response.setItemArray(array);
                response.setEntityCount(findEntityItems.size());
            }
        } catch (EntityManagerException ex) {
            ex.setEntityHeaders(request);
            throw ex;
        }
        return response;
    }

    /**
     * Get the hierarchy for the selected Parent Account.
     * 
     * @param response
     * @return
     * @throws EntityManagerException
     */
    protected FindEntityResponseType getHierarchy(FindEntityResponseType response) throws EntityManagerException {
        // Produces a flat list in which each item is followed by its ancestor chain. For example,
        // items A (parent B) and B (parent C) give A, B, C, B, C, because each item walks its own
        // chain. The item's parent is checked here and then read again inside
        // getParentRecursively.
        List<FindEntityItemResponseType> hierarchyList = new ArrayList<FindEntityItemResponseType>();
        for (FindEntityItemResponseType item : response.getItemArray()) {
            hierarchyList.add(item);
            Node root = DomUtil.getNewDocumentNode(item).getDocumentElement();

            Long parentId =
                    EntityUtil.getRelationshipIdFromName(root, "parentAccount",
                            EntityType.fromString(response.getType()), EntityType.fromString(response.getType()));
            // Only walk up when a parent account exists
            if (!("-1".equals("" + parentId))) {
                getParentRecursively(response.getType(), item, hierarchyList);
            }
        }
        FindEntityItemResponseType[] array =
                (FindEntityItemResponseType[]) hierarchyList.toArray(new FindEntityItemResponseType[hierarchyList.size()]);
        response.setItemArray(array);
        // The whole reshaped response is logged at info level on every hierarchy request.
        LOG.info(XMLHelper.prettyPrintXML(response.getDomNode()));
        return response;
    }

    /**
     * Get the hierarchy for Account, BillingAccount or Service Address
     * 
     * @param entityType
     * @param anAccount
     * @param hierarchyList
     * @throws EntityManagerException
     */
    private void getParentRecursively(String entityType, FindEntityItemResponseType anAccount,
            List<FindEntityItemResponseType> hierarchyList) throws EntityManagerException {
        // Reads this account's parentAccount id using the entity's own type for both the type and
        // the namespace. While it is not -1, the method fetches the parent with the detail view by
        // id, appends it, and recurses from that parent. The recursion depth equals the length of
        // the chain.
        Node root = DomUtil.getNewDocumentNode(anAccount).getDocumentElement();

        Long parentId = EntityUtil.getRelationshipIdFromName(root, "parentAccount",
                EntityType.fromString(entityType), EntityType.fromString(entityType));

        // Only walk up when a parent account exists
        if (!("-1".equals("" + parentId))) {
            FindEntityRequestType newRequest = FindEntityRequestType.Factory.newInstance();
            newRequest.setType(entityType);
            newRequest.addNewViewBy();
            newRequest.getViewBy().addView(this.modelFactory.getEntityDefinition(entityType).getDetailView());
            newRequest.addNewSelectBy();
            newRequest.getSelectBy().setId(parentId.longValue());

            FindEntityItemResponseType parentAccount =
                    this.persistenceProvider.find(newRequest, this.userId).getItemArray(0);
            hierarchyList.add(parentAccount);
            getParentRecursively(entityType, parentAccount, hierarchyList);
        }
    } 

    /**
     * Expand the related entities by their ids in a find request
     * 
     * @param request
     * @param items
     * @param expandEntityList
     * @param entitiesRetrieved
     * @return
     * @throws EntityManagerException
     */
    protected FindEntityItemResponseType[] expandRelationsById(
            FindEntityRequestType request,
            FindEntityItemResponseType[] items, FindEntityRequestType.ViewBy.Expand[] expandEntityList,
            Map<Long, Node> entitiesRetrieved) throws EntityManagerException {

        // Handles each expand entry that names target ids. It fetches those targets, lets the
        // service attach them to the matching items, and expands the remaining items separately.
        // Items are replaced after each entry, so later entries work on the output of earlier
        // ones. relEntityDetails is declared outside the loop, so targets fetched for earlier
        // entries are also passed to later associate calls.
        EntityService service = EntityServiceFactory.
                getEntityService(EntityType.fromString(request.getType()),this, this.modelFactory);
        List<Node> relEntityDetails = new ArrayList<Node>();
        List<FindEntityItemResponseType> findEntityResponseItem = new ArrayList<FindEntityItemResponseType>();
        if (request.getViewBy().getExpandArray() != null && request.getViewBy().getExpandArray().length > 0) {
            for (FindEntityRequestType.ViewBy.Expand aRelatedEntity : request.getViewBy().getExpandArray()) {
                String relationshipName = aRelatedEntity.getName();
                if (aRelatedEntity.getValueArray() != null && aRelatedEntity.getValueArray().length > 0) {
                    // The output list is reset per entry, so the returned array reflects only the
                    // last entry that had ids.
                    findEntityResponseItem.clear();
                    // Get relation definition from the model by relation name
                    EntityRelationDefinitionType aRelDef = getEntityRelationDefinition(relationshipName, request.getType());

                    // Compare the relations defined in model with request relations
                    Set<String> definedRelations = getRelationDefinitionInModel(request.getType());

                    String targetEntityType = "";
                    String entityDetailsView = "";
                    String reverseRelationField = "";

                    // A relation defined in the model gives the target type and the reverse field,
                    // with the "./osm:" prefix removed; for example, "./osm:account" becomes
                    // "account". Any other name is looked up in the service's pseudo-bidirectional
                    // map, and the reverse field is taken from the target's relation pointing back
                    // at the request type.
                    if (definedRelations.contains(relationshipName)) {
                        targetEntityType = aRelDef.getTarget();
                        entityDetailsView = this.modelFactory.getEntityDefinition(targetEntityType).getDetailView();
                        reverseRelationField = aRelDef.getInverseSide().getPath().replace("./osm:", "");
                    } else {
                        targetEntityType = (String) service.getPseudoBidirectionalRelations().get(relationshipName);
                        entityDetailsView = this.modelFactory.getEntityDefinition(targetEntityType).getDetailView();
                        reverseRelationField = getEntityRelationFieldName(targetEntityType, request.getType());
                    }

                    // Each named id is fetched with the detail view through the memo. When the
                    // entry asks for recursion, the target's own configured relations are expanded
                    // as well.
                    for ( long entityId : aRelatedEntity.getValueArray()) {
                        Node entityDetails = executeGetEntity(targetEntityType, entityDetailsView, entityId, entitiesRetrieved);
                        if(aRelatedEntity.getRecursive()) {
                            expandNodeRecursively(service, entityDetails, targetEntityType, targetEntityType, entitiesRetrieved);
                        }
                        relEntityDetails.add(entityDetails);
                    }

                    // Associate the expanded entity with owning entity
                    Map<Long, Node> expandedEntities = service.associateExpandedEntityWithEntity(
                            items, relEntityDetails, targetEntityType, relationshipName, reverseRelationField);
                    // Items keep their original order. Those the service associated are re-parsed
                    // from the returned DOM, and the rest fall back to the per-item expansion
                    // below.
                    for (FindEntityItemResponseType item : items) {
                        if (expandedEntities.containsKey(item.getId())) {
                            try {
                                FindEntityItemResponseType expandedItem = FindEntityItemResponseType.Factory.parse(expandedEntities.get(item.getId()));
                                findEntityResponseItem.add(expandedItem);
                            } catch (XmlException e) {
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("Failed to parse DOM response "
                                            + XMLHelper.prettyPrintXML(expandedEntities.get(item.getId())));
                                }
                                throw new EntityManagerException(
                                        EntityManagerErrorCode.INVALID_DATA_ERROR
                                                .getErrCode(), "",
                                        "Failed to parse DOM response");
                            }
                        } else {
                            Node responseDOM = DomUtil.getNewDocumentNode(item).getDocumentElement();
                            FindEntityItemResponseType tempResults = null;
                            // Items that the service did not associate are expanded individually:
                            // by a find for relations without a model definition, or by a get for
                            // single-valued relations. For multi-valued defined relations
                            // tempResults stays null and the item is kept as it is.
                            if (aRelDef == null) {
                                tempResults = populateRelatedEntitiesWithFindOperation(service,
                                        responseDOM, relationshipName, item.getId(), entitiesRetrieved, aRelatedEntity.getRecursive());
                            } else if (aRelDef.getOwningSide().getMaxOccurs() == 1) {
                                tempResults = populateRelatedEntitiesWithGetOperation(service, aRelDef, responseDOM,
                                        relationshipName, entitiesRetrieved, aRelatedEntity.getRecursive());
                            }
                            findEntityResponseItem.add(tempResults == null ? item : tempResults);
                        }
                    }
                    items = findEntityResponseItem.toArray(new FindEntityItemResponseType[findEntityResponseItem.size()]);
                }
            }
        }
        // When no entry had ids, this array is empty; findEntity only calls this method after
        // seeing at least one such entry.
        FindEntityItemResponseType[] results = new FindEntityItemResponseType[findEntityResponseItem.size()];
        return findEntityResponseItem.toArray(results);
    }

    /**
     * Expand the related entity properties by (GetEntity / FindEntity) in response
     * Find the definition of the relation by searching relation according to source and request relation
     * @param request
     * @param response
     * @param entitiesRetrieved 
     * @return
     * @throws EntityManagerException
     */
    protected FindEntityItemResponseType expandRelatedEntities(FindEntityRequestType request, FindEntityItemResponseType response, Map<Long, Node> entitiesRetrieved)
            throws EntityManagerException {
        // Applies each expand entry whose value array is present but empty to a single item. Each
        // entry re-reads the DOM from the latest expanded response, so the results of all entries
        // build up in one item. The three strategies are: a find through the pseudo-bidirectional
        // map for relations without a model definition, a get for single-valued relations, and a
        // find on the inverse field for multi-valued relations that have an inverse side. A
        // strategy that yields null keeps the previous result.
        EntityType entityType = EntityType.fromString(request.getType());
        FindEntityItemResponseType expandedResponse = response;


        EntityService service =
            EntityServiceFactory.getEntityService(entityType, this, modelFactory);
        Node responseDOM = DomUtil.getNewDocumentNode(response).getDocumentElement();
        for (FindEntityRequestType.ViewBy.Expand aRelatedEntity : request.getViewBy().getExpandArray()) {
            String relationshipName = aRelatedEntity.getName();
            responseDOM = DomUtil.getNewDocumentNode(expandedResponse).getDocumentElement();
            EntityRelationDefinitionType aRelDef =
                getEntityRelationDefinition(relationshipName, request.getType());
            FindEntityItemResponseType tempResults = null;
            if ((aRelatedEntity.getValueArray() != null)
                && (aRelatedEntity.getValueArray().length == 0)) {
                if (aRelDef == null) {
                    tempResults =
                        populateRelatedEntitiesWithFindOperation(service, responseDOM,
                                                                 relationshipName, response.getId(), entitiesRetrieved, aRelatedEntity.getRecursive());
                } else if (aRelDef.getOwningSide().getMaxOccurs() == 1) {
                    tempResults =
                        populateRelatedEntitiesWithGetOperation(service, aRelDef, responseDOM,
                                                                relationshipName, entitiesRetrieved, aRelatedEntity.getRecursive());
                } else if (aRelDef.getInverseSide() != null) {
                    tempResults =
                        populateRelatedEntitiesForInverseRelations(service, aRelDef, responseDOM,
                                                                   relationshipName,"" + response.getId(), aRelatedEntity.getRecursive());
                }
                expandedResponse = tempResults == null ? expandedResponse : tempResults;
            }
        }
        return expandedResponse;
    }

    private Set<String> getRelationDefinitionInModel(String source) throws InvalidEntityTypeException, EntityModelException {
        // Collects the field names of all owning sides for relations sourced at this type, with
        // the "./osm:" prefix removed, so they can be compared with names in expand requests.
        Map<String, EntityRelationDefinitionType> relations = this.modelFactory.getRelationsBySource(source);
        Collection<EntityRelationDefinitionType> relationDefinitions = relations.values();
        Set<String> relationsInEntityModel = new HashSet<String>();
        for ( EntityRelationDefinitionType aRelDef : relationDefinitions) {
            relationsInEntityModel.add(aRelDef.getOwningSide().getPath().replace("./osm:",""));
        }
        return relationsInEntityModel;
    }

    private EntityRelationDefinitionType getEntityRelationDefinition(String relationshipName, String source) throws InvalidEntityTypeException, EntityModelException {
        // Returns the first relation from this source whose owning field, without the "./osm:"
        // prefix, equals the trimmed name. It returns null for a null name or when nothing
        // matches; with several matches the map's iteration order decides.
        Map<String, EntityRelationDefinitionType> relations = this.modelFactory.getRelationsBySource(source);
        Collection<EntityRelationDefinitionType> relationDefinitions = relations.values();
        for ( EntityRelationDefinitionType aRelDef : relationDefinitions) {
            String relationField = aRelDef.getOwningSide().getPath().replace("./osm:","");
            if(relationshipName != null && relationshipName.trim().equals(relationField)) {
                return aRelDef;
            }
        }
        return null;
    }

    private String getEntityRelationFieldName(String source, String target) throws InvalidEntityTypeException, EntityModelException {
        // Returns the owning field of the first relation from source whose target equals target,
        // or null when there is none.
        Map<String, EntityRelationDefinitionType> relations = this.modelFactory.getRelationsBySource(source);
        Collection<EntityRelationDefinitionType> relationDefinitions = relations.values();
        for ( EntityRelationDefinitionType aRelDef : relationDefinitions) {
            if(aRelDef.getTarget().equals(target)) {
                return aRelDef.getOwningSide().getPath().replace("./osm:","");
            }
        }
        return null;
    }

    /**
     * @param service
     * @param aRelDef
     * @param responseDOM
     * @param relationshipName 
     * @param entitiesRetrieved
     * @return
     * @throws EntityManagerException
     */
    private FindEntityItemResponseType populateRelatedEntitiesWithGetOperation(EntityService service, EntityRelationDefinitionType aRelDef, Node responseDOM, String relationshipName,  Map<Long, Node> entitiesRetrieved,
    boolean expandRecursive) throws EntityManagerException {
        // Reads the related id from the relation field of responseDOM and fetches that entity
        // through the memo. After optional recursive expansion, the service merges it into
        // responseDOM, which is then re-parsed into a new item. With no related id, responseDOM is
        // re-parsed unchanged. A parse failure becomes INVALID_DATA_ERROR.
        FindEntityItemResponseType expandedResponse = null;
        Node relEntityResponseDOM = executeGetOperation(aRelDef, responseDOM, aRelDef.getSource(), relationshipName, entitiesRetrieved);
        if(relEntityResponseDOM != null) {
            // The index attribute is removed from the fetched entity's document element before it
            // is expanded or merged.
            DomUtil.removeAttribute(relEntityResponseDOM.getOwnerDocument().getDocumentElement(), "index");
        }
        if (expandRecursive && relEntityResponseDOM != null) {
            expandNodeRecursively(service, relEntityResponseDOM, aRelDef.getTarget(), aRelDef.getTarget(), entitiesRetrieved);
        }
        if(relEntityResponseDOM != null) {
            DomUtil.removeAttribute(relEntityResponseDOM.getOwnerDocument().getDocumentElement(), "index");
            service.postResponseAction(responseDOM, relEntityResponseDOM,
                                       relationshipName, aRelDef.getTarget());
        }
        try {
            expandedResponse =
                    FindEntityItemResponseType.Factory.parse(responseDOM);
            return expandedResponse;
        } catch (XmlException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Failed to parse DOM response "
                        + XMLHelper.prettyPrintXML(responseDOM));
            }
            throw new EntityManagerException(
                    EntityManagerErrorCode.INVALID_DATA_ERROR
                    .getErrCode(), "",
                    "Failed to parse DOM response");
        }
    }

    private void expandNodeRecursively(
            EntityService service, Node relEntityResponseDOM,
            String targetEntity, String nsTargetEntity, Map<Long, Node> entitiesRetrieved) throws EntityManagerException {
        // The service maps an entity type to the relation fields to follow from it, and only types
        // in that map are expanded. nsTargetEntity stays the top-level type through every level
        // and is passed as the namespace type for relationship lookups.
        Map<String, List<String>> relations =  service.getRelationsToExpandRecursively();
        if(relations.containsKey(targetEntity)) {
            List<String> relationsToExpand = relations.get(targetEntity);
            String fieldName, xpath;
            Node nodeForField, idNode;
            EntityRelationDefinitionType iterRelDef;
            Long idToExpand;
            for (Iterator<String> iterator = relationsToExpand.iterator(); iterator.hasNext();) {
                fieldName = iterator.next();
                nodeForField = EntityUtil
                        .getRelationshipNodeFromName(
                                relEntityResponseDOM, fieldName,
                                EntityType.fromString(targetEntity),
                                EntityType.fromString(nsTargetEntity));
                // A field with no relation node ends the method, so later fields in the list for
                // this type are not visited.
                if(nodeForField == null || nodeForField.getChildNodes() == null) {
                    return;
                }
                // The id child is matched without regard to namespace and then checked by local
                // name.
                xpath = "." + DomUtil.getNamespaceUnawareXpath("id");
                idNode = DomUtil.getSingleNode(nodeForField, xpath);
                if (fieldName != null && !fieldName.isEmpty() && idNode != null && idNode.getLocalName().equals("id")) {
                    iterRelDef = getEntityRelationDefinition(fieldName, targetEntity);
                    idToExpand =
                            EntityUtil.getRelationshipIdFromName(
                                    relEntityResponseDOM, fieldName,
                                    EntityType.fromString(targetEntity),
                                    EntityType.fromString(nsTargetEntity));
                    if (idToExpand != null) {
                        // A target already in the memo is not fetched again, but its own relations
                        // are still expanded and it is still merged into the parent node.
                        if (entitiesRetrieved.get(idToExpand) == null) {
                            Node newNode = executeGetOperation(iterRelDef,
                                    relEntityResponseDOM, nsTargetEntity,
                                    fieldName, entitiesRetrieved);
                            DomUtil.removeAttribute(newNode.getOwnerDocument().getDocumentElement(),"index");
                            entitiesRetrieved.put(idToExpand, newNode);
                        }
                        // Recursion goes one level down into the target type only when that type
                        // has relation fields of its own configured to follow.
                        List<String> iterRelationsToExpand = relations.get(iterRelDef.getTarget());
                        if (iterRelationsToExpand != null
                                && iterRelationsToExpand.size() > 0) {
                            expandNodeRecursively(service,
                                    entitiesRetrieved.get(idToExpand),
                                    iterRelDef.getTarget(), nsTargetEntity,
                                    entitiesRetrieved);
                        }
                        DomUtil.removeAttribute(
                                relEntityResponseDOM.getOwnerDocument()
                                        .getDocumentElement(), "index");
                        // The fetched target, now expanded, is merged into the parent under the
                        // field name.
                        service.postResponseAction(relEntityResponseDOM,
                                entitiesRetrieved.get(idToExpand), fieldName,
                                nsTargetEntity);
                    }
                }
            }
        }
    }

    /**
     * @param aRelDef
     * @param responseDOM
     * @param nsEntityType
     * @param relationField
     * @param entitiesRetrieved
     * @return
     * @throws EntityManagerException
     */
    private Node executeGetOperation(
            EntityRelationDefinitionType aRelDef, Node responseDOM,
            String nsEntityType, String relationField, Map<Long, Node> entitiesRetrieved) throws EntityManagerException {
        // Returns null when the relation field carries no id. Otherwise it returns the memoized
        // DOM, or fetches the target with its detail view and stores it through executeGetEntity.
        Node relEntityResponseDOM = null;
        Long id = EntityUtil.getRelationshipIdFromName(responseDOM,
                    relationField, EntityType.fromString(nsEntityType), EntityType.fromString(aRelDef.getSource()));
        if (id != null){
            if(entitiesRetrieved.get(id) != null) {
                relEntityResponseDOM = entitiesRetrieved.get(id);
            } else {
                relEntityResponseDOM = executeGetEntity(aRelDef.getTarget(), this.modelFactory.getEntityDefinition(aRelDef.getTarget()).getDetailView(), id , entitiesRetrieved);
            }
        }
        return relEntityResponseDOM;
    }

    /**
     * An id of 0 returns null without a fetch or a memo entry. Other ids go through getEntity with
     * the given view, and the resulting DOM is stored under the id. NumberFormatException and
     * DOMException from this step become DB_RETRIEVING_ERROR.
     */
    private Node executeGetEntity(String entityType, String viewName, Long entityId, Map<Long, Node> entitiesRetrieved) throws EntityManagerException {
        Node relEntityResponseDOM = null;
        if (entitiesRetrieved.get(entityId) == null) {
            GetEntityRequestType newRequest = GetEntityRequestType.Factory.newInstance();
            GetEntityResponseType relEntityResponse = null;
            try {
                if(entityId != 0L) {
                    newRequest.setId(entityId);
                    newRequest.setType(entityType);
                    newRequest.setView(viewName);
                    // Because the id is non-zero, a positive id skips external-id resolution in
                    // getEntity.
                    relEntityResponse = getEntity(newRequest);
                    relEntityResponseDOM =
                            DomUtil.getNewDocumentNode(relEntityResponse).getDocumentElement();
                    entitiesRetrieved.put(entityId, relEntityResponseDOM);
                } else {
                    return null;
                }
            } catch(NumberFormatException e) {
                throw new EntityManagerException(EntityManagerErrorCode.DB_RETRIEVING_ERROR.getErrCode(),
                        "Unable to get valid ID from a relation node. ", e.getMessage());
            } catch (DOMException e) {
                throw new EntityManagerException(EntityManagerErrorCode.DB_RETRIEVING_ERROR.getErrCode(),
                        "", e.getMessage());
            }
        } else {
            relEntityResponseDOM = entitiesRetrieved.get(entityId);
        }
        return relEntityResponseDOM;
    }

    /**
     * @param service
     * @param responseDOM
     * @param relationshipName
     * @param relatedId 
     * @param entitiesRetrieved
     * @return
     * @throws EntityManagerException
     */
    private FindEntityItemResponseType populateRelatedEntitiesWithFindOperation(EntityService service, Node responseDOM, String relationshipName, long relatedId,  Map<Long, Node> entitiesRetrieved, boolean expandRecursive) throws EntityManagerException {
        // Finds every entity of the pseudo-bidirectional target type whose query field, named
        // after the source type in lower case, equals the related id. For example, source constant
        // FOO with id 42 queries field "foo" equal to "42". Each hit is memoized, optionally
        // expanded further, and merged into responseDOM before that DOM is re-parsed into a new
        // item.
        FindEntityItemResponseType expandedResponse = null;
        FindEntityRequestType newRequest = FindEntityRequestType.Factory.newInstance();
        String targetEntityName = (String) service.getPseudoBidirectionalRelations().get(relationshipName);
        newRequest.setType(targetEntityName);
        newRequest.addNewViewBy();
        newRequest.getViewBy().addView(
                this.modelFactory.getEntityDefinition(targetEntityName)
                        .getDetailView());
        newRequest.addNewSelectBy();
        newRequest.getSelectBy().addNewQueryField()
                .setName(service.getEntityType().name().toLowerCase());
        newRequest.getSelectBy().getQueryFieldArray(0)
                .setEqualTo("" + relatedId);
        FindEntityItemResponseType[] expandedResponseList =
                this.persistenceProvider.find(newRequest, this.userId)
                        .getItemArray();
        for (FindEntityItemResponseType item : expandedResponseList) {
            Node itemDOM =
                    DomUtil.getNewDocumentNode(item).getDocumentElement();
            entitiesRetrieved.put(item.getId(), itemDOM);
            if(expandRecursive && itemDOM != null) {
                expandNodeRecursively(service, itemDOM, targetEntityName, targetEntityName, entitiesRetrieved);
            }
            DomUtil.removeAttribute(itemDOM.getOwnerDocument().getDocumentElement(), "index");
            // The namespace type passed here is the source entity's enum name, not the target
            // type.
            service.postResponseAction(responseDOM, itemDOM,
                    relationshipName, service.getEntityType().name());
        }
        try {
            expandedResponse =
                    FindEntityItemResponseType.Factory.parse(responseDOM);
            return expandedResponse;
        } catch (XmlException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Failed to parse DOM response "
                        + XMLHelper.prettyPrintXML(responseDOM));
            }
            throw new EntityManagerException(
                    EntityManagerErrorCode.INVALID_DATA_ERROR
                    .getErrCode(), "",
                    "Failed to parse DOM response");
        }
    }

    /**
     * @param service
     * @param aRelDef
     * @param responseDOM
     * @param relationField
     * @param requestId
     * @param expandRecursive
     * @throws EntityManagerException 
     */
    @SuppressWarnings("unused")
    private FindEntityItemResponseType populateRelatedEntitiesForInverseRelations(EntityService service,
            EntityRelationDefinitionType aRelDef, Node responseDOM,
            String relationField, String requestId, boolean expandRecursive)
            throws EntityManagerException {
                // Queries the target type for entities whose inverse-side field, without the
                // "./osm:" prefix, equals the owning entity's id. The whole find response, not
                // each item, is merged into responseDOM in a single postResponseAction call before
                // responseDOM is re-parsed.
                FindEntityItemResponseType expandedResponse = null;
                FindEntityRequestType newRequest = FindEntityRequestType.Factory.newInstance();
                newRequest.setType(aRelDef.getTarget());
                newRequest.addNewViewBy();
                newRequest.getViewBy().addView(
                        this.modelFactory.getEntityDefinition(aRelDef.getTarget())
                                .getDetailView());
                newRequest.addNewSelectBy();
                String queryField = aRelDef.getInverseSide().getPath().replace("./osm:", "");
                newRequest.getSelectBy().addNewQueryField().setName(queryField);
                newRequest.getSelectBy().getQueryFieldArray(0)
                        .setEqualTo("" + requestId);
                FindEntityResponseType relEntityResponse =
                        this.persistenceProvider.find(newRequest, this.userId);
                Node relEntityResponseDOM = null;
                relEntityResponseDOM =
                        DomUtil.getNewDocumentNode(relEntityResponse).getDocumentElement();
                service.postResponseAction(responseDOM, relEntityResponseDOM,
                                           relationField, aRelDef.getTarget());
                try {
                    expandedResponse =
                            FindEntityItemResponseType.Factory.parse(responseDOM);
                    return expandedResponse;
                } catch (XmlException e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Failed to parse DOM response "
                                + XMLHelper.prettyPrintXML(responseDOM));
                    }
                    throw new EntityManagerException(
                            EntityManagerErrorCode.INVALID_DATA_ERROR
                            .getErrCode(), "",
                            "Failed to parse DOM response");
                }
    }

    /************************************
     * Generic Entity Management *
     ************************************/

    public void resolveEntityDataTypes(Node inboundReq,
            EntityType entityType, EntityDataTypesType dataTypes)
            throws EntityModelException {
        // For each data type declared for the entity, every node at its path is replaced by a copy
        // tagged with xsi:type. Extended complex types nested directly inside the node are
        // resolved first, from the innermost out. The type comes from an osm:complexDataType
        // child, using the extended-types namespace, when that child has text; otherwise the
        // declared name and namespace are used. Any failure is logged and wrapped as
        // MODEL_DATATYPES_ERROR.
        try {
            Document doc = inboundReq.getOwnerDocument();
            EntityDataTypeType[] dataTypeArray = dataTypes.getEntityDataTypeArray();
            List<String> knownCdtTypes = getKnownCdtTypes(dataTypeArray);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Known and discoverd CDT types: %s", knownCdtTypes));
            }

            for (EntityDataTypeType dataType : dataTypeArray) {
                String path = dataType.getPath();
                List<Node> knownCdtNodes = DomUtil.getNodeList(inboundReq, path);
                
                for (Node knownCdtNode : knownCdtNodes) {
                    // The level counts the document node and every element down to this node. For
                    // document, root and node it is 3, and discoverExtendedCdtNodes uses it to
                    // select marker elements on the node's direct children.
                    int level = getNodeLevel(knownCdtNode);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Processing type %s at depth %d...","" + knownCdtNode.getLocalName(),level));
                    }
                    resolveExtendedCdtNodes(entityType, doc, level, knownCdtNode, knownCdtTypes);

                    Node parentNode = knownCdtNode.getParentNode();

                    String type = null;
                    String typeNamespace = null;

                    Node cdtTypeNode = DomUtil.getSingleNode(knownCdtNode, "./osm:complexDataType");
                    if (cdtTypeNode != null) {
                        type = cdtTypeNode.getTextContent();
                        typeNamespace = EntityUtil.getExtendedTypesNamespace(entityType);
                    }
                    
                    if(StringUtils.isEmpty(type)) {
                        type = dataType.getName();
                        typeNamespace = dataType.getNamespace();
                    }

                    Document resolvedDocument = resolveDataType(knownCdtNode, type, typeNamespace);
                    Node resolvedNode = resolvedDocument.getDocumentElement().cloneNode(true);
                    doc.adoptNode(resolvedNode);

                    // The replacement is appended after its former siblings rather than put back
                    // in the original position.
                    parentNode.removeChild(knownCdtNode);
                    parentNode.appendChild(resolvedNode);
                }
            }
        } catch (Exception e) {
            LOG.error("Error resolving data types for entity", e);
            throw new EntityModelException(
                    EntityManagerErrorCode.MODEL_DATATYPES_ERROR.getErrCode(), null,
                    e);
        }
    }

    /**
     * Known type names come straight from the model's data-type declarations, one entry per
     * declaration.
     */
    private List<String> getKnownCdtTypes(EntityDataTypeType[] dataTypeArray) {
        List<String> knownCdtTypes = new ArrayList<String>();
        for (EntityDataTypeType dataType : dataTypeArray) {
            knownCdtTypes.add(dataType.getName());
        }
        return knownCdtTypes;
    }

    private void resolveExtendedCdtNodes(EntityType entityType, Document inboundReq, int level
            , Node cdtNode, List<String> knownCdtTypes) throws EntityManagerException {

        // Each discovered child is resolved depth-first, with the list of known types extended by
        // that child's own type, one level deeper. The child is then replaced by its typed copy at
        // the end of its parent, in the same way as known types.
        List<ExtendedCdtNode> extendedUnresolvedCdtNodes = discoverExtendedCdtNodes(entityType, level, cdtNode, knownCdtTypes);

        for (ExtendedCdtNode extendedUnresolvedNode : extendedUnresolvedCdtNodes) {
            Node extendedNode = extendedUnresolvedNode.getCdtNode();
            List<String> knownAndDiscoveredTypes = new ArrayList<String>(knownCdtTypes);
            knownAndDiscoveredTypes.add(extendedUnresolvedNode.getType());
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Known and discoverd CDT types: %s",knownAndDiscoveredTypes));
            }

            int stepLevel = level + 1;
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Processing type %s at depth %d...", extendedNode.getLocalName(), level));
            }

            resolveExtendedCdtNodes(entityType, inboundReq, stepLevel, extendedNode
                    , knownAndDiscoveredTypes);

            Node parentNode = extendedNode.getParentNode();

            Document resolvedDocument = resolveDataType(extendedNode, extendedUnresolvedNode.getType(), extendedUnresolvedNode.getNamespace());
            Node resolvedNode = resolvedDocument.getDocumentElement().cloneNode(true);
            inboundReq.adoptNode(resolvedNode);

            parentNode.removeChild(extendedNode);
            parentNode.appendChild(resolvedNode);
        }
    }

    /**
     * Selects osm:complexDataType elements with exactly depth element ancestors, which are markers
     * on the direct children of the node at that level. For a child element "address", the
     * candidate type is "addressType". Only candidates missing from the known list are returned,
     * each with the marker's text as its type and the entity's extended-types namespace.
     */
    private List<ExtendedCdtNode> discoverExtendedCdtNodes(EntityType entityType, int depth, Node currentNode, List<String> knownCdtTypes) throws EntityManagerException {

        List<ExtendedCdtNode> extendedCdtNodes = new ArrayList<ExtendedCdtNode>();

        String xpath = String.format("./descendant::osm:complexDataType[count(ancestor::*) = %d]", depth);
        List<Node> cdtTypeNodes = DomUtil.getNodeList(currentNode, xpath);

        for (Node cdtTypeNode: cdtTypeNodes) {
            Node cdtNode = cdtTypeNode.getParentNode();
            String cdtType = String.format("%sType", cdtNode.getLocalName());
            boolean isUnknownType = isUnKnownCdtType(knownCdtTypes, cdtType);
            if (isUnknownType) {
                String type = cdtTypeNode.getTextContent();
                String namespace = EntityUtil.getExtendedTypesNamespace(entityType);
                ExtendedCdtNode extendedCdtNode = new ExtendedCdtNode(cdtNode, type, namespace);
                extendedCdtNodes.add(extendedCdtNode);
            }
        }
        return extendedCdtNodes;
    }

    //check if this is known cdt type
    private boolean isUnKnownCdtType(List<String> knownTypes, String cdtType ) {
        return !knownTypes.contains(cdtType);
    }

    /**
     * Pairs an unresolved extended complex-type element with the type name and namespace used to
     * tag it.
     */
    private class ExtendedCdtNode {
        private final Node cdtNode;
        private final String type;
        private final String namespace;

        ExtendedCdtNode(Node cdtNode, String type, String namespace) {
            this.cdtNode = cdtNode;
            this.type = type;
            this.namespace = namespace;
        }

        Node getCdtNode() {
            return cdtNode;
        }

        String getType() {
            return type;
        }

        String getNamespace() {
            return namespace;
        }
    }


    /**
     * Builds a standalone document whose root has the source element's namespace, name and prefix,
     * binds prefix p to the type namespace, and sets both xsi:type and a plain type attribute. For
     * namespace urn:x and type AddressType, these become xsi:type="p:AddressType" and
     * type="{urn:x}AddressType". Children are deep-cloned with prefix p moved to the type
     * namespace, and attributes of the source element are not copied.
     */
    protected Document resolveDataType(Node srcNode, String type, String typeNamespace) throws EntityManagerException {

        Document newDoc = DomUtil.getDocumentBuilder(true).newDocument();
        Element root = newDoc.createElementNS(srcNode.getNamespaceURI(),srcNode.getNodeName());
        root.setPrefix(srcNode.getPrefix());
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:p", typeNamespace);
        root.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:type", String.format("p:%s", type));
        root.setAttribute("type", String.format("{%s}%s", typeNamespace, type));
        newDoc.appendChild(root);
        NodeList list = srcNode.getChildNodes(); 
        for (int i = 0; i < list.getLength(); ++i) {
            Node child = list.item(i);
            Node clone = child.cloneNode(true);
            DomUtil.renameNamespaceRecursive(clone, "p", typeNamespace);
            newDoc.adoptNode(clone);
            root.appendChild(clone);

        }

        return newDoc;
    }

    /*
     * return true when the entity has a relation with both cascade and inverse side set
     */
    protected boolean hasBiDirectionAndCascadeRelation(String entityType) throws EntityManagerException {

        // Any cascade value counts here, not only PERSIST, and the method returns at the first
        // matching relation.
        Map<String, EntityRelationDefinitionType> entityRelations = this.modelFactory.getRelationsBySource(entityType);
        for (Map.Entry<String, EntityRelationDefinitionType> defEntry : entityRelations.entrySet()) {
            EntityRelationDefinitionType def = defEntry.getValue();

            // only "cascade" and "inverseSide" attributes are checked, not the condition
            boolean checkResult = def.isSetCascade() && def.isSetInverseSide();
            if (checkResult) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes every node at each owning-side path of the service's entity type, leaving only the
     * entity's own data in the node.
     */
    protected void removeEntityRelations(Node inboundReq, EntityService service) throws EntityManagerException {
        Map<String, EntityRelationDefinitionType> entityRelations = this.modelFactory.getRelationsBySource(service.getEntityType().toString());

        for (Map.Entry<String, EntityRelationDefinitionType> defEntry : entityRelations.entrySet()) {
            EntityRelationDefinitionType def = defEntry.getValue();
            String path = def.getOwningSide().getPath();
            List<Node> relationNodes = DomUtil.getNodeList(inboundReq, path);

            for (Node relationNode : relationNodes) {
                relationNode.getParentNode().removeChild(relationNode);
            }
        }

    }


    /**
     * Rewrites each owning-side relation node into an id-only element appended at the document
     * root, and records which relations need their inverse side written. Ids come from the
     * payload, from the lookup cache or the service, from a model default, or from creating the
     * target when cascade is PERSIST. On create, a missing required single relation gets its
     * default id.
     */
    protected void resolveEntityRelations(Node inboundReq, Node entityInDB,
            Set<Map.Entry<String, Long>> establishedRelations, Map<String, Long> oldRelations, EntityService service, String operation) throws EntityManagerException {

        // The inverse-side check runs only when the root element's local name is xml-fragment, as
        // for the top-level request DOMs. Payloads may not set the inverse side of a relation
        // unless the service lists the relation key to ignore.
        boolean isMasterEntity = inboundReq.getLocalName().equals("xml-fragment");
        if (isMasterEntity) {
            Map<String, EntityRelationDefinitionType> inverseRelations = this.modelFactory.getRelationsByTarget(service.getEntityType().toString());
            for (Map.Entry<String, EntityRelationDefinitionType> defEntry : inverseRelations.entrySet()) {
                EntityRelationDefinitionType def = defEntry.getValue();
                if (!def.isSetInverseSide()) {
                    continue;
                }
                String key = def.getKey();
                 if (service.getRelationsToIgnore().contains(key)) {
                    continue;
                 }
                String path = def.getInverseSide().getPath();
                Node relationNode = DomUtil.getSingleNode(inboundReq, path);
                if (relationNode != null) {
                    String tagName = DomUtil.getTagNameFromPath(path);
                    throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                            "Contains relationship node "+tagName+" in request, which is the inverse side of the relation and it must not be set directly in payload.");
                }
            }
        }

        Map<String, EntityRelationDefinitionType> entityRelations = this.modelFactory.getRelationsBySource(service.getEntityType().toString());
        for (Map.Entry<String, EntityRelationDefinitionType> defEntry : entityRelations.entrySet()) {
            EntityRelationDefinitionType def = defEntry.getValue();

            String key = def.getKey();

            ArrayList<Long> oldRelationIds = getOldRelationIds(entityInDB, def);

            String path = def.getOwningSide().getPath();
            List<Node> relationNodes = DomUtil.getNodeList(inboundReq, path);

            // A default is applied only on CREATE. On update, checkCardinality returning true
            // leads to an empty loop, so the relation is left out of the payload.
            boolean setDefault = checkCardinality(relationNodes, def.getOwningSide(), key);

            if (setDefault && operation.equalsIgnoreCase(EntityOperation.CREATE.name())) {
                establishResolvedRelationship(inboundReq, null, DomUtil.getTagNameFromPath(path),
                        def.getOwningSide().getDefaultValue(), establishedRelations, oldRelations, def, oldRelationIds, entityInDB==null);
                continue;
            }

            for (Node relationNode : relationNodes) {
                Node idNode = DomUtil.getSingleNode(relationNode, "./osm:id");
                if (idNode != null) {
                    // A non-numeric id text throws NumberFormatException, which is not caught
                    // here.
                    Long id = Long.parseLong(idNode.getTextContent());
                    establishResolvedRelationship(inboundReq, relationNode, DomUtil.getTagNameFromPath(path), id, establishedRelations, oldRelations, def, oldRelationIds, entityInDB==null);
                } else {
                    EntityService targetService =
                            EntityServiceFactory.getEntityService(EntityType.fromString(def.getTarget()), this, this.modelFactory);
                    String lookupKey = targetService.getLookupKey(relationNode);
                    String thisKey = service.getLookupKey(inboundReq);
                    // A relation whose target lookup key equals this entity's own key points at
                    // itself. It gets the default id when one is defined and is otherwise left in
                    // place unchanged.
                    if (!StringUtils.isEmpty(lookupKey) && lookupKey.equals(thisKey)) {

                        if (def.getOwningSide().isSetDefaultValue()) {
                            establishResolvedRelationship(inboundReq, relationNode,
                                    DomUtil.getTagNameFromPath(path), def.getOwningSide().getDefaultValue(), establishedRelations, oldRelations, def, oldRelationIds, entityInDB==null);
                        }
                        continue;
                    }
                    // The lookup cache is checked before the service, so targets created earlier
                    // by this instance resolve even when the service cannot find them.
                    Long id = resolveEntity(relationNode, def.getTarget());
                    if (id != null) {
                        establishResolvedRelationship(inboundReq, relationNode, DomUtil.getTagNameFromPath(path), id, establishedRelations, oldRelations, def, oldRelationIds, entityInDB==null);

                    } else if ((id == null) && def.isSetCascade() && (def.getCascade().equals(CascadeType.PERSIST))) {
                        Node innerEntity = DomUtil.copyEntityNode(relationNode);

                        if (def.isSetInverseSide()) {
                            // The cascaded child is pre-filled with this entity's id on its
                            // inverse side. This needs the id already set: on create that happens
                            // only through the preliminary save, and on update it is always set.
                            addBiDirectionRelation(innerEntity,  def.getInverseSide().getPath(), EntityUtil.getId(inboundReq));
                        }

                        // create the cascaded target entity
                        id = createEntity(def.getTarget(), innerEntity);

                        // The nested target node is replaced by an id-only element at the end of
                        // the root. The relation is not added to establishedRelations, because the
                        // child already carries the inverse reference.
                        Document doc = inboundReq.getOwnerDocument();
                        Element newRelationNode =
                            doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", DomUtil.getTagNameFromPath(path));
                        doc.getDocumentElement().appendChild(newRelationNode);
                        Element newIdNode = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "id");
                        newRelationNode.appendChild(newIdNode);
                        newIdNode.setTextContent(String.valueOf(id));
                        relationNode.getParentNode().removeChild(relationNode);

                        //Remove the deleted old relation if the max occurs = 1
                        if (def.isSetInverseSide() && (def.getOwningSide().getMaxOccurs() == 1) && (oldRelationIds.size() == 1)) {
                          Long sourceId = EntityUtil.getId(inboundReq);
                          Long targetId = oldRelationIds.get(0);
                          if (!service.getRelationsToIgnore().contains(key)) {
                              removeOneRelation(targetId, sourceId, def, this.userId);
                          }
                        }
                    } else {
                        throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                                "Failed to resolve referenced entity on relationship node " + key);
                    }
                }
            }
        }

    }

    /**
     * Reads the relation ids the stored entity currently has. The "osm:" prefix is dropped and
     * "/id" is appended, so "./osm:owner" becomes "./owner/id". The list is empty when there is no
     * stored entity, as on create.
     */
    private ArrayList<Long> getOldRelationIds(Node entityInDB, EntityRelationDefinitionType definition) throws EntityManagerException {
        ArrayList<Long> ids = new ArrayList<Long>();
        if (entityInDB == null) {
            return ids;
        }
        String path = definition.getOwningSide().getPath();
        List<Node> allNodes = DomUtil.getNodeList(entityInDB, path.replace("osm:", "") + "/" + "id");
        for (Node node : allNodes) {
            ids.add(Long.parseLong(node.getTextContent()));
        }
        return ids;
    }

    protected boolean checkCardinality(List<Node> relationNodes,
            OwningRelationshipType relation, String relationKey) throws EntityManagerException {

        // True only for a required single relation with no nodes and a default value; for example,
        // min 1, max 1, zero nodes and a default gives true. Without the default, the same case
        // fails the minimum check, and three nodes against a maximum of 2 fail the maximum check.
        if ((relationNodes.size() == 0) && (relation.getMinOccurs() == 1) && (relation.getMaxOccurs() == 1)
                && relation.isSetDefaultValue()) {
            return true;
        }
        if (relationNodes.size() < relation.getMinOccurs()) {
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                    "Contains " + relationNodes.size() + " relationship node " + relationKey +
                            " in request only, which is less than required minimun number " + relation.getMinOccurs());
        }
        if (relationNodes.size() > relation.getMaxOccurs()) {
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                    "Contains " + relationNodes.size() + " relationship node " + relationKey +
                            " in request, which is more than required maximum allowed number " + relation.getMaxOccurs());
        }
        return false;
    }

    /**
     * Appends an element named key, holding only the id, at the root's end and removes the
     * original relation node when one was given. For relations with an inverse side, every value
     * is recorded on create. On update, a value is recorded only if it is new or the inverse side
     * has a condition. For example, old ids [5] and new value 7 record (name, 7) and note 5 as the
     * old id, while new value 5 without a condition records nothing.
     */
    protected void establishResolvedRelationship(Node inboundReq, Node orgRelationNode, String key, long value,
            Set<Map.Entry<String, Long>> establishedRelations, Map<String, Long> oldRelations, EntityRelationDefinitionType def,
            ArrayList<Long> oldRelationIds, boolean isNew) {
        Document doc = inboundReq.getOwnerDocument();
        Element relationNode = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", key);
        doc.getDocumentElement().appendChild(relationNode);
        Element id = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "id");
        relationNode.appendChild(id);
        id.setTextContent(String.valueOf(value));
        if (orgRelationNode != null) {
            orgRelationNode.getParentNode().removeChild(orgRelationNode);
        }
        if (def.isSetInverseSide()) {
            if (isNew) {
                establishedRelations.add(new AbstractMap.SimpleEntry<String, Long>(def.getName(), Long.valueOf(value)));
            } else {

                // on update, record the relation only when it is new or the inverse side has a condition
                if ((!oldRelationIds.contains(value)) || def.getInverseSide().isSetCondition()) {
                    establishedRelations.add(new AbstractMap.SimpleEntry<String, Long>(def.getName(), Long.valueOf(value)));
                    if ((def.getOwningSide().getMaxOccurs() == 1) && (oldRelationIds.size() == 1)) {
                        oldRelations.put(def.getName(), oldRelationIds.get(0));
                    }
                }

            }

        }
    }


    /**
     * Appends an id-only relation element named after the last step of path to the document root,
     * so a cascaded child references its owning entity.
     */
    protected void addBiDirectionRelation(Node inboundReq, String path, long owningEntityId) {

        Document doc = inboundReq.getOwnerDocument();
        Element relationNode =
            doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", DomUtil.getTagNameFromPath(path));
        doc.getDocumentElement().appendChild(relationNode);
        Element id = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "id");
        relationNode.appendChild(id);
        id.setTextContent(String.valueOf(owningEntityId));
    }

    /**
     * Writes or removes the inverse side on each recorded target. The condition is true when an
     * inverse side exists and is narrowed by its XQuery, evaluated against the source entity. On
     * create, the inverse reference is written for ids of at least 1. On update, a target already
     * pointing back keeps the reference when the condition holds and loses it otherwise. A target
     * not pointing back gains the reference when the condition holds, and a replaced single-valued
     * old target that points back loses it. For example, changing the owner from 5 to 7 adds the
     * reference on 7 and removes it on 5.
     */
    protected void setupInverseRelations(long entityId, Node sourceEntity, Set<Map.Entry<String, Long>> establishedRelations, Map<String, Long> oldRelations,
            String userId, EntityService service, boolean isNew) throws EntityManagerException {

        for (Map.Entry<String, Long> entry : establishedRelations) {
            EntityRelationDefinitionType def = this.modelFactory.getRelationByName(entry.getKey());
            long id = entry.getValue().longValue();
            Long oldId = oldRelations.get(entry.getKey());

            boolean condition = def.isSetInverseSide();
            if (condition && def.getInverseSide().isSetCondition()) {

                try {
                    // A failing evaluation is logged and stops the whole operation with
                    // INVALID_DATA_ERROR naming the relation.
                    condition = xqueryHelper.evaluateBoolean(def.getInverseSide().getCondition(), sourceEntity, null);
                } catch (XMLRuleException e) {
                    LOG.error(e);
                    throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                            "","Fail to evaluate condition of relation " + def.getName());
                }

            }

            //create entity or update entity without old relation
            if (isNew) {
                if (condition && (id >= 1L)) {
                    setupOneInverseRelation(entityId, id, def, userId,service);
                }
            } else {

                // update with a new related id
                if (id > 0L) {
                    // This asks whether target id already lists entityId under the inverse path,
                    // using the memoized copy when one exists.
                    boolean foundRelation = isRelationExisted(id, entityId, def.getTarget(), def.getInverseSide().getPath());
                    if (foundRelation) {
                        if (condition) {
                            continue;
                        }
                        //logically removed
                        removeOneRelation(id, entityId, def, userId);
                        continue;
                    }
                    if ((condition) && (id > 0L)) {
                        setupOneInverseRelation(entityId, id, def, userId, service);
                    }

                    // it means this relation has old relation, but the old and new ids are different.
                    // deleted the old related relation if maxOccurs in owning side is 1, then delete the old relation
                    if ((oldId != null) && (oldId.longValue() != id)) {
                        //Remove the deleted old relation if the max occurs = 1
                        if ((oldId > 0L) && isRelationExisted(oldId, entityId, def.getTarget(), def.getInverseSide().getPath())) {
                            removeOneRelation(oldId, entityId, def, userId);
                        }
                    }
                } else {

                    // update this entity with no new relation inside, there should not be the set up of inverseside. but remove the delete relation if old id existed.
                    if ((oldId != null) && (oldId.longValue() != id)) {
                        if ((oldId > 0L) && isRelationExisted(oldId, entityId, def.getTarget(), def.getInverseSide().getPath())) {
                            removeOneRelation(oldId, entityId, def, userId);
                        }
                    }


                }

            }


        } //end of all inverse relation loop

    }

    /**
     * Builds an UpdateEntityRequest DOM that nests one element per inverse-path step, skipping
     * steps that start with ".", and puts the source id in an id element at the end. For
     * "./osm:owner", that gives owner, then id, holding sourceId. The target is then updated with
     * the inverse side's update view.
     */
    protected void setupOneInverseRelation(long sourceId, long targetId, EntityRelationDefinitionType def, String userId, EntityService service) throws EntityManagerException {

        Document inboundReq = DomUtil.getDocumentBuilder(true).newDocument();
        Element newRoot = inboundReq.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "UpdateEntityRequest");
        inboundReq.appendChild(newRoot);
        Node currentNode = newRoot;
        String path = def.getInverseSide().getPath();
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreElements()) {
            String tagName = st.nextToken();
            if (tagName.startsWith(".")) {
                continue;
            }
            Element newNode =
                inboundReq.createElementNS("http://xmlns.oracle.com/communications/ordermanagement",
                        DomUtil.getLoalNameFromTagName(tagName));
            currentNode.appendChild(newNode);
            currentNode = newNode;
        }
        Element idNode = inboundReq.createElementNS("http://xmlns.oracle.com/communications/ordermanagement", "id");
        currentNode.appendChild(idNode);
        idNode.setTextContent(String.valueOf(sourceId));
        CommercialEntityDefinitionType definition = this.modelFactory.getEntityDefinition(def.getTarget());
        this.persistenceProvider.updateData(targetId, def.getTarget(), inboundReq.getDocumentElement(), def.getInverseSide()
                .getUpdateView(), definition.getSummaryView(), userId);
    }

    /**
     * Fetches entity sourceId of the given type through the memo and reports whether any id under
     * path equals targetId. A missing entity gives false, and memoized data reflects the entity as
     * this instance first fetched it.
     */
    protected boolean isRelationExisted(long sourceId, long targetId, String type, String path) throws EntityManagerException {

        Node entityInDB = retrieveExistingEntity(sourceId, type);
        if (entityInDB == null) {
            return false;
        }
        List<Node> children = DomUtil.getNodeList(entityInDB, path.replace("osm:", "") + "/id");
        for (Node child : children) {
            if (Long.parseLong(child.getTextContent()) == targetId) {
                return true;//relation existed
            }
        }
        return false;
    }

    /**
     * With no lookup key, resolution goes straight to the target type's service. With a key, the
     * id of the first node cached for (type, key) wins, and the service is asked only on a miss.
     * getCollection returns null for an unknown key, and that exception, like any other here, just
     * leaves id null.
     */
    protected Long resolveEntity(Node node, String type) throws EntityManagerException {
        EntityService service =
                EntityServiceFactory.getEntityService(EntityType.fromString(type), this, this.modelFactory);
        String lookupKey = service.getLookupKey(node);
        if (lookupKey == null) {
            return service.resolveEntity(node, type);
        }
        Long id = null;
        try {
            MultiKey<String> composeKey = new MultiKey<String>(type, lookupKey);
            @SuppressWarnings("unchecked")
            Iterator<Node> cachedIterator = this.transactionLookupCache.getCollection(composeKey).iterator();
            if (cachedIterator.hasNext()) {
                Node cached = cachedIterator.next();
                id = EntityUtil.getId(cached);
            }
        } catch (Exception e) {
            //do nothing, let id be null.
        }
        if (id != null) {
            return id;
        }
        return service.resolveEntity(node, type);
    }

    /**
     * Memoized by the id read from the response DOM, so a repeated call for the same id returns
     * the stored node without calling getEntity.
     */
    protected Node retrieveExistingEntity(long id, String type) throws EntityManagerException {
        if (this.retrievedEntities.containsKey(Long.valueOf(id))) {

            return this.retrievedEntities.get(Long.valueOf(id));
        }
        GetEntityRequestType request = GetEntityRequestType.Factory.newInstance();
        request.setId(id);
        request.setType(type);
        GetEntityResponseType response = getEntity(request);
        Node entityInDB = DomUtil.getNewDocumentNode(response).getDocumentElement();
        this.retrievedEntities.put(Long.valueOf(EntityUtil.getId(entityInDB)), entityInDB);
        return entityInDB;
    }

    /**
     * Removes sourceId from the inverse-side relation of entity targetId. EntityUtil builds the
     * deletion node from the target's stored state and the inverse path, and deleteData applies it
     * with the inverse side's update view.
     */
    protected void removeOneRelation(long targetId, long sourceId,
            EntityRelationDefinitionType def, String userId) throws EntityManagerException {

        Node targetEntity = retrieveExistingEntity(targetId, def.getTarget());
        UpdateEntityRequestType request = UpdateEntityRequestType.Factory.newInstance();
        request.setId(targetId);
        request.setType(def.getTarget());
        Node deleteReq = DomUtil.getNewDocumentNode(request).getDocumentElement();

        EntityUtil.setDeletedRelationNode(targetEntity, deleteReq, sourceId, def.getInverseSide().getPath());
        CommercialEntityDefinitionType entityDef = this.modelFactory.getEntityDefinition(def.getTarget());
        String view = def.getInverseSide().getUpdateView();
        String responseView = entityDef.getSummaryView();
        this.persistenceProvider.deleteData(targetId, def.getTarget(), deleteReq, view, responseView, userId);
    }


    /**
     * XPath count returns a Double, and its value is truncated to an int.
     */
    private int getNodeLevel(Node node) throws EntityManagerException {
        String xpath = "count(ancestor-or-self::node())";
        return ((Double)DomUtil.evaluateXpathExpression(node, xpath)).intValue();
    }

    /**
     * Parameter recognition applies only when the definition has a property named exactly
     * "Recognition". A null definition makes Validate.notNull throw NullPointerException.
     */
    private boolean hasParameterRecognition(CommercialEntityDefinitionType entityDefinition) {
        Validate.notNull(entityDefinition, "Entity Definition is null", new Object[0]);
        for (EntityPropertyType propType : entityDefinition.getPropertyArray()) {
            if (propType.getName().equals("Recognition")) {
                return true;
            }
        }

        return false;
    }

    /**
     * The recognition property stays null when the definition has none; the context is built
     * either way.
     */
    private EntityParameterRecognitionContext createParameterRecognitionContext(
            CommercialEntityDefinitionType entityDefinition) {
        Validate.notNull(entityDefinition, "Entity Definition is null", new Object[0]);
        EntityPropertyType recognitionProperty = null;
        for (EntityPropertyType propType : entityDefinition.getPropertyArray()) {
            if (propType.getName().equals("Recognition")) {
                recognitionProperty = propType;
                break;
            }
        }

        return new EntityParameterRecognitionContext(entityDefinition, recognitionProperty);
    }

    /**
     * A rule failure is logged and yields null, which transformAssetParameters treats as having
     * nothing to transform.
     */
    private String getRecognitionPropertyValue(CommercialEntityDefinitionType definition, Node inboundReq) {
        String recognitionValue = null;
        try {
            EntityParameterRecognitionContext recognitionContext = createParameterRecognitionContext(definition);
            List<Node> value = OrderItemFactory.processRecognitionAttribute(recognitionContext, inboundReq);
            recognitionValue = OrderItemFactory.getStringValue(value);
        } catch (XMLRuleException e) {
            LOG.error("Failed to resolve entity parameter recognition value due to [" + e.getLocalizedMessage() + "]", e);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Entity's recognition property result = " + recognitionValue);
        }

        return recognitionValue;
    }

    /**
     * For entities with a Recognition property, the recognized value selects the parameter binding
     * used to turn offerInstanceParameters from name/value pairs into typed nodes. A value without
     * a binding is rejected and names the value in the error. An empty evaluation result is only
     * logged and leaves the payload unchanged. A rule failure during evaluation becomes
     * INVALID_DATA_ERROR.
     */
    private void transformAssetParameters(String type, Node inboundReq)
            throws EntityManagerException {
        CommercialEntityDefinitionType definition = this.modelFactory.getEntityDefinition(type);
        if (hasParameterRecognition(definition)) {
           String recognitionValue = getRecognitionPropertyValue(definition, inboundReq);
           if (LOG.isDebugEnabled()) {
               LOG.debug("Evaluation result of the recongition property: " + recognitionValue);
           }
           if (recognitionValue != null) {
                EntityParameterEvaluator parameterEvaluator = new EntityParameterEvaluator(this.modelFactory, type, recognitionValue);
                if (!parameterEvaluator.hasEntityParameterBinding()) {
                    String msg = String.format("Invalid product [%s] when transforming entity parameters.", recognitionValue);
                    throw new EntityManagerException(
                            EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                            msg);
                }

                try {
                    List<Node> transformedNodes =
                        parameterEvaluator.evaluate("offerInstanceParameters",
                                                    "http://xmlns.oracle.com/communications/ordermanagement",
                                                    recognitionValue, inboundReq);
                    if (!CollectionUtils.isEmpty(transformedNodes)) {
                        resolveEntityParameter(inboundReq, transformedNodes);
                    } else {
                        LOG.error("Failed to convert the entity instance parameters from name/value pair to strongly type.");
                    }
                } catch (XMLRuleException e) {
                    throw new EntityManagerException(
                            EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                            e.getLocalizedMessage());
                }
            }
        }
    }

    public void resolveEntityParameter(Node inboundReq, List<Node> resolvedParameters) throws EntityManagerException {
        try {

            String path = "./osm:offer/osm:offerInstanceParameters";

            // All existing parameter nodes under the offer are removed, and the parent, prefix and
            // namespace of the last one are remembered for the insert.
            List<Node> parameterNodes = DomUtil.getNodeList(inboundReq, "./osm:offer/osm:offerInstanceParameters");
            Node parentNode = null;
            String nodePrefix = null;
            String nodeNamespaceURI = null;
            for (Node parameterNode : parameterNodes) {
                parentNode = parameterNode.getParentNode();
                nodePrefix = parameterNode.getPrefix();
                nodeNamespaceURI = parameterNode.getNamespaceURI();

                parentNode.removeChild(parameterNode);
            }

            // Nothing is inserted when the payload had no parameter node to replace. Resolved
            // nodes are imported into the request document and take the old prefix only when their
            // namespace matches the removed node's.
            if (parentNode != null) {
                Document doc = inboundReq.getOwnerDocument();

                for (Node resolvedNode : resolvedParameters) {
                    Node importedNode = doc.importNode(resolvedNode, true);
                    if (nodeNamespaceURI != null &&
                            nodeNamespaceURI.equals(importedNode.getNamespaceURI())) {
                        importedNode.setPrefix(nodePrefix);
                    }
                    parentNode.appendChild(importedNode);
                }
            }
        } catch (EntityManagerException e) {
            // The failure is wrapped again under the same error code with an entity-parameter
            // message.
            throw new EntityManagerException(e.getErrorCode(),
                    "Error resolving entity parameters for entity", e);
        }
    }
}
