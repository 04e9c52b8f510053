/*
 * Turns a batch of order modification requests into three pending row lists: nodes to create,
 * nodes to update and nodes to delete. processUpdates walks the request collection once in its
 * given order. Each request's path is resolved through findDataInstance, which caches lookups and,
 * when the view tree lacks a node, searches a whole current order loaded lazily. Deletes cascade
 * down children and are tracked by node index in alreadyDeleted, updates recurse down to value
 * nodes, and adds recurse through NodeChangeData children while assigning indexes. Callers read
 * the accumulated lists through the getters afterwards, so one instance serves a single batch.
 */
package com.brivanex.oms.handler.order;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.OrderDataInvalidException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.util.FieldPath;
import com.brivanex.oms.jsp.xmlapi.UpdateOrderProcessor;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.BaseDataType;
import com.brivanex.oms.model.datadictionary.DataFormat;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.ReferenceFormat;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.datadictionary.XMLDateTimeFormat;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.VisualDataInstance;
import com.brivanex.oms.model.order.base.BaseVisualDataInstance;
import com.brivanex.oms.model.order.base.ReferenceDataInstance;
import com.brivanex.oms.request.NodeChangeData;
import com.brivanex.oms.request.OrderNodeAdd;
import com.brivanex.oms.request.OrderNodeDelete;
import com.brivanex.oms.request.OrderNodeModification;
import com.brivanex.oms.request.OrderNodeUpdate;
import com.brivanex.oms.util.xml.XPathHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.datadictionary.NamespaceManager;
import oracle.communications.ordermanagement.helper.ViewNodesVisitorE1;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.request.ExternalFulfillmentStateModification;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class OrderUpdater
{
    private static final Log log = LogFactory.getLog(OrderUpdater.class);
    /**
     * MessageFormat template used by addCreateNodeSQLData: {0} becomes the deepest existing
     * ancestor path and {1} the nested XML for the levels still missing below it.
     */
    private static final String ADD_REQUEST_PATTERN = "<Add path=\"{0}\">{1}</Add>";

    /**
     * History id placed by the short constructor; it is read back only through getOrderHistID and
     * when addCreateNodeSQLData builds requests.
     */
    private static final long NO_HIST_ID = -1L;

    /**
     * View id placed by the short constructor; like NO_HIST_ID, it only reaches
     * UpdateOrderProcessor through addCreateNodeSQLData.
     */
    private static final long NO_VIEW_ID = -1L;

    /**
     * Numeric value written for nodes whose storage is text or clob, so every row carries a double
     * even when it is not used.
     */
    public static final double NUM_VALUE_DEFAULT = 0d;

    /**
     * Create rows in the order they were queued, with each parent before its children, filled by
     * addCreateNode and convertUpdateToCreate callers.
     */
    private final List<CreateNodeSQLData> createNodesList = new ArrayList<CreateNodeSQLData>();

    /**
     * Update rows, one per changed value node, filled by addUpdateNode and addUpdateNodeSQLData.
     */
    private final List<UpdateNodeSQLData> updateNodesList = new ArrayList<UpdateNodeSQLData>();

    /**
     * Delete rows filled through addDeleteNodeToList; a cascaded child is queued before its
     * parent.
     */
    private final List<DeleteNodeSQLData> deleteNodesList = new ArrayList<DeleteNodeSQLData>();

    /**
     * External fulfillment state requests found in the batch; they are collected unchanged and
     * produce no rows here.
     */
    private final Collection<ExternalFulfillmentStateModification> externalFulfillmentStateModifications =
                                                                       new ArrayList<ExternalFulfillmentStateModification>();

    /**
     * Requests to apply; processUpdates reads this collection but never changes it.
     */
    private final Collection<OrderNodeModification> orderUpdateList;

    /**
     * Add requests synthesized by addCreateNodeSQLData, kept so callers can get them back through
     * getOrderNodeModifications.
     */
    private final Collection<OrderNodeModification> orderNodeModifications =
                                                        new ArrayList<OrderNodeModification>();

    /**
     * Node indexes already queued for deletion, shared across every delete in the batch so a node
     * reached twice, directly or by cascade, yields one row.
     */
    private final Set<Long> alreadyDeleted = new HashSet<Long>();

    /**
     * When true, values for value and reference nodes go through convertValue, which rejects
     * read-only fields and parses by data type, before being stored.
     */
    private final boolean validate;

    /**
     * Zone given to date-time parsing in convertValue.
     */
    private final TimeZone timezone;

    private final XMLDataFormatFactory dataFormatFactory;

    private final DataBaseFormatFactory databaseFormatFactory;

    /**
     * Root of the view tree that request paths are resolved against first.
     */
    private final DataInstance viewRootDataInstance;

    /**
     * Null marks an order without stored indexes: new node indexes then come from highOrderIndex
     * instead of the order's index sequence.
     */
    private final Long orderId;

    /**
     * Last index handed out for an order without an id; createOrderNode sets it again for each Add
     * request and addCreateNode increments it.
     */
    private long highOrderIndex;

    private final long orderHistID;

    private final long viewID;

    private final String viewMnemonic;

    private final UserInfo userInfo;

    /**
     * Whole current order, loaded at most once and only when a path is missing from the view tree.
     */
    private Order wholeOrder = null;

    /**
     * Path-to-instance cache for findDataInstance; it also stores null results, so a path found
     * missing once is not searched again.
     */
    private final Map<String, DataInstance> pathsToDataInstance = new HashMap<String, DataInstance>();

    /**
     * Constructs new updater.
     *
     * @param orderId order identifier
     * @param rootDataInstanceNode The root node of the view.
     * @param orderUpdateList List of order update requests. All requests in this list will be applied altogether, when {@link #processUpdates()}
     *        method is executed.
     * @param validate whether input values are converted and validated
     * @param userTimeZone Time zone to be used during parsing requests.
     * @param xmlDataFormatFactory Instance of {@link com.brivanex.oms.model.datadictionary.XMLDataFormatFactory}
     * @param databaseFormatFactory Instance of {@link oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory}
     * @param orderHistID order history identifier
     * @param viewID view identifier
     * @param viewMnemonic view mnemonic
     * @param userInfo user information
     */
    public OrderUpdater(Long orderId, DataInstance rootDataInstanceNode, Collection<OrderNodeModification> orderUpdateList, boolean validate, TimeZone userTimeZone, XMLDataFormatFactory xmlDataFormatFactory, DataBaseFormatFactory databaseFormatFactory, long orderHistID, long viewID, String viewMnemonic, UserInfo userInfo)
    {
        this.orderId = orderId;
        this.viewRootDataInstance = rootDataInstanceNode;
        this.orderUpdateList = orderUpdateList;
        this.validate = validate;
        this.timezone = userTimeZone;
        this.dataFormatFactory = xmlDataFormatFactory;
        this.databaseFormatFactory = databaseFormatFactory;
        this.orderHistID = orderHistID;
        this.viewID = viewID;
        this.viewMnemonic = viewMnemonic;
        this.userInfo = userInfo;
    }

    /**
     * Short form used without history or view context: the history and view ids become -1, and the
     * view mnemonic and user info become null.
     */
    public OrderUpdater(Long orderId, DataInstance rootDataInstanceNode, Collection<OrderNodeModification> orderUpdateList, boolean validate, TimeZone userTimeZone, XMLDataFormatFactory xmlDataFormatFactory, DataBaseFormatFactory databaseFormatFactory)
    {
        this(orderId, rootDataInstanceNode, orderUpdateList, validate, userTimeZone,
                xmlDataFormatFactory, databaseFormatFactory, NO_HIST_ID, NO_VIEW_ID, null, null);
    }

    /**
     * Lookup for updates and adds: a reference found at the path is replaced by the instance it
     * points to, and a path that resolves to nothing throws.
     */
    protected DataInstance findDataInstance(String path)
        throws OrderDataInvalidException
    {
        return findDataInstance(path, false);
    }

    /**
     * Resolves a slash path against the view tree, then against the whole current order, and
     * caches the outcome under the raw path string. In deletion mode references are kept as they
     * are. A path that is missing and ends in index -11 yields null instead of an exception.
     */
    private DataInstance findDataInstance(String path, boolean forDeletion)
        throws OrderDataInvalidException
    {
        try
        {
            FieldPath fieldPath = null;
            DataInstance orderDataNode;
            // A cache hit skips both tree searches, and the cached value may be null; fieldPath
            // then stays null until the deletion branch needs it.
            if (pathsToDataInstance.containsKey(path))
            {
                orderDataNode = pathsToDataInstance.get(path);
            }
            else
            {
                fieldPath = new FieldPath(path);

                orderDataNode = viewRootDataInstance.findChild(fieldPath);

                // For deletion the reference instance itself is kept, so the reference node is the
                // one removed and not its target.
                if (orderDataNode instanceof ReferenceDataInstance && !forDeletion)
                {
                    orderDataNode = ((ReferenceDataInstance) orderDataNode).getReferencedDataInstance();
                }
                // Also reached when a reference points at nothing. The search is then repeated
                // against the full order, which can hold nodes the view hides.
                if (orderDataNode == null)
                {
                    // The format passed to the order load depends only on whether the view root is
                    // a VisualDataInstance.
                    int orderDataFormat =
                        viewRootDataInstance instanceof VisualDataInstance ? 6 : 65;
                    if (wholeOrder == null)
                    {
                        wholeOrder =
                            OrderViewAndData.getCurrentOrder(orderDataFormat,
                                                             MetaDataManager.getMetaData(),
                                                             orderId,
                                                             null);
                    }
                    DataInstance orderRootDataInstance = wholeOrder.getRootDataInstance();

                    orderDataNode = orderRootDataInstance.findChild(fieldPath);
                }

                // The result is cached even when null, so later calls with this path give the same
                // answer without reloading anything.
                pathsToDataInstance.put(path, orderDataNode);
            }


            if (orderDataNode != null)
            {
                return orderDataNode;
            }
            else if (forDeletion)
            {
                // fieldPath is still null when the result came from the cache, so it is parsed
                // here to read the index of the last segment.
                if (fieldPath == null)
                {
                    fieldPath = new FieldPath(path);
                }

                // Example: a delete path whose final segment carries index -11 and matches nothing
                // returns null, and processUpdates then skips that delete without error.
                if (fieldPath.isIndexSpecified(fieldPath.size() - 1))
                {

                    if (fieldPath.getIndexAsLongAt(fieldPath.size() - 1).iterator().next() == -11L)
                    {
                        return null;
                    }
                }
            }
            // Every other miss throws, in update mode and in deletion mode alike.
            throw new OrderDataInvalidException("Cannot find order data node with path: " + path);
        }
        catch (ParameterException pe)
        {
            // Path parsing failures and order-loading failures both reach callers as
            // OrderDataInvalidException, with only the message kept.
            throw new OrderDataInvalidException(pe.getMessage());
        }
        catch (OMSException e)
        {
            throw new OrderDataInvalidException(e.getMessage());
        }
    }

    /**
     * Dispatches each request by its runtime type. Requests share alreadyDeleted and the row
     * lists, so their order affects which rows appear. Any failure stops the loop with the rows
     * queued so far still in the lists.
     */
    public void processUpdates()
        throws OMSException
    {
        try
        {
            for (OrderNodeModification orderNodeMod : orderUpdateList)
            {
                if (orderNodeMod instanceof OrderNodeDelete)
                {
                    OrderNodeDelete nodeDelete = (OrderNodeDelete) orderNodeMod;

                    // A delete may already carry its resolved instance; only when it does not is
                    // the path looked up, in deletion mode.
                    DataInstance orderDataNode = nodeDelete.getDeletedInstance();

                    if (orderDataNode == null)
                    {
                        orderDataNode = findDataInstance(nodeDelete.getNodePath(), true);

                        if (orderDataNode == null)
                        {
                            continue;
                        }
                    }

                    // The single old value from the request goes to the text or clob slot
                    // depending on the node's storage; numeric storage uses the old double.
                    String oldValue =
                         (orderDataNode.getTemplateNode().isTextStorage()) ?
                                 nodeDelete.getDeleteOldValue() : null;
                    String oldClobValue =
                         (orderDataNode.getTemplateNode().isClobStorage()) ?
                                 nodeDelete.getDeleteOldValue() : null;

                    addDeleteNode(orderDataNode,
                                  oldValue,
                                  nodeDelete.getDeleteOldDoubleValue(),
                                  oldClobValue,
                                  nodeDelete.isSecret());
                }
                else if (orderNodeMod instanceof OrderNodeUpdate)
                {
                    OrderNodeUpdate nodeUpdate = (OrderNodeUpdate) orderNodeMod;

                    // The update path names the parent, and each NodeChangeData in its list names
                    // a child of that parent to change.
                    DataInstance orderDataNode = findDataInstance(nodeUpdate.getNodePath());

                    if (log.isDebugEnabled())
                    {
                        log.debug("Update node path "+nodeUpdate.getNodePath());
                    }

                    for (NodeChangeData nodeChange : nodeUpdate.getNodeChangeList())
                    {
                        long index = nodeChange.getIndex();
                        if (log.isDebugEnabled()){
                             log.debug("nodeChange.getMnemonic() "+ nodeChange.getMnemonic());
                             log.debug("nodeChange.getIndex() "+Long.toString(nodeChange.getIndex()));
                        }
                        
                        DataInstance originalNode;

                        // Index -1 means the child must be unique: zero or several matches by
                        // mnemonic and complex type both fail with an error.
                        if (index == -1)
                        {
                            Collection<DataInstance> children = orderDataNode.findChildren(nodeChange.getMnemonic(),
                                                                                           nodeChange.getComplexTypeName(),
                                                                                           nodeChange.getComplexTypeNamespace());

                            if (!children.isEmpty() && (children.size() == 1))
                            {
                                originalNode = children.iterator().next();
                            }
                            else
                            {
                                throw new OrderDataInvalidException("Could not locate correct data node: "
                                                                    + nodeChange.getMnemonic());
                            }
                        }
                        else
                        {
                            originalNode =
                                orderDataNode.findChild(nodeChange.getMnemonic(),
                                                        nodeChange.getComplexTypeName(),
                                                        nodeChange.getComplexTypeNamespace(),
                                                        index);
                        }

                        // An invalid change turns into a delete of that node using the old values.
                        // An invalid change on a group node is ignored, so no group is ever
                        // removed this way.
                        if (nodeChange.isValid())
                        {
                            addUpdateNode(originalNode, nodeChange);
                        }
                        else if (!originalNode.isNodeType(MasterOrderTemplateNode.Type.GROUP))
                        {
                            String oldValue =
                                 (originalNode.getTemplateNode().isTextStorage()) ?
                                         nodeChange.getOldValue() : null;
                            String oldClobValue =
                                 (originalNode.getTemplateNode().isClobStorage()) ?
                                         nodeChange.getOldValue() : null;

                            addDeleteNode(originalNode,
                                          oldValue,
                                          nodeChange.getOldDoubleValue(),
                                          oldClobValue,
                                          nodeChange.isSecret());
                        }
                    }
                }
                else if (orderNodeMod instanceof OrderNodeAdd)
                {
                    processOrderNodeAdd(orderNodeMod);
                }
                else if (orderNodeMod instanceof ExternalFulfillmentStateModification)
                {
                    // Passed through untouched for callers to handle; it produces no create,
                    // update or delete rows.
                    getExternalFulfillmentStateModifications().add((ExternalFulfillmentStateModification)orderNodeMod);
                }
                else
                {
                    // Unknown request types are logged and skipped rather than failing the batch.
                    log.warn("Encountered unknown OrderNodeModification type " + orderNodeMod.getClass().getName() + " " + orderNodeMod);
                }
            }
        }
        catch (Exception x)
        {
            // Every failure is logged. An OMSException is rethrown as it is and anything else,
            // such as an IllegalArgumentException from reference validation, is wrapped.
            log.error(x.getMessage(), x);
 
            if (x instanceof OMSException)
            {
                throw (OMSException) x;
            }
            else
            {
                throw new OMSException(x.getMessage(), x);
            }
        }
    }

    /**
     * processes group or item creation requests
     *
     * @param orderNodeMod
     * @throws OrderDataInvalidException
     */
    public void processOrderNodeAdd(OrderNodeModification orderNodeMod)
        throws OrderDataInvalidException
    {
      // Any other request type is ignored without error, since addCreateNodeSQLData and
      // processUpdates both pass requests through here.
      if (orderNodeMod instanceof OrderNodeAdd)
      {
          OrderNodeAdd nodeAdd = (OrderNodeAdd) orderNodeMod;
          DataInstance parentDataInstance = findDataInstance(nodeAdd.getNodePath());
          ViewNode parentViewNode = parentDataInstance.getTemplateNode();

          // A value node cannot take children, so adding under one fails.
          if (parentDataInstance.isNodeType(MasterOrderTemplateNode.Type.VALUE))
          {
              throw new OrderDataInvalidException("Value node found where Group node expected: "
                                                 + parentDataInstance.getMnemonic());
          }

          // If the resolved parent is still a reference, the reference's template node keeps
          // driving child lookup while the new children go under the referenced instance. A
          // dangling reference fails and reports its mnemonic and index.
          if (parentDataInstance.isNodeType(MasterOrderTemplateNode.Type.REFERENCE))
          {

              ReferenceDataInstance referenceDataInstance = (ReferenceDataInstance) parentDataInstance;
              parentViewNode = referenceDataInstance.getTemplateNode();

              parentDataInstance = referenceDataInstance.getReferencedDataInstance();

              if (parentDataInstance == null)
              {
                  throw new OrderDataInvalidException("Referred-to data instance does not exist for reference: "
                                                     + referenceDataInstance.getMnemonic() + '['
                                                     + referenceDataInstance.getIndex() + ']');
              }
          }
          createOrderNode(parentDataInstance, parentViewNode, nodeAdd);
      }
    }

    /**
     * Queues create rows for each top-level NodeChangeData of an Add request under the given
     * parent. Index bookkeeping is done once for the whole request tree before any row is built.
     */
    private void createOrderNode(DataInstance parentNode,
                                 ViewNode parentViewNode,
                                 OrderNodeAdd createNode)
        throws OrderDataInvalidException
    {
        List<NodeChangeData> createNodes = createNode.getNodeChangeList();

        // Gathers every explicit index in the request tree, nested ones included, so that
        // auto-assigned indexes can avoid them.
        TreeSet<Long> manuallySetIndexes = new TreeSet<Long>();

        loadExplicitIndexes(createNodes,
                            manuallySetIndexes);

        // For an order without an id, the counter restarts above the largest explicit index in
        // this request. Example: explicit indexes 5 and 9 set it to 9, so the first auto index is
        // 10; with no explicit indexes the first is 1.
        if (orderId == null)
        {
            if (manuallySetIndexes.isEmpty())
            {
              highOrderIndex = 0;
            }
            else
            {
              highOrderIndex =
                  manuallySetIndexes.last().longValue();
            }
        }

        // By default children point at the parent's view node. When the parent's view node is a
        // root complex type, they point at its extend anchor instead.
        ObjectHolder<Long> parentNodeIdForChild = new ObjectHolder<Long>(parentNode.getNodeID());
        ObjectHolder<String> parentNodeTypeForChild = new ObjectHolder<String>(parentNode.getNodeTypeCode());

        if (parentViewNode.isRootComplexType()) // extend anchor node
        {
            parentNodeIdForChild.setObject(parentViewNode.getExtendAnchorNode().getNodeID());
            parentNodeTypeForChild.setObject(parentViewNode.getExtendAnchorNode().
                                                        getNodeTypeCode());
        }

        for (NodeChangeData childCreate : createNodes)
        {
            String mnemonic = childCreate.getMnemonic();
            String typeName = childCreate.getComplexTypeName();
            String typeNs = childCreate.getComplexTypeNamespace();

            ViewNode childViewNode =
                parentViewNode.findChild(mnemonic,
                                         typeName,
                                         typeNs);

            // The two messages separate a mnemonic that exists under another complex type from a
            // mnemonic unknown under this parent.
            if (childViewNode == null)
            {
                ViewNode tmpChildViewNode = parentViewNode.findChild(mnemonic);

                if (tmpChildViewNode != null)
                {
                    throw new OrderDataInvalidException("Cannot find order element with mnemonic "
                                                        + mnemonic
                                                        + " with type "
                                                        + typeName
                                                        + " and namespace " + typeNs);
                }
                else
                {
                    throw new OrderDataInvalidException("Cannot find order view node with mnemonic "
                                                        + mnemonic
                                                        + " under parent "
                                                        + parentViewNode.getMnemonic());
                }
            }

            // Only top-level nodes get the parent's cache key and its data instance; nested nodes
            // receive null for both from addCreateNode.
            addCreateNode(childCreate,
                          childViewNode,
                          parentNode.getCacheKey(),
                          parentNode.getIndex(),
                          parentNodeIdForChild.getObject().longValue(),
                          parentNodeTypeForChild.getObject(),
                          parentNode,
                          manuallySetIndexes);
        }
    }

    /**
     * Depth-first walk of the request tree that adds each index other than -1. Repeated indexes
     * collapse in the set, and an empty or null list ends that branch.
     */
    private static void loadExplicitIndexes(List<NodeChangeData> createNodes,
                                            Set<Long> indexes)
    {
        if (CollectionUtils.isEmpty(createNodes))
        {
            return;
        }

        for (NodeChangeData createNode : createNodes)
        {
            long index = createNode.getIndex();

            if (index != -1)
            {
                indexes.add(index);
            }

            loadExplicitIndexes(createNode.getChildren(), indexes);
        }
    }

    /**
     * Builds one create row for a request node and then recurses into its children when the node
     * is a group-like node. The index is settled first, values are taken or converted by storage
     * kind, and certain inputs drop the node and its whole subtree.
     */
    private void addCreateNode(NodeChangeData dataNode,
                               ViewNode viewNode,
                               Object parentCacheKey,
                               long parentIndex,
                               long parentNodeId,
                               String parentNodeType,
                               DataInstance parentNode,
                               TreeSet<Long> manuallySetIndexes)
        throws OrderDataInvalidException
    {
        long nodeID = viewNode.getNodeID();
        String nodeType = viewNode.getNodeTypeCode();
        long nIndex = dataNode.getIndex();

        // Index -1 asks for a new index. For an order with an id, the order's sequence is drawn
        // until the value is not an explicit index: if it returns 7 and 7 was given explicitly, it
        // draws again and may get 8. Otherwise the local counter is incremented.
        if (nIndex == -1)
        {
            if (orderId != null)
            {
                do
                {
                    nIndex = OrderViewAndData.getNextOrderNodeIndex(orderId);
                } while (manuallySetIndexes.contains(nIndex));
            }
            else
            {
                nIndex = ++highOrderIndex;
            }
        }

        // invalid value nodes are skipped
        if (viewNode.isNodeType(MasterOrderTemplateNode.Type.VALUE) && !dataNode.isValid())
        {
            return;
        }

        double doubleValue = NUM_VALUE_DEFAULT;

        String value = null;
        String clobValue = null;

        // Only value and reference nodes are converted. An empty input makes convertValue return
        // null, and the node is then left out.
        if (validate &&
            (viewNode.isNodeType(MasterOrderTemplateNode.Type.VALUE) || viewNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)))
        {
            String cvtvalue = convertValue(viewNode, dataNode.getValue());
            if (cvtvalue == null)
            {
                return;
            }

            if (viewNode.isNumericStorage())
            {
                // Numeric storage stores the converted string parsed as a double; the text and
                // clob slots stay null.
                doubleValue = Double.parseDouble(cvtvalue);
            }
            else if (viewNode.isClobStorage())
            {
                clobValue = cvtvalue;
            }
            else if (viewNode.isTextStorage())
            {
                value = cvtvalue;
            }
        }
        else
        {
            // Without validation the request's values are used as given, and numeric storage takes
            // the request's double directly.
            if (viewNode.isNumericStorage())
            {
                doubleValue = dataNode.getDoubleValue();
            }
            else if (viewNode.isClobStorage())
            {
                clobValue = dataNode.getValue();
            }
            else if (viewNode.isTextStorage())
            {
                value = dataNode.getValue();
            }
        }

        // The secret flag is stored as "Y" or as null, never as "N".
        String isSecret = (dataNode.isSecret()) ? "Y" : null;

        // date-time type
        if (viewNode.isType(DataType.DATETIME))
        {
            // The text value, null or not, is handed to the database date-time format for
            // date-time nodes.
            value = databaseFormatFactory.toDatabaseDateTime(value);
        }

        // A text value of "NaN" drops this node and all its children without an error.
        if (value != null && value.equals("NaN"))
        {
            return;
        }

        if (log.isDebugEnabled())
        {
            log.debug("Creating order node: mnemonic path " + viewNode.getMnemonicPath().toString() +
                      ", node id " + nodeID +
                      ", node type " + nodeType +
                      ", node index " + nIndex +
                      ", parent index " + parentIndex +
                      ", double value " + doubleValue +
                      ", value " + value +
                      ", clob value " + clobValue);
        }

        // complexRootId is set only when the view node is a root complex type. Its children are
        // then linked to the extend anchor rather than to the node itself.
        ObjectHolder<Long> complexRootId = new ObjectHolder<Long>(null);

        ObjectHolder<Long> parentNodeIdForChild = new ObjectHolder<Long>(nodeID);
        ObjectHolder<String> parentNodeTypeForChild = new ObjectHolder<String>(viewNode.getNodeTypeCode());

        if (viewNode.isRootComplexType()) // extend anchor node
        {
            complexRootId.setObject(viewNode.getExtendAnchorNode().getNodeID());

            parentNodeIdForChild.setObject(viewNode.getExtendAnchorNode().getNodeID());
            parentNodeTypeForChild.setObject(viewNode.getExtendAnchorNode().getNodeTypeCode());
        }

        CreateNodeSQLData createNode =
            new CreateNodeSQLData(nodeID, // nodeID
                                  nodeType, // nodeType
                                  nIndex, // nodeIndex
                                  parentNodeId, // viewParentNodeID
                                  parentNodeType, // viewParentNodeType
                                  parentIndex, // parentNodeIndex
                                  doubleValue, // DoubleValue
                                  value, // Value
                                  clobValue, // clobValue
                                  viewNode.getDataDictionaryID(), // dataTypeID
                                  isSecret, // isSecret
                                  parentNode, // directParent
                                  viewNode, // templateNode
                                  complexRootId.getObject()); // complexRootID
        createNode.setParentNodeCacheKey(parentCacheKey);

        // The row is added before the recursion, so each parent's create row comes ahead of its
        // children's rows.
        createNodesList.add(createNode);

        // Children of value and reference nodes in the request are ignored.
        if (!viewNode.isNodeType(MasterOrderTemplateNode.Type.VALUE) &&
            !viewNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE))
        {
            for (NodeChangeData childData : dataNode.getChildren())
            {
                String childName = childData.getMnemonic();
                String typeName = childData.getComplexTypeName();
                String typeNs = childData.getComplexTypeNamespace();

                ViewNode childView = viewNode.findChild(childName,
                                                        typeName,
                                                        typeNs);

                if (childView != null)
                {
                    // Each child records this node's index as its parent index, with no cache key
                    // and no direct parent instance.
                    addCreateNode(childData,
                                  childView,
                                  null,
                                  nIndex,
                                  parentNodeIdForChild.getObject().longValue(),
                                  parentNodeTypeForChild.getObject(),
                                  null,
                                  manuallySetIndexes);
                }
                else
                {
                    ViewNode childViewNode = viewNode.findChild(childName);

                    if (childViewNode != null)
                    {
                        throw new OrderDataInvalidException("Cannot find order element with mnemonic "
                                                            + childName
                                                            + " with type "
                                                            + typeName
                                                            + " and namespace " + typeNs);
                    }

                    throw new OrderDataInvalidException("Cannot find order element with mnemonic " +
                                                        childName);
                }
            }
        }
    }

    /**
     * Builds a create row from an update row, using the updated instance's own identity and the
     * update's new values. A complex type id of 1 leaves the complex root id null, while any other
     * id is recorded.
     */
    public static void convertUpdateToCreate(Collection<CreateNodeSQLData> createNodesList,
                                             UpdateNodeSQLData updateNode)
    {
        DataInstance dInst = updateNode.getUpdatedDataInstance();
        ObjectHolder<Long> rootNodeId = new ObjectHolder<Long>(null);
        NamespaceManager namespaceManager = ComplexTypeNamespaceResolver.getInstance().
            getNamespaceManager();
            
        long complexRootId = namespaceManager.
                    getComplexTypeId(dInst.getComplexTypeName(),
                                     dInst.getComplexTypeNamespace());

        if (complexRootId != 1)
        {
            rootNodeId.setObject(complexRootId);
        }

        CreateNodeSQLData createNode =
            new CreateNodeSQLData(updateNode.getUpdatedDataInstance(),
                                  updateNode.getNewNumValue(), // DoubleValue
                                  updateNode.getNewTextValue(), // Value
                                  updateNode.getNewClobValue(),
                                  updateNode.getIsSecret(), // isSecret
                                  rootNodeId.getObject()); // complexRootID
        // The updated instance's own cache key serves as the parent cache key of the new row.
        createNode.setParentNodeCacheKey(updateNode.getUpdatedDataInstance().getCacheKey());

        createNodesList.add(createNode);
    }

    /**
     * Queues a delete row for the instance and, first, for all its descendants, using the caller's
     * dedupe set and target list. Descendants carry no old values and no secret flag.
     */
    public static void addDeleteNodeToList(DataInstance dataNode,
                                           String oldValue,
                                           double oldDoubleValue,
                                           String oldClobValue,
                                           boolean isSecretField,
                                           Set<Long> alreadyDeleted,
                                           Collection<DeleteNodeSQLData> deleteNodesList,
                                           DataBaseFormatFactory databaseFormatFactory)
        throws OrderDataInvalidException
    {
        // A locked instance fails the call. Because the check runs before the dedupe test, a
        // locked descendant reached by cascade also fails it.
        if (dataNode.isInstanceLocked())
        {
            throw new OrderDataInvalidException("Cannot delete data instance in locked mode: " + dataNode.getMnemonic());
        }

        // Deduplication goes by node index, not by object. Index -1 skips the node and its
        // children entirely, since nothing is recorded for it.
        Long orderItemId = new Long(dataNode.getIndex());

        if (alreadyDeleted.contains(orderItemId)
            || (dataNode.getIndex() == -1))
        {
            return;
        }

        // The index is marked before the cascade, so a child that points back at it cannot queue
        // it a second time.
        alreadyDeleted.add(orderItemId);

        // The cascade runs before this node's own row is built. Example: group 10 with value
        // children 11 and 12 yields rows in the order 11, 12, 10.
        if (!dataNode.isNodeType(MasterOrderTemplateNode.Type.VALUE) &&
            !dataNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE))
        {
            for (DataInstance childNode : dataNode.getChildren())
            {
                Long orderChildItemId = new Long(childNode.getIndex());

                if (!alreadyDeleted.contains(orderChildItemId))
                {
                    addDeleteNodeToList(childNode,
                            null, 0d, null, false, alreadyDeleted, deleteNodesList, databaseFormatFactory);
                }
            }
        }

        long nodeID = dataNode.getNodeID();
        String nodeType = dataNode.getNodeTypeCode();
        long nodeIndex = dataNode.getIndex();

        // Index -1 has already returned above, so this branch always runs when reached.
        if (nodeIndex != -1)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Deleting Order Node: node ID " + nodeID +
                        ", node type " + nodeType +
                        ", node index " + nodeIndex +
                        ", old double value " + oldDoubleValue +
                        ", old text value " + oldValue +
                        ", old clob value " + oldClobValue);
            }

            // date-time type
            if (dataNode.getTemplateNode().isType(DataType.DATETIME))
            {
                oldValue = databaseFormatFactory.toDatabaseDateTime(oldValue);
            }

            String isSecret = (isSecretField) ? "Y" : null;

            // A "NaN" old value leaves out this node's row, but its index stays marked and its
            // children's rows stay queued.
            if (oldValue != null && oldValue.equals("NaN"))
            {
                return;
            }

            DeleteNodeSQLData deleteNode =
                new DeleteNodeSQLData(nodeID,
                                      nodeType,
                                      nodeIndex,
                                      oldDoubleValue,
                                      oldValue,
                                      oldClobValue,
                                      isSecret,
                                      dataNode);
            deleteNodesList.add(deleteNode);
        }
    }

    /**
     * Uses this updater's dedupe set, delete list and database format factory.
     */
    protected void addDeleteNode(DataInstance dataNode,
                                 String oldValue,
                                 double oldDoubleValue,
                                 String oldClobValue,
                                 boolean isSecretField)
        throws OrderDataInvalidException
    {
        addDeleteNodeToList(dataNode,
                            oldValue,
                            oldDoubleValue,
                            oldClobValue,
                            isSecretField,
                            alreadyDeleted,
                            deleteNodesList,
                            databaseFormatFactory);
    }

    /**
     * Applies one NodeChangeData to an existing instance. Value nodes become an update row holding
     * old and new values, and any other node type is walked through its change children, which are
     * matched under this instance.
     */
    private void addUpdateNode(DataInstance dataNode,
                               NodeChangeData updateNode)
        throws OrderDataInvalidException
    {
        // Locked instances cannot be updated either; the message text is the same one used for
        // deletes.
        if (dataNode.isInstanceLocked())
        {
            throw new OrderDataInvalidException("Cannot delete data instance in locked mode: " + dataNode.getMnemonic());
        }

        ViewNode viewNode = dataNode.getTemplateNode();

        // Reference and group nodes both take this branch, so a reference's change children are
        // matched under the reference instance.
        if (!viewNode.isNodeType(MasterOrderTemplateNode.Type.VALUE))
        {
            for (NodeChangeData childUpdate : updateNode.getChildren())
            {
                String name = childUpdate.getMnemonic();
                DataInstance childData;

                long index = childUpdate.getIndex();

                // As in processUpdates, index -1 requires exactly one matching child. Any other
                // count leaves childData null and fails below.
                if (index == -1)
                {
                    Collection<DataInstance> dataInstances =
                        dataNode.findChildren(name,
                                              childUpdate.getComplexTypeName(),
                                              childUpdate.getComplexTypeNamespace());

                    if (dataInstances.size() == 1)
                    {
                        childData = dataInstances.iterator().next();
                    }
                    else
                    {
                        childData = null;
                    }
                }
                else
                {
                    childData = dataNode.findChild(name,
                                                   childUpdate.getComplexTypeName(),
                                                   childUpdate.getComplexTypeNamespace(),
                                                   index);
                }

                if (childData != null)
                {
                    addUpdateNode(childData, childUpdate);
                }
                else
                {
                    throw new OrderDataInvalidException("Could not locate data node " + name);
                }
            }
        }
        else
        {
            String mnemonicPath = viewNode.getMnemonicPath().toString();

            long nodeID = dataNode.getNodeID();
            String nodeType = dataNode.getNodeTypeCode();
            long nodeIndex = dataNode.getIndex();

            double oldDoubleValue = NUM_VALUE_DEFAULT;
            double newDoubleValue = NUM_VALUE_DEFAULT;

            String oldValue = null;
            String newValue = null;

            String oldClobValue = null;
            String newClobValue = null;

            // For non-visual instances an empty old value is filled from the instance's current
            // data value, so the row records what is actually stored.
            if (!(dataNode instanceof BaseVisualDataInstance) &&
                updateNode.getOldValue().isEmpty())
            {
                updateNode.setOldValue(dataNode.getDataValue().toString());
            }

            // Only the new value is converted; the old value is stored as the request gave it.
            // Storage that is neither text nor clob is treated as numeric.
            if (validate)
            {
                String cvtvalue = convertValue(viewNode, updateNode.getValue());

                if (dataNode.getTemplateNode().isTextStorage())
                {
                    oldValue = updateNode.getOldValue();
                    newValue = cvtvalue;
                }
                else if (dataNode.getTemplateNode().isClobStorage())
                {
                    oldClobValue = updateNode.getOldValue();
                    newClobValue = cvtvalue;
                }
                else
                {
                    oldDoubleValue = updateNode.getOldDoubleValue();
                    newDoubleValue = Double.parseDouble(cvtvalue);
                }
            }
            else
            {
                if (dataNode.getTemplateNode().isTextStorage())
                {
                    oldValue = updateNode.getOldValue();
                    newValue = updateNode.getValue();
                }
                else if (dataNode.getTemplateNode().isClobStorage())
                {
                    oldClobValue = updateNode.getOldValue();
                    newClobValue = updateNode.getValue();
                }
                else
                {
                    oldDoubleValue = updateNode.getOldDoubleValue();
                    newDoubleValue = updateNode.getDoubleValue();
                }
            }


            // date-time type
            if (dataNode.getTemplateNode().isType(DataType.DATETIME))
            {
                // Both old and new text values are turned into the database date-time format.
                oldValue = databaseFormatFactory.toDatabaseDateTime(oldValue);
                newValue = databaseFormatFactory.toDatabaseDateTime(newValue);
            }

            String isSecret = (updateNode.isSecret()) ? "Y" : null;

            if (log.isDebugEnabled())
            {
                log.debug("Updating Order Node: mnemonic path " + mnemonicPath +
                          ", node ID " + nodeID +
                          ", node type " + nodeType +
                          ", node index " + nodeIndex +
                          ", old double value " + oldDoubleValue +
                          ", old text value " + oldValue +
                          ", old clob value " + oldClobValue +
                          ", new double value " + newDoubleValue +
                          ", new text value " + newValue +
                          ", new clob value " + newClobValue);
            }

            // A "NaN" old or new text value drops the update without an error.
            if (("NaN".equals(oldValue) ||
                 "NaN".equals(newValue)))
            {
                return;
            }

            UpdateNodeSQLData updateNodeSQLData =
                new UpdateNodeSQLData(nodeID,
                                      nodeIndex,
                                      oldDoubleValue,
                                      newDoubleValue,
                                      oldValue,
                                      newValue,
                                      oldClobValue,
                                      newClobValue,
                                      isSecret,
                                      dataNode);

            updateNodesList.add(updateNodeSQLData);
        }
    }

    /**
     * Returns the live list, not a copy; the same holds for the other row getters.
     */
    public Collection<CreateNodeSQLData> getCreateNodesList()
    {
        if (createNodesList == null)
        {
            return Collections.emptyList();
        }

        return createNodesList;
    }

    public Collection<UpdateNodeSQLData> getUpdateNodesList()
    {
        if (updateNodesList == null)
        {
            return Collections.emptyList();
        }

        return updateNodesList;
    }

    public Collection<DeleteNodeSQLData> getDeleteNodesList()
    {
        if (deleteNodesList == null)
        {
            return Collections.emptyList();
        }

        return deleteNodesList;
    }

    /**
     * Checks that the node is editable, then turns request text into the normalized string of its
     * data type. Returns null for empty input, which callers take as a sign to skip.
     */
    private String convertValue(ViewNode node, String inputValue)
        throws OrderDataInvalidException
    {
        // The editability check comes first, so even an empty value sent for a read-only field
        // fails.
        if (!node.isEditable())
        {
            throw new OrderDataInvalidException("Cannot modify read-only field " + node.getMnemonic());
        }

        if (inputValue == null || inputValue.equals(""))
        {
            return null;
        }

        // References are not parsed as data types. A value passes if ReferenceFormat accepts it,
        // or otherwise if it compiles as an XPath expression.
        if (node.isNodeType(MasterOrderTemplateNode.Type.REFERENCE))
        {
            if (ReferenceFormat.isValid(inputValue))
            {
                return inputValue;
            }
            else
            {
                // try XPATH valid string
                try
                {
                    XPathHelper.getXpathNoCache(inputValue);
                    return inputValue;
                }
                catch (JaxenException e)
                {
                    // This is an IllegalArgumentException and not OrderDataInvalidException, so it
                    // is not among the checked exceptions declared here; processUpdates wraps it
                    // into an OMSException.
                    throw new IllegalArgumentException("Reference format [" + inputValue + "]" +
                                                       " is invalid. " + e.getMessage());
                }
            }
        }

        // A throwaway data type is built from the view node so the format's parse call sees its
        // type, length, mask and complex type context.
        BaseDataType dataType =
            new BaseDataType(node.getNodeID(),
                             node.getMnemonic(),
                             node.getTypeCode(),
                             node.getBusinessName(),
                             node.getLength(),
                             "",
                             node.getMask(),
                             node.getCartridgeID(),
                             node.getComplexTypeName(),
                             node.getComplexTypeNamespace(),
                             node.getElementContext(),
                             node.isComplexTypeChildElement());

        // The format is chosen from the type code; a type with no format fails the call.
        DataFormat df = dataFormatFactory.createDataFormat(dataType.getType());

        if (df == null)
        {
            throw new OrderDataInvalidException("Invalid data type found: " + node.getTypeCode());
        }

        // date-time type
        if (dataType.getType() == DataType.DATETIME)
        {
            ((XMLDateTimeFormat) df).setTimeZone(timezone);
        }

        // lookup type
        if (dataType.getType() == DataType.LOOKUP)
        {
            // Gives the parse call the node's lookup entries along with the data type.
            dataType.addLookups(node.getLookups());
        }

        // For TEXT and LOOKUP, XML entities are turned back into their characters before parsing.
        // &amp; is replaced second, so "&amp;lt;" becomes "&lt;" after that step and then "<".
        if (dataType.getType() == DataType.TEXT || dataType.getType() == DataType.LOOKUP)
        {
            // make back translation for special characters
            inputValue = inputValue.replaceAll("&apos;", "\'");
            inputValue = inputValue.replaceAll("&amp;", "&");
            inputValue = inputValue.replaceAll("&lt;", "<");
            inputValue = inputValue.replaceAll("&gt;", ">");
            inputValue = inputValue.replaceAll("&quot;", "\"");
        }

        try
        {
            // The parsed value is turned back into a string, so callers store the format's
            // canonical text rather than the raw input.
            DataValue value = df.parse(inputValue, dataType);
            return value.toString();
        }
        catch (Exception exc)
        {
            // Any parse failure is reported with the input and the field mnemonic, with the cause
            // attached.
            throw new OrderDataInvalidException("Could not convert input value: " + inputValue + " for field "
                                                + node.getMnemonic() + ". Due to " + exc.getMessage(),
                                                exc);
        }
    }
    
    /**
     * Any lookup failure counts as absent. The call still fills the path cache and may load the
     * whole order.
     */
    protected boolean isDataExists(String orderDataPath)
    {
        DataInstance data = null;
        try
        {
            data = findDataInstance(orderDataPath);
        }
        catch (Exception e) {}

        return (data != null) ? true : false;
    }

    protected String getUpdateDataParentPath(String updateDataPath)
    {
        // Example: "/a/b/c" gives "/a/b"; "/a" gives "/" because its only slash is at position 0;
        // a path with no slash also gives "/".
        return (updateDataPath.lastIndexOf('/') > 0)
                ? updateDataPath.substring(0, updateDataPath.lastIndexOf('/'))
                        : "/";
    }

    /**
     * Queues a text-only update row with zero doubles, no clob values and no secret flag. The
     * values are stored as given, with no conversion and no date-time formatting.
     */
    protected void addUpdateNodeSQLData(DataInstance dataInstance, String oldValue, String newValue)
    {
            UpdateNodeSQLData nameNodeSQLData = new UpdateNodeSQLData(dataInstance.getNodeID(),
                dataInstance.getIndex(),
                0d,
                0d,
                oldValue,
                newValue,
                null,
                null,
                null,
                dataInstance);
            updateNodesList.add(nameNodeSQLData);
    }

    /**
     * Creates a value at a path whose ancestors may not exist yet. It climbs until an existing
     * ancestor is found, wraps the value in an element for each missing level, and then runs the
     * result as an Add request.
     */
    protected void addCreateNodeSQLData(String nodePath, String nodeValue)
    throws OrderDataInvalidException, SAXException
    {
        String updateDataPath = nodePath;
        String updateData = nodeValue;
        String addRequestStr = null;

        // For the root path the value text is used as the whole request, and the loop below does
        // not run.
        if (updateDataPath.equals("/"))
        {
            addRequestStr = updateData;
        }

        while (!updateDataPath.equals("/"))
        {
            String updateDataParentPath = getUpdateDataParentPath(updateDataPath);
            String updateDataNodeName = updateDataPath.substring(updateDataPath.lastIndexOf('/') + 1);
            updateData = "<" + updateDataNodeName + ">" + updateData + "</" + updateDataNodeName + ">";

            // Example: path "/a/b/c", value "v", with only "/a" present: the first pass gives
            // "<c>v</c>" with "/a/b" missing, and the second gives "<b><c>v</c></b>" with "/a"
            // present, so the request becomes an Add at "/a".
            if (isDataExists(updateDataParentPath))
            {
                Object obj [] = {updateDataParentPath, updateData};
                addRequestStr = MessageFormat.format(ADD_REQUEST_PATTERN, obj);
                break;
            }

            updateDataPath =  updateDataPath.substring(0, updateDataPath.lastIndexOf('/'));
        }

        // Reached when the climb produced no request, which the root-path case never does.
        if (addRequestStr == null)
        {
            throw new OrderDataInvalidException("Unable to create Add request for the nodePath " + nodePath);
        }

        // The request is parsed, turned into a modification with this updater's order, history,
        // view and user context, and recorded. It is then processed at once, so its create rows
        // join createNodesList.
        Node addNode = XMLHelper.parseText(addRequestStr, false).getFirstChild();
        OrderNodeModification orderNodeMod = UpdateOrderProcessor.createOrderNodeUpdate(
            addNode, orderId, orderHistID, viewID, viewMnemonic, userInfo);
        orderNodeModifications.add(orderNodeMod);
        processOrderNodeAdd(orderNodeMod);
    }

    protected long getOrderId()
    {
        return orderId;
    }

    protected long getOrderHistID()
    {
        return orderHistID;
    }

    protected UserInfo getUserInfo()
    {
        return userInfo;
    }

    /**
     * Adds request children until each view node reaches its minimum instance count, then repeats
     * for the children of group and complex type nodes. Example: a minimum of 2 with no matching
     * children adds two NodeChangeData entries.
     */
    public static void recursivlyFillMandatory(final ViewNode node,
                                               final NodeChangeData parentDataNode)
        throws OrderDataInvalidException
    {
        String mnemonic = node.getMnemonic();
        String complexTypeName = node.getComplexTypeName();
        String complexTypeNamespace = node.getComplexTypeNamespace();

        int curInstances =
            parentDataNode.findChildren(mnemonic,
                                        complexTypeName,
                                        complexTypeNamespace).size();
        int minInstances = node.getMinInstances();
        boolean isEditable = node.isEditable();

        // Non-editable nodes are never filled, whatever their minimum.
        if (minInstances > curInstances && isEditable)
        {
            for (int i = 0; i < minInstances - curInstances; i++)
            {
                NodeChangeData nodeChange = null;
                try
                {
                    nodeChange = new NodeChangeData(mnemonic,
                                                    complexTypeName,
                                                    complexTypeNamespace);

                    nodeChange.setMnemonic(node.getMnemonic());

                    // Filled value nodes take the view node's default; a mandatory value with no
                    // default fails.
                    if (node.isNodeType(MasterOrderTemplateNode.Type.VALUE))
                    {
                        if (node.getDefaultValue() == null)
                        {
                            throw new OrderDataInvalidException("There is no default value for the mandatory node with path: "
                                                                + node.getMnemonicPath().toString());
                        }

                        nodeChange.setValue(node.getDefaultValue());
                    }

                    parentDataNode.addChild(nodeChange);
                    nodeChange.setParent(parentDataNode);
                }
                catch (Exception ex)
                {
                    // throw only new "OrderDataInvalidException"
                    throw new OrderDataInvalidException(ex.getMessage());
                }
            }
        }

        // The search runs after the filling, so children added above are walked too and get their
        // own mandatory children.
        if (node.isNodeType(MasterOrderTemplateNode.Type.GROUP) ||
            node.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE))
        {
            Iterator<?> dataIter =
                parentDataNode.findChildren(mnemonic,
                                            complexTypeName,
                                            complexTypeNamespace).iterator();

            while (dataIter.hasNext())
            {
                NodeChangeData orderDataNode = (NodeChangeData) dataIter.next();

                // For every matching request child, the visitor calls this method back on the view
                // nodes it reaches from node, with that request child as parent.
                ViewNodesVisitorE1<OrderDataInvalidException> visitor =
                    new ViewNodesVisitorE1<OrderDataInvalidException>()
                    {
                        @Override
                        public void invokeE1(ViewNode childNode)
                            throws OrderDataInvalidException
                        {
                            OrderUpdater.recursivlyFillMandatory(childNode, orderDataNode);
                        }
                    };

                visitor.visit(node);
            }
        }
    }

    /**
     * Live collection built by processUpdates; callers act on these requests themselves.
     */
    public Collection<ExternalFulfillmentStateModification> getExternalFulfillmentStateModifications()
    {
        return externalFulfillmentStateModifications;
    }

    /**
     * @return the orderNodeModifications
     */
    public Collection<OrderNodeModification> getOrderNodeModifications() {
        // Add requests created by addCreateNodeSQLData, in the order they were made; the
        // collection is live.
        return orderNodeModifications;
    }
}
