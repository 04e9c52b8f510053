/*
 * Answers a request for an order's data change history: it checks the request, picks a view,
 * queries the history rows and groups them into history nodes. process requires exactly one of a
 * history ID or a view ID/mnemonic, then resolves the view template, either from the order history
 * cache or from the views the user's workgroups may see. It collects the view's descendant node
 * IDs and runs OrderDataHistoryProxy for them. The result set cursor, node list and index map are
 * instance fields that the builder methods share: constructANode turns the consecutive rows of one
 * node into that node's change list and leaves the cursor on the next node's first row. XML
 * clients get nodes pruned by a field path filter, web clients get nodes picked by a field path
 * list, and callback checks the user's access to the order in the response.
 */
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
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.jdbc.support.LOBUtil;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The order data history handler interrogates the data repository to retrieve order data history for a request message
 * and delivers a response message back to the requester:<br>
 * A single order data history request message encapsulates either a history ID or a view ID / view mnemonic. A
 * single response message encapsulates a list of order data history nodes corresponding to the provided view or
 * history ID. The set of selectable views given an order is established through the order type and source of the
 * order and the user's workgroups.
 * 
 */
public class OrderDataHistoryHandlerEJB extends OrderAccessHandler {
    private static final Log LOG = LogFactory.getLog(OrderDataHistoryHandlerEJB.class);

    /**
     * Built for non-web clients from FIELD_PATH_MAP or FIELD_PATH_VALUE_LIST; each key is also its
     * own value, so only the key set is used. Null or empty means no pruning.
     */
    private Map<NodeInfo, NodeInfo> fieldPathFilter = null;

    /**
     * Used by the web client; each inner list holds the NodeInfo entries of one requested path,
     * and null means every row group becomes a node.
     */
    private List<List<NodeInfo>> fieldPathList = null;

    /**
     * Set once constructANode has advanced past the last row, which ends the XML build loop.
     */
    private boolean isEndOfSet;

    /**
     * Shared cursor over the proxy's history rows; every builder method reads the row it currently
     * points at, so the order of calls decides which row each method sees.
     */
    private ResultSet resultSet;

    /**
     * Nodes in the order they were built from the rows; process swaps in a fresh list and sets it
     * to null when done.
     */
    private List<OrderDataHistoryNode> nodeList;

    private MasterOrderTemplate template;

    private OrderDataHistoryProxy dataHistoryProxy = null;

    /**
     * Index of built nodes keyed by node index; addToList uses it to attach a row's node under an
     * already built parent.
     */
    private Map<Long, OrderDataHistoryNode> nodesByNodeIndex = null;

    /**
     * True while the cursor sits on a row that has not yet been consumed; it drives the web build
     * loop in process and turns false at the end of the rows.
     */
    private boolean notGetNext = false;

    /**
     * Both are set at the start of process and used to format change times and date values;
     * timezone stays unset when the user's preferences can't be read.
     */
    private Locale locale;

    private TimeZone timezone;

    /** error codes thrown when the order is not found. */
    private static final int ORDER_NOT_FOUND_ERRORCODES[] = { 20012, 20040, 20006, 20095 };

    /** error codes thrown when the user is not authorized for the specified order. */
    private static final int NOT_AUTHORIZED_ERRORCODES[] = { 20022 };

    /**
     * Root of the current order's data, used to find the template node that goes with a node
     * index.
     */
    private DataInstance rootDataInstance;

    /**
     * Map of schema elementID vs order template node. Used to look up order template nodes without looping through
     * view nodes when no data instance exists for a node index.
     */
    private Map<Long, OrderTemplateNode> nodeTemplateMap = new HashMap<Long, OrderTemplateNode>();

    // ------------------------------------------------------------------//
    // CONSTANTS //
    // ------------------------------------------------------------------//

    private static final int TRUE = 1;

    private static final int FALSE = 0;

    // order data history column positions (params to resultSet.getXxxx)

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
     * Processes the OrderDataHistoryRequest message and returns an OrderDataHistoryResponse message.
     * 
     * @param request
     *            the OrderDataHistoryRequest message.
     * @return the OrderDataHistoryResponse message.
     * @throws OMSException
     *             if unable to create a metadata front end object or data history proxy object for the supplied view
     *             ID or history ID.
     * @throws SQLException
     *             if unable to execute the database query to retrieve order data history
     * @throws ProxyException
     *             if unable to accomplish data history retrieval.
     * 
     */
    @Override
    public Response process(Request request) throws OMSException, SQLException, ProxyException {

        // The per-request fields are reset or reassigned below because process keeps its working
        // state in instance fields rather than local variables.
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
            // A locale that can't be read from the request falls back to the JVM default.
            locale = request.getLocale();
        }
        catch (BadParameterException e) {
            locale = Locale.getDefault();
        }

        try {
            // When the user preferences throw BadParameterException the error is only logged and
            // timezone keeps its earlier value.
            timezone = MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(request.getUserID())
                    .getPreferences().getTimeZone();
        }
        catch (BadParameterException e) {
            LOG.error("Error occured while retreiving the timezone information from the user Preferences.");
        }

        try {

            // Throws when both sides are true or both are false, so exactly one of a history ID or
            // a view ID/mnemonic must be given.
            if (historyRequest.hasOrderHistID() == (historyRequest.hasViewID() || historyRequest.hasViewMnemonic())) {
                throw new ParameterException(
                        "hasOrderHistID() and hasViewID() in OrderDataHistoryRequest are not mutually exclusive");
            }

            orderID = historyRequest.getOrderID();

            // Determine & validate the domain and cartridgeId
            // before assuming the order exists for processing the history
            // request.

            OrderTypeNSource typeAndSource = OrderViewAndData.getOrderTypeNSource(orderID);

            cartridgeID = typeAndSource.getCartridgeId();

            Long domainId = MetaDataManager.getMetaData().getEntityDomainId(typeAndSource.getOrderType().getValue());

            if ((historyRequest.getRequestedDomainId() > 0) || (domainId > 0)) {
                throw new OMSException("This order [" + orderID + "] could not be found for history processing");
            }

            if (historyRequest.getRequestedDomainId() != domainId) {
                throw new OMSException("This requested domain id [" + historyRequest.getRequestedDomainId()
                        + "] does not match with the actual domain id [" + domainId + "]");
            }

            // determine the order view id to use to retrieve the view nodes from the order data history instances.
            if (historyRequest.hasOrderHistID()) {
                orderHistID = historyRequest.getOrderHistID();
                histIDBased = true;
                if (LOG.isDebugEnabled()) {
                    String msg = String.format(
                            "Request to retrieve order data history information with orderId='%d' and orderHistId='%d'.",
                            orderID, orderHistID);
                    LOG.debug(msg);
                }
            }
            else {

                // view id (ID or mnemonic) need to be verified against user's
                // workgroups.
                UserInfo userInfo = getUserInfo();
                MetaData metadata = getMetaData();
                // Each entry maps one of the user's workgroups to the views it may see for this
                // order type and source.
                Map<Workgroup, Collection<ViewTemplate>> viewsByWorkgroup = metadata.getWorkgroupViewMap(
                        userInfo.getName(), typeAndSource);

                // verify view ID if provided
                try {
                    // getViewID throws BadParameterException when no view ID was sent; the catch
                    // below then leaves orderViewID at 0 so the mnemonic branch runs.
                    orderViewID = historyRequest.getViewID();
                    boolean hasAccess = false;
                    Iterator<Collection<ViewTemplate>> mapValueIterator = viewsByWorkgroup.values().iterator();
                    while (!hasAccess && mapValueIterator.hasNext()) {
                        Iterator<ViewTemplate> viewIterator = mapValueIterator.next().iterator();
                        // The empty for-loop compares each view's ID with the requested one and
                        // stops at the first match; e.g. views 4, 7 and 9 with requested ID 7 stop
                        // after the second, with hasAccess true.
                        for (; !hasAccess && viewIterator.hasNext(); hasAccess = (orderViewID == viewIterator.next()
                                .getID()))
                            ;
                    }

                    if (!hasAccess) {
                        throw new OrderViewNotFoundException(String.format(
                                "View with ID %d is not valid for user %s.", orderViewID, userInfo.getName()));
                    }
                }
                catch (BadParameterException ex) {
                    // ignore because view id or view mnemonic may be
                    // specified
                }

                // if view ID is not specified then check for view mnemonic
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
                            ViewTemplate viewTemplate = viewIterator.next();
                            long templateCartridgeId = viewTemplate.getCartridge().getID();
                            // Mnemonics are unique only within a cartridge, so the view must also
                            // belong to the order's cartridge; the first match across all
                            // workgroups wins.
                            if (cartridgeID == templateCartridgeId && orderViewMnemonic.equals(viewTemplate.getMnemonic())) {
                                matchingView = viewTemplate;
                            }
                        }
                    }
                    if (matchingView == null) {
                        throw new OrderViewNotFoundException(String.format(
                                "View with mnemonic %s is not valid for user %s.", orderViewMnemonic, userInfo.getName()));
                    }
                    orderViewID = matchingView.getID();
                }
                histIDBased = false;
                if (LOG.isDebugEnabled()) {
                    String msg = String
                            .format("Request to retrieve order data history information with orderId='%d' and orderViewId='%d'.",
                                    orderID, orderViewID);
                    LOG.debug(msg);
                }
            }
            // verify we have a valid order ID
            Order currentOrder = OrderViewAndData.getCurrentOrder(OrderCacheManager.DATAINSTANCE_ORDER_DATA_FORMAT, getMetaData(), orderID, request.getUserID());
            rootDataInstance = currentOrder.getRootDataInstance();

            OrderViewTemplate orderViewTemplate;

            // build up order view and nodes as necessary - nodes include history data for view(s)
            if (histIDBased) { // order data history ID is used for retrieving order data history information.

                // A history ID selects the view template that was recorded in the order history
                // cache for that history entry.
                OrderCacheManager.OrderHistoryCacheNode orderHistoryCacheNode = OrderViewAndData
                        .getOrderHistoryCacheNode(getMetaData(), orderID, orderHistID);

                if (orderHistoryCacheNode == null) {
                    String msg = String
                            .format("Could not fetch OrderHistoryCacheNode from cache for orderID='%d' and orderHistID='%d'",
                                    orderID, orderHistID);

                    throw new InternalErrorException(msg);
                }
                orderViewTemplate = orderHistoryCacheNode.getOrderViewTemplate();
            }
            else { // order view ID is used for retrieving order data history information.

                MetaData metaData = getMetaData();

                OrderType orderType = rootDataInstance.getOrderViewTemplate().getOrderType();
                OrderSource orderSource = rootDataInstance.getOrderViewTemplate().getOrderSource();

                // A view ID is resolved against the order type and source of the order's current
                // view template.
                orderViewTemplate = metaData.getOrderViewTemplate(orderViewID, orderType.getID(),
                        orderSource.getID());
            }

            ViewNode rootViewNode = orderViewTemplate.getRootViewNode();
            // Only nodes under this view are queried, so history for fields outside the view is
            // never read.
            Set<Long> viewNodeIds = rootViewNode.getDescendantIds();
            // Must run before the rows are built, because getOrderTemplateNode falls back to this
            // map.
            populateNodeTemplateMap(rootViewNode);

            boolean showAllDataHistoryNodes = historyRequest.isShowAllDataHistory();
            int showAllDataNodes = 0;
            // The proxy takes the show-all flag as 1 or 0 rather than as a boolean.
            if (showAllDataHistoryNodes) {
                showAllDataNodes = 1;
            }

            // create order data history proxy to retrieve raw data from the persistent store
            dataHistoryProxy = new OrderDataHistoryProxy(orderID, viewNodeIds, showAllDataNodes);

            // Rows are expected to come grouped by node, since constructANode merges consecutive
            // rows that share node ID, type and index.
            resultSet = dataHistoryProxy.execute();

            template = getMetaData().getMasterOrderTemplate();

            // client type 1 uses a field path list, other clients use a field path filter
            if (historyRequest.getClientType() == Request.WEB_CLIENT) {
                if (historyRequest.hasParameter("FIELD_PATH_LIST")) {
                    fieldPathList = historyRequest.getFieldPathList();
                }
                else {
                    fieldPathList = null;
                }
            }
            else {
                // create the field path filter from a map or from a list of path values
                if (historyRequest.hasParameter("FIELD_PATH_MAP")) {
                    fieldPathFilter = historyRequest.getFieldPathFilter();
                }
                else {
                    // Path strings are turned into NodeInfo entries against the master template of
                    // the order's cartridge; invalid paths raise ParameterException.
                    if (historyRequest.hasParameter("FIELD_PATH_VALUE_LIST")) {
                        List pathValues = historyRequest.getFieldPathValueList();
                        fieldPathFilter = getFieldPathFilter(pathValues, cartridgeID);
                    }
                    else {
                        fieldPathFilter = null;
                    }
                }
            }

            // go ahead with building up the appropriate order data history sub-tree
            OrderDataHistoryResponse response = new OrderDataHistoryResponse();

            response.setOrderID(orderID);
            response.setCartridge(getMetaData().getCartridge(cartridgeID));

            nodeList = new ArrayList<OrderDataHistoryNode>();

            // client type 0 is the XML client
            if (historyRequest.getClientType() == Request.XML_CLIENT) {

                // The first next() moves onto the first row, which the builders need; an empty
                // result leaves nodeList empty.
                if (resultSet.next()) {
                    isEndOfSet = false;

                    buildXmlHistoryNodeList();
                }
            }
            else {

                if (resultSet.next()) {
                    isEndOfSet = false;
                    // Each call to buildWebHistoryNodeList consumes at least one row and clears
                    // notGetNext once the rows run out, which ends this loop.
                    notGetNext = true;

                    while (notGetNext) {
                        buildWebHistoryNodeList();
                    }
                }
            }

            response.setOrderHistoryList(nodeList);

            if (histIDBased) {
                response.setOrderHistID(orderHistID);
            }
            else {
                // The response echoes whichever view key the caller used: the mnemonic when one
                // was resolved, otherwise the ID.
                if (orderViewMnemonic == null) {
                    response.setViewID(orderViewID);
                }
                else {
                    response.setViewMnemonic(orderViewMnemonic);
                }
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Order data history information was successfully retrieved from database "
                        + "and a response message is about to be sent.");
            }
            closeResources();
            return response;
        }
        catch (BadParameterException bpe) {
            // Request parameter problems are passed on as handler parameter errors that keep the
            // original message.
            throw new ParameterException(bpe.getMessage());
        }
        catch (ProxyException proxyEx) {
            // Throws a translated exception for known database error codes; otherwise it returns
            // and the original exception is rethrown.
            convertProxyException(proxyEx);
            throw proxyEx;
        }
        finally {
            // Runs on every exit, so the result set and proxy are closed even when building fails,
            // and the request's node collections are dropped.
            closeResources();
            nodesByNodeIndex = null;
            nodeList = null;
        }
    }

    /**
     * If the proxy exception cause is an SQLException, look for known error codes and translate if necessary.
     */
    private void convertProxyException(ProxyException proxyEx) throws OMSException {
        // Only SQLException causes are inspected; any other cause is left to the caller's rethrow.
        Throwable cause = proxyEx.getCause();
        if (cause instanceof SQLException) {
            SQLException sqlCause = (SQLException) cause;
            if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)) {
                throw new OrderNotFoundException(sqlCause.getMessage());
            }
            else if (isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES)) {
                throw new OMSSecurityException(sqlCause.getMessage());
            }
        }
    }

    /**
     * Needs the cursor on a row; each pass builds one node from its group of rows and links it to
     * the latest earlier node whose index equals its parent index.
     */
    private void buildXmlHistoryNodeList() throws OMSException, SQLException {
        do {
            addNodeToList(null, true);
        } while (!isEndOfSet);
        // No filter, or an empty filter map, keeps the full node list in row order. Only a
        // non-empty filter is pruned to the requested paths.
        if (MapUtils.isNotEmpty(fieldPathFilter)) {
            // filterList collects parents after their children, and rearrange reverses that so
            // each node comes before its collected descendants.
            nodeList = rearrange(filterList());
            if (CollectionUtils.isEmpty(nodeList)) {
                throw new ParameterException("can't find the requested node - invalid node(s) requested in the path");
            }
        }
    }

    /**
     * Returns a new list in reverse order; null, meaning that no root was found, gives an empty
     * list, which the caller reports as a parameter error.
     */
    private List<OrderDataHistoryNode> rearrange(List<OrderDataHistoryNode> tempList) {
        List<OrderDataHistoryNode> revList = new ArrayList<OrderDataHistoryNode>();
        // no root node was found while filtering
        if (tempList == null) {
            return revList;
        }
        for (int i = tempList.size() - 1; i >= 0; i--) {
            revList.add(tempList.get(i));
        }
        return revList;
    }

    /**
     * The root is the first node with index 0 and ID 0; without one, nothing can be filtered and
     * null is returned.
     */
    private List<OrderDataHistoryNode> filterList() {
        OrderDataHistoryNode root = null;
        for (int i = 0; i < nodeList.size() && root == null; i++) {
            OrderDataHistoryNode node = nodeList.get(i);
            if ((node.getIndex() == 0) && (node.getId() == 0)) {
                root = node;
            }
        }
        if (root == null) {
            return null;
        }
        List<OrderDataHistoryNode> collectList = new ArrayList<OrderDataHistoryNode>();
        isValidNode(root, 0, collectList);
        return collectList;
    }

    /**
     * Depth-first walk: a node is kept when it matches the filter at the full filter depth, or
     * when it matches (or is the root) and it has no children or at least one child was kept. Kept
     * nodes are added after their kept children.
     */
    private boolean isValidNode(OrderDataHistoryNode node, int level, List<OrderDataHistoryNode> collectList) {
        // at the end of the list at the correct level
        if (level == fieldPathFilter.size() && isInList(node)) {
            collectList.add(node);
            return true;
        }

        if (isInList(node) || (node.getIndex() == 0 && node.getParentIndex() == 0)) {
            // Starts true so that a matching node without children is kept; with children it
            // becomes the OR of the children's results, e.g. two children where only the second is
            // kept still keep this node.
            boolean hasAtleastOneChild = true;
            if (node.getChildren().size() > 0) {
                hasAtleastOneChild = false;
                for (int i = 0; i < node.getChildren().size(); i++) {
                    // The non-short-circuit |= visits every child, so every matching branch is
                    // collected and not only the first.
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
     * Looks for a filter entry whose node ID equals the node's ID; an index of -1 in that entry
     * matches any index, otherwise the indexes must be equal. The first entry with a matching ID
     * decides the result.
     */
    private boolean isInList(OrderDataHistoryNode node) {
        Set<NodeInfo> keys = fieldPathFilter.keySet();
        Iterator<NodeInfo> iter = keys.iterator();
        while (iter.hasNext()) {
            NodeInfo nodeInfo = iter.next();
            long indexInFilter = nodeInfo.getNodeIndex();
            long idInFilter = nodeInfo.getNodeID();
            if (node.getId() == idInFilter) {
                if (indexInFilter != -1) {
                    if (indexInFilter == node.getIndex()) {
                        return true;
                    }
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    private void addNodeToList(OrderDataHistoryNode parent, boolean needFindParent) throws OMSException, SQLException {
        constructANode(true, parent, needFindParent);
    }

    /**
     * Gives a mnemonic path a leading slash for XML output; null becomes an empty string.
     */
    private String toXML(String mnemonicPath) {
        if (mnemonicPath == null) {
            return "";
        }
        if (!mnemonicPath.startsWith("/")) {
            mnemonicPath = "/" + mnemonicPath;
        }
        return mnemonicPath;
    }

    private OrderDataHistoryNode getParentByIndex(long parentIndex) {
        return nodesByNodeIndex.get(parentIndex);
    }

    /**
     * Scans backwards so the most recently built node with that index becomes the parent.
     */
    private OrderDataHistoryNode getParent(long parentIndex) {
        for (int i = nodeList.size() - 1; i >= 0; i--) {
            OrderDataHistoryNode node = nodeList.get(i);
            if (node.getIndex() == parentIndex) {
                return node;
            }
        }
        return null;
    }

    /**
     * Tests the current row against every path entry with the same node ID and type. An entry
     * index above 0 must equal the row's index; otherwise a matching parent index, or an entry
     * with neither index set (both below 1), counts as a match. On a match the row group is built
     * as a node without a parent.
     */
    boolean isSearchedNode(long nodeId, String nodeType, long nodeIndex, long parentNodeIndex) throws OMSException,
            SQLException {
        for (List<NodeInfo> list : fieldPathList) {// iterator not thread safe, but need objs
            for (NodeInfo nodeInfo : list) {
                if ((nodeId == nodeInfo.getNodeID()) && nodeType.equals(nodeInfo.getNodeType())) {
                    boolean match = false;
                    if (nodeInfo.getNodeIndex() > 0) { // chk nodeIdx
                        if (nodeInfo.getNodeIndex() == nodeIndex) {
                            match = true;
                        }
                    }
                    else { // chk parentNodeIdx
                        if (nodeInfo.getParentNodeIndex() == parentNodeIndex) {
                            match = true;
                        }
                        else {
                            // An entry with both indexes below 1 matches any occurrence of the
                            // node, e.g. node index 0 and parent index 0 accept rows with node
                            // index 35 under parent 12.
                            if (nodeInfo.getNodeIndex() < 1 && nodeInfo.getParentNodeIndex() < 1) {
                                match = true;
                            }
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
     * Builds the current row group as a child of the node already built for parentIndex, so
     * children of a searched node join the tree. nList is not read.
     */
    boolean addToList(List nList, long parentIndex) throws OMSException, SQLException {
        OrderDataHistoryNode histNode = nodesByNodeIndex.get(parentIndex);
        if (histNode != null) {
            OrderDataHistoryNode aNode = constructANode(false, null, false);
            histNode.getChildren().add(aNode);
            return true;
        }
        return false;
    }

    /**
     * @param needFindParent
     *            if we need to find by iterating over the parent list and then set the parent node and add as child.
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

        // Template node lookup goes by the order's data instance at this index and falls back to
        // the view's template map by node ID; finding neither is an internal error.
        MasterOrderTemplateNode templateNode = getOrderTemplateNode(nodeID, nodeIndex);

        if (templateNode == null) {
            throw new InternalErrorException(String.format("Can't find order template node for node index '%d'",
                    nodeIndex));
        }

        node.setDisplayName(templateNode.getBusinessName());
        // XML clients get the field path with a leading slash and other clients get the mnemonic
        // path as it stands.
        if (forXmlClient) {
            node.setFieldPath(toXML(templateNode.getMnemonicPath().toString()));
        }
        else {
            node.setFieldPath(templateNode.getMnemonicPath().toString());
        }
        long parentIndex = resultSet.getLong(PARENT_NODE_INDEX);

        node.setParentIndex(parentIndex);
        List<OrderDataHistoryChange> changeList = node.getChangeHistory();
        int type = templateNode.getType();
        DataType dataType = templateNode.getDataType();

        // while walking along the same node in the result set,
        // fill in a changeList list giving all permutations and combinations
        // of this node's change history.

        do {
            OrderDataHistoryChange change = new OrderDataHistoryChange();

            change.setTaskId(resultSet.getLong(TASK_ID));
            change.setComponentNodeIndex(resultSet.getLong(COMPONENT_NODE_INDEX));
            change.setAction(resultSet.getString(DML_ACTION));

            String rollback = resultSet.getString(IS_ROLLEDBACK);

            if (rollback != null) {
                change.setRolledback(rollback.equals("Y"));
            }

            // Rows of node type T, compared ignoring case, always show an empty user name.
            if (nodeType.equalsIgnoreCase("T")) {
                change.setUser("");
            }
            else {
                change.setUser(resultSet.getString(USERNAME));
            }

            // A row counts as secret whenever the IS_SECRET column is not null, whatever its
            // content.
            change.setIsSecret(resultSet.getString(IS_SECRET) != null);
            Timestamp changeTime = resultSet.getTimestamp(INST_TIMESTAMP);
            change.setChangeTime(changeTime);
            change.setDisplayChangeTime(I18NResources.formatDateTimeDisplay(changeTime, locale, timezone));

            DataValue value = null;

            // type codes of the order template node
            switch (type) {
            case DataType.NUMERIC: {
                double doubleValue = resultSet.getDouble(VALUE_NUM);
                // wasNull tells a stored zero apart from SQL NULL, which getDouble would also
                // return as 0.
                if (resultSet.wasNull()) {
                    value = new DVNumeric(dataType, null);
                }
                else {
                    value = new DVNumeric(dataType, doubleValue);
                }
                break;
            }
            case DataType.CURRENCY: {
                double doubleValue = resultSet.getDouble(VALUE_NUM);
                if (resultSet.wasNull()) {
                    value = new DVCurrency(dataType, null);
                }
                else {
                    value = new DVCurrency(dataType, doubleValue);
                }
                break;
            }
            case DataType.TEXT: {
                value = new DVText(dataType, resultSet.getString(VALUE_TEXT));
                break;
            }
            case DataType.PHONE: {
                value = new DVPhone(dataType, resultSet.getString(VALUE_TEXT));
                break;
            }
            case DataType.XML: {
                Clob clob = resultSet.getClob(VALUE_CLOB);
                String text = LOBUtil.readClobAsString(clob);
                value = new DVXml(dataType, text);
                break;
            }
            case DataType.BOOLEAN: {
                String textValue = resultSet.getString(VALUE_TEXT);
                if (textValue == null) {
                    value = new DVBoolean(dataType, null);
                    break;
                }
                // Only YES or Y, ignoring case, count as true; any other non-null text is false
                // and null stays null.
                if (textValue.compareToIgnoreCase("YES") == 0 || textValue.compareToIgnoreCase("Y") == 0) {
                    value = new DVBoolean(dataType, true);
                    break;
                }
                value = new DVBoolean(dataType, false);
                break;
            }

            case DataType.LOOKUP: {
                value = new DVLookup(dataType, resultSet.getString(VALUE_TEXT), false);
                break;
            }

            case DataType.DATE: {
                // Date and date-time values are stored as text and parsed with the database format
                // built for this template node.
                value = formatters.createDataFormat(templateNode).parse(resultSet.getString(VALUE_TEXT), templateNode);
                break;
            }

            case DataType.DATETIME: {
                value = formatters.createDataFormat(templateNode).parse(resultSet.getString(VALUE_TEXT), templateNode);
                break;
            }
            // Other template types leave the value null, so the change gets no value and no
            // display value.
            default:
                break;
            }

            change.setValue(value);
            setDisplayValues(change, value);
            changeList.add(change);

            // Moving past the last row ends both build loops: notGetNext is cleared for the web
            // loop and isEndOfSet is set for the XML loop.
            if (!resultSet.next()) {
                notGetNext = false;
                isEndOfSet = true;
                break;
            }
            // A change in node ID, type or index means the row starts another node; the cursor
            // stays on it for the next call. E.g. three rows for index 12 followed by one for
            // index 13 give one node with three changes.
            if (nodeID != resultSet.getLong(NODE_ID) || nodeType.compareTo(resultSet.getString(NODE_TYPE)) != 0
                    || nodeIndex != resultSet.getLong(NODE_INDEX)) {
                notGetNext = true;
                break;
            }

        } while (!isEndOfSet);

        // Only the XML path asks for a parent lookup; web nodes are linked by addToList or stay
        // without a parent.
        if (parent == null && needFindParent == true) {
            parent = getParent(node.getParentIndex());
        }

        node.setParent(parent);
        if (parent != null) {
            parent.getChildren().add(node);
        }
        // A later node with the same index replaces the earlier one in the map, while both remain
        // in nodeList.
        nodesByNodeIndex.put(node.getIndex(), node);
        nodeList.add(node);

        return node;
    }

    /**
     * Runs once per loop pass in process. Without a path list every row group becomes a node;
     * otherwise a row is built when it is searched or its parent was already built, and is skipped
     * by advancing the cursor when neither applies.
     */
    private void buildWebHistoryNodeList() throws OMSException, SQLException {
        long nodeIndex = resultSet.getLong(NODE_INDEX);
        long nodeID = resultSet.getLong(NODE_ID);
        String nodeType = resultSet.getString(NODE_TYPE);
        long parentNodeIndex = resultSet.getLong(PARENT_NODE_INDEX);

        if (fieldPathList == null) {
            constructANode(false, null, false);
        }
        else {
            if (isSearchedNode(nodeID, nodeType, nodeIndex, parentNodeIndex)) {
                // node was added as a searched node
            }
            else if (addToList(nodeList, parentNodeIndex)) {
                // do nothing if success
            }
            else {
                // Skipping a row when it is the last one clears notGetNext and ends the loop.
                if (!resultSet.next()) {
                    notGetNext = false;
                }
            }
        }
    }

    /**
     * Called both before returning and in process's finally block, so it can run twice in a single
     * request.
     */
    private void closeResources() throws ProxyException, SQLException {
        if (resultSet != null) {
            resultSet.close();
        }
        if (dataHistoryProxy != null) {
            dataHistoryProxy.close();
        }
    }

    private Map getFieldPathFilter(List<String> pathValues, long cartridgeID) throws ParameterException {
        // A TreeMap keyed by NodeInfo collapses duplicate entries from overlapping paths into one.
        Map<NodeInfo, NodeInfo> pathFilter = new TreeMap<NodeInfo, NodeInfo>();

        MasterOrderTemplate orderTemplate = MetaDataManager.getMetaData().getMasterOrderTemplate();

        for (int i = 0; i < pathValues.size(); i++) {
            String value = pathValues.get(i);

            processFieldPath(value, cartridgeID, pathFilter, orderTemplate);
        }

        return pathFilter;
    }

    private void processFieldPath(String pathValue, long cartridgeID, Map<NodeInfo, NodeInfo> pathFilter,
            MasterOrderTemplate orderTemplate) throws ParameterException {
        // Paths have to be absolute; each one must begin with a slash.
        if (!pathValue.startsWith("/")) {
            throw new ParameterException("invalid path format - path should start with a forward slash character");
        }
        FieldPath fPath = new FieldPath(pathValue);

        // build mnemonic path from each individual leaf at a give index
        MnemonicPath mPath = new MnemonicPath();
        // The mnemonic path grows one segment at a time, so every ancestor on the path gets its
        // own entry; e.g. segments a then b, with index 2 on b, add a with index -1 and a/b with
        // index 2.
        for (int i = 0; i < fPath.size(); i++) {
            String mnemonic = fPath.getMnemonicAt(i);
            if (!mnemonic.equals("/")) {
                mPath = mPath.append(mnemonic);
                MasterOrderTemplateNode templateNode = orderTemplate
                        .findMasterOrderTemplateNode(mPath, cartridgeID);
                if (templateNode == null) {
                    throw new ParameterException("can't find template node for: " + mPath.toString());
                }
                long nodeID = templateNode.getNodeID();
                String nodeType = templateNode.getNodeTypeCode();
                // if index is not provided, -1 matches any index
                long nodeIdx;
                if (fPath.isIndexSpecified(i)) {
                    // Only the first of the indexes given for a segment is used.
                    nodeIdx = fPath.getIndexAsLongAt(i).iterator().next().longValue();
                }
                else {
                    nodeIdx = -1;
                }
                NodeInfo nodeInfo = new NodeInfo(nodeID, nodeType, nodeIdx);
                if (!pathFilter.containsKey(nodeInfo)) {
                    pathFilter.put(nodeInfo, nodeInfo);
                }
            }
        }
    }

    /**
     * Enforce user callback: checks the user's access to the order of the response.
     */
    @Override
    public void callback(Request request, Response response, OrderViewAccessProvider callback) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("callback called for a request:" + request.getRequestName() + ", callback:"
                    + callback.getClass().getName());
        }
        OrderViewAccessProvider orderViewAccessProvider = callback;
        OrderDataHistoryResponse res = (OrderDataHistoryResponse) response;

        String viewMnemonic = null;
        CachedOrder cachedOrder = null;
        // The cached order supplies the cartridge, order type and source mnemonics that the access
        // check needs.
        try {
            cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), res
                    .getOrderID().longValue());
            viewMnemonic = res.getViewMnemonic();
        }

        catch (SQLException e) {
            throw new OMSException("Error retreiving order cache.", e);
        }
        catch (BadParameterException e) {
            // Without a cached order there is nothing to check, so the error is raised; with one,
            // a missing view mnemonic just leaves viewMnemonic null.
            if (cachedOrder == null) {
                throw new ParameterException(e.getMessage());
            }
            // the response carries no view mnemonic
        }
        // The access provider receives the user, the order ID as text, the cartridge mnemonic and
        // version, the order type and source mnemonics, and the view mnemonic when there is one.
        orderViewAccessProvider.checkOrderAccess(request.getUserID(), Long.toString(res
                .getOrderID().longValue()), cachedOrder.getOrderTypeNSource().getOrderType().getCartridge()
                .getMnemonic(), cachedOrder.getOrderTypeNSource().getOrderType().getCartridge().getVersion(),
                cachedOrder.getOrderTypeNSource().getOrderType().getMnemonic(), cachedOrder.getOrderTypeNSource()
                        .getOrderSource().getMnemonic(), viewMnemonic);
    }

    /**
     * Date-time values are formatted with the user's locale and time zone, date values with the
     * locale only, and any other non-null value through toString; a null value leaves the display
     * value unset.
     */
    private void setDisplayValues(OrderDataHistoryChange change, DataValue value) {
        if (value instanceof DVDateTime) {
            Date date = ((DVDateTime) value).getValue();
            change.setDisplayValue(I18NResources.formatDateTimeDisplay(date, locale, timezone));
        }
        else if (value instanceof DVDate) {
            Date date = ((DVDate) value).getValue();
            change.setDisplayValue(I18NResources.formatDateDisplay(date, locale));
        }
        else if (value != null) {
            change.setDisplayValue(value.toString());
        }
    }

    /**
     * Walks the view tree depth-first and records each node's template node by node ID. A
     * complex-type container adds the children of its anchor nodes instead of its own children.
     */
    private void populateNodeTemplateMap(ViewNode viewNode) {
        nodeTemplateMap.put(viewNode.getNodeID(), viewNode.getOrderTemplateNode());

        List<ViewNode> children = new ArrayList<ViewNode>();
        if (viewNode.isComplexTypeContainer()) {
            List<ViewNode> anchorViewNodes = viewNode.getAnchorNodes();
            for (ViewNode anchorViewNode : anchorViewNodes) {
                children.addAll(anchorViewNode.getChildren());
            }
        }
        else {
            children.addAll(viewNode.getChildren());
        }
        for (ViewNode child : children) {
            populateNodeTemplateMap(child);
        }
    }

    /**
     * Uses the template of the order's current data instance at this index when one exists,
     * otherwise the template recorded for the node ID in the current view.
     */
    private OrderTemplateNode getOrderTemplateNode(long nodeId, long nodeIndex) {
        DataInstance dataInstance = rootDataInstance.findSelfOrDescendent(nodeIndex);
        OrderTemplateNode ordertemplateNode;

        if (dataInstance == null) {
            ordertemplateNode = nodeTemplateMap.get(nodeId);
        }
        else {
            ViewNode viewNode = dataInstance != null ? dataInstance.getTemplateNode() : null;
            ordertemplateNode = viewNode != null ? viewNode.getOrderTemplateNode() : null;
        }

        return ordertemplateNode;
    }

}
