/*
 * Provides a default entity service that stores an entity type string, an entity manager, a model
 * factory and a version provider given at construction. Most hooks (validation, pre and post
 * actions, lookup key, relation lists) do nothing or return empty results so subclasses can
 * override only what they need. The main logic is resolveEntity. It builds a FindEntity query from
 * the entity definition's lookup rule and runs it through the manager. It then narrows the results
 * to one node, either by count or by the definition's entity selector XQueries. resolveEntityId
 * wraps that lookup to return only the id. postResponseAction splices an expanded related-entity
 * response into the matching relationship element of a response DOM.
 */
package oracle.communications.ordermanagement.entity.impl;

import com.metasolv.provisioning.ws.xmlbean.FindEntityItemResponseType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType.OrderBy;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType.OrderBy.EntityField;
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
import org.w3c.dom.NodeList;

/**
 * 
 * This abstract is the base implementation with default behavior of
 * {@link EntityService} interface.
 * 
 */
public abstract class EntityServiceImpl implements EntityService
{
    private static final Log LOG =
        LogFactory.getLog(EntityServiceImpl.class);
    /**
     * Static, so one helper is shared by every instance and subclass; it evaluates both the lookup
     * key value rules and the entity selector expressions in resolveEntity.
     */
    protected static XQueryExpressionRuleHelper xqueryHelper =
        new XQueryExpressionRuleHelper();
    /**
     * Kept as a raw string and only parsed in getEntityType, so an unknown type string shows up as
     * InvalidEntityTypeException there, not at construction.
     */
    protected String entityType;
    /**
     * Set by the constructors; when the three-argument constructor is used it is a new
     * BaseEntityVersionProviderImpl.
     */
    protected EntityVersionProvider versionProvider;
    protected EntityManager manager;
    protected CommercialEntityModelFactory modelFactory;

    /**
     * Constructor with entity type, entity manager and default entity
     * version provider {@link BaseEntityVersionProviderImpl}
     * 
     * @param entityType
     *            the entity type string
     * @param manager
     *            the entity manager
     * @param modelFactory
     *            CommercialEntityModelFactory object
     */
    public EntityServiceImpl(String entityType,
                             EntityManager manager,
                             CommercialEntityModelFactory modelFactory)
    {
        // Each instance built this way gets its own default version provider.
        this(entityType, manager, modelFactory,
             new BaseEntityVersionProviderImpl());
    }

    /**
     * Constructor with entity type, entity manager and entity version provider
     * 
     * @param entityType
     *            the entity type string
     * @param manager
     *            the entity manager
     * @param modelFactory
     *            CommercialEntityModelFactory object
     * @param versionProvider
     *            the EntityVersionProvider object
     */
    public EntityServiceImpl(String entityType,
                             EntityManager manager,
                             CommercialEntityModelFactory modelFactory,
                             EntityVersionProvider versionProvider)
    {
        // No argument is checked, so a null manager or model factory fails only when resolveEntity
        // dereferences it.
        this.entityType = entityType;
        this.manager = manager;
        this.modelFactory = modelFactory;
        this.versionProvider = versionProvider;
    }

    public EntityManager getManager()
    {
        return manager;
    }

    public EntityType getEntityType() throws InvalidEntityTypeException
    {
        // The string is converted again on every call rather than cached.
        return EntityType.fromString(entityType);
    }

    /**
     * Entity service does nothing with the validation of the inbound request.
     */
    public void validate(Node request, String operationName)
        throws EntityManagerException
    {
        // consumer will provide implementation as needed
    }

    /**
     * Delegates to {@link #validate(Node, String)}.
     */
    public void validate(Node request,
                         Node entityInDB,
                         String operationName)
        throws EntityManagerException
    {
        // The stored entity is ignored by default, so a subclass that overrides only the
        // two-argument validate also covers updates against an existing entity.
        validate(request, operationName);
    }

    /**
     * 
     * The default implementation of determineOperation method is to return the
     * string for the operation.
     */
    public String determineOperation(Node inputDom, EntityOperation operation)
        throws EntityManagerException
    {
        // The input document is not consulted; the operation name is just the enum's string form.
        return operation.toString();
    }

    /**
     * Entity service does nothing with the action before the inbound request
     * handled.
     */
    public void preAction(Node inboundReq,
                          Node entityInDB,
                          String operationName)
        throws EntityManagerException
    {
        // consumer will provide implementation as needed
    }

    /**
     * Entity service does nothing with the action after the inbound request
     * handled.
     */
    public void postAction(Node inboundReq,
                           long entityId,
                           String operationName)
        throws EntityManagerException
    {
        // consumer will provide implementation as needed
    }

    /**
     * {@inheritDoc}
     */
    public Node resolveEntity(Node root, String entityType)
        throws EntityManagerException
    {
        // The definition is looked up by the argument, not by the entityType field, so a service
        // can resolve entities of other types.
        CommercialEntityDefinitionType def =
            modelFactory.getEntityDefinition(entityType);
        FindEntityRequestType request =
            FindEntityRequestType.Factory.newInstance();
        request.setType(entityType);
        // Only the definition's summary view is requested, so returned items carry summary data.
        request.addNewViewBy().addView(def.getSummaryView());
        SelectBy selectBy = request.addNewSelectBy();
        // Without a lookup rule no criteria can be built, and the method returns null, the same
        // result as a lookup that finds nothing.
        if (!def.isSetEntityLookupRule()) 
        {
            return null;
        }
        EntityLookupRuleType lookupRule = def.getEntityLookupRule();
        // Each key adds one criterion: a query field condition or an external id filter; a key
        // with neither is skipped.
        for (Key key : lookupRule.getKeyArray())
        {
            if (key.getQueryField() != null)
            {
                QueryField field = selectBy.addNewQueryField();
                field.setName(key.getQueryField());
                // One value gives an equality test, and several give an in-list; for example
                // values A and B give an in-list of both. With no values, the value rule is tried.
                if (key.sizeOfValueArray() == 1)
                {
                    field.setEqualTo(key.getValueArray(0));
                }
                else if (key.sizeOfValueArray() > 1)
                {
                    InList valueList = field.addNewInList();
                    for (String value : key.getValueArray())
                    {
                        valueList.addValue(value);
                    }
                }
                else if (key.isSetValueRule())
                {
                    // The value rule is an XQuery evaluated against the inbound root. A key with
                    // no values and no rule still adds the named field, but with no condition.
                    try
                    {
                        String value =
                            xqueryHelper.evaluateString(key.getValueRule(),
                                                        root, null);
                        field.setEqualTo(value);
                    }
                    catch (XMLRuleException e)
                    {
                        // The XQuery error is only logged; the thrown exception names the field
                        // but does not carry the cause.
                        LOG.error(e);
                        throw new EntityManagerException(
                            EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                            "",
                            "Unable to resolve lookup key for field " +
                                key.getQueryField() +
                                " using specified value rule xquery");
                    }
                }
            }
            else if (key.getExternalId() != null)
            {
                // The external id comes from the inbound document; if it is absent, an error is
                // raised instead of returning null.
                String externalId =
                    EntityUtil.getExternalId(root, true);
                if (externalId == null)
                {
                    throw new EntityManagerException(
                        EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                        "",
                        "Failed to resolve for entity from external Id: missing ExternalId field.");
                }
                selectBy.setExternalId(externalId);
                // Restricts external-id matches to a single version, not the full version history.
                selectBy.setReturnAllVersions(false);
            }
        }
        // Results come back oldest first by CreatedDate, and the selectors below see the items in
        // that order.
        OrderBy orderBy = request.addNewOrderBy();
        EntityField entityField = orderBy.addNewEntityField();
        entityField.setField("CreatedDate");
        entityField.setSortBy(EntityField.SortBy.ASCENDING);

        FindEntityResponseType response = manager.findEntity(request);
        // An empty result set means no match, and null is returned.
        if (response.sizeOfItemArray() == 0)
        {
            return null;
        }
        else
        {
            // With no selectors, exactly one item is required; two or more raise an error that
            // includes the request XML for diagnosis.
            if (def.getEntityLookupRule().sizeOfEntitySelectorArray() == 0)
            {
                if (response.sizeOfItemArray() == 1)
                {
                    // The single item is copied into its own new document node.
                    return DomUtil.getNewDocumentNode(response.getItemArray(0));
                }
                else
                {
                    throw new EntityManagerException(
                        EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                        "",
                        "Failed to find one matched entity with this FindEntity request: " +
                            request.xmlText());
                }
            }
            else
            {
                Document responseDoc;
                try
                {
                    // The whole response is turned into one DOM so selector expressions can look
                    // across all returned items.
                    responseDoc = DomUtil.getNewDocumentNode(response);
                }
                catch (Exception e)
                {
                    LOG.error(e);
                    throw new EntityManagerException(
                        EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                        "",
                        "Failed to parse response: " + response);
                }
                // Selectors are tried in definition order. The first one that yields exactly one
                // node wins. One that yields zero falls through to the next, and one that yields
                // several aborts at once, even if a later selector would match one. For example,
                // if selector A finds 0 and B finds 1, B's node is returned.
                for (EntitySelector selector : def.getEntityLookupRule().getEntitySelectorArray())
                {
                    List<Node> foundNodes;
                    try
                    {
                        foundNodes =
                                xqueryHelper.evaluateListAsNodes(selector.getElementSetExpression(), responseDoc.getDocumentElement(), null);
                    }
                    catch (XMLRuleException e)
                    {
                        LOG.error(e);
                        throw new EntityManagerException(
                            EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                            "",
                            "Failed to run selector xquery ");
                    }

                    if (foundNodes.size() == 1)
                    {
                        // Unlike the no-selector case, the returned node stays inside the shared
                        // response document.
                        return foundNodes.get(0);
                    }
                    else if (foundNodes.size() > 1)
                    {
                        throw new EntityManagerException(
                            EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                            "",
                            "Entity selector returns multiple matched entities when evaluate on results from this FindEntity request: " +
                                request.xmlText());
                    }
                }
            }
        }
        //When code reaches here, no matched entity is found according to selectors.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Long resolveEntityId(Node root, String entityType)
        throws EntityManagerException
    {
        // A null from resolveEntity, whether there is no lookup rule or no match, passes straight
        // through as a null id.
        Node entity = resolveEntity(root, entityType);
        if (entity == null)
        {
            return null;
        }
        else
        {
            return EntityUtil.getId(entity);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getLookupKey(Node entity) throws EntityManagerException
    {
        // By default the service defines no lookup key.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, String> getPseudoBidirectionalRelations()
    {
        // A new mutable map is returned each call, so callers can add to it without affecting
        // later calls.
        return new HashMap<String, String>();
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getRelationsToIgnore()
    {
        // A new empty list is returned each time, meaning no relations are ignored by default.
        return new ArrayList<String>();
    }


    /** {@inheritDoc} */
    public void postResponseAction(Node responseDOM,
                                   Node relEntityResponseDOM,
                                   String relationshipName,
                                   String nsTargetEntity)
        throws EntityManagerException
    {
        // Nodes copied in from the related response must first be imported into this document
        // before they can be appended.
        Document doc = responseDOM.getOwnerDocument();
        Node nodeToReplace = null;
        try
        {
            // The relationship name becomes a namespace-unaware XPath relative to responseDOM; any
            // lookup failure is rethrown as a model data types error.
            nodeToReplace = DomUtil.getSingleNode(responseDOM,
                "." + DomUtil.getNamespaceUnawareXpath(relationshipName));
        }
        catch (Exception e)
        {
            throw new EntityManagerException(
                EntityManagerErrorCode.MODEL_DATATYPES_ERROR.getErrCode(),
                e.getMessage());
        }
        // If the response has no element for this relationship, it is left unchanged.
        if (nodeToReplace == null)
            return;
        //Replace the content of the response node with the expanded node.
        //Remove all children
        NodeList childNodes = nodeToReplace.getChildNodes();
        // The loop runs backwards because the NodeList is live; removing from the front would
        // shift indexes and skip every other child.
        for (int i = childNodes.getLength() - 1; i >= 0; i--)
            nodeToReplace.removeChild(childNodes.item(i));
        //Add expanded node
        NodeList expandedAttributes = relEntityResponseDOM.getChildNodes();
        // Only element children are deep-imported; text, whitespace and comment nodes of the
        // related response are dropped.
        for (int i = 0; i < expandedAttributes.getLength(); i++)
        {
            Node child = expandedAttributes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                Node importedNode = doc.importNode(child, true);
                nodeToReplace.appendChild(importedNode);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public Map<String, List<String>> getRelationsToExpandRecursively()
    {
    	// An empty map means no relations are expanded recursively by default.
    	return new HashMap<String, List<String>>();
    }
    
    /**
     * {@inheritDoc}
     */
    public Map<Long, Node> associateExpandedEntityWithEntity(FindEntityItemResponseType[] items,
                                        List<Node> relEntityDetails,
                                        String relEntityType,
                                        String relationshipName,
                                        String reverseRelationField)
	throws EntityManagerException 
    {
    	// By default nothing is associated: the returned map is always empty, whatever the items
    	// and details passed in.
    	return new HashMap<Long, Node>();
    }
}
