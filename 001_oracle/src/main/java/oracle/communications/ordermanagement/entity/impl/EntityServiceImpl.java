/*
 * Provides default behaviour for the entity service hooks, and most of those defaults do nothing
 * or return empty results. The one real default is resolveEntity, which matches a request to an
 * existing entity id by using the lookup rule from the entity definition. It turns each rule key
 * into a FindEntity selection: fixed values, an XQuery value rule evaluated against the request,
 * or the external id carried in the request. It sorts by created date ascending and sends the
 * query through the entity manager. It then narrows the hits either by requiring exactly one
 * result or by running the rule's entity selectors over the response as a DOM. The three-argument
 * validate passes on to the two-argument form, so subclasses can override the validation hooks
 * separately.
 */
package oracle.communications.ordermanagement.entity.impl;

import com.metasolv.provisioning.ws.xmlbean.FindEntityItemResponseType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType.OrderBy;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType.OrderBy.EntityField;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType.OrderBy.EntityField.SortBy;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType.SelectBy;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType.SelectBy.QueryField;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType.SelectBy.QueryField.InList;
import com.metasolv.provisioning.ws.xmlbean.FindEntityResponseType;
import com.oracle.xmlns.communications.ordermanagement.model.CommercialEntityDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityLookupRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityLookupRuleType.EntitySelector;
import com.oracle.xmlns.communications.ordermanagement.model.EntityLookupRuleType.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.entity.EntityManager;
import oracle.communications.ordermanagement.entity.EntityOperation;
import oracle.communications.ordermanagement.entity.EntityService;
import oracle.communications.ordermanagement.entity.EntityType;
import oracle.communications.ordermanagement.entity.EntityUtil;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.InvalidEntityTypeException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
import oracle.communications.ordermanagement.entity.provider.EntityVersionProvider;
import oracle.communications.ordermanagement.entity.provider.impl.BaseEntityVersionProviderImpl;
import oracle.communications.ordermanagement.entity.util.DomUtil;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Abstract class for Entity Service implementations. This class provides common functionality used by all Entity Service implementations.
 */
public abstract class EntityServiceImpl implements EntityService {
    private static final Log LOG = LogFactory.getLog(EntityServiceImpl.class);
    /**
     * A single static helper is shared by every instance. resolveEntity uses it both for key value
     * rules and for entity selector expressions.
     */
    protected static XQueryExpressionRuleHelper xqueryHelper = new XQueryExpressionRuleHelper();

    protected String entityType;
    protected EntityVersionProvider versionProvider;
    protected EntityManager manager;
    protected CommercialEntityModelFactory modelFactory;

    /**
     * Field name placed in the find request's order-by clause, so that results come back sorted by
     * creation time.
     */
    private static final String FIXED_HEADER_CREATED_DATE = "CreatedDate";


    /**
     * Uses a new BaseEntityVersionProviderImpl as the default version provider.
     */
    public EntityServiceImpl(String entityType, EntityManager manager, CommercialEntityModelFactory factory) {
        this(entityType, manager, factory, new BaseEntityVersionProviderImpl());
    }

    /**
     * The arguments are stored as given, with no null checks.
     */
    public EntityServiceImpl(String entityType, EntityManager manager, CommercialEntityModelFactory factory,
            EntityVersionProvider versionProvider) {

        this.entityType = entityType;
        this.manager = manager;
        this.modelFactory = factory;
        this.versionProvider = versionProvider;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public EntityType getEntityType() throws InvalidEntityTypeException {
        // The stored string is parsed on every call, so an unrecognised type only shows up here as
        // an InvalidEntityTypeException.
        return EntityType.fromString(entityType);
    }

    /**
     * By default every entity is accepted. A subclass rejects an entity by overriding this method
     * and throwing.
     */
    @Override
    public void validate(Node entity, String extendedVersion) throws EntityManagerException {
    }

    @Override
    public void validate(Node entity, Node entityInDB, String extendedVersion) throws EntityManagerException {
        // The database copy is ignored, so a subclass that overrides only the two-argument
        // validate also covers the case where an entity already exists.
        this.validate(entity, extendedVersion);
    }

    @Override
    public void preAction(Node request, Node dbItem, String operation) throws EntityManagerException {
    }

    @Override
    public void postAction(Node request, long id, String operation) throws EntityManagerException {
    }

    @Override
    public String determineOperation(Node entityDOM, EntityOperation operation) throws EntityManagerException {
        // By default the requested operation is passed through unchanged as its string form.
        return operation.toString();
    }

    /**
     * Default implementation that resolves entity based on entity lookup rule
     * @param requestDOM the request to evaluate the lookup keys against
     * @param entityType the type of entity to resolve
     * @return the id of the matched entity, or null if none is found
     * @throws EntityManagerException if the lookup cannot be resolved to a single entity
     */
    @Override
    public Long resolveEntity(Node requestDOM, String entityType) throws EntityManagerException {
        // The definition supplies the summary view used in the query, along with the lookup rule
        // and the selectors applied below.
        CommercialEntityDefinitionType entityDef = modelFactory.getEntityDefinition(entityType);
        FindEntityRequestType findEntityRequest = FindEntityRequestType.Factory.newInstance();
        findEntityRequest.setType(entityType);
        findEntityRequest.addNewViewBy().addView(entityDef.getSummaryView());
        SelectBy selectBy = findEntityRequest.addNewSelectBy();
        // Without a lookup rule, no query is sent and null is returned, which means no existing
        // entity is matched.
        if (!entityDef.isSetEntityLookupRule()) {
            return null;
        }
        EntityLookupRuleType entityLookupRule = entityDef.getEntityLookupRule();
        for ( Key myKey : entityLookupRule.getKeyArray() ) {
            // find entity based on lookup keys
            if (myKey.getQueryField() != null) {
                QueryField queryField = selectBy.addNewQueryField();
                queryField.setName(myKey.getQueryField());
                // One value becomes an equality test, several values become an IN list, and no
                // values means the key's value rule is used instead.
                if (myKey.sizeOfValueArray() == 1) {
                    queryField.setEqualTo(myKey.getValueArray(0));
                } else if (myKey.sizeOfValueArray() > 1) {
                    InList valueList = queryField.addNewInList();
                    for (String value : myKey.getValueArray()) {
                        valueList.addValue(value);
                    }
                } else {
                    // When there is neither a value nor a value rule, the query field added above
                    // is left with only its name set.
                    if (!myKey.isSetValueRule()) {
                        continue;
                    }
                    try {
                        // The value rule is evaluated against the whole request DOM with no
                        // variable substitutions, and its string result becomes the equality
                        // value.
                        String myValue = xqueryHelper.evaluateString(myKey.getValueRule(), requestDOM, null);
                        queryField.setEqualTo(myValue);
                    } catch (XMLRuleException e) {
                        LOG.error(e);
                        throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                                "", "Unable to resolve lookup key for field "+myKey.getQueryField()+" using specified value rule xquery");
                    }
                }
            } else if (myKey.getExternalId() != null) {
                // Only the presence of the key's external id matters here. The value itself is
                // read from the request, and a request without one fails the whole resolution.
                String extId = EntityUtil.getExternalId(requestDOM, true);
                if(extId == null) {
                    throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                            "", "Failed to resolve for entity from external Id: missing ExternalId field.");
                }
                selectBy.setExternalId(extId);
            }
        }

        // order by created date so that the earliest one is found
        OrderBy orderBy = findEntityRequest.addNewOrderBy();
        // The entity field and its sort direction both have to be set for the ordering to apply.
        EntityField entityField = orderBy.addNewEntityField();
        entityField.setField(FIXED_HEADER_CREATED_DATE); 
        entityField.setSortBy(SortBy.ASCENDING);
        FindEntityResponseType findResponse = manager.findEntity(findEntityRequest);
        // If no stored entity matches the keys, the result is null rather than an error.
        if (findResponse.sizeOfItemArray() == 0) {
            return null;
        }

        // Without selectors the keys must identify exactly one entity. For example, two entities
        // that share the key values cause an INVALID_DATA_ERROR that includes the request text,
        // even though the results are sorted.
        if (entityDef.getEntityLookupRule().sizeOfEntitySelectorArray() == 0) {
            if (findResponse.sizeOfItemArray() == 1) {
                return findResponse.getItemArray(0).getId();
            } else {
                throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                        "", "Failed to find one matched entity with this FindEntity request: "+findEntityRequest.xmlText());
            }
        }

        Document responseDoc;
        try {
            // The response is converted to a DOM so that the selector XQuery expressions can run
            // over the returned items.
            responseDoc = DomUtil.getNewDocumentNode(findResponse);
        } catch (Exception e) {
            LOG.error(e);
            throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "",
                    "Failed to parse response: "+findResponse);
        }
        // Selectors are tried in order, and the first one that yields exactly one node wins. Zero
        // nodes moves on to the next selector, while more than one throws at once. For example, if
        // selector A matches 0 nodes and selector B matches 1, B's node id is returned.
        for ( EntitySelector entitySelector : entityDef.getEntityLookupRule().getEntitySelectorArray() ) {
            List<Node> entities = null;
            try {
                entities = xqueryHelper.evaluateListAsNodes(entitySelector.getElementSetExpression(),
                        responseDoc.getDocumentElement(), /*variableDomSubstitutions*/null);
            } catch (XMLRuleException e) {
                LOG.error(e);
                throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                        "", "Failed to run selector xquery ");
            }
            if (entities.size() == 1) {
                return EntityUtil.getId(entities.get(0));
            } else if (entities.size() > 1) {
                throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                        "", "Entity selector returns multiple matched entities when evaluate on results from this FindEntity request: "+findEntityRequest.xmlText());
            }
        }
        // Reached only when there are selectors and every one of them matched nothing.
        return null;
    }

    @Override
    public String getLookupKey(Node entityInDB) throws EntityManagerException {
        // By default no lookup key is derived from a stored entity.
        return null;
    }

    @Override
    public Map<String, String> getPseudoBidirectionalRelations() {
        // Each default collection method returns a new, empty and modifiable instance, so a caller
        // that adds to it does not affect other calls.
        return new HashMap<>();
    }

    @Override
    public List<String> getRelationsToIgnore() {
        return new ArrayList<>();
    }

    /**
     * No action is taken on the response by default.
     */
    @Override
    public void postResponseAction(Node responseDOM, Node relEntityDOM, String relEntityType, String rootEntityType) throws EntityManagerException {
    }

    @Override
    public Map<String, List<String>> getRelationsToExpandRecursively() {
        return new HashMap<String, List<String>>();
    }

    @Override
    public Map<Long, Node> associateExpandedEntityWithEntity(FindEntityItemResponseType[] findItems, List<Node> relEntityDOM, 
            String entityNameInRequest, String entityAssociatingWithName, String reverseRelFieldName) throws EntityManagerException {
        // Returns an empty map, so by default no expanded entity is associated with any entity.
        return new HashMap<>();
    }

}
