package com.brivanex.oms.handler.orderdatahistory;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderAccessHandler;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderViewNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.util.FieldPath;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DVBoolean;
import com.brivanex.oms.model.datadictionary.DVCurrency;
import com.brivanex.oms.model.datadictionary.DVDate;
import com.brivanex.oms.model.datadictionary.DVDateTime;
import com.brivanex.oms.model.datadictionary.DVLookup;
import com.brivanex.oms.model.datadictionary.DVNumeric;
import com.brivanex.oms.model.datadictionary.DVPhone;
import com.brivanex.oms.model.datadictionary.DVText;
import com.brivanex.oms.model.datadictionary.DVXml;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.NodeInfo;
import com.brivanex.oms.request.OrderDataHistoryRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.OrderDataHistoryChange;
import com.brivanex.oms.response.OrderDataHistoryNode;
import com.brivanex.oms.response.OrderDataHistoryResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;
import com.brivanex.oms.security.OrderViewAccessProvider;
import com.brivanex.oms.util.I18NResources;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.util.jdbc.support.LOBUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderDataHistoryHandlerEJB extends OrderAccessHandler {
    // ************************* Logger ********************************//
    private static final Log LOG = LogFactory.getLog(OrderDataHistoryHandlerEJB.class);

    // ************************* Instance fields ********************************//

    private Map<NodeInfo, NodeInfo> fieldPathFilter = null;
    private List<List<NodeInfo>> fieldPathList = null;

    private boolean isEndOfSet; // is at the end of result set
    private ResultSet resultSet;
    private List<OrderDataHistoryNode> nodeList; // contain list of all
                                                 // OrderHistoryNodes within
                                                 // an
                                                 // order
    private MasterOrderTemplate template;
    private OrderDataHistoryProxy dataHistoryProxy = null;
    private Map<Long, OrderDataHistoryNode> nodesByNodeIndex = null;
    private boolean notGetNext = false; // Flag for web processing
    /**
     * This is the locale of the client.
     */
    private Locale locale;

    /**
     * This is the timezone of the client.
     */
    private TimeZone timezone;

    // ************************* Constants ********************************//

    private static final int[] ORDER_NOT_FOUND_ERRORCODES = { 20012, 20040, 20006, 20095 };

    private static final int[] NOT_AUTHORIZED_ERRORCODES = { 20022 };

    private Map<Long, OrderTemplateNode> nodeTemplateMap = new HashMap<Long, OrderTemplateNode>();
    private static final int TRUE = 1;
    private static final int FALSE = 0;

    // Database column positions in the result set of the data history proxy
    private static final int NODE_ID = 1;
    private static final int NODE_TYPE = 2;
    private static final int NODE_INDEX = 3;
    private static final int PARENT_NODE_INDEX = 6;
    private static final int VALUE_NUM = 7;
    private static final int VALUE_TEXT = 8;
    private static final int VALUE_CLOB = 9;
    private static final int DML_ACTION = 11;
    private static final int INST_TIMESTAMP = 12;
    private static final int USERNAME = 13;
    private static final int IS_SECRET = 14;
    private static final int IS_ROLLEDBACK = 15;
    private static final int DATA_DICT_ID = 16;
    private static final int CPLX_TYPE_ROOT_NODE_ID = 17;
    private static final int TASK_ID = 18;
    private static final int COMPONENT_NODE_INDEX = 19;
    /**
     * DataInstance Root
     */
    private DataInstance rootDataInstance;

    // ************************************************************************//
    // ******************** Process method from OrderAccessHandler
    // ********************//
    // ************************************************************************//
    /**
     * Executes OrderDataHistoryRequest.
     * 
     * @param request
     *            OrderDataHistoryRequest object created by caller
     * @return OrderDataHistoryResponse populated response
     * @throws OMSException
     * @throws SQLException
     * @throws ProxyException
     */
    @Override
    public Response process(Request request) throws OMSException, SQLException, ProxyException {

        OrderDataHistoryRequest historyRequest = (OrderDataHistoryRequest) request;

        nodesByNodeIndex = new HashMap<Long, OrderDataHistoryNode>();
        boolean histIDBased = true;
        long orderID = 0;
        long orderHistID = 0;
        long unspecifiedViewId = 0;
        long orderViewID = 0;
        String orderViewMnemonic = null;
        long cartridgeID = -1;

        try {
            locale = request.getLocale();
        } catch (BadParameterException e) {
            // A request without a locale falls back to the JVM default locale.
            locale = Locale.getDefault();
        }

        try {
            // When the preference lookup fails, timezone keeps any earlier value or stays null,
            // and the date formatting below receives that value.
            timezone = MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(request.getUserID())
                    .getPreferences().getTimeZone();
        } catch (BadParameterException e) {
            LOG.error("Error occured while retreiving the timezone information from the user Preferences.");
        }

        try {

            // The request must name exactly one of the two ways to pick a view: an order history
            // ID, or a view ID or mnemonic. If both are present, or neither is, the two sides of
            // the comparison are equal and the request is rejected.
            if (historyRequest.hasOrderHistID() == (historyRequest.hasViewID() || historyRequest.hasViewMnemonic())) {
                throw new ParameterException(
                        "hasOrderHistID() and hasViewID() in OrderDataHistoryRequest are not mutually exclusive");
            }

            // Order Lookup retrieval
            orderID = historyRequest.getOrderID();
            OrderTypeNSource typeAndSource = OrderViewAndData.getOrderTypeNSource(orderID);
            // The cartridge ID is used later to match view mnemonics and to resolve field paths
            // within this order's cartridge.
            cartridgeID = typeAndSource.getCartridgeId();

            // Domain Value retrieval
            Long domainId = MetaDataManager.getMetaData()
                    .getEntityDomainId(typeAndSource.getOrderType().getValue());

            if (historyRequest.getRequestedDomainId() > 0 || domainId > 0) {
                throw new OMSException("This order [" + orderID + "] could not be found for history processing");
            }

            if (historyRequest.getRequestedDomainId() != domainId) {
                throw new OMSException("This requested domain id [" + historyRequest.getRequestedDomainId()
                        + "] does not match with the actual domain id [" + domainId + "]");
            }

            if (historyRequest.hasOrderHistID()) {
                orderHistID = historyRequest.getOrderHistID();
                histIDBased = true;
                if (LOG.isDebugEnabled()) {
                    String msg = String.format(
                            "Request to retrieve order data history information with orderId='%d' and orderHistId='%d'.",
                            orderID, orderHistID);
                    LOG.debug(msg);
                }
            } else {

                UserInfo userInfo = getUserInfo();
                MetaData metadata = getMetaData();

                Map<Workgroup, Collection<ViewTemplate>> viewsByWorkgroup = metadata
                        .getWorkgroupViewMap(userInfo.getName(), typeAndSource);

                try {
                    orderViewID = historyRequest.getViewID();

                    boolean hasAccess = false;
                    Iterator<Collection<ViewTemplate>> mapValueIterator = viewsByWorkgroup.values().iterator();
                    // The request's view ID is accepted only if it appears in one of the user's
                    // workgroup views for this order type and source.
                    while (!hasAccess && mapValueIterator.hasNext()) {
                        Iterator<ViewTemplate> viewIterator = mapValueIterator.next().iterator();
                        while (!hasAccess && viewIterator.hasNext()) {
                            ViewTemplate candidate = viewIterator.next();
                            hasAccess = orderViewID == candidate.getID();
                        }
                    }

                    if (!hasAccess) {
                        throw new OrderViewNotFoundException(String.format(
                                "View with ID %d is not valid for user %s.", orderViewID, userInfo.getName()));
                    }
                } catch (BadParameterException ex) {
                    orderViewID = 0;
                }

                if (orderViewID == 0) {
                    orderViewMnemonic = historyRequest.getViewMnemonic();

                    if (StringUtils.isBlank(orderViewMnemonic)) {
                        throw new OrderViewNotFoundException(
                                "Either view ID or view mnemonic must be specified when order history ID is omitted.");
                    }

                    ViewTemplate matchingView = null;

                    Iterator<Collection<ViewTemplate>> mapValueIterator = viewsByWorkgroup.values().iterator();
                    while (matchingView == null && mapValueIterator.hasNext()) {
                        Iterator<ViewTemplate> viewIterator = mapValueIterator.next().iterator();
                        while (matchingView == null && viewIterator.hasNext()) {
                            ViewTemplate candidate = viewIterator.next();
                            long candidateCartridgeId = candidate.getCartridge().getID();
                            // Mnemonics are matched only inside this order's cartridge, so the
                            // same mnemonic in another cartridge is ignored. The first match
                            // across workgroups is used.
                            if (cartridgeID == candidateCartridgeId
                                    && orderViewMnemonic.equals(candidate.getMnemonic())) {
                                matchingView = candidate;
                            }
                        }
                    }

                    if (matchingView == null) {
                        throw new OrderViewNotFoundException(String.format(
                                "View with mnemonic %s is not valid for user %s.", orderViewMnemonic,
                                userInfo.getName()));
                    } else {
                        orderViewID = matchingView.getID();
                    }
                }

                histIDBased = false;
                if (LOG.isDebugEnabled()) {
                    String msg = String
                            .format("Request to retrieve order data history information with orderId='%d' and orderViewId='%d'.",
                                    orderID, orderViewID);
                    LOG.debug(msg);
                }
            }

            // Create the current order model
            Order currentOrder = OrderViewAndData.getCurrentOrder(6, getMetaData(), orderID,
                    request.getUserID());
            rootDataInstance = currentOrder.getRootDataInstance();
            // Order view template retrieval
            OrderViewTemplate orderViewTemplate;
            if (histIDBased) {
                OrderCacheManager.OrderHistoryCacheNode orderHistoryCacheNode = OrderViewAndData
                        .getOrderHistoryCacheNode(getMetaData(), orderID, orderHistID);

                // History-ID requests need the view template that was in force for that history
                // entry. Without it, the request fails.
                if (orderHistoryCacheNode == null) {
                    String msg = String
                            .format("Could not fetch OrderHistoryCacheNode from cache for orderID='%d' and orderHistID='%d'",
                                    orderID, orderHistID);
                    throw new InternalErrorException(msg);
                }

                orderViewTemplate = orderHistoryCacheNode.getOrderViewTemplate();
            } else {
                MetaData metaData = getMetaData();
                // For a view chosen by ID or mnemonic, the order type and source come from the
                // current order's root instance.
                OrderType orderType = rootDataInstance.getOrderViewTemplate().getOrderType();
                OrderSource orderSource = rootDataInstance.getOrderViewTemplate().getOrderSource();

                orderViewTemplate = metaData.getOrderViewTemplate(orderViewID, orderType.getID(),
                        orderSource.getID());
            }

            ViewNode rootViewNode = orderViewTemplate.getRootViewNode();
            // Only nodes under the chosen view are queried, which limits the history to what that
            // view shows.
            Set<Long> viewNodeIds = rootViewNode.getDescendantIds();

            // Populate NodeTemplate Map so that the DataHistory can
            // return nodetypes
            // even after the value is removed from the data instance tree
            populateNodeTemplateMap(rootViewNode);

            // execute DB query
            boolean showAllDataHistoryNodes = historyRequest.isShowAllDataHistory();
            // The proxy takes the show-all flag as the integer 1 or 0, not as a boolean.
            int showAllDataNodes = FALSE;
            if (showAllDataHistoryNodes) {
                showAllDataNodes = TRUE;
            }

            dataHistoryProxy = new OrderDataHistoryProxy(orderID, viewNodeIds, showAllDataNodes);

            resultSet = dataHistoryProxy.execute();

            // master template needed for find MasterOrder node
            template = getMetaData().getMasterOrderTemplate();

            // create field path filter if client is web or xml
            if (historyRequest.getClientType() == 1) {
                if (historyRequest.hasParameter("FIELD_PATH_LIST")) {
                    fieldPathList = historyRequest.getFieldPathList();
                } else {
                    fieldPathList = null;
                }
            } else { // xml/default version
                if (historyRequest.hasParameter("FIELD_PATH_MAP")) {
                    // path map already exists
                    fieldPathFilter = historyRequest.getFieldPathFilter();
                } else if (historyRequest.hasParameter("FIELD_PATH_VALUE_LIST")) {
                    List pathValues = historyRequest.getFieldPathValueList();
                    fieldPathFilter = getFieldPathFilter(pathValues, cartridgeID);
                } else { // no field path
                    fieldPathFilter = null;
                }
            }

            // responsible for building response xml message
            OrderDataHistoryResponse response = new OrderDataHistoryResponse();
            response.setOrderID(orderID);
            response.setCartridge(getMetaData().getCartridge(cartridgeID));
            nodeList = new ArrayList<OrderDataHistoryNode>();

            // generate XML version of node list when needed
            if (historyRequest.getClientType() == 0) {
                // next() is called once here so that the row-reading methods always start on a
                // valid current row.
                if (resultSet.next()) {
                    isEndOfSet = false;
                    buildXmlHistoryNodeList();
                }
            } else { // generate history for WEB client
                if (resultSet.next()) {
                    isEndOfSet = false;
                    notGetNext = true;
                    // The web path relies on each call to buildWebHistoryNodeList either consuming
                    // rows or advancing the cursor. notGetNext becomes false only when the result
                    // set is exhausted.
                    while (notGetNext) {
                        buildWebHistoryNodeList();
                    }
                }
            }

            response.setOrderHistoryList(nodeList);
            if (histIDBased) {
                response.setOrderHistID(orderHistID);
            } else {
                // The response repeats back the view identifier the caller supplied. A mnemonic
                // takes precedence because it is set only when no ID was given.
                if (orderViewMnemonic == null) {
                    response.setViewID(orderViewID);
                } else {
                    response.setViewMnemonic(orderViewMnemonic);
                }
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Order data history information was successfully retrieved from database and"
                        + " a response message is about to be sent.");
            }

            // The resources are closed again in finally. closeResources only checks for null, so
            // it runs twice on success.
            closeResources();
            return response;

        }
        catch (BadParameterException bpe) {
            throw new ParameterException(bpe.getMessage());
        }
        catch (ProxyException proxyEx) {
            // SQL errors with known codes turn into business exceptions thrown from inside
            // convertProxyException. Any other error falls through and the original proxy
            // exception is rethrown.
            convertProxyException(proxyEx);
            throw proxyEx;
        } finally {
            closeResources();
            // Per-request state is cleared so that a later call starts fresh. nodeTemplateMap,
            // fieldPathFilter and fieldPathList are not cleared.
            nodesByNodeIndex = null;
            nodeList = null;

        }
    }

    // ************************************************************************//
    // ******************************** Methods
    // ***********************************//
    // ************************************************************************//

    /**
     * Converts given proxy exception to one of the business exceptions if the
     * underlying cause is SQLException. Several SQLErrorCodes of proxy
     * exception are converted in corresponding business exceptions. They are
     * listed in the arrays of integers ORDER_NOT_FOUND_ERRORCODES and
     * NOT_AUTHORIZED_ERRORCODES. Also note that the proxy exception is still
     * thrown by the process method of the class because in case some error code
     * mentioned at the arrays mentioned above is not found a proxy exception is
     * thrown.
     * 
     * @param proxyEx
     *            Proxy exception from the data history proxy.
     */
    private void convertProxyException(ProxyException proxyEx) throws OMSException {
        Throwable cause = proxyEx.getCause();

        if (cause instanceof SQLException) {
            SQLException sqlCause = (SQLException) cause;

            // The order-not-found codes are checked first, so a code listed in both arrays would
            // map to OrderNotFoundException.
            if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)) {
                throw new OrderNotFoundException(sqlCause.getMessage());
            }

            if (isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES)) {
                throw new OMSSecurityException(sqlCause.getMessage());
            }
        }

    }

    /**
     * Update nodeList
     */
    private void buildXmlHistoryNodeList() throws OMSException, SQLException {

        do {
            addNodeToList(null, true);
        } while (!isEndOfSet);

        // if the field path filter attched, the nodes in the field path filter
        // will have list
        // of history nodes.
        if (MapUtils.isNotEmpty(fieldPathFilter)) {
            // collectList is filled children before parents because nodes are added after their
            // subtrees. Reversing it puts parents ahead of their children again.
            nodeList = rearrange(filterList());
            // throw excption if the node list is empty -
            // requested nodes can't be found in the given order
            if (CollectionUtils.isEmpty(nodeList)) {
                // A filter that matches nothing is reported as a bad request rather than as an
                // empty history.
                throw new ParameterException("can't find the requested node - invalid node(s) requested in the path");
            }
        }
    }

    /**
     * Returns the given list in reverse order.
     */
    private List<OrderDataHistoryNode> rearrange(List<OrderDataHistoryNode> tempList) {
        List<OrderDataHistoryNode> revList = new ArrayList<OrderDataHistoryNode>();
        for (int i = tempList.size() - 1; i >= 0; i--) {
            revList.add(tempList.get(i));
        }
        return revList;
    }

    /**
     * Get a list of nodes specified in nodeList.
     * 
     * @return List
     */
    private List<OrderDataHistoryNode> filterList() {
        OrderDataHistoryNode root = null;

        // -------------------------------------------------------------------
        // Construct temporary list so that we still have all original nodes in
        // nodeList
        // -------------------------------------------------------------------
        for (int i = 0; i < nodeList.size() && root == null; i++) {
            OrderDataHistoryNode node = (OrderDataHistoryNode) nodeList.get(i);
            // find root node
            if (node.getIndex() == 0 && node.getId() == 0) {
                root = node;
            }
        }

        // if there is no root, we can not find anything.
        if (root == null) {
            return new ArrayList<OrderDataHistoryNode>();
        }

        ArrayList<OrderDataHistoryNode> collectList = new ArrayList<OrderDataHistoryNode>();

        // This recursive call will make sure that all valid nodes will be
        // placed in collectlist.
        isValidNode(root, 0, collectList);

        return collectList;
    }

    /**
     * Returns true if input node contains no children or at least one of its
     * children in nodeList
     * 
     * @param node
     *            OrderDataHistoryNode to test
     * @return boolean true if node is valid
     */
    private boolean isValidNode(OrderDataHistoryNode node, int level, List<OrderDataHistoryNode> collectList) {
        // A node is kept when it sits at the depth of the last path element and appears in the
        // filter. Above that depth, a node is kept only if at least one descendant is kept. The
        // root, with index 0 and parent index 0, passes without being in the filter.
        if (level == fieldPathFilter.size() && isInList(node)) {
            collectList.add(node);
            return true;
        } else if (isInList(node) || (node.getIndex() == 0 && node.getParentIndex() == 0)) {
            // A node with no children counts as valid at any depth. Only a node that has children
            // needs a child to qualify.
            boolean hasAtleastOneChild = true;
            // add the node to tempList if the node and one of its children
            // exist in filtered list
            if (node.getChildren().size() > 0) {
                hasAtleastOneChild = false;
                for (int i = 0; i < node.getChildren().size(); i++) {
                    // The OR-assignment visits every child, not just the first match, so every
                    // qualifying branch is added to collectList.
                    hasAtleastOneChild |= isValidNode((OrderDataHistoryNode) node.getChildren().get(i), level + 1,
                            collectList);
                }
            }

            if (hasAtleastOneChild) {
                collectList.add(node);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if input node exists in fieldPathFilter with the given node
     * index.
     * 
     * @return boolean
     */
    private boolean isInList(OrderDataHistoryNode node) {
        Set<NodeInfo> keys = fieldPathFilter.keySet();
        Iterator<NodeInfo> iter = keys.iterator();
        while (iter.hasNext()) {
            NodeInfo nodeInfo = (NodeInfo) iter.next();

            long indexInFilter = nodeInfo.getNodeIndex();
            long idInFilter = nodeInfo.getNodeID();

            // Only the first filter entry with a matching node ID is checked. If its index
            // differs, the result is false even when another entry with the same ID would match.
            // An index of -1 means no index was given in the path, so any instance matches.
            if (node.getId() == idInFilter) {
                if (indexInFilter != -1) {
                    if (indexInFilter == node.getIndex()) {
                        return true;
                    } else {
                        return false;
                    }
                } else { // index attribute is not specified in field path
                         // string
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Add node to nodeList
     */
    private void addNodeToList(OrderDataHistoryNode parent, boolean needFindParent) throws OMSException, SQLException {
        constructANode(true, parent, needFindParent);
    }

    /**
     * Converts internal "simple" slash-based path to XML by making sure it
     * starts with a forward slash, e.g. "node1/node2" will be converted to
     * "/node1/node2"
     */
    private String toXML(String mnemonicPath) {
        if (mnemonicPath == null) {
            return "";
        }
        // For example, "node1/node2" becomes "/node1/node2", and a null path becomes "".
        if (!mnemonicPath.startsWith("/")) {
            mnemonicPath = "/" + mnemonicPath;
        }
        return mnemonicPath;
    }

    private OrderDataHistoryNode getParentByIndex(long parentIndex) {
        return (OrderDataHistoryNode) nodesByNodeIndex.get((parentIndex));
    }

    /**
     * Finds the parent of given {@link OrderDataHistoryNode} in nodeList
     * 
     * @param parentIndex
     *            index of the parent
     * @return parent parent of the given node
     */
    private OrderDataHistoryNode getParent(long parentIndex) {
        // NOTE: searching from the end of the list
        for (int i = nodeList.size() - 1; i >= 0; i--) {
            OrderDataHistoryNode node = (OrderDataHistoryNode) nodeList.get(i);
            if (node.getIndex() == parentIndex) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns true if input node exists within fieldPathList to be retrieved
     * within the history list. Retrieved values are added directly into nodeList
     */
    boolean isSearchedNode(long nodeId, String nodeType, long nodeIndex, long parentNodeIndex) throws OMSException,
            SQLException {
        boolean match;

        // Scan all nodes in the list
        for (List<NodeInfo> list : fieldPathList) {
            for (NodeInfo nodeInfo : list) {
                if (nodeId == nodeInfo.getNodeID() && nodeType.equals(nodeInfo.getNodeType())) // Found
                                                                                                 // a
                                                                                                 // candidate
                                                                                                 // node

                {
                    match = false;

                    // A positive index in the filter pins one exact instance. An index below 1
                    // falls back to matching on the parent index. When neither index is given,
                    // every instance with this ID and type is accepted.
                    if (nodeInfo.getNodeIndex() > 0) // Index was specified in
                                                     // the original
                                                     // search criteria
                    {
                        if (nodeInfo.getNodeIndex() == nodeIndex) {
                            match = true;
                        }
                    } else {
                        if (nodeInfo.getParentNodeIndex() == parentNodeIndex) // Parent
                                                                                 // matches
                        {
                            match = true;
                        } else if (nodeInfo.getNodeIndex() < 1 && nodeInfo.getParentNodeIndex() < 1) // None
                                                                                                        // specified;
                                                                                                        // if
                                                                                                        // multiples,
                                                                                                        // assume
                                                                                                        // this
                                                                                                        // is
                                                                                                        // OK
                        {
                            match = true;
                        }
                    }
                    if (match) {

                        constructANode(false, null, false);

                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds parent node in the given list of nodes. If found, adds this child
     * node to parent's list of children.
     */
    boolean addToList(List nList, long parentIndex) throws OMSException, SQLException {
        OrderDataHistoryNode parent = null;
        OrderDataHistoryNode histNode = (OrderDataHistoryNode) nodesByNodeIndex.get(parentIndex);
        if (histNode != null) {
            OrderDataHistoryNode aNode = constructANode(false, null, false);
            // The new node is linked to a parent already collected, looked up by parent index
            // through nodesByNodeIndex. If the parent has not been read yet, the row is not
            // attached here.
            parent = histNode;
            parent.getChildren().add(aNode);
            return true;
        }
        return false;
    }

    /**
     * Create an OrderHistoryNode, sets nodes data, and stores in nodeList
     * 
     * @param forXmlClient
     *            indicates if the client of request is xml client
     * @param parent
     *            the parent node of this node. if it is null, we look for it
     *            from nodeList using the <code>getParent(long)</code> method.
     * @param needFindParent
     *            indicate that if we need find the parent from existed nodes or
     *            not.
     * @return OrderDataHistoryNode
     */
    private OrderDataHistoryNode constructANode(boolean forXmlClient, OrderDataHistoryNode parent,
            boolean needFindParent) throws OMSException, SQLException {
        DataBaseFormatFactory formatters = getDBFormatFactory();
        OrderDataHistoryNode node = new OrderDataHistoryNode();
        long nodeIndex = resultSet.getLong(NODE_INDEX);
        node.setIndex(nodeIndex);
        long nodeID = resultSet.getLong(NODE_ID);
        node.setId(nodeID);
        String nodeType = resultSet.getString(NODE_TYPE);
        node.setNodeType(nodeType);
        // retrieve the MasterOrderTemplateNode
        MasterOrderTemplateNode templateNode = (MasterOrderTemplateNode) getOrderTemplateNode(nodeID, nodeIndex);
        // Every history row must resolve to a template node, either through the current data or
        // through the view map. A row for a node outside both stops the whole request.
        if (templateNode == null) {
            throw new InternalErrorException(String.format("Can't find order template node for node index '%d'",
                    nodeIndex));
        }
        node.setDisplayName(templateNode.getBusinessName());
        if (forXmlClient) {
            // XML data history with mnemonic specified in XML format
            node.setFieldPath(toXML(templateNode.getMnemonicPath().toString()));
        } else {
            node.setFieldPath(templateNode.getMnemonicPath().toString());
        }// XML Client has a slash forward slash at the beginning

        long parentIndex = resultSet.getLong(PARENT_NODE_INDEX);
        node.setParentIndex(parentIndex);

        // NOTE: Since a node type does not change in history, the template
        // node type is only read once for all history rows of this node
        // get a pointer to the history data collection
        List<OrderDataHistoryChange> changeList = node.getChangeHistory();
        int type = templateNode.getType();
        DataType dataType = templateNode.getDataType();

        // One node may span several consecutive rows, one per recorded change. The rows must
        // arrive grouped by node ID, node type and node index, or one node would be split into
        // several history nodes.
        do {
            OrderDataHistoryChange change = new OrderDataHistoryChange();
            // set task id, componentNodeIndex
            change.setTaskId(resultSet.getLong(TASK_ID));
            change.setComponentNodeIndex(resultSet.getLong(COMPONENT_NODE_INDEX));
            change.setAction(resultSet.getString(DML_ACTION));
            String rollback = resultSet.getString(IS_ROLLEDBACK);
            // When the column is null, the rolled-back flag is left at its default. Only an exact
            // "Y" marks a change as rolled back.
            if (rollback != null) {
                change.setRolledback(rollback.equals("Y"));
            }
            // if the current node is an OMS Internal field, do not
            // show the user who made the change
            if (nodeType.equalsIgnoreCase("T")) {
                change.setUser("");
            } else {
                change.setUser(resultSet.getString(USERNAME));
            }
            // A row counts as secret whenever the IS_SECRET column holds any non-null value,
            // whatever that value is.
            change.setIsSecret(resultSet.getString(IS_SECRET) != null);
            Timestamp changeTime = resultSet.getTimestamp(INST_TIMESTAMP);

            change.setChangeTime(changeTime);

            change.setDisplayChangeTime(I18NResources.formatDateTimeDisplay(changeTime, locale, timezone));

            DataValue o = null;

            switch (type) {
            case 12:
                Clob clob = resultSet.getClob(VALUE_CLOB);
                o = new DVXml(dataType, LOBUtil.readClobAsString(clob));
                break;
            case 5:
                o = new DVLookup(dataType, resultSet.getString(VALUE_TEXT), false);
                break;
            case 10:
                String textValue = resultSet.getString(VALUE_TEXT);
                if (textValue == null) {
                    o = new DVBoolean(dataType, null);

                } else if (textValue.compareToIgnoreCase("YES") == 0 || textValue.compareToIgnoreCase("Y") == 0) {
                    o = new DVBoolean(dataType, true);
                } else {
                    o = new DVBoolean(dataType, false);
                }
                break;
            case 3:
            case 11:
                o = (DataValue) formatters.createDataFormat(templateNode).parse(resultSet.getString(VALUE_TEXT),
                        templateNode);
                break;
            case 6:
                double doubleValue = resultSet.getDouble(VALUE_NUM);

                // getDouble returns 0 for SQL NULL, so wasNull separates a stored zero from a
                // missing value.
                if (resultSet.wasNull()) {
                    o = new DVNumeric(dataType, null);
                } else {
                    o = new DVNumeric(dataType, doubleValue);
                }
                break;
            case 2:
                double currencyValue = resultSet.getDouble(VALUE_NUM);
                if (resultSet.wasNull()) {
                    o = new DVCurrency(dataType, null);
                } else {
                    o = new DVCurrency(dataType, currencyValue);
                }
                break;
            case 7:
                o = new DVPhone(dataType, resultSet.getString(VALUE_TEXT));
                break;
            case 9:
                o = new DVText(dataType, resultSet.getString(VALUE_TEXT));
                break;

            // Types not listed here leave the value null. setDisplayValues then leaves the display
            // value unset.
            default:
                break;
            }

            change.setValue(o);

            setDisplayValues(change, o);

            changeList.add(change);
            // stop collecting changes once the next row belongs to another node
            if (!resultSet.next()) {
                notGetNext = false;
                isEndOfSet = true;
            } else if ((nodeID != resultSet.getLong(NODE_ID))
                    || (nodeType.compareTo(resultSet.getString(NODE_TYPE)) != 0)
                    || nodeIndex != resultSet.getLong(NODE_INDEX)) {
                notGetNext = true;
                break;
            }
        } while (!isEndOfSet);

        // The XML path passes no parent, so the parent is found by index among the nodes built so
        // far. getParent searches from the end, so the most recently added node with that index
        // wins. A parent that appears later in the result set is not found, and the node is left
        // unattached.
        if (parent == null && needFindParent) {
            parent = getParent(node.getParentIndex());
        }
        node.setParent(parent);

        // add the node to the parent's children list
        if (parent != null) {
            parent.getChildren().add(node);
        }

        // The index map is overwritten when the same index repeats, so it keeps the latest node
        // for each index.
        nodesByNodeIndex.put(node.getIndex(), node);
        nodeList.add(node);

        return node;
    }

    /**
     * Add history nodes to be returned to the nodeList
     */
    private void buildWebHistoryNodeList() throws OMSException, SQLException {
        long nodeIndex = resultSet.getLong(NODE_INDEX);
        long nodeID = resultSet.getLong(NODE_ID);
        String nodeType = resultSet.getString(NODE_TYPE);
        long parentNodeIndex = resultSet.getLong(PARENT_NODE_INDEX);

        if (fieldPathList == null) { // no filter - send all nodes
            constructANode(false, null, false);
        } else { // field path list attached.

            // Search nodes
            if (isSearchedNode(nodeID, nodeType, nodeIndex, parentNodeIndex)) {
                // do nothing
            } else if (addToList(nodeList, parentNodeIndex)) {
                // do nothing
            } else if (!resultSet.next()) {
                notGetNext = false;
            }

        }
    }

    /**
     * Close the dataHistoryProxy and resultSet objects.
     */
    private void closeResources() throws ProxyException, SQLException {
        if (resultSet != null) {
            resultSet.close();
        }
        if (dataHistoryProxy != null) {
            dataHistoryProxy.close();
        }
    }

    /**
     * extract the node id and index from field path string, and put into a map.
     * 
     * @param pathValues
     */
    private Map getFieldPathFilter(List<String> pathValues, long cartridgeID) throws ParameterException {

        // A TreeMap keeps the filter entries ordered by NodeInfo's ordering, and each key maps to
        // itself.
        Map<NodeInfo, NodeInfo> pathFilter = new TreeMap<NodeInfo, NodeInfo>();
        MasterOrderTemplate orderTemplate = getUserInfo().getMetaData().getMasterOrderTemplate();

        for (int i = 0; i < pathValues.size(); i++) {

            String value = (String) pathValues.get(i);
            processFieldPath(value, cartridgeID, pathFilter, orderTemplate);

        }

        return pathFilter;
    }

    /**
     * @param pathValue
     * @param pathFilter
     * @param orderTemplate
     */
    private void processFieldPath(String pathValue, long cartridgeID, Map<NodeInfo, NodeInfo> pathFilter,
            MasterOrderTemplate orderTemplate)

    throws ParameterException {

        // verify if the path string start with "/"
        if (!pathValue.startsWith("/")) {
            throw new ParameterException("invalid path format - path should start "
                    + "with a forward slash character");
        }

        FieldPath fPath = new FieldPath(pathValue);
        MnemonicPath mPath = new MnemonicPath();
        for (int i = 0; i < fPath.size(); i++) {
            String mnemonic = fPath.getMnemonicAt(i);

            // ignore the forward slash("/") in the path
            if (mnemonic.equals("/")) {
                continue;
            }
            // Each element is resolved against the growing path, so every ancestor in the path is
            // added to the filter, not just the leaf. For example, "/a/b" adds entries for "a" and
            // "a/b".
            mPath = mPath.append(mnemonic);

            MasterOrderTemplateNode templateNode = orderTemplate.findMasterOrderTemplateNode(mPath, cartridgeID);
            if (templateNode == null) {
                throw new ParameterException("can't find template node for: " + mPath.toString());
            }

            long nodeID = templateNode.getNodeID();
            String nodeType = templateNode.getNodeTypeCode();

            // the index attribute is specified for this field path node
            long nodeIdx;
            if (fPath.isIndexSpecified(i)) {
                // When an element carries indexes, only the first one is used, and any others are
                // ignored.
                nodeIdx = ((Long) (fPath.getIndexAsLongAt(i).iterator().next())).longValue();
            } else {
                nodeIdx = -1;
            }

            NodeInfo nodeInfo = new NodeInfo(nodeID, nodeType, nodeIdx);
            // The first entry for a given key is kept, so repeated path prefixes across several
            // paths are stored once.
            if (!pathFilter.containsKey(nodeInfo)) {
                pathFilter.put(nodeInfo, nodeInfo);
            }
        }
    }

    // ************************************************************************//
    // ***************************** Callback Section
    // *****************************//
    // ************************************************************************//

    /**
     * This method is called to check if the requesting user is authorized to
     * access the order details. The method obtains the CachedOrder object for
     * the ID of the order for which the history was requested. From the
     * CachedOrder object it obtains the order type, order source and the
     * cartridge details of the order. It also obtains the view mnemonic, if
     * provided, from the response. This
     * information is then used to check if the order is accessible using the
     * given view mnemonic.
     * 
     * @param request
     *            The request message which is the original order data history
     *            request message
     * @param response
     *            Response message which was returned by the process method of
     *            the OrderDataHistoryHandler
     * @param callback
     *            Callback implementation which performs the order access check.
     */
    @Override
    public void callback(Request request, Response response, OrderViewAccessProvider callback) throws Exception {

        if (LOG.isDebugEnabled()) {
            LOG.debug("callback called for a request:" + request.getRequestName() + ", callback:"
                    + callback.getClass().getName());
        }

        OrderViewAccessProvider orderViewAccessProvider = (OrderViewAccessProvider) callback;

        OrderDataHistoryResponse res = (OrderDataHistoryResponse) response;
        String viewMnemonic = null;
        CachedOrder cachedOrder = null;

        try {
            cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), res.getOrderID());
            try {
                viewMnemonic = res.getViewMnemonic();
            } catch (BadParameterException e) {
                // no view mnemonic in the response - access is checked without one
                viewMnemonic = null;
            }
            orderViewAccessProvider
                    .checkOrderAccess(request.getUserID(),
                            Long.toString(res.getOrderID()),
                            cachedOrder.getOrderTypeNSource().getOrderType().getCartridge().getMnemonic(),
                            cachedOrder.getOrderTypeNSource().getOrderType().getCartridge().getVersion(),
                            cachedOrder.getOrderTypeNSource().getOrderType().getMnemonic(),
                            cachedOrder.getOrderTypeNSource().getOrderSource().getMnemonic(), viewMnemonic);
        } catch (SQLException e) {
            throw new OMSException("Error retreiving order cache.", e);
        }
    }

    /**
     * Sets the display value of the given value (DataValue) to the given change
     * (OrderDataHistoryChange). Dates and date-times are formatted for the
     * client's locale; other values use their string form.
     * 
     * @param change
     *            The change object
     * @param value
     *            The data value
     */
    private void setDisplayValues(OrderDataHistoryChange change, DataValue value) {

        // format according to user preferences
        if (value instanceof DVDateTime) {
            Date date = ((DVDateTime) value).getValue();
            change.setDisplayValue(I18NResources.formatDateTimeDisplay(date, locale, timezone));
        } else if (value instanceof DVDate) {
            Date date = ((DVDate) value).getValue();
            change.setDisplayValue(I18NResources.formatDateDisplay(date, locale));
        } else if (value != null) {
            change.setDisplayValue(value.toString());
        }

    }

    /**
     * Create Hash Map for orderviewnode and orderTemplate node
     * 
     * @param viewNode
     */
    private void populateNodeTemplateMap(ViewNode viewNode) {

        nodeTemplateMap.put(viewNode.getNodeID(), viewNode.getOrderTemplateNode());

        List<ViewNode> children = new ArrayList<ViewNode>();

        // The anchor nodes stand between a complex type container and its real children. Their
        // children are mapped, and the anchors themselves are not mapped.
        if (viewNode.isComplexTypeContainer()) {
            List<ViewNode> anchorViewNodes = viewNode.getAnchorNodes();
            for (ViewNode anchorViewNode : anchorViewNodes) {
                children.addAll(anchorViewNode.getChildren());
            }
        } else {
            children.addAll(viewNode.getChildren());
        }

        for (ViewNode child : children) {
            populateNodeTemplateMap(child);
        }
    }

    private OrderTemplateNode getOrderTemplateNode(long nodeId, long nodeIndex) {
        DataInstance dataInstance = rootDataInstance.findSelfOrDescendent(nodeIndex);
        OrderTemplateNode ordertemplateNode;
        // A value that has since been removed no longer has a data instance in the current order.
        // Its template is then taken from the map built from the view. This is why
        // populateNodeTemplateMap must run before rows are read.
        if (dataInstance == null) {
            // no data instance left for this index - fall back to the view template map
            ordertemplateNode = (OrderTemplateNode) nodeTemplateMap.get(nodeId);
        } else {
            ViewNode viewNode = (dataInstance != null ? dataInstance.getTemplateNode() : null);
            ordertemplateNode = (viewNode != null ? viewNode.getOrderTemplateNode() : null);
        }
        return ordertemplateNode;
    }
}
