/*
 * Turns entity operations (create, revision, the three update variants, get, find and delete) into
 * order-management requests built from XMLBeans types, and turns the order responses back into
 * entity responses. Each entity type is resolved through the model factory to a definition that
 * supplies the domain id, order specification, default views, termination task and status,
 * query-field paths and relation paths. Outgoing entity data is copied under an element named
 * "_root" in a fresh order data document, with "Name" renamed to "entityName". Incoming order data
 * is read back from the same "_root" element, where entityName, entityState and entityVersion
 * become response headers and the rest is copied as content. Transport is left to subclasses
 * through the abstract createOrder, updateOrder, getOrder, findOrder and completeEntityOrder
 * methods, each of which receives the user id and the domain id taken from the definition.
 */
package oracle.communications.ordermanagement.entity.provider.impl;

import com.metasolv.provisioning.ws.xmlbean.AttachmentType;
import com.metasolv.provisioning.ws.xmlbean.CartridgeType;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderBySpecificationRequestType;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderBySpecificationResponseType;
import com.metasolv.provisioning.ws.xmlbean.CreateRemarkType;
import com.metasolv.provisioning.ws.xmlbean.DataChangeRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityItemResponseType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindEntityResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.FindEntityResponseType;
import com.metasolv.provisioning.ws.xmlbean.FindOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindOrderResponseType;
import com.metasolv.provisioning.ws.xmlbean.GetEntityRequestType;
import com.metasolv.provisioning.ws.xmlbean.GetEntityResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.GetEntityResponseType;
import com.metasolv.provisioning.ws.xmlbean.GetOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.GetOrderResponseType;
import com.metasolv.provisioning.ws.xmlbean.OrderDataDeltaType;
import com.metasolv.provisioning.ws.xmlbean.OrderDataType;
import com.metasolv.provisioning.ws.xmlbean.OrderSpecificationType;
import com.metasolv.provisioning.ws.xmlbean.UpdateEntitiesResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.UpdateEntityResponseType;
import com.metasolv.provisioning.ws.xmlbean.UpdateOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.UpdateOrderResponseType;
import com.oracle.xmlns.communications.ordermanagement.model.CommercialEntityDefinitionType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityOrderSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityRelationDefinitionType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.entity.EntityUtil;
import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.EntityModelException;
import oracle.communications.ordermanagement.entity.exception.InvalidEntityTypeException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;
import oracle.communications.ordermanagement.entity.model.impl.CommercialEntityModelFactoryImpl;
import oracle.communications.ordermanagement.entity.provider.EntityPersistenceException;
import oracle.communications.ordermanagement.entity.provider.EntityPersistenceProvider;
import oracle.communications.ordermanagement.entity.util.DomUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Subclasses provide only the calls that reach the order system. Building requests, mapping entity
 * fields to order fields and shaping responses all happen here, driven by the entity definitions
 * in the model factory.
 */
public abstract class AbstractEntityPersistenceProviderImpl implements EntityPersistenceProvider {

    private static final Log LOG = LogFactory.getLog(AbstractEntityPersistenceProviderImpl.class);

    /**
     * Shared by every lookup in this class: definitions, query-field maps and relations. It starts
     * as a factory made with a null argument and can be replaced by the factory constructor or by
     * setModelFactory.
     */
    private CommercialEntityModelFactory modelFactory = CommercialEntityModelFactoryImpl.newInstance(null);

    /**
     * False unless the boolean constructor sets it. When true, data copied into get and find
     * responses loses its index, type, xsi:type and xmlns:xsi attributes, and the whole response
     * then has its namespace prefixes stripped.
     */
    private boolean removeAttributes = false;

    /**
     * Marker value with two uses. find writes it as the equality value for a relation query that
     * EntityUtil.queryNotPresentedRelation flags, and response mapping drops any relation element
     * whose id child equals it.
     */
    private static final String NULL_RELATION_VALUE = "-1";

    /**
     * Keeps the field defaults: the default model factory, and removeAttributes set to false.
     */
    public AbstractEntityPersistenceProviderImpl() {
    }

    /**
     * Only the removal flag is set here; the model factory stays at its default.
     */
    public AbstractEntityPersistenceProviderImpl(boolean removeAttributes) {
        this.removeAttributes = removeAttributes;
    }

    /**
     * Replaces the factory; removeAttributes stays false.
     */
    public AbstractEntityPersistenceProviderImpl(CommercialEntityModelFactory modelFactory) {
        this.modelFactory = modelFactory;
    }

    @Override
    public long create(String entityType, Node request, String userId, boolean commit, AttachmentType attachment) throws EntityManagerException {
        // Fails with EntityModelException when the type has no definition. The definition's id
        // becomes the domain id passed to createOrder.
        CommercialEntityDefinitionType definition = getEntityDefinition(entityType);
        long domainId = definition.getId().longValue();
        // The external id is not copied into the order data. It travels as the order reference,
        // set below only when it is non-null.
        String externalId = EntityUtil.getExternalId(request, true);
        // Builds the cartridge, source and type of the order from the entity definition's
        // specification.
        OrderSpecificationType orderSpec = getOrderSpecification(entityType);
        CreateOrderBySpecificationRequestType orderRequest = CreateOrderBySpecificationRequestType.Factory.newInstance();
        orderRequest.setSpecification(orderSpec);
        // The commit flag becomes startOrder. This is how revision gets a created-and-started
        // order from this same method.
        orderRequest.setStartOrder(commit);

        if (attachment != null) {
            CreateRemarkType remark = CreateRemarkType.Factory.newInstance();
            // addNewAttachment creates the element at index 0 so that setAttachmentArray can
            // replace it with the caller's attachment. With an empty array, index 0 would be out
            // of range.
            remark.addNewAttachment();
            remark.setAttachmentArray(0, attachment);
            orderRequest.setRemark(remark);
        }

        OrderDataType outBoundData = OrderDataType.Factory.newInstance();
        Node domNode = outBoundData.getDomNode();
        Document doc = domNode.getOwnerDocument();
        // Every entity payload sent or read by this class lives under this wrapper element.
        // getRootDataNode looks for it by this exact local name when reading responses.
        Element root = doc.createElement("_root");

        domNode.appendChild(root);
        // Runs before the copy loop, so the children copied below are the ones left after this
        // call.
        EntityUtil.removeType(request);

        NodeList inboundData = request.getChildNodes();
        for (int i = 0; i < inboundData.getLength(); i++) {
            Node child = inboundData.item(i);
            // Only element children are copied. Whitespace text, comments and other node types
            // between elements are ignored.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localname = child.getLocalName();
                // Name is renamed to entityName, the header that responses read back as the entity
                // name. Its first child must hold the name text.
                if (localname.equals("Name")) {
                    Element nameElement = doc.createElement("entityName");
                    Text nameValue = doc.createTextNode(child.getFirstChild().getNodeValue());
                    nameElement.appendChild(nameValue);
                    root.appendChild(nameElement);
                } else if (localname.equals("ExternalId")) {
                    // skip ExternalId - store it as OrderReference
                } else {
                    // A deep import is required because the child belongs to the request's
                    // document. Appending a node owned by another document is rejected by DOM.
                    Node importedNode = doc.importNode(child, true);
                    root.appendChild(importedNode);
                }
            }
        }

        orderRequest.setData(outBoundData);
        if (externalId != null) {
            orderRequest.setReference(externalId);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("CreateOrderRequest: " + orderRequest);
        }
        // The subclass sends the request. The id in the returned order summary is parsed as a long
        // and becomes the new entity id, so a non-numeric id throws NumberFormatException.
        CreateOrderBySpecificationResponseType orderResponse = createOrder(orderRequest, userId, domainId);
        return Long.parseLong(orderResponse.getOrderSummary().getId());
    }

    @Override
    public UpdateEntityResponseType updateData(long id, String entityType, Node request, String view, String responseView, String userId)
            throws EntityManagerException {
        // Sends the copied data as updated nodes, without starting the order.
        return updateByType(UpdatePayloadType.UPDATED_NODE, id, entityType, request, view, responseView, userId);
    }

    @Override
    public UpdateEntityResponseType updateEntity(long id, String entityType, Node request, String view, String responseView, String userId)
            throws EntityManagerException {
        // Sends the copied data as the whole updated order and also sets startOrder.
        return updateByType(UpdatePayloadType.UPDATED_ENTITY, id, entityType, request, view, responseView, userId);
    }

    @Override
    public UpdateEntityResponseType deleteData(long id, String entityType, Node request, String view, String responseView, String userId)
            throws EntityManagerException {
        // Sends a data-change delete whose path is read from a Delete element in the request's
        // document. The copied data is built but not attached in this case.
        return updateByType(UpdatePayloadType.DELETED_NODE, id, entityType, request, view, responseView, userId);
    }

    /**
     * Shared by the three update variants; only the part of the request that carries the payload
     * differs by type. The entity id is used directly as the order id, and the reply is reduced to
     * id, name, state and version.
     */
    private UpdateEntityResponseType updateByType(UpdatePayloadType type, long id, String entityType, Node request, String view, String responseView, String userId)
            throws EntityManagerException {
        // Kept so that the delete case can search the whole owner document for the Delete element,
        // not just the children of request.
        Document reqDoc = request.getOwnerDocument();
        CommercialEntityDefinitionType definition = getEntityDefinition(entityType);
        long domainId = definition.getId().longValue();

        UpdateOrderRequestType updateRequest = UpdateOrderRequestType.Factory.newInstance();
        updateRequest.setOrderId(Long.toString(id));

        OrderDataType outBoundData = OrderDataType.Factory.newInstance();
        Node domNode = outBoundData.getDomNode();
        Document doc = domNode.getOwnerDocument();
        Element root = doc.createElement("_root");
        domNode.appendChild(root);

        NodeList inboundData = request.getChildNodes();
        for (int i = 0; i < inboundData.getLength(); i++) {
            Node child = inboundData.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localname = child.getLocalName();
                if (localname.equals("Name")) {
                    Element nameElement = doc.createElement("entityName");
                    Text nameValue = doc.createTextNode(child.getFirstChild().getNodeValue());
                    nameElement.appendChild(nameValue);
                    root.appendChild(nameElement);
                } else if (localname.equals("ExternalId") || localname.equals("Id")) {
                    // skip
                } else {
                    Node importedNode = doc.importNode(child, true);
                    root.appendChild(importedNode);
                }
            }
        }

        if (type.equals(UpdatePayloadType.UPDATED_NODE)) {
            updateRequest.setUpdatedNodes(outBoundData);
        } else if (type.equals(UpdatePayloadType.UPDATED_ENTITY)) {
            // Only the whole-entity update starts the order; the node update and the delete
            // variants leave startOrder unset.
            updateRequest.setStartOrder(true);
            updateRequest.setUpdatedOrder(outBoundData);
        } else if (type.equals(UpdatePayloadType.DELETED_NODE)) {

            // Takes the first element whose tag name is exactly "Delete" anywhere in the document.
            // That element must exist and carry a Path attribute, whose value becomes the delete
            // path.
            Node deleteNode = reqDoc.getElementsByTagName("Delete").item(0);
            DataChangeRequestType dataChange = updateRequest.addNewDataChange();
            OrderDataDeltaType.Delete delete = dataChange.addNewDelete();
            String deletePath = deleteNode.getAttributes().getNamedItem("Path").getNodeValue();
            delete.setPath(deletePath);
            updateRequest.setDataChange(dataChange);
        }

        // view and responseView are passed through unchanged. responseView shapes the data
        // returned by updateOrder, which the header lookups below read.
        updateRequest.setView(view);
        updateRequest.setResponseView(responseView);
        if (LOG.isDebugEnabled()) {
            LOG.debug("UpdateOrderRequest: " + updateRequest);
        }
        UpdateOrderResponseType orderResponse = updateOrder(updateRequest, userId, domainId);

        // The response element is created inside a new document, so the returned object sits under
        // an UpdateEntitiesResponse root with this one response in it.
        UpdateEntitiesResponseDocument responseDoc = UpdateEntitiesResponseDocument.Factory.newInstance();
        UpdateEntityResponseType response = responseDoc.addNewUpdateEntitiesResponse().addNewResponse();

        response.setId(Long.parseLong(orderResponse.getOrderId()));
        // Headers are read from the returned data's _root. A missing entityName gives an empty
        // name, a missing state gives null, and version is set only when present. For example, a
        // returned entityVersion of "4" sets version 4.
        response.setName(entityHeaderFromOrderData("entityName", orderResponse.getData(), ""));
        response.setState(entityHeaderFromOrderData("entityState", orderResponse.getData(), null));
        String version = entityHeaderFromOrderData("entityVersion", orderResponse.getData(), null);
        if (version != null) {
            response.setVersion(Integer.parseInt(version));
        }

        return response;
    }

    protected abstract UpdateOrderResponseType updateOrder(UpdateOrderRequestType request, String userId, long domainId) throws EntityPersistenceException;

    /**
     * Returns the text of the first direct element child of _root whose local name equals header.
     * If none matches, it returns value. For example, header "entityState" with a child holding
     * "Active" returns "Active". Throws EntityPersistenceException when the data has no _root.
     */
    private String entityHeaderFromOrderData(String header, OrderDataType data, String value) throws EntityPersistenceException {
        Node rootNode = getRootDataNode(data);

        NodeList inboundData = rootNode.getChildNodes();
        for (int i = 0; i < inboundData.getLength(); i++) {
            Node child = inboundData.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localname = child.getLocalName();
                if (localname.equals(header)) {
                    return child.getFirstChild().getNodeValue();
                }
            }
        }
        return value;
    }

    protected abstract CreateOrderBySpecificationResponseType createOrder(CreateOrderBySpecificationRequestType request, String userId, long domainId)
            throws EntityPersistenceException;

    @Override
    public GetEntityResponseType get(GetEntityRequestType request, String userId) throws EntityPersistenceException, EntityModelException,
            InvalidEntityTypeException {
        // The single-view request is reduced to id, view and type for the private get.
        String entityType = request.getType();
        long id = request.getId();
        if (request.isSetView()) {
            // An explicit view wins; otherwise the definition's detail view is used.
            return get(id, request.getView(), entityType, userId);
        } else {
            CommercialEntityDefinitionType def = getEntityDefinition(request.getType());
            return get(id, def.getDetailView(), entityType, userId);
        }
    }

    /**
     * Fetches one order by id with the given view and maps it to an entity response. The
     * definition is looked up again here only to get the domain id.
     */
    private GetEntityResponseType get(long id, String view, String type, String userId) throws EntityPersistenceException, EntityModelException,
            InvalidEntityTypeException {
        CommercialEntityDefinitionType definition = getEntityDefinition(type);
        long domainId = definition.getId().longValue();

        GetOrderRequestType orderRequest = GetOrderRequestType.Factory.newInstance();
        orderRequest.setOrderId(Long.toString(id));
        orderRequest.setView(view);

        GetOrderResponseType orderResponse = getOrder(orderRequest, userId, domainId);
        return getEntityResponseFromOrderResponse(orderResponse, type);
    }

    @Override
    public FindEntityResponseType find(FindEntityRequestType request, String userId) throws EntityPersistenceException, EntityModelException,
            InvalidEntityTypeException {
        // The definition supplies the domain id, the default summary view and the cartridge and
        // order type that restrict the search to this entity type.
        CommercialEntityDefinitionType def = getEntityDefinition(request.getType());
        long domainId = def.getId().longValue();
        // Maps entity field names to order data paths. Apart from query field names and sort field
        // names, it is read under the keys state, version, name and isLastEntityVersion. Any
        // feature whose key is absent is skipped.
        Map<String, String> queryFieldMap = modelFactory.getEntityQueryFieldMap(request.getType());

        FindOrderRequestType orderRequest = FindOrderRequestType.Factory.newInstance();
        FindOrderRequestType.ViewBy viewBy = orderRequest.addNewViewBy();
        // Requested views are copied in order. If viewBy is missing or holds no views, the single
        // summary view from the definition is used instead.
        if (request.isSetViewBy() && request.getViewBy().sizeOfViewArray() > 0) {
            for (String viewname : request.getViewBy().getViewArray()) {
                viewBy.addView(viewname);
            }
        } else {
            viewBy.addView(def.getSummaryView());
        }

        FindOrderRequestType.SelectBy selectBy = orderRequest.addNewSelectBy();
        // One cartridge object is built from the definition and attached to every field filter and
        // sort field created below, so all paths resolve in the same cartridge.
        CartridgeType cartridge = CartridgeType.Factory.newInstance();
        cartridge.setName(def.getSpecification().getCartridge());
        selectBy.setCartridge(cartridge);
        // The order type is always set, so results contain only orders of this entity's type, even
        // when no selectBy is given.
        selectBy.setOrderType(def.getSpecification().getType());

        if (request.isSetSelectBy()) {
            FindEntityRequestType.SelectBy requestSelectBy = request.getSelectBy();

            if (requestSelectBy.isSetId()) {
                selectBy.setOrderId(Long.toString(requestSelectBy.getId()));
            }

            if (requestSelectBy.isSetExternalId()) {
                selectBy.setReference(requestSelectBy.getExternalId());
            }

            // Query fields whose names are not keys in the map are silently dropped rather than
            // rejected.
            for (FindEntityRequestType.SelectBy.QueryField field : requestSelectBy.getQueryFieldArray()) {
                if (queryFieldMap.containsKey(field.getName())) {
                    FindOrderRequestType.SelectBy.Field orderField = selectBy.addNewField();
                    convertField(queryFieldMap, field, orderField, cartridge);

                }
            }

            // A state filter needs both a mapped path and at least one requested state. One state
            // becomes equalTo; several become an inList. For example, ["Active"] gives equalTo
            // "Active", while ["Active", "Draft"] gives an inList of two values.
            if (queryFieldMap.containsKey("state") && requestSelectBy.sizeOfStateArray() > 0) {

                String[] states = requestSelectBy.getStateArray();
                FindOrderRequestType.SelectBy.Field orderField = selectBy.addNewField();

                orderField.setPath(queryFieldMap.get("state"));
                orderField.setCartridge(cartridge);

                if (states.length == 1) {
                    orderField.setEqualTo(states[0]);
                } else {
                    FindOrderRequestType.SelectBy.Field.InList inList = orderField.addNewInList();
                    for (String value : states) {
                        inList.addValue(value);
                    }
                }
            }

            String pathToVersion = queryFieldMap.get("version");
            // Versions follow the same rule as states: one value becomes equalTo, several become
            // an inList. Each BigInteger is sent as its decimal string.
            if (pathToVersion != null && queryFieldMap.containsKey("version") && requestSelectBy.sizeOfVersionArray() > 0) {
                BigInteger[] versions = requestSelectBy.getVersionArray();
                FindOrderRequestType.SelectBy.Field orderField = selectBy.addNewField();

                orderField.setPath(pathToVersion);
                orderField.setCartridge(cartridge);

                if (versions.length == 1) {
                    orderField.setEqualTo(versions[0].toString());
                } else {
                    FindOrderRequestType.SelectBy.Field.InList inList = orderField.addNewInList();
                    for (BigInteger value : versions) {
                        inList.addValue(value.toString());
                    }
                }
            }

            // A name filter is always an exact match on the mapped name path.
            if (queryFieldMap.containsKey("name") && requestSelectBy.isSetName()) {
                FindOrderRequestType.SelectBy.Field orderField = selectBy.addNewField();

                orderField.setPath(queryFieldMap.get("name"));
                orderField.setCartridge(cartridge);
                orderField.setEqualTo(requestSelectBy.getName());
            }

            // The created date and the paging settings (offset, maximum count, whether to return
            // totals) are copied across under their order-side names.
            if (requestSelectBy.isSetCreatedDate()) {
                selectBy.setCreatedDate(requestSelectBy.getCreatedDate());
            }
            if (requestSelectBy.isSetOffsetEntity()) {
                selectBy.setOffsetOrder(requestSelectBy.getOffsetEntity());
            }
            if (requestSelectBy.isSetMaxEntities()) {
                selectBy.setMaxOrders(requestSelectBy.getMaxEntities());
            }
            if (requestSelectBy.isSetReturnTotalEntities()) {
                selectBy.setReturnTotalOrders(requestSelectBy.getReturnTotalEntities());
            }

            String pathToIsLastEntityVersion = queryFieldMap.get("isLastEntityVersion");
            // When the map has an isLastEntityVersion path, the filter equalTo "Yes" is added
            // unless returnAllVersions is set to true. So a search that does not ask returns only
            // the latest version of each entity.
            if (pathToIsLastEntityVersion != null && (!requestSelectBy.isSetReturnAllVersions() || !requestSelectBy.getReturnAllVersions())) {
                FindOrderRequestType.SelectBy.Field orderField = selectBy.addNewField();

                orderField.setPath(pathToIsLastEntityVersion);
                orderField.setCartridge(cartridge);
                orderField.setEqualTo("Yes");
            }
        }

        if (request.isSetOrderBy()) {
            FindOrderRequestType.OrderBy orderBy = orderRequest.addNewOrderBy();
            for (FindEntityRequestType.OrderBy.EntityField field : request.getOrderBy().getEntityFieldArray()) {
                FindOrderRequestType.OrderBy.OrderField orderField = orderBy.addNewOrderField();
                // The sort direction is carried over by matching its string form against the
                // order-side enum.
                orderField.setSortBy(FindOrderRequestType.OrderBy.OrderField.SortBy.Enum.forString(field.getSortBy().toString()));

                // Only CreatedDate, Id and ExternalId map to fixed order headers. Other field
                // names depend on the flex path lookup below.
                if (field.getField().equals("CreatedDate")) {
                    orderField.setHeader(FindOrderRequestType.OrderBy.OrderField.Header.CREATED_DATE);
                } else if (field.getField().equals("Id")) {
                    orderField.setHeader(FindOrderRequestType.OrderBy.OrderField.Header.ORDER_ID);
                } else if (field.getField().equals("ExternalId")) {
                    orderField.setHeader(FindOrderRequestType.OrderBy.OrderField.Header.REFERENCE);
                }

                // A non-blank mapped path adds a flex field on the same sort entry. A name that is
                // both a fixed header and a mapped key gets both settings, and a name that is
                // neither gives a sort entry with only a direction.
                String flexHeader = queryFieldMap.get(field.getField());
                if (!StringUtils.isBlank(flexHeader)) {
                    FindOrderRequestType.OrderBy.OrderField.Field flexField = FindOrderRequestType.OrderBy.OrderField.Field.Factory.newInstance();
                    flexField.setCartridge(cartridge);
                    flexField.setPath(flexHeader);

                    orderField.setField(flexField);
                }
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("FindOrderRequest: " + orderRequest);
        }
        // The subclass runs the search; each returned order becomes one result item.
        FindOrderResponseType orderResponse = findOrder(orderRequest, userId, domainId);

        return findEntityResponseFromOrderResponse(orderResponse, request.getType());
    }

    /**
     * Fills one order-side filter from an entity query field. The caller has already checked that
     * the field name is a key of the map, so the path is never looked up for an unmapped name.
     */
    private void convertField(Map<String, String> queryFieldMap, FindEntityRequestType.SelectBy.QueryField field, FindOrderRequestType.SelectBy.Field orderField,
            CartridgeType cartridge) {
        orderField.setPath(queryFieldMap.get(field.getName()));
        orderField.setCartridge(cartridge);

        // The kinds of filter are exclusive, in this order of precedence: equalTo, then inList,
        // then a from/to range. A field that sets both equalTo and inList keeps only equalTo.
        if (field.isSetEqualTo()) {
            // A query that EntityUtil.queryNotPresentedRelation flags is rewritten to equal "-1".
            // That is the same marker isNullRelation uses to recognize relations that point
            // nowhere.
            if (EntityUtil.queryNotPresentedRelation(field.getName(), field.getEqualTo())) {
                orderField.setEqualTo(NULL_RELATION_VALUE);
            } else {
                orderField.setEqualTo(field.getEqualTo());
            }
        } else if (field.isSetInList()) {
            String[] values = field.getInList().getValueArray();
            // A one-value list is sent as equalTo; longer lists, including an empty one, become an
            // inList.
            if (values.length == 1) {
                orderField.setEqualTo(values[0]);
            } else {
                FindOrderRequestType.SelectBy.Field.InList inList = orderField.addNewInList();
                for (String value : values) {
                    inList.addValue(value);
                }
            }
        } else {
            // from and to are optional independently, so a range can be open at either end; with
            // neither set, the filter has only a path and a cartridge.
            if (field.isSetFrom()) {
                orderField.setFrom(field.getFrom());
            }
            if (field.isSetTo()) {
                orderField.setTo(field.getTo());
            }
        }
    }

    /**
     * Fills a get response from one order: id, created date and reference from the order summary;
     * name, state and version from the header elements under _root; and every other element of
     * _root copied as the response content. The find-item overload below repeats these steps for
     * the item type, so a change to one should be made to both.
     */
    private void entityResponseFromOrderResponse(GetEntityResponseType response, String type, GetOrderResponseType orderResponse)
            throws EntityPersistenceException, InvalidEntityTypeException, EntityModelException {
        // Computed once per response, before the loop, so each child can be checked against it
        // without repeated factory lookups.
        List<String> relationNodePaths = getEntityRelationPaths(type);
        Node domNode = response.getDomNode();
        Document doc = domNode.getOwnerDocument();

        // The order id is parsed with Integer.parseInt, which throws NumberFormatException for
        // text outside int range.
        response.setId(Integer.parseInt(orderResponse.getOrderSummary().getId()));
        response.setCreatedDate(orderResponse.getOrderSummary().getCreatedDate());

        // The order reference holds the external id that create stored there, so it comes back as
        // the entity's external id.
        response.setExternalId(orderResponse.getOrderSummary().getReference());

        Node rootNode = getRootDataNode(orderResponse.getData());

        NodeList inboundData = rootNode.getChildNodes();
        for (int i = 0; i < inboundData.getLength(); i++) {
            Node child = inboundData.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localname = child.getLocalName();
                if (localname.equals("entityName")) {
                    response.setName(child.getFirstChild().getNodeValue());
                } else if (localname.equals("entityState")) {
                    response.setState(child.getFirstChild().getNodeValue());
                } else if (localname.equals("entityVersion")) {
                    response.setVersion(Integer.parseInt(child.getFirstChild().getNodeValue()));
                } else if (isRelationNode(localname, relationNodePaths) && isNullRelation(child)) {
                    // skip null relation in results
                } else {
                    // A deep copy into the response's document. It is cast to Element because only
                    // element children reach this branch.
                    Node importedNode = doc.importNode(child, true);
                    Element importedElement = (Element) importedNode;

                    // Attribute stripping works on the copy, never on the order response's own
                    // data.
                    if (removeAttributes) {
                        removeAttributes(importedElement);
                    }

                    domNode.appendChild(importedElement);
                }
            }
        }
        // Namespace stripping runs once over the whole response, after all children are appended,
        // so the headers set above are rewritten as well.
        if (removeAttributes) {
            removeNamespaces(response);
        }
    }

    /**
     * Looks only at direct element children and stops at the first one named "id". Returns true
     * only if that element's text is exactly "-1". For example, <owner><id>-1</id></owner> gives
     * true, <id>42</id> gives false, and no id child at all gives false.
     */
    private boolean isNullRelation(Node parent) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localname = child.getLocalName();
                if (localname.equals("id")) {
                    String value = child.getFirstChild().getNodeValue();
                    if (value.equals(NULL_RELATION_VALUE)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when localname equals the local name that DomUtil derives, through getTagNameFromPath
     * and then getLoalNameFromTagName, from any relation path. Only the element name is compared,
     * not the full path.
     */
    private boolean isRelationNode(String localname, List<String> relationNodePaths) {

        for (String path : relationNodePaths) {
            String tagName = DomUtil.getTagNameFromPath(path);
            if (localname.equals(DomUtil.getLoalNameFromTagName(tagName))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects the owning-side path of every relation the factory returns for this source type. An
     * empty map gives an empty list, in which case no node is treated as a relation.
     */
    private List<String> getEntityRelationPaths(String type) throws InvalidEntityTypeException, EntityModelException {

        Map<String, EntityRelationDefinitionType> entityRelations = modelFactory.getRelationsBySource(type);

        List<String> relationNodePaths = new ArrayList<String>();
        for (Map.Entry<String, EntityRelationDefinitionType> defEntry : entityRelations.entrySet()) {
            EntityRelationDefinitionType def = defEntry.getValue();
            relationNodePaths.add(def.getOwningSide().getPath());
        }

        return relationNodePaths;
    }

    private void entityResponseFromOrderResponse(FindEntityItemResponseType response, String type, GetOrderResponseType orderResponse)
            throws EntityPersistenceException, InvalidEntityTypeException, EntityModelException {
        // Runs for every item of a find result, so the relation lookup is repeated once per
        // returned order.
        List<String> relationNodePaths = getEntityRelationPaths(type);
        Node domNode = response.getDomNode();
        Document doc = domNode.getOwnerDocument();

        response.setId(Integer.parseInt(orderResponse.getOrderSummary().getId()));
        response.setCreatedDate(orderResponse.getOrderSummary().getCreatedDate());
        response.setExternalId(orderResponse.getOrderSummary().getReference());
        Node rootNode = getRootDataNode(orderResponse.getData());

        NodeList inboundData = rootNode.getChildNodes();
        for (int i = 0; i < inboundData.getLength(); i++) {
            Node child = inboundData.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localname = child.getLocalName();
                if (localname.equals("entityName")) {
                    response.setName(child.getFirstChild().getNodeValue());
                } else if (localname.equals("entityState")) {
                    response.setState(child.getFirstChild().getNodeValue());
                } else if (localname.equals("entityVersion")) {
                    response.setVersion(Integer.parseInt(child.getFirstChild().getNodeValue()));
                } else if (isRelationNode(localname, relationNodePaths) && isNullRelation(child)) {
                    // skip null relation in results
                } else {
                    Node importedNode = doc.importNode(child, true);
                    Element importedElement = (Element) importedNode;

                    if (removeAttributes) {
                        removeAttributes(importedElement);
                    }

                    domNode.appendChild(importedElement);
                }
            }
        }
        if (removeAttributes) {
            removeNamespaces(response);
        }
    }

    /**
     * Creates a new document to hold the response element. Protected so that subclasses can map
     * order responses they fetch themselves.
     */
    protected GetEntityResponseType getEntityResponseFromOrderResponse(GetOrderResponseType orderResponse, String type) throws EntityPersistenceException,
            InvalidEntityTypeException, EntityModelException {

        GetEntityResponseDocument responseDoc = GetEntityResponseDocument.Factory.newInstance();
        GetEntityResponseType response = responseDoc.addNewGetEntityResponse();
        entityResponseFromOrderResponse(response, type, orderResponse);
        return response;
    }

    /**
     * Adds one item per returned order, in the order the orders arrive, then copies the offset,
     * count and total from the order-side paging fields.
     */
    protected FindEntityResponseType findEntityResponseFromOrderResponse(FindOrderResponseType orderResponse, String type) throws EntityPersistenceException,
            InvalidEntityTypeException, EntityModelException {

        FindEntityResponseDocument responseDoc = FindEntityResponseDocument.Factory.newInstance();
        FindEntityResponseType response = responseDoc.addNewFindEntityResponse();

        for (GetOrderResponseType getOrderResponse : orderResponse.getOrderArray()) {
            FindEntityItemResponseType item = response.addNewItem();
            entityResponseFromOrderResponse(item, type, getOrderResponse);
        }
        response.setOffsetEntity(orderResponse.getOffsetOrder());
        response.setEntityCount(orderResponse.getOrderCount());
        response.setTotalEntities(orderResponse.getTotalOrders());
        return response;
    }

    /**
     * Walks every token under root with an XmlCursor. It deletes namespace declarations and
     * renames each prefixed element or attribute to its bare local name.
     */
    private void removeNamespaces(XmlObject root) {
        XmlCursor cursor = root.newCursor();
        // strip namespace declarations and prefixes from elements and attributes
        cursor.toNextToken();
        while (cursor.hasNextToken()) {

            if (cursor.isNamespace()) {
                // After removeXml the cursor already sits on the following token, so the loop
                // continues without advancing and does not skip a token.
                cursor.removeXml();
                continue;
            }

            if (cursor.isStart() || cursor.isAttr()) {
                QName tempName = cursor.getName();

                // Names with an empty prefix are left alone. A prefixed name is replaced by a
                // QName built from the local part only, which also drops its namespace URI; for
                // example, ns1:price becomes price with no namespace.
                if (!tempName.getPrefix().isEmpty()) {
                    String s = tempName.getLocalPart();

                    cursor.setName(new QName(s));
                }
            }
            cursor.toNextToken();
        }
        // Releases the cursor once the walk reaches the last token.
        cursor.dispose();
    }

    /**
     * Recurses into child elements first, then removes the four named attributes from this
     * element, so the whole subtree is stripped. Names are matched as written, so "xsi:type" only
     * matches an attribute with that exact qualified name.
     */
    private void removeAttributes(Element element) {
        NodeList children = element.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element) child;
                removeAttributes(childElement);
            }
        }
        if (element.hasAttribute("index")) {
            element.removeAttribute("index");
        }
        if (element.hasAttribute("type")) {
            element.removeAttribute("type");
        }
        if (element.hasAttribute("xsi:type")) {
            element.removeAttribute("xsi:type");
        }
        if (element.hasAttribute("xmlns:xsi")) {
            element.removeAttribute("xmlns:xsi");
        }
    }

    /**
     * Returns the first direct element child of the order data named _root. Data without one
     * raises EntityPersistenceException with the invalid-data error code.
     */
    private Node getRootDataNode(OrderDataType data) throws EntityPersistenceException {
        NodeList children = data.getDomNode().getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getLocalName().equals("_root")) {
                return child;
            }
        }
        throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Cannot find root node for entity ");
    }

    /**
     * Builds a new order specification from the definition's source, type and cartridge name. The
     * definition is resolved again here, so an unknown type fails before any request is built.
     */
    private OrderSpecificationType getOrderSpecification(String entityType) throws EntityPersistenceException, EntityModelException, InvalidEntityTypeException {
        CommercialEntityDefinitionType definition = getEntityDefinition(entityType);
        EntityOrderSpecificationType specification = definition.getSpecification();
        CartridgeType cartridge = CartridgeType.Factory.newInstance();
        cartridge.setName(specification.getCartridge());

        OrderSpecificationType orderSpec = OrderSpecificationType.Factory.newInstance();
        orderSpec.setSource(specification.getSource());
        orderSpec.setType(specification.getType());
        orderSpec.setCartridge(cartridge);
        return orderSpec;
    }

    /**
     * Turns a null definition into EntityModelException with the invalid-type error code and the
     * type name. Every lookup in this class except the one in delete goes through here.
     */
    private CommercialEntityDefinitionType getEntityDefinition(String entityType) throws EntityModelException, InvalidEntityTypeException {
        CommercialEntityDefinitionType definition = modelFactory.getEntityDefinition(entityType);
        if (definition == null) {
            throw new EntityModelException(EntityManagerErrorCode.INVALID_TYPE_ERROR.getErrCode(), entityType);
        }
        return definition;
    }

    protected abstract GetOrderResponseType getOrder(GetOrderRequestType request, String userId, long domainId) throws EntityPersistenceException;

    protected abstract FindOrderResponseType findOrder(FindOrderRequestType request, String userId, long domainId) throws EntityPersistenceException;

    /**
     * Replaces the factory used by every later lookup, including the default views and query paths
     * used by find.
     */
    public void setModelFactory(CommercialEntityModelFactory modelFactory) {
        this.modelFactory = modelFactory;
    }

    /**
     * Complete UI Entity Order.
     *
     * @param orderId
     * @param entityType
     * @param task
     * @param status
     * @param domainId
     * @param userId
     * @throws EntityPersistenceException
     */
    protected abstract void completeEntityOrder(long orderId, String entityType, String task, String status, long domainId, String userId)
            throws EntityPersistenceException;

    /**
     * Basic implementation of delete entity. Calls updateData first, then completes the entity order with the task and status
     * configured for termination in the entity definition.
     *
     * @throws EntityManagerException
     */
    @Override
    public void delete(long orderId, String entityType, Node request, String view, String responseView, String userId) throws EntityManagerException {

        // update delta data
        updateData(orderId, entityType, request, view, responseView, userId);

        // By this point updateData has already resolved the type through getEntityDefinition,
        // which throws for unknown types.
        CommercialEntityDefinitionType definition = modelFactory.getEntityDefinition(entityType);

        // find task and status to be triggered based on definition.
        String taskToTerminate = definition.getTaskToTerminate();
        String statusToTerminate = definition.getStatusToTerminate();
        long domainId = definition.getId().longValue();
        // Null and empty both count as missing. The check runs after updateData, so when it
        // throws, the data update has already been sent and is not undone.
        if (StringUtils.isEmpty(taskToTerminate) || StringUtils.isEmpty(statusToTerminate)) {
            // delete cannot be completed for lack of configuration
            throw new EntityPersistenceException("Failed to delete as entityType not configured for termination: " + entityType);
        }
        // complete the order with the termination task and status
        completeEntityOrder(orderId, entityType, taskToTerminate, statusToTerminate, domainId, userId);
    }

    /**
     * Delegates to create with commit set to true and no attachment, and returns the id of the new
     * order.
     */
    @Override
    public long revision(String entityType, org.w3c.dom.Node request, String userId) throws EntityManagerException {
        // Implement as Create with commit=true i.e create and complete
        return create(entityType, request, userId, true, null);
    }

}
