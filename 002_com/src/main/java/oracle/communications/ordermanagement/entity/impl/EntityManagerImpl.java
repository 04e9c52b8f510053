/*
 * Creates, updates, finds and reads model-defined entities by copying XMLBeans requests into DOM
 * nodes, rewriting them against the entity model and passing them to an EntityPersistenceProvider.
 * Each write goes through a per-type EntityService for operation choice, validation and pre and
 * post actions. It then goes through asset-parameter conversion, relation resolution that turns
 * references into ids and may create related entities, and data-type retyping. After persistence,
 * the inverse side of each bidirectional relation is written on its target. Reads expand requested
 * relations through extra get and find calls that share one id-to-node map per call. Each instance
 * keeps three caches for its whole life: created entities by lookup key, entities read by id, and
 * the operation chosen per id.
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

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;

import oracle.communications.ordermanagement.entity.EntityManager;
import oracle.communications.ordermanagement.entity.EntityManagerCacheFactory;
import oracle.communications.ordermanagement.entity.EntityOperation;
import oracle.communications.ordermanagement.entity.EntityService;
import oracle.communications.ordermanagement.entity.EntityServiceFactory;
import oracle.communications.ordermanagement.entity.EntityType;
import oracle.communications.ordermanagement.entity.EntityUtil;
import oracle.communications.ordermanagement.entity.account.AccountHierarchyUtil;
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
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides the implementation of the {@link EntityManager} to create, update,
 * find and retrieve entities. It also keeps user session information and
 * associate it with all entities.
 * 
 */
public class EntityManagerImpl implements EntityManager {

    private static final Log LOG = LogFactory.getLog(EntityManagerImpl.class);

    public static final String PRIMARY_RELATION_KEY = "primary";

    /**
     * Namespace given to every element this class builds itself (relation nodes, their id
     * children, inverse-relation update documents), and passed to the parameter evaluator as the
     * namespace of the converted parameter nodes.
     */
    private static final String WS_XML_NS =
            "http://xmlns.oracle.com/communications/ordermanagement";

    /**
     * Static, so one helper serves all instances; in this class it is used only to evaluate the
     * optional condition on a relation's inverse side in setupInverseRelations.
     */
    private static XQueryExpressionRuleHelper xqueryHelper =
            new XQueryExpressionRuleHelper();

    private final CommercialEntityModelFactory modelFactory;

    private final String userId;

    private final EntityPersistenceProvider persistenceProvider;

    /**
     * Keyed by (entity type, lookup key); createEntity adds every entity it handles whose service
     * returns a non-null lookup key. A later relation in the same instance can then reference that
     * entity by lookup key before it can be found in storage. MultiValueMap keeps every node put
     * under one key, and resolveEntityId takes the id of the last one.
     */
    private final MultiValueMap<MultiKey<String>, Node> transactionLookupCache =
            new MultiValueMap<MultiKey<String>, Node>();

    /**
     * Entities read through retrieveExistingEntity, keyed by id. Nothing in this class removes
     * entries, so later reads through this instance return the first copy, even after this manager
     * has written to that entity.
     */
    private final HashMap<Long, Node> retrievedEntities =
            new HashMap<Long, Node>();

    /**
     * Operation chosen by the service, stored only for ids that were already present in an inbound
     * create request; entities that get a new id here are not recorded. Read back through
     * getEntityOperationFromId.
     */
    private final HashMap<Long, String> entityOperationMap =
            new HashMap<Long, String>();

    /**
     * Constructs the entity manager with userId, persistence provider and model
     * provider.
     * 
     * @param userId
     *            the currently logged in user id
     * @param persistenceProvider
     *            persistence provider
     * @param modelProvider
     *            model provider
     */
    public EntityManagerImpl(String userId,
            EntityPersistenceProvider persistenceProvider,
            EntityModelProvider modelProvider) {

        this.userId = userId;
        this.persistenceProvider = persistenceProvider;
        // All definitions, relations, views and data types used below come from this factory,
        // which is built over the supplied model provider.
        this.modelFactory =
                CommercialEntityModelFactoryImpl.newInstance(modelProvider);
    }

    public String getUserId() {
        return this.userId;
    }

    public EntityPersistenceProvider getPersistenceProvider() {
        return this.persistenceProvider;
    }

    public CommercialEntityModelFactory getModelFactory() {
        return this.modelFactory;
    }

    /**
     * Supports creation of multiple entities.
     * 
     * @param request
     *            The bulk create request.
     * 
     * @return The bulk create response
     * 
     * @throws EntityManagerException
     *             Entity manager process error
     */
    @Override
    public CreateEntityBulkResponseType createEntities(
            CreateEntityBulkRequestType request) throws EntityManagerException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Inbound CreateEntityBulkRequestType:\n");
            XmlOptions xmlOptions = new XmlOptions();
            // setSaveOuter makes xmlText include the outer element, so the logged XML shows the
            // request root.
            xmlOptions.setSaveOuter();
            LOG.debug(request.xmlText(xmlOptions));
        }

        CreateEntityRequestType[] entities = request.getItemArray();
        CreateEntityBulkResponseType response =
                CreateEntityBulkResponseType.Factory.newInstance();
        List<CreateEntityResponseType> createResponses =
                new ArrayList<CreateEntityResponseType>();

        // Items are created one at a time in request order, so an item can reference an earlier
        // one through the lookup cache. The first failure gets that item's headers attached and is
        // rethrown, and no response is returned for the items before it.
        for (CreateEntityRequestType entity : entities) {
            try {
                CreateEntityResponseType resp = createEntity(entity);
                createResponses.add(resp);

            } catch (EntityManagerException ex) {
                ex.setEntityHeaders(entity);
                // The thread-local cache is cleared on the failure path as well as at the end of
                // the success path, so the next request on this thread starts without it.
                EntityManagerCacheFactory.clearThreadLocalCache();
                throw ex;
            }
        }

        // The response array has one entry per request item, in request order, because a failure
        // aborts the whole loop.
        response.setResponseArray(createResponses
                .toArray(new CreateEntityResponseType[0]));

        EntityManagerCacheFactory.clearThreadLocalCache();
        return response;
    }

    /**
     * Creates a single entity.
     * 
     * @param request
     *            The create request.
     * 
     * @return The create response
     * 
     * @throws EntityManagerException
     *             Entity manager process error
     */
    public CreateEntityResponseType createEntity(CreateEntityRequestType request)
            throws EntityManagerException {

        CreateEntityResponseType response =
                CreateEntityResponseType.Factory.newInstance();

        // The name is copied only when present, so the response omits it for unnamed requests.
        if (request.getName() != null) {
            response.setName(request.getName());
        }

        String externalId = request.getExternalId();
        response.setExternalId(externalId);
        // The rest of this method works on this DOM copy, which the private createEntity edits in
        // place. Version and state are read from it afterwards, so they reflect the edited copy.
        Node inboundReq =
                DomUtil.getNewDocumentNode(request).getDocumentElement();
        // Returns the id of the stored entity, which may be new or may come from an id already in
        // the request.
        long entityId = createEntity(request.getType(), inboundReq);

        response.setId(entityId);
        response.setType(request.getType());
        // Read from the node that was passed through persistence, not from the original XMLBeans
        // request.
        response.setVersion(EntityUtil.getOSMVersion(inboundReq));
        response.setState(EntityUtil.getOSMState(inboundReq));

        return response;
    }

    /**
     * Core create path, also used recursively for cascaded related entities. The order is
     * validate, convert asset parameters, snapshot a relation-free copy, resolve relations,
     * preAction, retype data, persist, write inverse relations, postAction, then register the
     * lookup key. Changing this order changes what each step sees: the copy, for example, must be
     * taken after parameter conversion but before relation nodes are rewritten.
     */
    private long createEntity(String type, Node inboundReq)
            throws EntityManagerException {

        EntityType entityType = EntityType.fromString(type);
        CommercialEntityDefinitionType definition =
                modelFactory.getEntityDefinition(type);
        EntityService service =
                EntityServiceFactory.getEntityService(entityType, this,
                        modelFactory);

        EntityDataTypesType dataTypes =
                modelFactory.getEntityDataTypes(entityType);

        // The service may turn the requested CREATE into another operation; the code below handles
        // REVISION, DELETE and NONE specially. validate and preAction receive the chosen
        // operation, not CREATE.
        String operation =
                service.determineOperation(inboundReq, EntityOperation.CREATE);
        service.validate(inboundReq, operation);
        // Done before the snapshot, so the cached copy holds the converted parameters.
        transformAssetParametersInRequest(type, inboundReq);
        // This copy has every owning-side relation node removed. It is the node later stored in
        // the lookup cache and handed to postAction, with the final id set on it.
        Node cachedEntity = DomUtil.copyEntityNode(inboundReq); // node to be
                                                                // cached
        removeEntityRelations(cachedEntity, service);
        // True when any relation from this type has both a cascade and an inverse side. Such an
        // entity needs an id before its relations are resolved, because a cascaded child gets a
        // back-reference built from EntityUtil.getId(inboundReq).
        boolean generateNewId = hasBiDirectionAndCascadeRelation(type);

        Long entityId = null;
        // This will get the id when revision or update is done from inside of
        // inbound request.
        try {
            // Any exception, such as the request carrying no id, leaves entityId null, which below
            // means a new entity. When an id is present, the chosen operation is recorded for
            // getEntityOperationFromId.
            entityId = EntityUtil.getId(inboundReq);
            entityOperationMap.put(entityId, operation);
        } catch (Exception e) {
            // ignore
        }

        Node entityInDB = null;
        // retrieve the stored entity, if the id is known
        if (entityId != null) {
            // The stored entity supplies the old relation ids that decide which inverse relations
            // change. When it is null, the inverse setup below runs in create mode.
            entityInDB = retrieveExistingEntity(entityId, entityType.toString());
        }

        // First phase of a two-phase create: the entity without relations is persisted from a
        // retyped further copy, so inboundReq stays untyped for relation resolution. The new id is
        // written into inboundReq; the second phase below is then an updateEntity on that id.
        if (generateNewId && entityId == null) {
            // create the base entity first, without its relations
            Node cachedEntityCDT = DomUtil.copyEntityNode(cachedEntity);
            resolveEntityDataTypes(cachedEntityCDT, entityType, dataTypes);
            entityId =
                    persistenceProvider.create(type, cachedEntityCDT, userId,
                            false, null);
            EntityUtil.setId(inboundReq, entityId);
        }

        // establishedRelations collects (relation name, target id) pairs whose inverse side must
        // be written on the target after persistence. oldRelations maps a relation name to the
        // single previous target id being replaced.
        Set<Entry<String, Long>> establishedRelations = new HashSet<Entry<String, Long>>();
        Map<String, Long> oldRelations = new HashMap<String, Long>(); // old
                                                                      // relation
                                                                      // Ids being
                                                                      // replaced
        resolveEntityRelations(inboundReq, entityInDB, establishedRelations,
                oldRelations, service, EntityOperation.CREATE.name());
        // Runs after relation ids are filled in and before data types are retyped, so preAction
        // sees resolved ids and the untyped data nodes.
        service.preAction(inboundReq, null, operation);
        // Retyping is the last edit before persistence; every earlier step has queried the node in
        // its untyped form.
        resolveEntityDataTypes(inboundReq, entityType, dataTypes);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Transformed CreateEntityRequest/UpdateEntityRequest:\n");
            LOG.debug(XMLHelper.prettyPrintXML(inboundReq));
        }

        // With no id and no two-phase create, REVISION calls revision and every other operation
        // calls create. With an id, DELETE deletes, NONE does nothing, and anything else updates.
        // Example: generateNewId false, request id 42 and operation UPDATE give updateData(42,
        // ...); generateNewId true gives updateEntity on the id, whether it came from phase one or
        // the request.
        if (generateNewId == false && entityId == null) {
            if (operation.equals(EntityOperation.REVISION.toString())) {
                entityId =
                        persistenceProvider.revision(type, inboundReq, userId);
            } else {
                entityId =
                        persistenceProvider.create(type, inboundReq, userId,
                                true, null);
            }
        } else {
            if (operation.equals(EntityOperation.DELETE.toString())) {
                deleteEntity(type, entityId, inboundReq);
            } else if (operation.equals(EntityOperation.NONE.toString())) {
                // no action
            } else {
                // The definition's creation view is the write view and its summary view is the
                // response view, for both update calls.
                String view = definition.getCreationView();
                String responseView = definition.getSummaryView();
                if (generateNewId) {
                    persistenceProvider.updateEntity(entityId, type,
                            inboundReq, view, responseView, userId);
                } else {
                    // update data only
                    persistenceProvider.updateData(entityId, type, inboundReq,
                            view, responseView, userId);
                }
            }
        }
        // use transformed request to setup inverse relation, make the node
        // contains all valid relation ids
        EntityUtil.setId(cachedEntity, entityId);
        // NONE skips inverse handling. Otherwise the mode depends on whether a stored entity was
        // found, not on the operation name. In create mode each established relation is written on
        // its target when its condition holds. In update mode existing back-references are
        // compared, then added, kept or removed.
        if (!operation.equals(EntityOperation.NONE.toString())) {
            if (entityInDB != null) { // update
                setupInverseRelations(entityId, inboundReq,
                        establishedRelations, oldRelations, userId, service,
                        false);
            } else { // create
                setupInverseRelations(entityId, inboundReq,
                        establishedRelations, oldRelations, userId, service,
                        true);
            }
        }
        // postAction gets the relation-free copy, which now carries the final id.
        service.postAction(cachedEntity, entityId, operation);

        // Registered only after persistence, so the cached node carries the real id. A null key
        // means later requests cannot find this entity through the cache.
        String lookupKey = service.getLookupKey(cachedEntity);
        if (lookupKey != null) {
            MultiKey<String> composeKey = new MultiKey<String>(type, lookupKey);
            transactionLookupCache.put(composeKey, cachedEntity);
        }

        return entityId;
    }

    /**
     * Evaluates the definition's Recognition property against the node through OrderItemFactory
     * and joins the result into one string. An XMLRuleException is logged and yields null, which
     * both parameter transformations treat as nothing to convert.
     */
    private String getRecognitionPropertyValue(
            CommercialEntityDefinitionType definition, Node inboundReq) {
        String recognitionValue = null;
        try {
            EntityParameterRecognitionContext recognitionContext =
                    createParameterRecognitionContext(definition);
            List<Node> value =
                    OrderItemFactory.processRecognitionAttribute(
                            recognitionContext, inboundReq);
            recognitionValue = OrderItemFactory.getStringValue(value);

        } catch (XMLRuleException e) {
            LOG.error("Failed to resolve entity parameter recognition value due to ["
                    + e.getLocalizedMessage() + "]", e);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Entity's recognition property result = " + recognitionValue);
        }
        return recognitionValue;
    }

    @Override
    public Document getEntityAsDocument(GetEntityRequestType entity)
            throws EntityManagerException {
        // Any id of zero or less counts as missing and is resolved through the type's service from
        // the other request fields, such as the external id.
        GetEntityResponseType response = null;
        try {
            // The id has to be retrieved from external id, if it is missing in
            // the request.
            if (entity.getId() <= 0) {
                EntityType entityType = EntityType.fromString(entity.getType());
                EntityService service =
                        EntityServiceFactory.getEntityService(entityType, this,
                                modelFactory);
                Node inboundReq =
                        DomUtil.getNewDocumentNode(entity).getDocumentElement();
                Long id =
                        service.resolveEntityId(inboundReq, entity.getType());
                // Null covers both the no-match and the several-matches cases named in the
                // message; the request is rejected rather than guessed.
                if (id == null) {
                    throw new EntityManagerException(
                            EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                            "",
                            "Unable to resolve entity from external Id "
                                    + entity.getExternalId()
                                    + ". "
                                    + "Either it does not exists, or there are duplicated entities with same external id.");
                }

                // Written into the caller's request object, so the caller sees the resolved id
                // after this method returns.
                entity.setId(id);
            }

            // The provider response does not decide the type; it is set from the request type.
            response = persistenceProvider.get(entity, userId);
            response.setType(entity.getType());
            Document responseDoc = DomUtil.getNewDocumentNode(response);
            // Asset parameters are rewritten in response mode on the DOM, so both getEntity and
            // everything built on retrieveExistingEntity see converted parameters.
            transformAssetParametersInResponse(entity.getType(),
                    responseDoc.getDocumentElement());
            return responseDoc;
        } catch (EntityManagerException ex) {
            // Every EntityManagerException leaving this method carries the request's headers.
            ex.setEntityHeaders(entity);
            throw ex;
        }
    }

    @Override
    public GetEntityResponseType getEntity(GetEntityRequestType entity)
            throws EntityManagerException {

        try {
            Document responseDoc = getEntityAsDocument(entity);
            // The rewritten DOM is parsed back into the XMLBeans type; a parse failure becomes
            // GENERIC_ERROR with the cause attached.
            return GetEntityResponseType.Factory.parse(responseDoc
                    .getDocumentElement());
        } catch (XmlException e) {
            throw new EntityManagerException(
                    EntityManagerErrorCode.GENERIC_ERROR.getErrCode(),
                    "Failed to transform response document", e);
        }
    }

    /**
     * A non-null service must be for the request's entity type, otherwise the request is rejected;
     * a null service is looked up per request. Unlike create, validate and preAction receive the
     * stored entity and run before parameter and relation rewriting, so they see the payload as
     * sent. Persistence always goes through updateData, followed by inverse-relation handling in
     * update mode.
     */
    protected UpdateEntityResponseType updateEntity(
            UpdateEntityRequestType request, EntityService service)
            throws EntityManagerException {

        UpdateEntityResponseType response = null;
        String type = request.getType();
        EntityType entityType = EntityType.fromString(request.getType());
        if (service == null) {
            service =
                    EntityServiceFactory.getEntityService(entityType, this,
                            modelFactory);
        } else if (!service.getEntityType().equals(entityType)) {
            throw new EntityManagerException(
                    EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                    "",
                    "Entity type for each entity in the collection must match entity type defined in transaction header.");
        }
        if (service == null) {
            throw new EntityManagerException(
                    EntityManagerErrorCode.INVALID_ENTITY_DEFINITON
                            .getErrCode(), "Entity type not supported: "
                            + entityType);
        }

        Node inboundReq =
                DomUtil.getNewDocumentNode(request).getDocumentElement();
        // The id has to be retrieved from external id, if it is missing in
        // the request.
        Long id = request.getId();
        // A missing id or one of zero or less is resolved through the service, such as from the
        // external id; null means no match or several matches.
        if (id == null || id <= 0) {
            id = service.resolveEntityId(inboundReq, request.getType());
            if (id == null) {
                throw new EntityManagerException(
                        EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                        "",
                        "Unable to resolve entity from external Id "
                                + request.getExternalId()
                                + ". "
                                + "Either it does not exists, or there are duplicated entities with same external id.");
            }
        }
        // The id is set both on the caller's XMLBeans request and on the DOM copy that is
        // persisted.
        request.setId(id);
        EntityUtil.setId(inboundReq, id);
        // The stored entity comes through the per-instance cache, so a second update of the same
        // id in one instance compares against the first read.
        Node entityInDB =
                retrieveExistingEntity(id, entityType.toString());

        String operation =
                service.determineOperation(inboundReq, EntityOperation.UPDATE);

        service.validate(inboundReq, entityInDB, operation);
        service.preAction(inboundReq, entityInDB, operation);

        transformAssetParametersInRequest(type, inboundReq);
        EntityUtil.removeEntityHeaders(inboundReq);

        Set<Entry<String, Long>> establishedRelations = new HashSet<Entry<String, Long>>();
        Map<String, Long> oldRelations = new HashMap<String, Long>();
        // Default relations are applied only for the CREATE operation, so an update never gains a
        // default relation unless the service chose CREATE.
        resolveEntityRelations(inboundReq, entityInDB, establishedRelations,
                oldRelations, service, operation);

        EntityDataTypesType dataTypes =
                modelFactory.getEntityDataTypes(entityType);
        resolveEntityDataTypes(inboundReq, entityType, dataTypes);

        // Whatever operation the service chose must have a definition in the model. Its view is
        // the write view, and its response view, when set, overrides the entity's summary view.
        EntityOperationDefinitionType operationDef =
                modelFactory.getOperationByName(operation);
        if (operationDef == null) {
            throw new EntityManagerException(
                    EntityManagerErrorCode.INVALID_ENTITY_DEFINITON
                            .getErrCode(), "Entity operation is not defined: "
                            + operation);
        }

        String view = operationDef.getView();
        String responseView;

        if (operationDef.isSetResponseView()) {
            responseView = operationDef.getResponseView();
        } else {
            CommercialEntityDefinitionType definition =
                    modelFactory.getEntityDefinition(type);
            responseView = definition.getSummaryView();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Transformed UpdateEntityRequest:\n");
            LOG.debug(XMLHelper.prettyPrintXML(inboundReq));
        }
        response =
                persistenceProvider.updateData(id, entityType.toString(),
                        inboundReq, view, responseView, userId);

        // Update mode: back-references on targets are compared with the stored entity rather than
        // written unconditionally.
        setupInverseRelations(id, inboundReq, establishedRelations,
                oldRelations, userId, service, false);

        // Normalizes the type to one capital letter, e.g. enum name ACCOUNT becomes "Account",
        // whatever case the request used.
        response.setType(StringUtils.capitalize(entityType.name()
                .toLowerCase()));
        response.setExternalId(request.getExternalId());

        return response;

    }

    /**
     * Supports update of multiple entities.
     * 
     * @param request
     *            The bulk update request.
     * 
     * @return The bulk update response.
     * 
     * @throws EntityManagerException
     *             Entity manager process error
     */
    @Override
    public UpdateEntityBulkResponseType updateEntities(
            UpdateEntityBulkRequestType request) throws EntityManagerException {

        UpdateEntityRequestType[] entities = request.getItemArray();
        UpdateEntityBulkResponseType response =
                UpdateEntityBulkResponseType.Factory.newInstance();
        List<UpdateEntityResponseType> updateResponses =
                new ArrayList<UpdateEntityResponseType>();

        boolean hasAccountUpdates = false;
        List<UpdateEntityRequestType> accountUpdates =
                new ArrayList<UpdateEntityRequestType>();
        List<UpdateEntityRequestType> otherEntities =
                new ArrayList<UpdateEntityRequestType>();

        // The match against ACCOUNT ignores case, so "account" and "Account" both go to the
        // hierarchy list.
        for (UpdateEntityRequestType entity : entities) {
            if (entity.getType()
                    .equalsIgnoreCase(EntityType.ACCOUNT.name())) {
                hasAccountUpdates = true;
                accountUpdates.add(entity);
            } else {
                otherEntities.add(entity);
            }

        }

        // rearrange account entities
        if (hasAccountUpdates) {
            AccountHierarchyUtil acctHierarchy = new AccountHierarchyUtil(this);
            // The account updates are handed to AccountHierarchyUtil, which returns the list to
            // process; the other entity types are appended after it. Example: [X, accountA,
            // accountB] becomes the returned account list followed by X. Without account items the
            // original order is kept.
            List<UpdateEntityRequestType> modifiedEntityList =
                    acctHierarchy
                            .getAccountsWithModifiedHierarchy(accountUpdates);
            modifiedEntityList.addAll(otherEntities);
            entities =
                    modifiedEntityList.toArray(new UpdateEntityRequestType[modifiedEntityList
                            .size()]);
        }
        // Each update resolves its own service (null argument). The first failure is tagged with
        // that item's headers and rethrown, with no response for the earlier items.
        for (UpdateEntityRequestType entity : entities) {
            try {
                UpdateEntityResponseType resp = updateEntity(entity, null);
                updateResponses.add(resp);
            } catch (EntityManagerException ex) {
                ex.setEntityHeaders(entity);
                throw ex;
            }
        }

        response.setResponseArray(updateResponses
                .toArray(new UpdateEntityResponseType[updateResponses.size()]));

        return response;
    }

    /**
     * Finds the entity based on the criteria. The response contains multiple
     * views defined in the request.
     * 
     * @param request
     *            The find request.
     * 
     * @return The find response.
     * 
     * @throws EntityManagerException
     *             Entity manager error.
     */
    @Override
    public FindEntityResponseType findEntity(FindEntityRequestType request)
            throws EntityManagerException {
        // The provider result may be reduced to an account hierarchy, then expanded. Entries that
        // list ids are expanded first across all items; each item is then expanded for entries
        // with an empty id list. When viewBy exists but has no expand entries, the provider items
        // stay as they are. Finally every item's asset parameters are converted.
        FindEntityResponseType response = null;
        ArrayList<FindEntityItemResponseType> findEntityItems =
                new ArrayList<FindEntityItemResponseType>();
        // Shared by every expansion in this call, so an id already fetched is reused from here
        // instead of being fetched again.
        Map<Long, Node> entitiesRetrieved = new HashMap<Long, Node>();

        try {
            response = persistenceProvider.find(request, userId);
            response.setType(request.getType());
            // Hierarchy mode needs viewBy present, the hierarchy attribute set and its value true.
            if ((request.isSetViewBy()) && (request.getViewBy().isSetHierarchy())
                    && (request.getViewBy().getHierarchy())) {

                // return only the hierarchy list if Hierarchy attr is given
                response = getHierarchy(response);

            }
            FindEntityItemResponseType[] items = response.getItemArray();
            if (request.getViewBy() != null) {
                if (request.getViewBy().getExpandArray() != null
                        && request.getViewBy().getExpandArray().length > 0) {
                    boolean idsPresent = false;
                    for (FindEntityRequestType.ViewBy.Expand anEntityField : request
                            .getViewBy().getExpandArray()) {
                        if (anEntityField.getValueArray() != null
                                && anEntityField.getValueArray().length > 0) {
                            idsPresent = true;
                        }
                    }

                    // Only when at least one expand entry lists ids; entries without ids are
                    // handled per item below.
                    if (idsPresent) {
                        items =
                                expandRelationsById(request, items,
                                        request.getViewBy().getExpandArray(),
                                        entitiesRetrieved);
                    }

                    for (FindEntityItemResponseType item : items) {

                        // For every item add the ID and the Node.
                        entitiesRetrieved.put(item.getId(), item.getDomNode());
                        FindEntityItemResponseType expandedEntity =
                                expandRelatedEntities(request, item,
                                        entitiesRetrieved);

                        // Null results are dropped, so the item count can shrink here.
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
            // Items are replaced and the count reset only when expansion produced items. Otherwise
            // the provider's (or hierarchy's) items and count stay.
            if (findEntityItems.size() > 0) {
                FindEntityItemResponseType[] array =
                        findEntityItems
                                .toArray(new FindEntityItemResponseType[findEntityItems
                                        .size()]);
                response.setItemArray(array);

                response.setEntityCount(findEntityItems.size());
            }
            // Each item is copied into its own document, converted, parsed back and put at index
            // i; a parse failure becomes GENERIC_ERROR.
            for (int i = 0; i < response.getItemArray().length; i++) {
                Document doc =
                        DomUtil.getNewDocumentNode(response.getItemArray(i));
                transformAssetParametersInResponse(request.getType(),
                        doc.getDocumentElement());
                try {
                    FindEntityItemResponseType transformedItem =
                            FindEntityItemResponseType.Factory.parse(doc
                                    .getDocumentElement());
                    response.setItemArray(i, transformedItem);
                } catch (XmlException e) {
                    throw new EntityManagerException(
                            EntityManagerErrorCode.GENERIC_ERROR.getErrCode(),
                            "Failed to transform response document", e);
                }
            }
            return response;
        } catch (EntityManagerException ex) {
            ex.setEntityHeaders(request);
            throw ex;
        }
    }

    /**
     * Returns the found accounts plus every ancestor reached through the parentAccount relation,
     * keyed by id so duplicates collapse. The order follows HashMap iteration, not provider order.
     * Example: found C with parent B, B with parent A, A with parent -1: C is added, the recursion
     * adds B then A, and the walk stops at -1.
     */
    protected FindEntityResponseType getHierarchy(
            FindEntityResponseType response) throws EntityManagerException {
        // list of accounts
        HashMap<Long, FindEntityItemResponseType> hierarchyList =
                new HashMap<Long, FindEntityItemResponseType>();

        for (FindEntityItemResponseType item : response.getItemArray()) {
            hierarchyList.put(Long.valueOf(item.getId()), item);

            Node root =
                    DomUtil.getNewDocumentNode(item).getDocumentElement();

            // get the parent if Any
            Long parentId =
                    EntityUtil.getRelationshipIdFromName(root,
                            "parentAccount",
                            EntityType.fromString(response.getType()),
                            EntityType.fromString(response.getType()));

            // recursively find the parent
            if (!hierarchyList.containsKey(parentId) && parentId != null
                    && !"-1".equals("" + parentId)) {
                getParentRecursively(response.getType(), item, hierarchyList);
            }

        }

        FindEntityItemResponseType[] array =
                hierarchyList.values().toArray(
                        new FindEntityItemResponseType[hierarchyList.size()]);
        response.setItemArray(array);

        if (LOG.isDebugEnabled()) {
            LOG.debug(XMLHelper.prettyPrintXML(response.getDomNode()));
        }

        return response;
    }

    /**
     * Each step finds the parent by id with the detail view, stores the first returned item and
     * recurses on it. The walk ends at a null or -1 parent id.
     */
    private void getParentRecursively(String entityType,
            FindEntityItemResponseType anAccount,
            HashMap<Long, FindEntityItemResponseType> hierarchyList)
            throws EntityManagerException {
        Node root =
                DomUtil.getNewDocumentNode(anAccount).getDocumentElement();

        // get the parent if Any
        Long parentId =
                EntityUtil.getRelationshipIdFromName(root, "parentAccount",
                        EntityType.fromString(entityType),
                        EntityType.fromString(entityType));

        if (parentId != null && !"-1".equals("" + parentId)) {
            FindEntityRequestType newRequest =
                    FindEntityRequestType.Factory.newInstance();
            newRequest.setType(entityType);
            newRequest.addNewViewBy();
            newRequest.getViewBy()
                    .addView(
                            modelFactory.getEntityDefinition(entityType)
                                    .getDetailView());

            newRequest.addNewSelectBy();
            newRequest.getSelectBy().setId(parentId.longValue());
            FindEntityItemResponseType parentAccount =
                    persistenceProvider.find(newRequest, userId)
                            .getItemArray(0);

            hierarchyList.put(Long.valueOf(parentAccount.getId()),
                    parentAccount);
            getParentRecursively(entityType, parentAccount, hierarchyList);
        }

    }

    /**
     * For each expand entry that lists ids: fetch the listed targets, let the service attach them
     * to the matching items, and expand the remaining items per relation. The items array is
     * replaced after each such entry, so later entries work on already expanded items. The result
     * is the list built for the last entry that listed ids.
     */
    protected FindEntityItemResponseType[] expandRelationsById(
            FindEntityRequestType request,
            FindEntityItemResponseType[] items,
            FindEntityRequestType.ViewBy.Expand[] expandEntityList,
            Map<Long, Node> entitiesRetrieved) throws EntityManagerException {

        // Fetch the entity service for the request type
        EntityService service =
                EntityServiceFactory.getEntityService(EntityType.fromString(request
                        .getType()), this, modelFactory);
        List<Node> relEntityDetails = new ArrayList<Node>();
        List<FindEntityItemResponseType> findEntityResponseItem =
                new ArrayList<FindEntityItemResponseType>();
        if (request.getViewBy().getExpandArray() != null
                && request.getViewBy().getExpandArray().length > 0) {
            for (FindEntityRequestType.ViewBy.Expand aRelatedEntity : request
                    .getViewBy().getExpandArray()) {
                String relationshipName = aRelatedEntity.getName();

                if (aRelatedEntity.getValueArray() != null
                        && aRelatedEntity.getValueArray().length > 0) {
                    findEntityResponseItem.clear();
                    EntityRelationDefinitionType aRelDef =
                            getEntityRelationDefinition(relationshipName,
                                    request.getType());
                    Set<String> definedRelations =
                            getRelationDefinitionInModel(request.getType());
                    String targetEntityType = "";
                    String entityDetailsView = "";
                    String reverseRelationField = "";
                    // A relation defined in the model takes its target and reverse field from the
                    // definition. Otherwise the service's pseudo-bidirectional map gives the
                    // target, and the reverse field is the target's relation that points back at
                    // the request type.
                    if (definedRelations.contains(relationshipName)) {
                        targetEntityType = aRelDef.getTarget();
                        entityDetailsView =
                                modelFactory
                                        .getEntityDefinition(targetEntityType)
                                        .getDetailView();
                        // Prefix stripping turns a path such as "./osm:abc" into the field name
                        // "abc".
                        reverseRelationField =
                                aRelDef.getInverseSide().getPath()
                                        .replace("./osm:", "");
                    } else {
                        targetEntityType =
                                service.getPseudoBidirectionalRelations()
                                        .get(relationshipName);
                        entityDetailsView =
                                modelFactory
                                        .getEntityDefinition(targetEntityType)
                                        .getDetailView();
                        reverseRelationField =
                                getEntityRelationFieldName(targetEntityType,
                                        request.getType());
                    }
                    // Each listed id is fetched once per find call through entitiesRetrieved, then
                    // optionally expanded along the service's recursive relations.
                    for (long entityId : aRelatedEntity.getValueArray()) {
                        Node entityDetails =
                                executeGetEntity(targetEntityType,
                                        entityDetailsView, entityId,
                                        entitiesRetrieved);
                        if (aRelatedEntity.getRecursive()) {
                            expandNodeRecursively(service,
                                    entityDetails, targetEntityType,
                                    targetEntityType, entitiesRetrieved);
                        }

                        relEntityDetails.add(entityDetails);
                    }

                    // The service decides which items the fetched entities belong to, through the
                    // reverse field, and returns merged nodes keyed by item id.
                    Map<Long, Node> expandedEntities =
                            service.associateExpandedEntityWithEntity(items,
                                    relEntityDetails, targetEntityType,
                                    relationshipName, reverseRelationField);

                    for (FindEntityItemResponseType item : items) {
                        if (expandedEntities.containsKey(Long.valueOf(item
                                .getId()))) {
                            FindEntityItemResponseType expandedItem;
                            try {
                                expandedItem =
                                        FindEntityItemResponseType.Factory
                                                .parse(expandedEntities.get(Long
                                                        .valueOf(item.getId())));
                                findEntityResponseItem.add(expandedItem);

                            } catch (XmlException e) {
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("Failed to parse DOM response "
                                            + XMLHelper
                                                    .prettyPrintXML(expandedEntities.get(Long
                                                            .valueOf(item
                                                                    .getId()))));
                                }
                                throw new EntityManagerException(
                                        EntityManagerErrorCode.INVALID_DATA_ERROR
                                                .getErrCode(), "",
                                        "Failed to parse DOM response");
                            }
                        } else {
                            // Items the service did not match are expanded per relation: an
                            // undefined relation by find, a single-valued defined one by get, and
                            // a multi-valued defined one is kept unchanged.
                            Node responseDOM =
                                    DomUtil.getNewDocumentNode(item)
                                            .getDocumentElement();
                            FindEntityItemResponseType tempResults = null;
                            // For multi-valued defined relations tempResults stays null and the
                            // item is kept as it is.
                            if (aRelDef == null) {
                                tempResults =
                                        populateRelatedEntitiesWithFindOperation(service,
                                                responseDOM, relationshipName,
                                                item.getId(), entitiesRetrieved,
                                                aRelatedEntity.getRecursive());
                            } else if (aRelDef.getOwningSide().getMaxOccurs() == 1) {
                                tempResults =
                                        populateRelatedEntitiesWithGetOperation(service,
                                                aRelDef, responseDOM,
                                                relationshipName,
                                                entitiesRetrieved,
                                                aRelatedEntity.getRecursive());
                            }
                            findEntityResponseItem.add(tempResults == null ? item : tempResults);
                        }
                    }
                    // Replaces items, so the next expand entry builds on this entry's output.
                    items = findEntityResponseItem.toArray(new FindEntityItemResponseType[findEntityResponseItem.size()]);
                }
            }
        }
        FindEntityItemResponseType[] results =
                new FindEntityItemResponseType[findEntityResponseItem.size()];

        return findEntityResponseItem.toArray(results);
    }

    /**
     * Handles only expand entries whose value array is present and empty; entries listing ids were
     * applied by expandRelationsById. Each entry starts from the previous entry's result. An
     * undefined relation is expanded by find on this item's id, a single-valued one by get, and a
     * multi-valued one with an inverse side by a find on that inverse field. Any other entry
     * leaves the item unchanged.
     */
    protected FindEntityItemResponseType expandRelatedEntities(
            FindEntityRequestType request,
            FindEntityItemResponseType response,
            Map<Long, Node> entitiesRetrieved) throws EntityManagerException {

        EntityType entityType = EntityType.fromString(request.getType());
        FindEntityItemResponseType expandedResponse = response;
        EntityService service =
                EntityServiceFactory.getEntityService(entityType, this,
                        modelFactory);
        Node responseDOM =
                DomUtil.getNewDocumentNode(response).getDocumentElement();
        for (FindEntityRequestType.ViewBy.Expand aRelatedEntity : request
                .getViewBy().getExpandArray()) {
            String relationshipName = aRelatedEntity.getName();

            responseDOM =
                    DomUtil.getNewDocumentNode(expandedResponse)
                            .getDocumentElement();
            EntityRelationDefinitionType aRelDef =
                    getEntityRelationDefinition(relationshipName,
                            request.getType());
            FindEntityItemResponseType tempResults = null;
            if (aRelatedEntity.getValueArray() != null
                    && aRelatedEntity.getValueArray().length == 0) {
                if (aRelDef == null) { // relation not defined in the model
                    tempResults =
                            populateRelatedEntitiesWithFindOperation(service,
                                    responseDOM, relationshipName,
                                    response.getId(), entitiesRetrieved,
                                    aRelatedEntity.getRecursive());
                }

                else if (aRelDef.getOwningSide().getMaxOccurs() == 1) {
                    tempResults =
                            populateRelatedEntitiesWithGetOperation(service,
                                    aRelDef, responseDOM, relationshipName,
                                    entitiesRetrieved,
                                    aRelatedEntity.getRecursive());
                } else if (aRelDef.getInverseSide() != null) {
                    tempResults =
                            populateRelatedEntitiesForInverseRelations(service,
                                    aRelDef, responseDOM, relationshipName, ""
                                            + response.getId(),
                                    aRelatedEntity.getRecursive());

                }

                expandedResponse =
                        tempResults == null ? expandedResponse : tempResults;
            }
        }

        return expandedResponse;
    }

    /**
     * Field names of all relations whose source is the given type, taken from the owning-side path
     * with "./osm:" removed.
     */
    private Set<String> getRelationDefinitionInModel(String source)
            throws InvalidEntityTypeException, EntityModelException {
        Map<String, EntityRelationDefinitionType> relations =
                modelFactory.getRelationsBySource(source);
        Collection<EntityRelationDefinitionType> relationDefinitions =
                relations.values();
        Set<String> relationsInEntityModel = new HashSet<String>();
        for (EntityRelationDefinitionType aRelDef : relationDefinitions) {
            relationsInEntityModel.add(aRelDef.getOwningSide().getPath()
                    .replace("./osm:", ""));
        }
        return relationsInEntityModel;
    }

    /**
     * First relation from the source whose stripped owning-side path equals the trimmed name. Null
     * for a null name or no match, which the expanders treat as a relation outside the model.
     */
    private EntityRelationDefinitionType getEntityRelationDefinition(
            String relationshipName, String source)
            throws InvalidEntityTypeException, EntityModelException {
        Map<String, EntityRelationDefinitionType> relations =
                modelFactory.getRelationsBySource(source);
        Collection<EntityRelationDefinitionType> relationDefinitions =
                relations.values();
        for (EntityRelationDefinitionType aRelDef : relationDefinitions) {
            String relationField =
                    aRelDef.getOwningSide().getPath().replace("./osm:", "");
            if (relationshipName != null
                    && relationshipName.trim().equals(relationField)) {
                return aRelDef;
            }

        }
        return null;
    }

    /**
     * Owning-side field name of the first relation from source whose target equals target. The
     * first is taken in the iteration order of the returned map, so the choice with several
     * candidates depends on that map. Null when none matches.
     */
    private String getEntityRelationFieldName(String source, String target)
            throws InvalidEntityTypeException, EntityModelException {
        Map<String, EntityRelationDefinitionType> relations =
                modelFactory.getRelationsBySource(source);
        Collection<EntityRelationDefinitionType> relationDefinitions =
                relations.values();
        for (EntityRelationDefinitionType aRelDef : relationDefinitions) {
            if (aRelDef.getTarget().equals(target)) {
                return aRelDef.getOwningSide().getPath().replace("./osm:", "");
            }
        }
        return null;
    }

    private FindEntityItemResponseType populateRelatedEntitiesWithGetOperation(
            EntityService service,
            EntityRelationDefinitionType aRelDef,
            Node responseDOM,
            String relationField,
            Map<Long, Node> entitiesRetrieved,
            boolean expandRecursive) throws EntityManagerException {
        FindEntityItemResponseType expandedResponse = null;
        // Null when the item has no id under this relation field. The item is then parsed back
        // unchanged.
        Node relEntityResponseDOM =
                executeGetOperation(aRelDef, responseDOM, aRelDef.getSource(),
                        relationField, entitiesRetrieved);
        // The "index" attribute is removed from the related document's root before recursion and
        // again before the merge. The node given to postResponseAction therefore has none,
        // whatever the recursion did.
        if (relEntityResponseDOM != null) {
            DomUtil.removeAttribute(relEntityResponseDOM.getOwnerDocument()
                    .getDocumentElement(), "index");
        }

        if (expandRecursive && relEntityResponseDOM != null) {
            expandNodeRecursively(service, relEntityResponseDOM,
                    aRelDef.getTarget(), aRelDef.getTarget(),
                    entitiesRetrieved);
        }
        if (relEntityResponseDOM != null) {
            DomUtil.removeAttribute(relEntityResponseDOM.getOwnerDocument()
                    .getDocumentElement(), "index");
            // The service merges the related entity into responseDOM, which is then parsed as the
            // expanded item.
            service.postResponseAction(responseDOM, relEntityResponseDOM,
                    relationField, aRelDef.getTarget());
        }
        try {
            expandedResponse =
                    FindEntityItemResponseType.Factory.parse(responseDOM);
        } catch (XmlException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Failed to parse DOM response "
                        + XMLHelper.prettyPrintXML(responseDOM));
            }
            throw new EntityManagerException(
                    EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                    "Failed to parse DOM response");
        }

        return expandedResponse;
    }

    /**
     * Follows the service's map from entity type to relation fields to expand. For each field it
     * fetches the referenced entity once through entitiesRetrieved, recurses when the target type
     * has its own list, and merges the result into the node. A missing relation node ends
     * expansion of this node, including fields listed after it.
     */
    private void expandNodeRecursively(EntityService service,
            Node relEntityResponseDOM, String targetEntity,
            String nsTargetEntity, Map<Long, Node> entitiesRetrieved)
            throws EntityManagerException {
        Map<String, List<String>> relations =
                service.getRelationsToExpandRecursively();
        if (relations.containsKey(targetEntity)) {
            List<String> relationsToExpand = relations.get(targetEntity);
            Iterator<String> iterator = relationsToExpand.iterator();
            while (iterator.hasNext()) {
                String fieldName = iterator.next();
                Node nodeForField =
                        EntityUtil.getRelationshipNodeFromName(
                                relEntityResponseDOM, fieldName,
                                EntityType.fromString(targetEntity),
                                EntityType.fromString(nsTargetEntity));
                if (nodeForField == null
                        || nodeForField.getChildNodes() == null) {
                    return;
                }
                // Only fields whose relation node holds an id child, matched without regard to
                // namespace, are followed.
                String xpath =
                        "." + DomUtil.getNamespaceUnawareXpath("id");
                Node idNode =
                        DomUtil.getSingleNode(nodeForField, xpath);

                if ((fieldName != null && !fieldName.isEmpty())
                        && (idNode != null && idNode.getLocalName().equals(
                                "id"))) {
                    EntityRelationDefinitionType iterRelDef =
                            getEntityRelationDefinition(fieldName, targetEntity);

                    Long idToExpand =
                            EntityUtil.getRelationshipIdFromName(
                                    relEntityResponseDOM, fieldName,
                                    EntityType.fromString(targetEntity),
                                    EntityType.fromString(nsTargetEntity));
                    // A null or zero id means no related entity and is skipped.
                    if (idToExpand != null && idToExpand.longValue() != 0) {
                        // An id already fetched is reused, not fetched again, but recursion into
                        // its node still runs.
                        if (entitiesRetrieved.get(idToExpand) == null) {
                            Node newNode =
                                    executeGetOperation(iterRelDef,
                                            relEntityResponseDOM,
                                            nsTargetEntity, fieldName,
                                            entitiesRetrieved);
                            DomUtil.removeAttribute(newNode
                                    .getOwnerDocument().getDocumentElement(), "index");
                            entitiesRetrieved.put(idToExpand, newNode);
                        }
                        List<String> iterRelationsToExpand =
                                relations.get(iterRelDef.getTarget());
                        if (iterRelationsToExpand != null
                                && iterRelationsToExpand.size() > 0) {
                            expandNodeRecursively(service,
                                    entitiesRetrieved.get(idToExpand),
                                    iterRelDef.getTarget(), nsTargetEntity,
                                    entitiesRetrieved);
                        }
                        // The parent's document root loses its "index" attribute before each
                        // merge, as in populateRelatedEntitiesWithGetOperation.
                        DomUtil.removeAttribute(relEntityResponseDOM.getOwnerDocument().getDocumentElement(), "index");
                        service.postResponseAction(relEntityResponseDOM,
                                entitiesRetrieved.get(idToExpand), fieldName,
                                nsTargetEntity);
                    }
                }

            }

        }
    }

    /**
     * Reads the related id at relationField and returns the cached node for it, or fetches it with
     * the target's detail view. Returns null when the field holds no id.
     */
    private Node executeGetOperation(EntityRelationDefinitionType aRelDef,
            Node responseDOM, String nsEntityType, String relationField,
            Map<Long, Node> entitiesRetrieved) throws EntityManagerException {
        Node relEntityResponseDOM = null;
        Long id =
                EntityUtil.getRelationshipIdFromName(responseDOM, relationField,
                        EntityType.fromString(nsEntityType),
                        EntityType.fromString(aRelDef.getSource()));
        if (id != null) {
            if (entitiesRetrieved.get(id) != null) {
                relEntityResponseDOM = entitiesRetrieved.get(id);
            } else {
                relEntityResponseDOM =
                        executeGetEntity(
                                aRelDef.getTarget(),
                                modelFactory.getEntityDefinition(
                                        aRelDef.getTarget()).getDetailView(),
                                id, entitiesRetrieved);
            }

        }
        return relEntityResponseDOM;
    }

    /**
     * Fetches through getEntityAsDocument, so related entities also get response-side parameter
     * conversion. The node is cached by id; id 0 returns null without a call or a cache entry.
     * NumberFormatException and DOMException become DB_RETRIEVING_ERROR.
     */
    private Node executeGetEntity(String entityType, String viewName,
            Long entityId, Map<Long, Node> entitiesRetrieved)
            throws EntityManagerException {
        Node relEntityResponseDOM = null;
        if (entitiesRetrieved.get(entityId) == null) {
            GetEntityRequestType newRequest =
                    GetEntityRequestType.Factory.newInstance();
            GetEntityResponseType relEntityResponse = null;
            try {
                if (entityId.longValue() != 0) {
                    newRequest.setId(entityId.longValue());
                    newRequest.setType(entityType);
                    newRequest.setView(viewName);
                    Document doc = getEntityAsDocument(newRequest);
                    relEntityResponseDOM = doc.getDocumentElement();
                    entitiesRetrieved.put(entityId, relEntityResponseDOM);

                } else {
                    return null;
                }
            } catch (NumberFormatException e) {
                throw new EntityManagerException(
                        EntityManagerErrorCode.DB_RETRIEVING_ERROR
                                .getErrCode(),
                        "Unable to get valid ID from a relation node. ",
                        e.getMessage());
            } catch (DOMException e) {
                throw new EntityManagerException(
                        EntityManagerErrorCode.DB_RETRIEVING_ERROR
                                .getErrCode(), "", e.getMessage());
            }
        } else {
            relEntityResponseDOM = entitiesRetrieved.get(entityId);
        }

        return relEntityResponseDOM;

    }

    /**
     * The target type comes from the service's pseudo-bidirectional map. The query field is named
     * after this service's entity type in lower case. Example: type ACCOUNT and relatedId 7 give a
     * find on field "account" equal to "7", with the target's detail view.
     */
    private FindEntityItemResponseType populateRelatedEntitiesWithFindOperation(
            EntityService service, Node responseDOM, String relationshipName,
            long relatedId, Map<Long, Node> entitiesRetrieved,
            boolean expandRecursive) throws EntityManagerException {
        FindEntityItemResponseType expandedResponse = null;

        FindEntityRequestType newRequest =
                FindEntityRequestType.Factory.newInstance();
        String targetEntityName =
                service.getPseudoBidirectionalRelations().get(relationshipName);
        newRequest.setType(targetEntityName);
        newRequest.addNewViewBy();
        newRequest.getViewBy()
                .addView(
                        modelFactory.getEntityDefinition(targetEntityName)
                                .getDetailView());

        newRequest.addNewSelectBy();
        newRequest.getSelectBy().addNewQueryField()
                .setName(service.getEntityType().name().toLowerCase());
        newRequest.getSelectBy().getQueryFieldArray(0)
                .setEqualTo("" + relatedId);

        FindEntityItemResponseType[] expandedResponseList =
                persistenceProvider.find(newRequest, userId).getItemArray();
        for (FindEntityItemResponseType item : expandedResponseList) {
            Node itemDOM =
                    DomUtil.getNewDocumentNode(item).getDocumentElement();
            // Find results overwrite any node already cached under the same id.
            entitiesRetrieved.put(item.getId(), itemDOM);
            if (expandRecursive && itemDOM != null) {
                expandNodeRecursively(service, itemDOM,
                        targetEntityName, targetEntityName,
                        entitiesRetrieved);
            }
            DomUtil.removeAttribute(itemDOM.getOwnerDocument()
                    .getDocumentElement(), "index");

            // Each found entity is merged into responseDOM under the relationship name, with this
            // service's own type name as the target type argument.
            service.postResponseAction(responseDOM, itemDOM, relationshipName,
                    service.getEntityType().name());
        }
        try {
            expandedResponse =
                    FindEntityItemResponseType.Factory.parse(responseDOM);
        } catch (XmlException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Failed to parse DOM response "
                        + XMLHelper.prettyPrintXML(responseDOM));
            }
            throw new EntityManagerException(
                    EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                    "Failed to parse DOM response");
        }

        return expandedResponse;
    }

    /**
     * Finds target entities whose inverse-side field equals the item id, with the target's detail
     * view. The whole find response document, not each item, is merged into responseDOM. Results
     * are not added to entitiesRetrieved.
     */
    private FindEntityItemResponseType populateRelatedEntitiesForInverseRelations(
            EntityService service,
            EntityRelationDefinitionType aRelDef,
            Node responseDOM,
            String relationField,
            String requestId,
            boolean expandRecursive) throws EntityManagerException {
        FindEntityItemResponseType expandedResponse = null;
        FindEntityRequestType newRequest =
                FindEntityRequestType.Factory.newInstance();
        newRequest.setType(aRelDef.getTarget());
        newRequest.addNewViewBy();
        newRequest.getViewBy()
                .addView(
                        modelFactory.getEntityDefinition(aRelDef.getTarget())
                                .getDetailView());

        newRequest.addNewSelectBy();
        String queryField =
                aRelDef.getInverseSide().getPath().replace("./osm:", "");
        newRequest.getSelectBy().addNewQueryField().setName(queryField);
        newRequest.getSelectBy().getQueryFieldArray(0).setEqualTo("" + requestId);

        FindEntityResponseType relEntityResponse =
                persistenceProvider.find(newRequest, userId);

        Node relEntityResponseDOM = null;

        relEntityResponseDOM =
                DomUtil.getNewDocumentNode(relEntityResponse)
                        .getDocumentElement();
        service.postResponseAction(responseDOM, relEntityResponseDOM,
                relationField, aRelDef.getTarget());
        try {
            expandedResponse =
                    FindEntityItemResponseType.Factory.parse(responseDOM);
        } catch (XmlException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Failed to parse DOM response "
                        + XMLHelper.prettyPrintXML(responseDOM));
            }
            throw new EntityManagerException(
                    EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                    "Failed to parse DOM response");
        }

        return expandedResponse;
    }

    /**
     * Converts all data type business nodes into the strongly typed CDT nodes.
     * 
     * @param inboundReq
     *            entity XML node
     * @param entityType
     *            entity type
     * @param dataTypes
     *            all the data types
     * @throws EntityModelException
     *             if unable to resolve data type conversion
     */
    public void resolveEntityDataTypes(Node inboundReq,
            EntityType entityType, EntityDataTypesType dataTypes)
            throws EntityModelException {
        // Each node at a model data-type path is replaced by a typed copy. Nested extended nodes
        // under it are resolved first, depth first. Any exception is logged and wrapped as
        // MODEL_DATATYPES_ERROR.
        try {
            Document doc = inboundReq.getOwnerDocument();
            EntityDataTypeType[] dataTypeArray =
                    dataTypes.getEntityDataTypeArray();

            // A child element counts as known when its local name plus "Type" is in this list. For
            // example, the list ["addressType"] makes an element named address known.
            List<String> knownCdtTypes =
                    getKnownCdtTypes(dataTypeArray);

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Known and discoverd CDT types: %s",
                        knownCdtTypes));
            }

            for (EntityDataTypeType dataType : dataTypeArray) {
                String path = dataType.getPath();
                List<Node> knownCdtNodes = DomUtil.getNodeList(inboundReq, path);

                for (Node knownCdtNode : knownCdtNodes) {
                    // XPath count of the node and its ancestors, including the document node.
                    // Example: document → root → child → node gives 4.
                    int level = getNodeLevel(knownCdtNode);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format(
                                "Processing type %s at depth %d...",
                                knownCdtNode.getLocalName(), level));
                    }

                    resolveExtendedCdtNodes(entityType, doc, level,
                            knownCdtNode, knownCdtTypes);

                    Node parentNode = knownCdtNode.getParentNode();

                    String type = null;
                    String typeNamespace = null;

                    // use type from node attribute, if applicable
                    Node cdtTypeNode =
                            DomUtil.getSingleNode(knownCdtNode, "./@type");
                    // A type attribute on the node overrides the model. The value names the type
                    // and the namespace is the entity type's extended-types namespace.
                    if (cdtTypeNode != null) {
                        type = cdtTypeNode.getTextContent();
                        typeNamespace =
                                EntityUtil.getExtendedTypesNamespace(entityType);
                    }
                    // otherwise fall back to the node definition
                    if (StringUtils.isEmpty(type)) {
                        type = dataType.getName();
                        typeNamespace = dataType.getNamespace();
                    }

                    Document resolvedDocument =
                            resolveDataType(knownCdtNode, type, typeNamespace);
                    // The typed root is cloned and adopted so that it belongs to the request's
                    // document; DOM requires this before it can be appended there.
                    Node resolvedNode =
                            resolvedDocument.getDocumentElement().cloneNode(
                                    true);
                    doc.adoptNode(resolvedNode);

                    // Remove then append, so the typed node becomes the parent's last child and
                    // sibling order changes.
                    parentNode.removeChild(knownCdtNode);
                    parentNode.appendChild(resolvedNode);
                }

            }

        } catch (Exception e) {
            LOG.error("Error resolving data types for entity", e);
            throw new EntityModelException(
                    EntityManagerErrorCode.MODEL_DATATYPES_ERROR.getErrCode(),
                    null, e);
        }

    }

    private List<String> getKnownCdtTypes(
            EntityDataTypeType[] dataTypeArray) {
        List<String> knownCdtTypes = new ArrayList<String>();
        for (EntityDataTypeType dataType : dataTypeArray) {
            knownCdtTypes.add(dataType.getName());
        }
        return knownCdtTypes;
    }

    /**
     * Recursive: each unknown typed child is resolved bottom-up. Its own descendants are resolved
     * first, then the child itself is replaced by a typed copy moved to the end of its parent.
     */
    private void resolveExtendedCdtNodes(EntityType entityType, Document doc,
            int level, Node knownCdtNode,
            List<String> knownCdtTypes) throws EntityManagerException {

        List<ExtendedCdtNode> extendedUnresolvedCdtNodes =
                discoverExtendedCdtNodes(entityType, level, knownCdtNode,
                        knownCdtTypes);

        for (ExtendedCdtNode extendedUnresolvedNode : extendedUnresolvedCdtNodes) {

            Node extendedNode = extendedUnresolvedNode.getCdtNode();

            // want to add to existing knownCdtTypes; do not pollute list for
            // origination node discovery
            List<String> knownAndDiscoveredTypes =
                    new ArrayList<String>(knownCdtTypes);
            // The attribute value is added, while discovery compares local name plus "Type".
            // Example: a child with type "BarType" makes a nested element named Bar count as known
            // below it.
            knownAndDiscoveredTypes.add(extendedUnresolvedNode.getType());
            if (LOG.isDebugEnabled()) {
                LOG.debug(String
                        .format("Known and discoverd CDT types: %s",
                                knownAndDiscoveredTypes));
            }

            // One level deeper than the current node, passed to the recursion.
            int stepLevel = level;
            stepLevel++;
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Processing type %s at depth %d...",
                        extendedNode.getLocalName(), level));

            }

            resolveExtendedCdtNodes(entityType, doc, stepLevel, extendedNode,
                    knownAndDiscoveredTypes);

            Node parentNode = extendedNode.getParentNode();

            Document resolvedDocument =
                    resolveDataType(extendedNode,
                            extendedUnresolvedNode.getType(),
                            extendedUnresolvedNode.getNamespace());
            Node resolvedNode =
                    resolvedDocument.getDocumentElement().cloneNode(
                            true);
            doc.adoptNode(resolvedNode);

            parentNode.removeChild(extendedNode);
            parentNode.appendChild(resolvedNode);

        }
    }

    /**
     * Looks only at direct child elements carrying a type attribute. A child is extended when its
     * local name plus "Type" is not in the known list. Example: <speed type="X"> with no
     * "speedType" known is recorded with type "X" and the entity type's extended-types namespace.
     */
    private List<ExtendedCdtNode> discoverExtendedCdtNodes(
            EntityType entityType, int depth, Node currentNode,
            List<String> knownCdtTypes) throws EntityManagerException {

        List<ExtendedCdtNode> extendedCdtNodes =
                new ArrayList<EntityManagerImpl.ExtendedCdtNode>();

        String xpath =
                String.format("./*/@type", depth);
        List<Node> cdtTypeNodes = DomUtil.getNodeList(currentNode, "./*/@type");
        for (Node cdtTypeNode : cdtTypeNodes) {
            Node cdtNode = ((Attr) cdtTypeNode).getOwnerElement();
            String cdtType = String.format("%sType", cdtNode.getLocalName());
            boolean isUnknownType = isUnKnownCdtType(knownCdtTypes, cdtType);

            if (isUnknownType) {
                String type = cdtTypeNode.getTextContent();
                String namespace =
                        EntityUtil.getExtendedTypesNamespace(entityType);

                ExtendedCdtNode extendedCdtNode =
                        new ExtendedCdtNode(cdtNode, type, namespace);
                extendedCdtNodes.add(extendedCdtNode);
            }
        }

        return extendedCdtNodes;
    }

    private boolean isUnKnownCdtType(List<String> knownTypes, String cdtType) {
        return !knownTypes.contains(cdtType);
    }

    /**
     * Builds a new document whose root copies the source's name, namespace and prefix. The root
     * declares prefix p for typeNamespace and carries xsi:type "p:<type>" and a plain type
     * attribute "{namespace}type". Example: type T in namespace urn:n gives xsi:type="p:T" and
     * type="{urn:n}T". Only children are copied; the source's own attributes are not.
     */
    protected Document resolveDataType(Node srcNode, String type,
            String typeNamespace) throws EntityManagerException {

        DocumentBuilder dBuilder = DomUtil.getDocumentBuilder(true);
        Document newDoc = dBuilder.newDocument();

        // create new root to have strongly typed information
        Element root =
                newDoc.createElementNS(srcNode.getNamespaceURI(),
                        srcNode.getNodeName());
        root.setPrefix(srcNode.getPrefix());
        // set namespace associated with the strongly typed CDT
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:p",
                typeNamespace);
        // set strongly typed information
        root.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI,
                "xsi:type", String.format("p:%s", type));
        root.setAttribute("type", String.format("{%s}%s", typeNamespace, type));

        newDoc.appendChild(root);

        // copy all children to the new root
        NodeList list = srcNode.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);

            // copy child to the new document, change to the namespace for the
            // new document
            Node clone = child.cloneNode(true);
            // Each deep-cloned child is moved into typeNamespace under prefix p before it is
            // adopted.
            DomUtil.renameNamespaceRecursive(clone, "p", typeNamespace);
            newDoc.adoptNode(clone);

            root.appendChild(clone);
        }

        return newDoc;
    }

    /**
     * True as soon as one relation from this source has both a cascade and an inverse side; no
     * relations gives false.
     */
    protected boolean hasBiDirectionAndCascadeRelation(String entityType)
            throws EntityManagerException {
        Map<String, EntityRelationDefinitionType> entityRelations =
                modelFactory.getRelationsBySource(entityType);
        Iterator<Entry<String, EntityRelationDefinitionType>> iterator =
                entityRelations.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, EntityRelationDefinitionType> defEntry =
                    iterator.next();
            EntityRelationDefinitionType def = defEntry.getValue();
            boolean checkResult = def.isSetCascade() && def.isSetInverseSide();
            if (checkResult) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes every node found at any owning-side relation path of the service's entity type,
     * leaving only data. It is applied to the cached copy.
     */
    protected void removeEntityRelations(Node inboundReq,
            EntityService service) throws EntityManagerException {
        Map<String, EntityRelationDefinitionType> entityRelations =
                modelFactory.getRelationsBySource(service.getEntityType()
                        .toString());
        Iterator<Entry<String, EntityRelationDefinitionType>> iterator =
                entityRelations.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, EntityRelationDefinitionType> defEntry =
                    iterator.next();
            EntityRelationDefinitionType def = defEntry.getValue();
            String path = def.getOwningSide().getPath();
            List<Node> relationNodes = DomUtil.getNodeList(inboundReq, path);
            for (Node relationNode : relationNodes) {
                relationNode.getParentNode().removeChild(relationNode);
            }
        }
    }

    protected void resolveEntityRelations(Node inboundReq, Node entityInDB,
            Set<Entry<String, Long>> establishedRelations,
            Map<String, Long> oldRelations, EntityService service,
            String operation) throws EntityManagerException {

        // Only a root named "xml-fragment" is checked. In it, no inverse-side relation node may be
        // sent for any relation that targets this type, unless the service ignores that relation
        // key.
        boolean isMasterEntity = inboundReq.getLocalName().equals("xml-fragment");
        if (isMasterEntity) {
            Map<String, EntityRelationDefinitionType> inverseRelations =
                    modelFactory.getRelationsByTarget(service.getEntityType()
                            .toString());
            Iterator<Entry<String, EntityRelationDefinitionType>> iterator =
                    inverseRelations.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, EntityRelationDefinitionType> defEntry =
                        iterator.next();
                EntityRelationDefinitionType def = defEntry.getValue();
                if (def.isSetInverseSide()) {
                    String key = def.getKey();
                    // skip relations the service ignores
                    if (service.getRelationsToIgnore().contains(key)) {
                        continue;
                    }

                    String path = def.getInverseSide().getPath();
                    Node relationNode =
                            DomUtil.getSingleNode(inboundReq, path);
                    if (relationNode != null) {
                        String tagName = DomUtil.getTagNameFromPath(path);
                        throw new EntityManagerException(
                                EntityManagerErrorCode.INVALID_DATA_ERROR
                                        .getErrCode(),
                                "",
                                "Contains relationship node "
                                        + tagName
                                        + " in request, which is the inverse side "
                                        + "of the relation and it must not be set directly in payload.");
                    }
                }
            }
        }

        // For each relation from this type: read the old ids from the stored entity, check the
        // cardinality, add the default on CREATE, then rewrite each relation node so that it holds
        // a resolved id. Every rewritten node is appended at the end of the document element.
        Map<String, EntityRelationDefinitionType> entityRelations =
                modelFactory.getRelationsBySource(service.getEntityType()
                        .toString());
        Iterator<Entry<String, EntityRelationDefinitionType>> iterator =
                entityRelations.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, EntityRelationDefinitionType> defEntry =
                    iterator.next();
            EntityRelationDefinitionType def = defEntry.getValue();
            String key = def.getKey();
            // find the old relation ids
            // normally it will be 1-to-1 mapping. It can be many
            // relations if the relation defined is 1-to-m.
            ArrayList<Long> oldRelationIds = getOldRelationIds(entityInDB, def);

            // find the relation set
            String path = def.getOwningSide().getPath();
            List<Node> relationNodes = DomUtil.getNodeList(inboundReq, path);
            // Throws when the count is out of range. Returns true only when the relation may be
            // filled with its default.
            boolean setDefault =
                    checkCardinality(relationNodes, def.getOwningSide(), key);

            // set default relation when has no relation in create only
            if (setDefault
                    && operation.equalsIgnoreCase(EntityOperation.CREATE
                            .name())) {
                establishResolvedRelationship(inboundReq,
                        null,
                        DomUtil.getTagNameFromPath(path), def.getOwningSide()
                                .getDefaultValue(), establishedRelations,
                        oldRelations, def, oldRelationIds, entityInDB == null);
            }

            for (Node relationNode : relationNodes) {
                Node idNode = DomUtil.getSingleNode(relationNode, "./osm:id");
                if (idNode != null) {
                    // A non-numeric id throws NumberFormatException, which is not caught here.
                    Long id = Long.parseLong(idNode.getTextContent());
                    establishResolvedRelationship(inboundReq,
                            relationNode,
                            DomUtil.getTagNameFromPath(path), id,
                            establishedRelations, oldRelations, def,
                            oldRelationIds, entityInDB == null);
                } else { // id is empty, check lookup cache
                    EntityService targetService =
                            EntityServiceFactory.getEntityService(
                                    EntityType.fromString(def.getTarget()),
                                    this, modelFactory);
                    String lookupKey =
                            targetService.getLookupKey(relationNode);
                    String thisKey = service.getLookupKey(inboundReq);
                    // A relation whose lookup key equals this entity's own key points at itself.
                    // It is replaced by the default when one is defined; otherwise the node is
                    // left as sent.
                    if (!StringUtils.isEmpty(lookupKey)
                            && lookupKey.equals(thisKey)) { // relate to itself
                        if (def.getOwningSide().isSetDefaultValue()) {
                            // default relation
                            establishResolvedRelationship(inboundReq,
                                    relationNode, DomUtil
                                            .getTagNameFromPath(path), def
                                            .getOwningSide().getDefaultValue(),
                                    establishedRelations, oldRelations, def,
                                    oldRelationIds, entityInDB == null);
                        }
                        continue;
                    }

                    // Tries the lookup cache of entities created in this instance, then the target
                    // service.
                    Long id = resolveEntityId(relationNode, def.getTarget());
                    if (id != null) {
                        // the resolved id is inserted into the current request
                        // and recorded for the inverse relation setup
                        establishResolvedRelationship(inboundReq,
                                relationNode, DomUtil.getTagNameFromPath(path),
                                id.longValue(), establishedRelations,
                                oldRelations, def, oldRelationIds,
                                entityInDB == null);
                    } else if (id == null && def.isSetCascade()
                            && def.getCascade().equals(CascadeType.PERSIST)) {
                        // An unresolved reference under PERSIST cascade is created from a copy of
                        // the relation node. With an inverse side, the copy first gets a
                        // back-reference to this entity's id, so inboundReq must already carry an
                        // id; two-phase create provides it.
                        Node innerEntity =
                                DomUtil.copyEntityNode(relationNode);
                        if (def.isSetInverseSide()) {
                            addBiDirectionRelation(innerEntity, def
                                    .getInverseSide().getPath(), EntityUtil
                                    .getId(inboundReq));
                        }
                        // Recursive create: the nested entity goes through the full create path,
                        // including its own inverse setup and lookup-cache entry.
                        id = createEntity(def.getTarget(), innerEntity);
                        // Remove the old relation node and add a new relation
                        // node holding the created id
                        Document doc = inboundReq.getOwnerDocument();

                        // The created id is not added to establishedRelations; the back-reference
                        // was put into the nested entity's own payload above.
                        Element newRelationNode =
                                doc.createElementNS(WS_XML_NS,
                                        DomUtil.getTagNameFromPath(path));
                        doc.getDocumentElement().appendChild(newRelationNode);
                        Element newIdNode =
                                doc.createElementNS(WS_XML_NS, "id");
                        newRelationNode.appendChild(newIdNode);
                        newIdNode.setTextContent(String.valueOf(id));
                        relationNode.getParentNode()
                                .removeChild(relationNode);

                        // When a single-valued relation with an inverse side had exactly one old
                        // target, that target's back-reference is removed unless the service
                        // ignores the relation.
                        if (def.isSetInverseSide()
                                && def.getOwningSide().getMaxOccurs() == 1
                                && oldRelationIds.size() == 1) {
                            Long sourceId = EntityUtil.getId(inboundReq);
                            Long targetId = oldRelationIds.get(0);

                            if (!service.getRelationsToIgnore().contains(key)) {
                                removeOneRelation(targetId, sourceId, def,
                                        userId);
                            }
                        }
                    } else {
                        // An unresolved reference without PERSIST cascade rejects the request.
                        throw new EntityManagerException(
                                EntityManagerErrorCode.INVALID_DATA_ERROR
                                        .getErrCode(),
                                "",
                                "Failed to resolve referenced entity on relationship node "
                                        + key);
                    }
                }
            }
        }
    }

    /**
     * Returns an empty list for a new entity. Otherwise it returns the ids at the owning path plus
     * "/id" in the stored entity. The "osm:" prefix is dropped and the path made
     * namespace-unaware, e.g. "./osm:abc" becomes "./abc/id".
     */
    private ArrayList<Long> getOldRelationIds(Node entityInDB,
            EntityRelationDefinitionType definition)
            throws EntityManagerException {
        ArrayList<Long> ids = new ArrayList<Long>();
        if (entityInDB == null) {
            return ids;
        }

        String path = definition.getOwningSide().getPath();
        String xpath =
                new StringBuilder().append(path.replace("osm:", "")).append("/")
                        .append("id").toString();
        List<Node> allNodes =
                DomUtil.getNodeList(entityInDB, DomUtil.convert2NamespaceUnaware(xpath));
        for (Node node : allNodes) {
            // A non-numeric stored id throws NumberFormatException.
            ids.add(Long.valueOf(Long.parseLong(node.getTextContent())));
        }

        return ids;
    }

    /**
     * Examples: zero nodes with min 1, max 1 and a default return true before any bound check.
     * Zero nodes with min 1 and no default throw. Two nodes with max 1 throw. Every in-range count
     * returns false.
     */
    protected boolean checkCardinality(List<Node> relationNodes,
            OwningRelationshipType relation, String relationKey)
            throws EntityManagerException {
        // if :
        // 1. no relation set in request,
        // 2. minOccurs and maxOccurs are both 1,
        // 3. and has default value
        // set the default relation
        if (relationNodes.size() == 0 && relation.getMinOccurs() == 1
                && relation.getMaxOccurs() == 1 && relation.isSetDefaultValue()) {
            return true;
        }

        if (relationNodes.size() < relation.getMinOccurs()) {
            throw new EntityManagerException(
                    EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                    "",
                    "Contains " + relationNodes.size()
                            + " relationship node " + relationKey
                            + " in request only, which is less than "
                            + "required minimun number " + relation.getMinOccurs());
        }
        if (relationNodes.size() > relation.getMaxOccurs()) {
            throw new EntityManagerException(
                    EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                    "",
                    "Contains " + relationNodes.size()
                            + " relationship node " + relationKey
                            + " in request, which is more than "
                            + "required maximum allowed number "
                            + relation.getMaxOccurs());
        }
        return false;
    }

    /**
     * Appends a fresh relation element holding the id at the end of the document element and
     * removes the original node, if any. For relations with an inverse side, the pair is recorded
     * for inverse setup: always for a new entity, and for an existing one when the id is not among
     * the old ids or the inverse side has a condition.
     */
    protected void establishResolvedRelationship(Node inboundReq,
            Node orgRelationNode, String key, long value,
            Set<Entry<String, Long>> establishedRelations,
            Map<String, Long> oldRelations,
            EntityRelationDefinitionType def,
            ArrayList<Long> oldRelationIds,
            boolean isNew) {
        Document doc = inboundReq.getOwnerDocument();

        Element relationNode = doc.createElementNS(WS_XML_NS, key);
        doc.getDocumentElement().appendChild(relationNode);
        Element id = doc.createElementNS(WS_XML_NS, "id");
        relationNode.appendChild(id);
        id.setTextContent(String.valueOf(value));
        if (orgRelationNode != null) {
            orgRelationNode.getParentNode().removeChild(orgRelationNode);
        }
        if (def.isSetInverseSide()) {
            if (isNew) {
                // SimpleEntry compares key and value, so the same relation and target recorded
                // twice collapse into one entry.
                establishedRelations.add(new SimpleEntry<String, Long>(def.getName(), value));
            } else {
                if ((!oldRelationIds.contains(value))
                        || def.getInverseSide().isSetCondition()) {
                    establishedRelations.add(new SimpleEntry<String, Long>(def.getName(), value));
                    // Example: stored target 5, request target 9 on a single-valued relation
                    // records (name, 9) and name → 5. Resending target 5 without a condition
                    // records nothing.
                    if (def.getOwningSide().getMaxOccurs() == 1
                            && oldRelationIds.size() == 1) {
                        oldRelations.put(def.getName(),
                                oldRelationIds.get(0));
                    }
                }
            }
        }
    }

    /**
     * Appends <tag><id>owningEntityId</id></tag> to the end of the document element, with the tag
     * taken from the inverse path.
     */
    protected void addBiDirectionRelation(Node inboundReq, String path,
            long owningEntityId) {
        Document doc = inboundReq.getOwnerDocument();
        Element relationNode =
                doc.createElementNS(WS_XML_NS,
                        DomUtil.getTagNameFromPath(path));
        doc.getDocumentElement().appendChild(relationNode);
        Element id = doc.createElementNS(WS_XML_NS, "id");
        relationNode.appendChild(id);
        id.setTextContent(String.valueOf(owningEntityId));
    }

    /**
     * For each recorded pair, the condition is whether an inverse side exists and, when one is
     * defined, whether its XQuery holds on the source entity. New sources write the back-reference
     * when the condition holds and the id is at least 1. For existing sources the target is
     * checked: an existing back-reference is removed when the condition fails, and a missing one
     * is added when it holds. An old target that still points back is then released.
     */
    protected void setupInverseRelations(long entityId, Node sourceEntity,
            Set<Entry<String, Long>> establishedRelations,
            Map<String, Long> oldRelations, String userId,
            EntityService service, boolean isNew)
            throws EntityManagerException {
        for (Entry<String, Long> entry : establishedRelations) {
            EntityRelationDefinitionType def =
                    modelFactory.getRelationByName(entry.getKey());
            long id = entry.getValue().longValue();
            Long oldId = oldRelations.get(entry.getKey());
            boolean condition = def.isSetInverseSide();
            // An evaluation failure is logged and rejects the whole operation with
            // INVALID_DATA_ERROR.
            if (condition && def.getInverseSide().isSetCondition()) {
                try {
                    condition =
                            xqueryHelper.evaluateBoolean(def.getInverseSide()
                                    .getCondition(), sourceEntity, null);
                } catch (XMLRuleException e) {
                    LOG.error(e);
                    throw new EntityManagerException(
                            EntityManagerErrorCode.INVALID_DATA_ERROR
                                    .getErrCode(),
                            "",
                            "Fail to evaluate condition of relation "
                                    + def.getName());
                }
            }

            if (isNew) {
                if (condition == true && id >= 1) {
                    setupOneInverseRelation(entityId, id, def, userId, service);
                }
                continue;
            }

            if (id > 0) {
                boolean foundRelation =
                        isRelationExisted(id, entityId, def.getTarget(), def
                                .getInverseSide().getPath());
                if (foundRelation) {
                    if (condition == false) {
                        removeOneRelation(id, entityId, def, userId);
                    }
                } else {
                    if (condition == true && id > 0) {
                        setupOneInverseRelation(entityId, id, def, userId,
                                service);
                    }
                    // Example: old 5, new 9, where 9 lacks the back-reference and 5 has it. 9 gets
                    // it, then 5 loses it unless both stored entities yield the same non-null
                    // lookup key.
                    if (oldId != null) {
                        if (oldId.longValue() != id && oldId > 0) {
                            if (isRelationExisted(oldId, entityId, def
                                    .getTarget(), def.getInverseSide()
                                    .getPath())) {
                                String oldLookupKey =
                                        getLookupKey(oldId, service,
                                                def.getTarget());
                                String newLookupKey =
                                        getLookupKey(id, service,
                                                def.getTarget());
                                if (oldLookupKey == null
                                        || newLookupKey == null
                                        || !oldLookupKey
                                                .equals(newLookupKey)) {
                                    // keep the old relation when both ids
                                    // share the same lookup key
                                    removeOneRelation(oldId, entityId, def,
                                            userId);
                                }
                            }
                        }
                    }
                }
            } else {
                // A recorded id of zero or less only removes the old target's back-reference, when
                // that target still has it.
                if (oldId != null) {
                    if (oldId.longValue() != id && oldId > 0) {
                        if (isRelationExisted(oldId, entityId,
                                def.getTarget(), def.getInverseSide()
                                        .getPath())) {
                            removeOneRelation(oldId, entityId, def, userId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the stored entity through the per-instance cache and computes its key with the given
     * service. Returns null when nothing comes back.
     */
    private String getLookupKey(long entityId, EntityService service,
            String type) throws EntityManagerException {
        Node entityInDB = retrieveExistingEntity(entityId, type);
        if (entityInDB == null) {
            return null;
        }
        return service.getLookupKey(entityInDB);
    }

    /**
     * Builds an UpdateEntityRequest whose nesting follows the inverse path, with the source id at
     * the innermost level. Example: "./osm:a/osm:b" splits into ".", "osm:a" and "osm:b"; "." is
     * skipped and the rest become nested elements named by DomUtil from each token. The target is
     * updated with the inverse side's update view and the target's summary view.
     */
    protected void setupOneInverseRelation(long sourceId, long targetId,
            EntityRelationDefinitionType def, String userId,
            EntityService service) throws EntityManagerException {
        Document inboundReq =
                DomUtil.getDocumentBuilder(true).newDocument();
        Element newRoot =
                inboundReq.createElementNS(WS_XML_NS, "UpdateEntityRequest");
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
                    inboundReq.createElementNS(WS_XML_NS,
                            DomUtil.getLoalNameFromTagName(tagName));
            currentNode.appendChild(newNode);
            currentNode = newNode;
        }
        Element idNode = inboundReq.createElementNS(WS_XML_NS, "id");
        currentNode.appendChild(idNode);
        idNode.setTextContent(String.valueOf(sourceId));
        CommercialEntityDefinitionType definition =
                modelFactory.getEntityDefinition(def.getTarget());
        persistenceProvider.updateData(targetId, def.getTarget(),
                inboundReq.getDocumentElement(), def.getInverseSide()
                        .getUpdateView(), definition.getSummaryView(), userId);
    }

    /**
     * Loads the entity sourceId of the given type through the per-instance cache. Returns true
     * when any id under path plus "/id" equals targetId. Because of the cache, back-references
     * written by this instance after the first read are not seen.
     */
    protected boolean isRelationExisted(long sourceId, long targetId,
            String type, String path) throws EntityManagerException {
        Node entityInDB = retrieveExistingEntity(sourceId, type);
        if (entityInDB == null) {
            return false;
        }

        String xpath =
                new StringBuilder().append(path.replace("osm:", ""))
                        .append("/").append("id").toString();
        List<Node> children =
                DomUtil.getNodeList(entityInDB, DomUtil.convert2NamespaceUnaware(xpath));
        for (Node child : children) {
            if (Long.parseLong(child.getTextContent()) == targetId) {
                return true;
            }
        }
        return false;
    }

    protected Long resolveEntityId(Node node, String type)
            throws EntityManagerException {
        EntityService service =
                EntityServiceFactory.getEntityService(
                        EntityType.fromString(type), this, modelFactory);
        // Without a lookup key the service resolves the id directly.
        String lookupKey = service.getLookupKey(node);
        if (lookupKey == null) {
            return service.resolveEntityId(node, type);
        }

        Long id = null;
        try {
            MultiKey<String> composeKey =
                    new MultiKey<String>(type, lookupKey);
            Collection<Node> cached =
                    transactionLookupCache
                            .getCollection(composeKey);
            // Takes the id of the last node cached under the key. getCollection returns null for
            // an absent key, and the resulting exception is swallowed as no record.
            for (Node next : cached) {
                id = EntityUtil.getId(next);
            }
        } catch (Exception e) {
            // no record
        }

        if (id != null) {
            return id;
        }

        // Falls back to the service when the cache has no entry or its node yields no id.
        return service.resolveEntityId(node, type);
    }

    /**
     * Returns the entity node for the given entity id, reusing an entity
     * already retrieved by this manager.
     * 
     * @param id
     *            entity id
     * @param type - entity type
     * @return entity node as xml
     * @throws EntityManagerException
     */
    public Node retrieveExistingEntity(long id, String type)
            throws EntityManagerException {
        if (retrievedEntities.containsKey(Long.valueOf(id))) {
            return retrievedEntities.get(Long.valueOf(id));
        }
        GetEntityRequestType request =
                GetEntityRequestType.Factory.newInstance();
        request.setId(id);
        request.setType(type);
        GetEntityResponseType response = getEntity(request);
        Node entityInDB =
                DomUtil.getNewDocumentNode(response).getDocumentElement();
        retrievedEntities.put(EntityUtil.getId(entityInDB), entityInDB);
        return entityInDB;
    }

    public void removeOneRelation(long targetId, long sourceId,
            EntityRelationDefinitionType def, String userId)
            throws EntityManagerException {

        // The target's stored node, from the cache, lets setDeletedRelationNode build the removal
        // from what the target currently holds.
        Node targetEntity = retrieveExistingEntity(targetId, def.getTarget());
        UpdateEntityRequestType request =
                UpdateEntityRequestType.Factory.newInstance();
        request.setId(targetId);
        request.setType(def.getTarget());
        Node deleteReq =
                DomUtil.getNewDocumentNode(request).getDocumentElement();

        // Marks the source id at the inverse path for deletion in the request, which is then sent
        // with the inverse side's update view.
        EntityUtil.setDeletedRelationNode(targetEntity, deleteReq,
                sourceId, def.getInverseSide().getPath());
        CommercialEntityDefinitionType entityDef =
                modelFactory.getEntityDefinition(def.getTarget());
        String view = def.getInverseSide().getUpdateView();
        String responseView = entityDef.getSummaryView();
        persistenceProvider.deleteData(targetId, def.getTarget(), deleteReq,
                view, responseView, userId);
    }

    /**
     * Counts the node and all its ancestors with XPath; the Double result is truncated to int.
     */
    private int getNodeLevel(Node node) throws EntityManagerException {
        String xpath = "count(ancestor-or-self::node())";
        return ((Double) DomUtil.evaluateXpathExpression(node, xpath))
                .intValue();
    }

    /**
     * Groups an extended element with its type attribute value and the namespace used to retype
     * it.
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
            return this.cdtNode;
        }

        String getType() {
            return this.type;
        }

        String getNamespace() {
            return this.namespace;
        }
    }

    /**
     * True when the definition has a property named exactly "Recognition". A null definition makes
     * Validate throw NullPointerException.
     */
    private boolean hasParameterRecognition(
            CommercialEntityDefinitionType entityDefinition) {
        Validate.notNull(entityDefinition, "Entity Definition is null");
        for (EntityPropertyType propType : entityDefinition.getPropertyArray()) {

            if (propType.getName().equals("Recognition")) {
                return true;
            }
        }
        return false;

    }

    private EntityParameterRecognitionContext createParameterRecognitionContext(
            CommercialEntityDefinitionType entityDefinition) {
        Validate.notNull(entityDefinition, "Entity Definition is null");

        EntityPropertyType recognitionProperty = null;
        // Takes the first property named "Recognition"; with none, the context gets null.
        for (EntityPropertyType propType : entityDefinition.getPropertyArray()) {
            if (propType.getName().equals("Recognition")) {
                recognitionProperty = propType;
                break;
            }
        }

        return new EntityParameterRecognitionContext(entityDefinition,
                recognitionProperty);
    }

    /**
     * Runs only for definitions with a Recognition property and a non-null recognition value. The
     * evaluator runs in request mode and its nodes replace the offer's offerInstanceParameters. A
     * value with no parameter binding is rejected. An empty result is logged as an error and
     * leaves the request unchanged.
     */
    private void transformAssetParametersInRequest(String type, Node inboundReq)
            throws EntityManagerException {

        CommercialEntityDefinitionType definition =
                modelFactory.getEntityDefinition(type);

        if (hasParameterRecognition(definition)) {
            String recognitionValue =
                    getRecognitionPropertyValue(definition, inboundReq);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Evaluation result of the recongition property: "
                        + recognitionValue);
            }
            if (recognitionValue != null) {

                EntityParameterEvaluator parameterEvaluator =
                        new EntityParameterEvaluator(modelFactory, type,
                                recognitionValue, false);
                if (parameterEvaluator.hasEntityParameterBinding() == false) {
                    String msg =
                            String.format("Invalid product [%s] when transforming entity parameters.",
                                    recognitionValue);
                    throw new EntityManagerException(
                            EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                            "", msg);
                }
                try {
                    List<Node> transformedNodes =
                            parameterEvaluator
                                    .evaluate(
                                            "offerInstanceParameters",
                                            WS_XML_NS,
                                            recognitionValue, inboundReq);

                    if (!CollectionUtils.isEmpty(transformedNodes)) {
                        resolveEntityParameterInRequest(inboundReq,
                                transformedNodes);
                    } else {
                        LOG.error("Failed to convert the entity instance parameters "
                                + "from name/value pair to strongly type.");
                    }
                } catch (XMLRuleException e) {
                    // Evaluation failures become INVALID_DATA_ERROR with the rule's message.
                    throw new EntityManagerException(
                            EntityManagerErrorCode.INVALID_DATA_ERROR
                                    .getErrCode(), "",
                            e.getLocalizedMessage());
                }
            }
        }

    }

    /**
     * The response-mode counterpart: a missing binding or an empty result returns silently with
     * the node unchanged instead of failing.
     */
    private void transformAssetParametersInResponse(String type, Node response)
            throws EntityManagerException {
        CommercialEntityDefinitionType definition =
                modelFactory.getEntityDefinition(type);

        if (hasParameterRecognition(definition)) {
            String recognitionValue =
                    getRecognitionPropertyValue(definition, response);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Evaluation result of the recongition property for response: "
                        + recognitionValue);
            }
            if (recognitionValue != null) {

                EntityParameterEvaluator parameterEvaluator =
                        new EntityParameterEvaluator(modelFactory, type,
                                recognitionValue, true);
                if (parameterEvaluator.hasEntityParameterBinding() == false) {

                    return;
                }
                try {
                    List<Node> transformedNodes =
                            parameterEvaluator
                                    .evaluate(
                                            "offerInstanceParameters",
                                            WS_XML_NS,
                                            recognitionValue, response);

                    if (!CollectionUtils.isEmpty(transformedNodes)) {
                        resolveEntityParameterInResponse(response,
                                transformedNodes);
                    }
                } catch (XMLRuleException e) {
                    throw new EntityManagerException(
                            EntityManagerErrorCode.INVALID_DATA_ERROR
                                    .getErrCode(), "",
                            e.getLocalizedMessage());
                }
            }
        }

    }

    /**
     * Replaces entity parameter nodes with resolved entity parameters.
     * 
     * @param inboundReq
     *            request node to be updated
     * @param resolvedParameters
     *            transformed parameters nodes
     * @throws EntityManagerException
     *             if unable to resolve entity parameters
     */
    protected void resolveEntityParameterInRequest(Node inboundReq,
            List<Node> resolvedParameters) throws EntityManagerException {
        // Removes every offerInstanceParameters element under an offer, remembering the parent,
        // prefix and namespace of the last one. The resolved nodes are imported and appended to
        // that parent. With several matches, the nodes go only under the last parent; with none,
        // nothing is added.
        try {
            List<Node> parameterNodes =
                    DomUtil.getNodeList(inboundReq,
                            "./osm:offer/osm:offerInstanceParameters");
            Node parentNode = null;
            String nodePrefix = null;
            String nodeNamespaceURI = null;
            for (Node parameterNode : parameterNodes) {
                parentNode = parameterNode.getParentNode();

                nodePrefix = parameterNode.getPrefix();
                nodeNamespaceURI = parameterNode.getNamespaceURI();

                parentNode.removeChild(parameterNode);

            }

            if (parentNode != null) {
                Document doc = inboundReq.getOwnerDocument();
                for (Node resolvedNode : resolvedParameters) {

                    Node importedNode = doc.importNode(resolvedNode, true);

                    // Imported nodes in the same namespace as the removed element take its prefix,
                    // so the output keeps the request's prefix.
                    if (nodeNamespaceURI != null
                            && nodeNamespaceURI.equals(importedNode
                                    .getNamespaceURI())) {
                        importedNode.setPrefix(nodePrefix);
                    }
                    parentNode.appendChild(importedNode);
                }
            }

        } catch (EntityManagerException e) {
            throw new EntityManagerException(e.getErrorCode(),
                    "Error resolving entity parameters for entity", e);
        }
    }

    /**
     * Unlike the request version, this keeps the offerInstanceParameters element and replaces only
     * its children, matched by local name in any namespace. The children of each resolved node are
     * imported into the last parent found.
     */
    protected void resolveEntityParameterInResponse(Node responseNode,
            List<Node> resolvedParameters) throws EntityManagerException {
        try {
            List<Node> parameterNodes =
                    DomUtil.getNodeList(responseNode,
                            "./*[local-name()='offer']/"
                                    + "*[local-name()='offerInstanceParameters']/*");
            Node parentNode = null;
            for (Node parameterNode : parameterNodes) {
                parentNode = parameterNode.getParentNode();
                parentNode.removeChild(parameterNode);
            }
            if (parentNode != null) {
                Document doc = responseNode.getOwnerDocument();
                for (Node resolvedNode : resolvedParameters) {

                    NodeList paramNodes = resolvedNode.getChildNodes();
                    for (int i = 0; i < paramNodes.getLength(); i++) {
                        Node importedNode = doc.importNode(paramNodes.item(i),
                                true);
                        parentNode.appendChild(importedNode);
                    }
                }
            }
        } catch (EntityManagerException e) {
            throw new EntityManagerException(e.getErrorCode(),
                    "Error resolving entity parameters for entity", e);
        }
    }
    
    /**
     * Deletes through the provider with the type's creation view and summary view. createEntity
     * calls it when the service chooses DELETE for a known id.
     */
    public void deleteEntity(String type, long id, Node inboundReq) throws EntityManagerException {

        CommercialEntityDefinitionType entityDef =
                modelFactory.getEntityDefinition(type);
        String view = entityDef.getCreationView();
        String responseView = entityDef.getSummaryView();
        persistenceProvider.delete(id, type, inboundReq, view, responseView, userId);
    }

    /**
     * @param id of an entity
     * @return operation determined for the entity during creation
     */
    public String getEntityOperationFromId(Long id) {
        // Null for any id that was not present in a create request handled by this instance.
        return entityOperationMap.get(id);
    }
}
