/*
 * Maps entity-level requests onto order requests and back, so that commercial entities are stored
 * as orders in an order repository that subclasses reach through the abstract createOrder,
 * updateOrder, getOrder, findOrder and findOrderByKey hooks. Each entity operation first resolves
 * the entity type through the shared model factory to a definition, which supplies the domain id
 * or the order specification those hooks need. Outbound, the entity's child elements are copied
 * under a synthetic _root element of the order data, with Name renamed to entityName. Inbound, the
 * order summary fills the id, created date and external id, while entityName, entityState and
 * entityVersion under _root become the entity headers and the remaining children are copied as
 * entity data. Find requests are translated field by field through the type's query-field map, and
 * an instance flag decides whether returned data is stripped of selected attributes and namespace
 * prefixes.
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
 * Abstract implementation of the {@link EntityPersistenceProvider}
 * provider which translates entity requests to order requests for persistence
 * against an order based repository.
 * <p>
 */
public abstract class AbstractEntityPersistenceProviderImpl implements EntityPersistenceProvider
{
    private static final Log LOG = LogFactory.getLog(AbstractEntityPersistenceProviderImpl.class);

    /**
     * Source of entity definitions and query-field maps for every operation; the no-argument and
     * boolean constructors keep this default instance built with a null argument, and it can be
     * replaced by the other constructor or by setModelFactory.
     */
    private CommercialEntityModelFactory modelFactory
        = CommercialEntityModelFactoryImpl.newInstance(null);

    /**
     * When true, returned entity data has index, type, xsi:type and xmlns:xsi attributes removed
     * and its namespace prefixes dropped; it can only be set through the boolean constructor, so
     * the other two constructors leave it false.
     */
    private boolean removeAttributes = false;

  /**
   * Entity-level sort field names that find maps onto fixed order headers rather than onto
   * flexible data fields.
   */
  private static final String FIXED_HEADER_CREATED_DATE = "CreatedDate";

    private static final String FIXED_HEADER_ID = "Id";

    private static final String FIXED_HEADER_EXTERNAL_ID = "ExternalId";

    /**
     * Leaves removeAttributes false and keeps the default model factory.
     */
    public AbstractEntityPersistenceProviderImpl()
    {
    }

    /**
     * Creates a new AbstractEntityPersistenceProviderImpl with the specified
     * setting for the flag that determines if attributes are removed from 
     * entities returned on a get or find request to the provider.  Setting 
     * this flag to {@code true} can be useful if the client wants to 
     * leverage binding entities being returned from a get or find provider 
     * request.  When binding, added element attributes will fail to bind if 
     * used in cases where binding is occurring to a type that doesn't allow 
     * attributes (such as element types and their derivatives which don't have 
     * defined jaxb bean belonging to the entity type).
     * @param removeAttributes {@code true} to remove attributes from any 
     * entity returned from this provider; {@code false} to leave the attributes
     * in place on any returned from this provider.
     */ 
    public AbstractEntityPersistenceProviderImpl(boolean removeAttributes)
    {
        this.removeAttributes = removeAttributes;
    }

    /**
     * Uses the given factory for all definition lookups; removeAttributes stays false with this
     * constructor.
     */
    public AbstractEntityPersistenceProviderImpl(CommercialEntityModelFactory modelFactory)
    {
      this.modelFactory = modelFactory;
    }

    /**
     * Builds a create-by-specification order request from the entity node and returns the id of
     * the new order, which serves as the entity id; commit is passed through as the order's start
     * flag.
     */
    @Override
    public long create(String entityType, Node request, String userId, boolean commit, AttachmentType attachment) 
        throws EntityManagerException
    {
        // ----------------------------------------------
        // Look up entity model definition
        // ----------------------------------------------
        CommercialEntityDefinitionType definition = getEntityDefinition(entityType);
        // The definition id serves as the domain id handed to the createOrder hook.
        long domainId = definition.getId().longValue();

        // ----------------------------------------------------
        // Get external Order id if available, always use copy
        // ----------------------------------------------------
        String externalId = EntityUtil.getExternalId(request, true);

        // ----------------------------------------------
        // Get orderSpec
        // ----------------------------------------------
        OrderSpecificationType orderSpec = getOrderSpecification(entityType);

        // ------------------------------------------
        // Create the OrderRequest
        // ------------------------------------------
        CreateOrderBySpecificationRequestType orderRequest
            = CreateOrderBySpecificationRequestType.Factory.newInstance();

        // The specification comes from getOrderSpecification, which looks up the definition a
        // second time and copies its source, type and cartridge name into a fresh object.
        orderRequest.setSpecification(orderSpec);
        orderRequest.setStartOrder(commit);
        
        // addNewAttachment creates slot 0 in the remark's attachment array so that
        // setAttachmentArray(0, ...) has an existing entry to replace with the caller's
        // attachment.
        if (attachment !=null) {
        	CreateRemarkType remark = CreateRemarkType.Factory.newInstance();
			remark.addNewAttachment();
			remark.setAttachmentArray(0, attachment);
			orderRequest.setRemark(remark);
        }

        // --------------------------------------------------------
        // First setup <data> as the root for submitted entity
        // --------------------------------------------------------

        OrderDataType outBoundData = OrderDataType.Factory.newInstance();

        // The order data's own document owns every node appended below, so inbound nodes must be
        // imported into it rather than appended directly, since DOM rejects nodes from another
        // document.
        Node domNode = outBoundData.getDomNode();
        Document doc = domNode.getOwnerDocument();
        // The synthetic _root element is the same name getRootDataNode searches for when the order
        // is read back.
        Element root = doc.createElement("_root");
        domNode.appendChild(root);

        // ---------------------------------------------------------------
        // Walk the children and load into <root>, leave out @type
        // and ExternalId
        // ---------------------------------------------------------------
        EntityUtil.removeType(request);

        // Only direct element children are copied; text, comment and whitespace nodes between them
        // are skipped by the node-type check.
        NodeList inboundData = request.getChildNodes();

        for (int i = 0; i < inboundData.getLength(); i++) {
            Node child = inboundData.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localname = child.getLocalName();
                // -----------------------------------
                // Replace <Name> with <entityName>
                // -----------------------------------
                if (localname.equals("Name")) {
                    Element nameElement = doc.createElement("entityName");
                    // Only the value of the first child node of Name is used, so Name must hold a
                    // text node first; an empty Name element has no first child and the call fails
                    // with a NullPointerException.
                    Text nameValue = doc.createTextNode(child.getFirstChild().getNodeValue());
                    nameElement.appendChild(nameValue);
                    root.appendChild(nameElement);
                } else if (! localname.equals("ExternalId")) {
                    // Deep import copies the whole subtree, attributes included, into the outbound
                    // document; the inbound request is left unchanged by the loop.
                    Node importedNode = doc.importNode(child, true);
                    root.appendChild(importedNode);
                }
            }
        }
        
        orderRequest.setData(outBoundData);

        // ExternalId was read from the request before the copy loop, which drops the element from
        // the data, so it reaches the order only as its reference.
        if (externalId != null) {
            orderRequest.setReference(externalId);
        }

        // -----------------
        // Do the Create
        // -----------------
        CreateOrderBySpecificationResponseType orderResponse =
            createOrder(orderRequest, userId, domainId);

        // -------------------------------------------------------
        // Return the orderId of the created order
        // -------------------------------------------------------
        long orderId = Long.parseLong(orderResponse.getOrderSummary().getId());        
        // The summary id is parsed with Long.parseLong, so a non-numeric id from the hook throws
        // NumberFormatException.
        return orderId;
    }

    /**
     * Sends the entity content as updated nodes of the existing order without setting the start
     * flag.
     */
    @Override
    public UpdateEntityResponseType updateData(long id, String entityType, Node request,
    		   String view, String responseView, String userId) throws EntityManagerException
    {
    	return updateByType(UpdatePayloadType.UPDATED_NODE, id, entityType, request, view, responseView, userId);
    }

    /**
     * Sends the entity content as a whole updated order and sets the start flag on the update
     * request.
     */
    @Override
    public UpdateEntityResponseType updateEntity(long id, String entityType, Node request,
             String view, String responseView, String userId) throws EntityManagerException
    {
    	return updateByType(UpdatePayloadType.UPDATED_ENTITY, id, entityType, request, view, responseView, userId);
    }

    /**
     * Issues a delete data change whose path is read from the Delete element found in the
     * request's owning document.
     */
    @Override
    public UpdateEntityResponseType deleteData(long id, String entityType, Node request,
             String view, String responseView, String userId) throws EntityManagerException
    {
    	return updateByType(UpdatePayloadType.DELETED_NODE, id, entityType, request, view, responseView, userId);
    }  
    
    /**
     * Shared body of the three update operations: builds the same _root order data from the
     * request, attaches it in the way the payload type selects, calls the updateOrder hook, and
     * turns the order response into an entity update response carrying id, name, state and
     * version.
     */
    private UpdateEntityResponseType updateByType(UpdatePayloadType type, long id, String entityType, Node request,
   		   String view, String responseView, String userId) throws EntityManagerException
    {
    	// Captured up front because the delete branch searches the whole owning document of the
    	// request, not just the request node's own children.
    	Document reqDoc = request.getOwnerDocument();
    	
        CommercialEntityDefinitionType definition = getEntityDefinition(entityType);
        long domainId = definition.getId().longValue();

        // ---------------------------------------------
        // Create the update request
        // ---------------------------------------------
        UpdateOrderRequestType updateRequest
            = UpdateOrderRequestType.Factory.newInstance();

        // The entity id is the order id, sent as its decimal string, for example 1042 becomes
        // "1042".
        updateRequest.setOrderId(Long.toString(id));

        // ----------------------------------------
        // Setup skeleton as the root for the entity
        // ----------------------------------------
        OrderDataType outBoundData = OrderDataType.Factory.newInstance();

        Node domNode = outBoundData.getDomNode();
        Document doc = domNode.getOwnerDocument();
        Element root = doc.createElement("_root");
        domNode.appendChild(root);

        // -------------------------
        // Setup inbound data
        // -------------------------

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
                    // ExternalId and Id are not copied into the order data
                } else if (!localname.equals("ExternalId") && !localname.equals("Id")) {
                    Node importedNode = doc.importNode(child, true);
                    root.appendChild(importedNode);
                }
            }
        }
       
        // ---------------------------
        // Let's do the update
        // ---------------------------
        if(type.equals(UpdatePayloadType.UPDATED_NODE)) {
          updateRequest.setUpdatedNodes(outBoundData);
        } else if(type.equals(UpdatePayloadType.UPDATED_ENTITY)) {
          updateRequest.setStartOrder(true);
          updateRequest.setUpdatedOrder(outBoundData);
        } else if(type.equals(UpdatePayloadType.DELETED_NODE)) {
    	  // Takes the first Delete element in document order anywhere in the owning document and
    	  // reads its Path attribute; with no Delete element item(0) returns null and with no Path
    	  // attribute getNamedItem returns null, so either case fails with a NullPointerException.
    	  Node deleteNode = reqDoc.getElementsByTagName("Delete").item(0);
          DataChangeRequestType dataChange = updateRequest.addNewDataChange();
          OrderDataDeltaType.Delete delete = dataChange.addNewDelete();
          String deletePath = deleteNode.getAttributes().getNamedItem("Path").getNodeValue();
          delete.setPath(deletePath);
          updateRequest.setDataChange(dataChange);          	
        }

        // The view chooses what the update works on and the response view what data the order
        // response returns, which is where the headers below are read from.
        updateRequest.setView(view);
        updateRequest.setResponseView(responseView);
        

        // The guard avoids building the string form of the whole request when debug logging is
        // off.
        if (LOG.isDebugEnabled()) {
          LOG.debug("UpdateOrderRequest: " + updateRequest);
        }
        
        UpdateOrderResponseType orderResponse = updateOrder(updateRequest, userId, domainId);

        UpdateEntitiesResponseDocument responseDoc =
            UpdateEntitiesResponseDocument.Factory.newInstance();
        // The response element is created inside a new UpdateEntitiesResponse document, so the
        // returned object belongs to that document.
        UpdateEntityResponseType response = responseDoc.addNewUpdateEntitiesResponse().addNewResponse();

    	response.setId(Long.parseLong(orderResponse.getOrderId()));
        // A missing entityName header yields the empty string; a missing state yields null, and a
        // missing version leaves the version unset; for example data with entityVersion 3 gives
        // version 3, while non-numeric text throws NumberFormatException.
        response.setName(entityHeaderFromOrderData("entityName", orderResponse.getData(), ""));
        response.setState(entityHeaderFromOrderData("entityState", orderResponse.getData(), null));  
        String version = entityHeaderFromOrderData("entityVersion", orderResponse.getData(), null);
        if (version != null) {
          response.setVersion(Integer.parseInt(version));
        }

        return response;
    }

  /**
   * Hook that sends an order update to the repository for the given user and domain; its response
   * must carry order data with a _root element, since the headers are read from it.
   */
  protected abstract UpdateOrderResponseType updateOrder(UpdateOrderRequestType orderRequest,
                                                         String externalUserId,
                                                         long domainId)
    throws EntityPersistenceException;

  /**
   * Returns the text of the first direct child of _root whose local name equals header, or the
   * given default when none matches; for example header entityState with no such child returns the
   * default. Throws EntityPersistenceException when the data has no _root element.
   */
  private String entityHeaderFromOrderData(String header, OrderDataType data, String value)
        throws EntityPersistenceException {

      Node rootNode = getRootDataNode(data);

      // -----------------------------------------------------------------
      // Walk through the children
      // the data could be in different order
      // -----------------------------------------------------------------
      NodeList inboundData = rootNode.getChildNodes();

      for (int i = 0; i < inboundData.getLength(); i++) {
          Node child = inboundData.item(i);
          if (child.getNodeType() == Node.ELEMENT_NODE) {
              String localname = child.getLocalName();
              // ------------------------
              // Return the header value
              // ------------------------
              if (localname.equals(header)) {
                  // Only the first child node's value is returned, so the header element must
                  // start with a text node.
                  return child.getFirstChild().getNodeValue();
              }
          }
      }
      return value;
  }

    /**
     * Hook that creates the order in the repository; the response's order summary id must parse as
     * a long because create returns it as the entity id.
     */
    protected abstract CreateOrderBySpecificationResponseType createOrder(CreateOrderBySpecificationRequestType orderRequest,
                                                                          String externalUserId,
                                                                          long domainId)
        throws EntityPersistenceException;

    /**
     * Resolves the entity type, then reads the order with the requested view, or with the
     * definition's detail view when the request sets none.
     */
    @Override
    public GetEntityResponseType get(GetEntityRequestType request, String externalUserId)
        throws EntityPersistenceException, EntityModelException, InvalidEntityTypeException {

        String entityType = request.getType();

        // ----------------------------------------------
        // Look up entity model definition
        // ----------------------------------------------
        CommercialEntityDefinitionType definition = getEntityDefinition(entityType);
        // The domain id comes from the definition of the requested type and is passed to the
        // getOrder hook together with the chosen view.
        long domainId = definition.getId().longValue();

        long id = request.getId();
        if (request.isSetView()) {
            return get(id, request.getView(), externalUserId, domainId);
        } else {
            CommercialEntityDefinitionType def = getEntityDefinition(request.getType());
            return get(id, def.getDetailView(), externalUserId, domainId);
        }
    }

    /**
     * Wraps the entity id in a get-order request and converts the order response through
     * getEntityResponseFromOrderResponse, so the removeAttributes flag applies here as well.
     */
    private GetEntityResponseType get(long id, String view, String externalUserId, long domainId)
        throws EntityPersistenceException {
        // ------------------------------
        // Delegate to getOrder
        // ------------------------------
        GetOrderRequestType orderRequest
            = GetOrderRequestType.Factory.newInstance();
        orderRequest.setOrderId(Long.toString(id));
        orderRequest.setView(view);

        GetOrderResponseType orderResponse = getOrder(orderRequest, externalUserId, domainId);

        return getEntityResponseFromOrderResponse(orderResponse);
    }

    /**
     * Hook that reads a single order by id and view; its response supplies the summary and the
     * _root data used to build the entity.
     */
    protected abstract GetOrderResponseType getOrder(GetOrderRequestType orderRequest, String externalUserId, long domainId)
        throws EntityPersistenceException;

    /**
     * Translates an entity query into an order query scoped to the definition's cartridge and
     * order type, mapping entity query fields, state, version and name to order data paths through
     * the type's query-field map, then converts every returned order into an entity item.
     */
    @Override
    public FindEntityResponseType find(FindEntityRequestType request, String externalUserId)
        throws EntityPersistenceException, EntityModelException, InvalidEntityTypeException {
        CommercialEntityDefinitionType def = getEntityDefinition(request.getType());
        long domainId = def.getId().longValue();
        Map<String, String> queryFieldMap = modelFactory.getEntityQueryFieldMap(request.getType());
        FindOrderRequestType orderRequest = FindOrderRequestType.Factory.newInstance();
        FindOrderRequestType.ViewBy viewBy = orderRequest.addNewViewBy();
        // Requested views are copied in order; when the request has no view list, or an empty one,
        // the single summary view of the definition is used instead.
        if ((request.isSetViewBy()) && (request.getViewBy().sizeOfViewArray() > 0)) {
            String[] viewArray = request.getViewBy().getViewArray();
            for (String viewname : viewArray) {
                viewBy.addView(viewname);
            }
        } else {
            viewBy.addView(def.getSummaryView());
        }

        FindOrderRequestType.SelectBy selectBy = orderRequest.addNewSelectBy();
        // One cartridge object built from the definition's specification is shared by the
        // selection and by every field and sort field added below.
        CartridgeType cartridge = CartridgeType.Factory.newInstance();
        cartridge.setName(def.getSpecification().getCartridge());
        selectBy.setCartridge(cartridge);
        selectBy.setOrderType(def.getSpecification().getType());
        if (request.isSetSelectBy())
        {
            FindEntityRequestType.SelectBy requestSelectBy = request.getSelectBy();
            if (requestSelectBy.isSetId()) {
                selectBy.setOrderId(Long.toString(requestSelectBy.getId()));
            }
            if (requestSelectBy.isSetExternalId()) {
                selectBy.setReference(requestSelectBy.getExternalId());
            }
            for (FindEntityRequestType.SelectBy.QueryField field : requestSelectBy.getQueryFieldArray()) {
                // Query fields whose names are not in the map are skipped without error, so they
                // do not narrow the result.
                if (queryFieldMap.containsKey(field.getName())) {
                    FindOrderRequestType.SelectBy.Field orderField = selectBy.addNewField();
                    convertField(queryFieldMap, field, orderField, cartridge);
                }
            }
            // State and version become order fields only when the map has a path for them; one
            // value yields an equals test, several yield an in-list, so states ["ACTIVE"] gives
            // equalTo and ["A","B"] gives an in-list of two.
            if ((queryFieldMap.containsKey("state")) &&
                ((requestSelectBy.sizeOfStateArray() > 0)))
            {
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

            if ((queryFieldMap.containsKey("version")) &&
                    ((requestSelectBy.sizeOfVersionArray() > 0))) {
                    int[] versions = requestSelectBy.getVersionArray();
                    FindOrderRequestType.SelectBy.Field orderField = selectBy.addNewField();
                    orderField.setPath(queryFieldMap.get("version"));
                    orderField.setCartridge(cartridge);
                    if (versions.length == 1) {
                        orderField.setEqualTo(Integer.toString(versions[0]));
                    } else {
                        FindOrderRequestType.SelectBy.Field.InList inList = orderField.addNewInList();
                        // Each int version is boxed and rendered as a decimal string, for example
                        // 2 becomes "2".
                        for (Integer value : versions) {
                            inList.addValue(Integer.toString(value));
                        }
                    }
            }

            // The name filter is always an exact equals test on the mapped path.
            if (queryFieldMap.containsKey("name") && requestSelectBy.isSetName()) {
                FindOrderRequestType.SelectBy.Field orderField = selectBy.addNewField();
                orderField.setPath(queryFieldMap.get("name"));
                orderField.setCartridge(cartridge);
                orderField.setEqualTo(requestSelectBy.getName());
            }

            // Created date, offset, maximum count and the total-count flag map directly onto the
            // order selection without translation.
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
        }
        if (request.isSetOrderBy()) {
            FindOrderRequestType.OrderBy orderBy = orderRequest.addNewOrderBy();
            for (FindEntityRequestType.OrderBy.EntityField field : request.getOrderBy().getEntityFieldArray()) {
                FindOrderRequestType.OrderBy.OrderField orderField = orderBy.addNewOrderField();
                // The sort direction is carried over by its string form, so entity and order sort
                // enumerations must share the same literal values.
                orderField.setSortBy(FindOrderRequestType.OrderBy.OrderField.SortBy.Enum.forString(field.getSortBy().toString()));
                // The three fixed names map to order headers; any other name sets no header and
                // relies on the query-field map below.
                if (field.getField().equals(FIXED_HEADER_CREATED_DATE)) {
                    orderField.setHeader(FindOrderRequestType.OrderBy.OrderField.Header.CREATED_DATE);
                } else if (field.getField().equals(FIXED_HEADER_ID)) {
                    orderField.setHeader(FindOrderRequestType.OrderBy.OrderField.Header.ORDER_ID);
                } else if (field.getField().equals(FIXED_HEADER_EXTERNAL_ID)) {
                    orderField.setHeader(FindOrderRequestType.OrderBy.OrderField.Header.REFERENCE);
                }
                // When the map also has a non-blank path for the field, a data field is set on the
                // same sort entry, so a name can produce both a header and a data-field sort.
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
        // The domain id from the definition is passed to the hook together with the built request.
        FindOrderResponseType orderResponse = findOrder(orderRequest, externalUserId, domainId);

        return findEntityResponseFromOrderResponse(orderResponse);
    }

    /**
     * Copies one entity query field onto an order field at its mapped path, choosing equals first,
     * then in-list, then a from/to range; an in-list of one value collapses to equals, and an
     * empty in-list produces an in-list with no values because its length is not 1.
     */
    private void convertField(Map<String, String> queryFieldMap,
                              FindEntityRequestType.SelectBy.QueryField field,
                              FindOrderRequestType.SelectBy.Field orderField, CartridgeType cartridge)
    {
        orderField.setPath(queryFieldMap.get(field.getName()));
        orderField.setCartridge(cartridge);
        if (field.isSetEqualTo()) {
            orderField.setEqualTo(field.getEqualTo());
        } else if (field.isSetInList()) {
            String[] values = field.getInList().getValueArray();
            if (values.length == 1) {
                orderField.setEqualTo(values[0]);
            } else {
                FindOrderRequestType.SelectBy.Field.InList inList = orderField.addNewInList();
                for (String value : values) {
                    inList.addValue(value);
                }
            }
        } else {
            if (field.isSetFrom()) {
                orderField.setFrom(field.getFrom());
            }
            if (field.isSetTo()) {
                orderField.setTo(field.getTo());
            }
        }
    }

    /**
     * Hook that runs the order query; its response supplies the order list and the paging values
     * copied back to the entity response.
     */
    protected abstract FindOrderResponseType findOrder(FindOrderRequestType orderRequest,
                                                       String externalUserId, long domainId)
        throws EntityPersistenceException;

    /**
     * Converts the entity type to its order specification and lets the subclass locate the order
     * from the entity element; the returned long is whatever the findOrderByKey hook yields.
     */
    @Override
    public long findByKey(Element entityNode, String entityType, String externalUserId) throws EntityPersistenceException, EntityModelException, InvalidEntityTypeException {
        OrderSpecificationType orderSpec = getOrderSpecification(entityType);

        return findOrderByKey(entityNode, orderSpec, externalUserId);
    }

    /**
     * Hook that resolves an entity element to an order id within the given order specification.
     */
    protected abstract long findOrderByKey(Element entityNode, OrderSpecificationType orderSpec, String externalUserId) throws EntityPersistenceException;

    /**
     * Fills a get response from one order: summary fields first, then the three entity headers,
     * then every other child element under _root imported as entity data.
     */
    private void entityResponseFromOrderResponse(GetEntityResponseType response,
                                                 GetOrderResponseType orderResponse)
        throws EntityPersistenceException {

        Node domNode = response.getDomNode();
        Document doc = domNode.getOwnerDocument();

        // ----------------------------
        // Copy orderSummary fields
        // ----------------------------
        response.setId(Integer.parseInt(orderResponse.getOrderSummary().getId()));
        response.setCreatedDate(orderResponse.getOrderSummary().getCreatedDate());
        response.setExternalId(orderResponse.getOrderSummary().getReference());

        // --------------------------------------
        // Copy entity and attributes from data
        // Strip out @index on collections 
        //  and @xsi:type (render then irrelevant)
        // --------------------------------------
        Node rootNode = getRootDataNode(orderResponse.getData());

        // -----------------------------------------------------------------
        // Walk through the children
        // the data could be in different order
        // -----------------------------------------------------------------
        NodeList inboundData = rootNode.getChildNodes();

        for (int i = 0; i < inboundData.getLength(); i++) {
            Node child = inboundData.item(i);
            // Children are matched by local name, so header elements are recognised whatever their
            // namespace prefix.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localname = child.getLocalName();
                // --------------------------------
                // Pull off the thing we called
                // "entityName"
                // --------------------------------
                if (localname.equals("entityName")) {
                    response.setName(child.getFirstChild().getNodeValue());
                } else if (localname.equals("entityState")) {
                    response.setState(child.getFirstChild().getNodeValue());
                } else if (localname.equals("entityVersion")) {
                    // entityVersion text must parse as an int, for example "4" gives version 4.
                    response.setVersion(Integer.parseInt(child.getFirstChild().getNodeValue()));
                } else {
                    // -----------------
                    // Finally, the data...
                    // -----------------
                    Node importedNode = doc.importNode(child, true);
                    Element importedElement = (Element)importedNode;
                    if (removeAttributes) {
                      // Attribute stripping runs on the imported copy, leaving the order response
                      // unchanged.
                      removeAttributes(importedElement);
                    }
                    domNode.appendChild(importedElement);
                }
            }
        }

        if (removeAttributes) {
          // Prefix removal runs once over the whole response after all data is appended, so it
          // also reaches elements added in the loop.
          removeNamespaces(response);
        }
    }

    /**
     * Same conversion as the get variant, but fills one item of a find response; changes to one
     * should be mirrored in the other.
     */
    private void entityResponseFromOrderResponse(FindEntityItemResponseType response,
                                                 GetOrderResponseType orderResponse)
        throws EntityPersistenceException {

        Node domNode = response.getDomNode();
        Document doc = domNode.getOwnerDocument();

        // ----------------------------
        // Copy orderSummary fields
        // ----------------------------
        response.setId(Integer.parseInt(orderResponse.getOrderSummary().getId()));
        response.setCreatedDate(orderResponse.getOrderSummary().getCreatedDate());
        response.setExternalId(orderResponse.getOrderSummary().getReference());

        // --------------------------------------
        // Copy entity and attributes from data
        // Strip out @index on collections
        //  and @xsi:type (render then irrelevant)
        // --------------------------------------
        Node rootNode = getRootDataNode(orderResponse.getData());

        // -----------------------------------------------------------------
        // Walk through the children
        // the data could be in different order
        // -----------------------------------------------------------------
        NodeList inboundData = rootNode.getChildNodes();

        for (int i = 0; i < inboundData.getLength(); i++) {
            Node child = inboundData.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localname = child.getLocalName();
                // --------------------------------
                // Pull off the thing we called
                // "entityName"
                // --------------------------------
                if (localname.equals("entityName")) {
                    response.setName(child.getFirstChild().getNodeValue());
                } else if (localname.equals("entityState")) {
                    response.setState(child.getFirstChild().getNodeValue());
                } else if (localname.equals("entityVersion")) {
                    response.setVersion(Integer.parseInt(child.getFirstChild().getNodeValue()));
                } else {
                    // -----------------
                    // Finally, the data...
                    // -----------------
                    Node importedNode = doc.importNode(child, true);
                    Element importedElement = (Element)importedNode;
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
     * Returns a {@link GetEntityResponseType} created using the specified
     * {@link GetOrderResponseType}.
     * <p> 
     * @param orderResponse {@link GetOrderResponseType} which has the
     * information regarding the order
     * @return {@link GetEntityResponseType}
     */
    protected GetEntityResponseType getEntityResponseFromOrderResponse(
        GetOrderResponseType orderResponse) throws EntityPersistenceException {

        // The response is created inside a fresh GetEntityResponse document, which then owns every
        // node imported into it.
        GetEntityResponseDocument responseDoc = GetEntityResponseDocument.Factory.newInstance();
        GetEntityResponseType response = responseDoc.addNewGetEntityResponse();
        entityResponseFromOrderResponse(response, orderResponse);
        return response;
    }

    /**
     * Returns a {@link FindEntityResponseType} created using the specified
     * {@link FindOrderResponseType}.
     * <p> 
     * @param orderResponse {@link FindOrderResponseType} which has the
     * information regarding the order
     * @return {@link FindEntityResponseType}
     */
    protected FindEntityResponseType findEntityResponseFromOrderResponse(
        FindOrderResponseType orderResponse) throws EntityPersistenceException {

        FindEntityResponseDocument responseDoc = FindEntityResponseDocument.Factory.newInstance();
        FindEntityResponseType response = responseDoc.addNewFindEntityResponse();
        // One item is added per order, in the order the repository returned them; an empty order
        // list gives a response with no items but still copies the paging values.
        for (GetOrderResponseType getOrderResponse : orderResponse.getOrderArray()) {
            FindEntityItemResponseType item = response.addNewItem();
            entityResponseFromOrderResponse(item, getOrderResponse);
        }
        response.setOffsetEntity(orderResponse.getOffsetOrder());
        response.setEntityCount(orderResponse.getOrderCount());
        response.setTotalEntities(orderResponse.getTotalOrders());

        return response;
    }

  /**
   * Walks every token below the given object, deleting namespace declarations and renaming each
   * prefixed element or attribute to a bare local name with no namespace, so ns2:Address becomes
   * Address; names without a prefix keep their namespace.
   */
  private void removeNamespaces(XmlObject root) {
    XmlCursor cursor = root.newCursor();
    // Steps past the object's own start token before the loop, so the walk begins with its first
    // inner token.
    cursor.toNextToken();

    while (cursor.hasNextToken()) {
        if (cursor.isNamespace()) {
            // removeXml already moves the cursor to the next token
            cursor.removeXml();
            continue;
        }
        // --------------------------------------------------
        // Removing the namespaces will pull the prefix off
        // the element and attribute names, however an unwanted
        // namespace declaration may still remain on the root
        // node of the returned XmlObject.
        // --------------------------------------------------
        if (cursor.isStart() || cursor.isAttr()) {
            // QName never returns a null prefix, only an empty one, so isEmpty is enough to test
            // for an unprefixed name.
            if (!cursor.getName().getPrefix().isEmpty()) {

                    String s = cursor.getName().getLocalPart();
                    cursor.setName(new QName(s));
            }
        }
        cursor.toNextToken();
    }

    // Disposing the cursor releases its hold on the document once the walk ends.
    cursor.dispose();
    return;
}

    /**
     * Remove remaining attributes at the element level as these may cause
     * binding failures in cases where the element doesn't have a jaxb generated
     * bean associated with it.  <br>
     * This would be elements like ns2:AddressAttachment which is basically
     * a representation of a type that is derived from an attachment where
     * there just contents but no jaxb bean as we're really looking at the
     * derivatives (in this example AttachmentWithMetaData) so under normal
     * circumstances ns2:AddressAttachment will never be put under jaxb
     * binding (best not to it here).
     * <p>Child elements are processed recursively.
     * @param element {@link Element} whose attributes are being removed
     */ 
    private void removeAttributes(Element element)
    {
        // Children are processed before the element itself, so the whole subtree is stripped depth
        // first.
        NodeList children = element.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element)child;
                removeAttributes(childElement);
            }
        }

        // Attributes are matched by their qualified name as written, so xsi:type is removed only
        // under that exact prefix, and index and type only when they carry no prefix.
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
     * Returns the first direct child element of the order data named _root, matched by local name;
     * any other children are ignored, and when none matches an EntityPersistenceException with the
     * invalid-data code is thrown.
     */
    private Node getRootDataNode(OrderDataType data) 
        throws EntityPersistenceException 
    {
        NodeList children = data.getDomNode().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if ((child.getNodeType() == Node.ELEMENT_NODE) &&
                (child.getLocalName().equals("_root"))) {
                return child;        
            }
        }
        throw new EntityPersistenceException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),
                "", "Cannot find root node for entity ");
    }

    /**
     * Returns the OrderSpecification at the specified entity type level.
     * @param entityType name of the CommercialEntity whose specification is to
     * be found
     * @return OrderSpecification at the specified entity level
     * @throws EntityModelException
     * @throws InvalidEntityTypeException
     */
    private OrderSpecificationType getOrderSpecification(String entityType)
            throws EntityPersistenceException, EntityModelException,
            InvalidEntityTypeException
    {
        //check to confirm if entityType exists
        CommercialEntityDefinitionType definition = getEntityDefinition(entityType);

        EntityOrderSpecificationType specification = definition.getSpecification();
        //setup order specification
        CartridgeType cartridge = CartridgeType.Factory.newInstance();
        cartridge.setName(specification.getCartridge());

        // A new object is built on each call, so callers may modify the result without affecting
        // the definition.
        OrderSpecificationType orderSpec = OrderSpecificationType.Factory.newInstance();
        orderSpec.setSource(specification.getSource());
        orderSpec.setType(specification.getType());
        orderSpec.setCartridge(cartridge);
        return orderSpec;
    }

    /**
     * Returns the CommercialEntityDefinition at the specified {@code entityType}
     * level.
     * <p>
     * @param entityType name of the CommercialEntity whose definition is to
     * be found
     * @return CommercialEntityDefinition associated with the specified
     * {@code entityType}
     * @throws EntityModelException if the specified {@code entityType} is an
     * invalid type
     */
  private CommercialEntityDefinitionType getEntityDefinition(String entityType)
            throws EntityModelException, InvalidEntityTypeException {
        // Every entity operation reaches the model factory through this method, so whatever
        // factory was last set decides the definitions used.
        CommercialEntityDefinitionType definition = modelFactory.getEntityDefinition(entityType);

        // An unknown type is reported with the invalid-type code and the type name rather than
        // returned as null.
        if (definition == null) {
            throw new EntityModelException(EntityManagerErrorCode.INVALID_TYPE_ERROR.getErrCode(),
                                           entityType);
        }
        return definition;
    }

    /**
     * Sets the {@link CommercialEntityModelFactory} for the provider.  This
     * can be used by any subclasses wanting to use another model factory
     * to obtain an entity model definition.
     */  
    public void setModelFactory(CommercialEntityModelFactory modelFactory) {
      // Replaces the factory for all later definition and query-field lookups made by this
      // provider, including those in find.
      this.modelFactory = modelFactory;
    }
}
