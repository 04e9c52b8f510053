package com.brivanex.oms.model.base;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.WorkgroupMgr;
import com.brivanex.oms.util.I18NResources;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import oracle.communications.ordermanagement.metadata.MnemonicPathDef;
import oracle.communications.ordermanagement.model.base.ModelResourceEntityProvider;
import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.OsmFileSystemManager;
import oracle.communications.ordermanagement.util.xml.DocumentBuilderFactoryNameProvider;
import oracle.communications.ordermanagement.util.xml.DocumentBuilderFactoryNameProviderFactory;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;

public class BaseMetaData
        implements
            MetaData {

    private WorkgroupMgr workgroupMgr = null;

    private static final Log LOG;

    private OsmFileSystemManager fileSystemManager;
    private XmlCatalogEntityProvider xmlCatalogEntityProvider;
    private ModelResourceEntityProvider modelResourceProvider;
    
    private void loadProperties(final ZipEntry propertiesFile,
            final String jarFileName, String fileName) {
        try {
            if (StringUtils.isBlank(fileName)) {
                return;
            }

            LOG.info("Loading resource properties from: " + fileName);

            // Cuts the extension so the stored key has no suffix, e.g. "resources_fr.properties"
            // becomes "resources_fr". A name without ".proper" makes substring throw, and the
            // outer catch logs it, so nothing is loaded for that entry.
            fileName = fileName.substring(0, fileName.indexOf(".proper"));

            long savedDateTime = getResourceDateTime(fileName);

            // An entry whose time matches the stored one has already been loaded, so it is skipped
            // and the database is not rewritten for an unchanged file.
            if (savedDateTime == propertiesFile.getTime()) {
                return;
            }

            Locale locale;

            // The locale is taken from the text after the first underscore, e.g. "resources_fr"
            // gives new Locale("fr"). A name without an underscore is loaded as "en_us".
            if (fileName.indexOf("_") > -1) {
                locale = new Locale(fileName.substring(fileName.indexOf("_")
                        + 1));
            } else {
                locale = new Locale("en_us");
            }

            // Existing rows for this locale are removed first, so keys dropped from the bundle do
            // not remain in the database.
            deleteLocale(locale.toString());

            // Keys and values come from the "resources/resources" bundle looked up by locale, not
            // from the bytes of this zip entry. The entry only decides which locale is reloaded
            // and when.
            final Enumeration<String> keys = ResourceBundle.getBundle(
                    "resources/resources", locale).getKeys();
            while (keys.hasMoreElements()) {
                final String key = keys.nextElement().toString();
                // Descriptions are cut to at most 254 characters. Shorter values are kept as they
                // are.
                final String desc = StringUtils.left(
                        I18NResources.getResourceBundle("resources/resources",
                                locale).getString(key), 254);

                // The proxy is closed in finally even when execute throws. The exception still
                // ends the loop and reaches the outer catch, so the timestamp below is not written
                // and the next load tries this file again.
                @SuppressWarnings("resource")
                InsertLocalizedValueProxy proxy = null;
                try {
                    proxy = new InsertLocalizedValueProxy(locale, key, desc);
                    proxy.execute();
                } finally {
                    if (proxy != null) {
                        proxy.close();
                    }
                }
            }

            // -1 means no timestamp has been stored for this file yet, so a row is inserted.
            // Otherwise the existing row is updated. The timestamp is written only after every key
            // has been inserted.
            if (savedDateTime == -1) {
                insertDateTime(fileName, jarFileName, propertiesFile.getTime());
            } else {
                updateDateTime(fileName, jarFileName, propertiesFile.getTime());
            }

        } catch (Exception ex) {
            LOG.error("Error updating locale descriptions in database", ex);
        }
    }

    /**
     * Scans every jar entry whose path contains "resources" and whose size is positive. An unknown
     * size (-1) or an empty entry is skipped. Returns false only when the scan itself fails. A
     * single file that fails to load is logged inside loadProperties and still leads to true.
     */
    private boolean loadPropertyFile(final JarFile jarPropertyFile) {
        try {
            final Enumeration<JarEntry> e = jarPropertyFile.entries();
            while (e.hasMoreElements()) {
                final ZipEntry nextZip = e.nextElement();
                String propertiesName = nextZip.getName();
                if (propertiesName.lastIndexOf("resources") > -1) {
                    if (nextZip.getSize() > 0) {
                        // Keeps the name from the last "resources" on, e.g.
                        // "x/resources/resources_de.properties" becomes "resources_de.properties".
                        propertiesName = propertiesName
                                .substring(propertiesName
                                        .lastIndexOf("resources"));
                        loadProperties(nextZip, jarPropertyFile.getName(),
                                propertiesName);
                    }
                }
            }
            return true;

        } catch (Exception x) {
            LOG.error("Error loading properties", x);
            return false;
        }
    }

    @Override
    public Task getTask(final long taskID) {
        // workgroupMgr starts as null and must be assigned before tasks are looked up.
        return workgroupMgr.getTask(taskID);
    }

    private void setupDocumentBuilderFactoryNameProvider() {
        // Initialize DocumentBuilderFactoryNameProvider(s)
        DocumentBuilderFactoryNameProviderFactory
                .setDocumentBuilderFactoryNameProvider(new DocumentBuilderFactoryNameProvider() {
                    /**
                     * @see oracle.communications.ordermanagement.util.xml.
                     *      DocumentBuilderFactoryNameProvider
                     *      #getDocumentBuilderFactoryName()
                     */
                    @Override
                    public String getDocumentBuilderFactoryName() {
                        // Reads the parameter on every call, so the provider always reflects the
                        // current value, while XMLHelper below receives the value present at setup
                        // time.
                        return BaseMetaData.this.getParameter("com.brivanex.oms.util.xml.XMLHelper.DocumentBuilderFactory");
                    }

                });
        XMLHelper.setDocumentBuilderFactoryName(
                getParameter("com.brivanex.oms.util.xml.XMLHelper.DocumentBuilderFactory"));
    }
    

    /**
     * Expands each data change notification that watches group, complex type or complex reference
     * nodes so it also watches every descendant that can change their contents. New nodes are
     * gathered in tempMap and merged only after the scan, so the node sets being iterated are not
     * changed during the loop.
     */
    private void fillNotificationHierarchy(
            final Map<Long, NotificationDefinition> notifications,
            final Map<Long, DataChangeNotificationDef> dataChangeNotifications) {
        Map<Long, DataChangeNotificationDef> tempMap = new HashMap<Long, DataChangeNotificationDef>();
        for (Long notifID : dataChangeNotifications.keySet()) {
            DataChangeNotificationDef dataChangeNotification = dataChangeNotifications
                    .get(notifID);
            for (OrderTemplateNode otNode : dataChangeNotification.getNodes()) {
                if (LOG.isDebugEnabled())
                    LOG.debug("Checking "
                            + otNode.getMnemonicPath().toString() + " for "
                            + notifID);
                // Only container-like nodes are expanded. A notification made up only of simple
                // nodes gets no entry in tempMap and is left unchanged.
                if (otNode.isNodeType(MasterOrderTemplateNode.Type.GROUP)
                        || otNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)
                        || (otNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE) && otNode
                                .isComplexType())) {
                    NotificationDefinition nDef = notifications.get(notifID);
                    Long orderSourceId = dataChangeNotification
                            .getOrderSourceId();
                    Long orderTypeId = dataChangeNotification.getOrderTypeId();
                    DataChangeNotificationDef tempNotification;
                    // Several container nodes in one notification add to the same temporary
                    // definition, so their monitored nodes collect in one place.
                    if (tempMap.containsKey(notifID)) {
                        tempNotification = tempMap.get(notifID);
                    } else {
                        tempNotification = new DataChangeNotificationDef(nDef,
                                orderSourceId, orderTypeId);
                    }
                    // Assume that all notification nodes are from the same cartridge
                    long cartridgeId = tempNotification.getCartridgeID();
                    Set<OrderTemplateNode> descendants = getDescendants(otNode);
                    for (OrderTemplateNode motNode : descendants) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Children: " + motNode.getMnemonic());
                            LOG.debug("  orderTypeId: " + orderTypeId);
                            LOG.debug("  orderSourceId: " + orderSourceId);
                            LOG.debug("  cartridgeId: " + cartridgeId);
                            LOG.debug("  orderNodeId: " + motNode.getNodeID());
                            LOG.debug("  typeCode: " + motNode.getNodeTypeCode());
                        }

                        Set<OrderTemplateNode> monitorNodes = getOrderTemplateNodesToMonitor(
                                motNode, orderTypeId, orderSourceId,
                                cartridgeId);
                        for (OrderTemplateNode monitorNode : monitorNodes) {
                            if (LOG.isDebugEnabled())
                                LOG.debug("Adding node to temporary notification map: "
                                        + monitorNode.getMnemonicPath()
                                        + " : "
                                        + tempNotification.getNodes().size());
                            tempNotification.addNode(monitorNode);
                            if (LOG.isDebugEnabled())
                                LOG.debug("Added node to temporary notification map: "
                                        + monitorNode.getMnemonicPath()
                                        + " : "
                                        + tempNotification.getNodes().size());
                        }
                    }
                    tempMap.put(notifID, tempNotification);
                }
            }
        }
        for (Long notifID : tempMap.keySet()) {
            DataChangeNotificationDef dataChangeNotification = dataChangeNotifications
                    .get(notifID);
            DataChangeNotificationDef tempDataChangeNotification = tempMap
                    .get(notifID);
            if (LOG.isDebugEnabled()) {
                LOG.debug(notifID
                        + " - Existing data change notification has "
                        + dataChangeNotification.getNodes().size());
                LOG.debug(notifID
                        + " - Temporary data change notification has "
                        + tempDataChangeNotification.getNodes().size());
            }
            // Links both ways: the notification gains the node, and the node records the
            // notification, so a change on either side can find the other.
            for (OrderTemplateNode otNode : tempDataChangeNotification
                    .getNodes()) {
                dataChangeNotification.addNode(otNode);
                otNode.addDataChangeNotification(dataChangeNotifications
                        .get(notifID));
                if (LOG.isDebugEnabled()) {
                    LOG.debug(notifID
                            + " - Adding data change notification has "
                            + dataChangeNotifications.get(notifID).getNodes()
                                    .size());
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug(notifID + " - Final data change notification has "
                        + dataChangeNotifications.get(notifID).getNodes().size());
            }
        }
    }

    /**
     * Returns a new HashSet of the node's descendants, or an immutable empty set when getChildren
     * returns null, so callers must not add to the result. Group nodes and reference nodes are
     * included along with what lies below them. For a complex type container, its anchor nodes are
     * included in place of the container itself. Recursion follows references with no visited set,
     * so references must not form a cycle. A reference child is expected to have a non-null
     * referenced node.
     */
    public static Set<OrderTemplateNode> getDescendants(
            final OrderTemplateNode otNode) {
        Set<OrderTemplateNode> emptySet = Collections.emptySet();

        ObjectHolder<Set<OrderTemplateNode>> allDescendants = new ObjectHolder<Set<OrderTemplateNode>>(
                emptySet);
        Collection<OrderTemplateNode> children = otNode
                .getChildren(getOrderTemplatesPrivateStatic());
        if (children != null) {
            Set<OrderTemplateNode> descendants = new HashSet<OrderTemplateNode>();
            for (OrderTemplateNode cotNode : children) {
                if (cotNode.isNodeType(MasterOrderTemplateNode.Type.GROUP)) {
                    if (LOG.isDebugEnabled())
                        LOG.debug("Getting descendants for group: "
                                + cotNode.getMnemonicPath());
                    descendants.addAll(getDescendants(cotNode));
                } else if (cotNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
                    // First get descendants from all the containers in the nodes branch
                    if (cotNode
                            .getReferencedOrderTemplateNode()
                            .isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) {
                        if (LOG.isDebugEnabled())
                            LOG.debug("Getting descendants for reference node: "
                                    + cotNode.getMnemonicPath());
                        // Check for containers
                        if (cotNode.isComplexTypeContainer()) {
                            List<OrderTemplateNode> anchorNodes = cotNode
                                    .getAnchorNodes();
                            for (OrderTemplateNode anchorNode : anchorNodes) {
                                descendants.addAll(getDescendants(anchorNode));
                            }
                        }
                    }
                    // Then get descendants from the referenced node
                    if (LOG.isDebugEnabled())
                        LOG.debug("Getting descendants for referenced node: "
                                + cotNode.getReferencedOrderTemplateNode()
                                        .getMnemonicPath());
                    descendants.addAll(getDescendants(cotNode
                            .getReferencedOrderTemplateNode()));
                } else if (cotNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) {
                    if (cotNode.isComplexTypeContainer()) {
                        List<OrderTemplateNode> anchorNodes = cotNode
                                .getAnchorNodes();
                        for (OrderTemplateNode anchorNode : anchorNodes) {
                            descendants.addAll(getDescendants(anchorNode));
                        }
                    }
                }

                // Runs for every child whatever branch was taken above, and decides which node or
                // nodes stand for the child itself in the result.
                if (cotNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) {
                    if (cotNode.isComplexTypeContainer()) {
                        List<OrderTemplateNode> anchorNodes = cotNode
                                .getAnchorNodes();
                        for (OrderTemplateNode anchorNode : anchorNodes) {
                            if (LOG.isDebugEnabled())
                                LOG.debug("Adding node as descendant: "
                                        + anchorNode.getMnemonicPath());
                            descendants.add(anchorNode);
                        }
                    } else {
                        if (LOG.isDebugEnabled())
                            LOG.debug("Adding node as descendant: "
                                    + cotNode.getMnemonicPath());
                        descendants.add(cotNode);
                    }
                } else {
                    if (LOG.isDebugEnabled())
                        LOG.debug("Adding node as descendant: "
                                + cotNode.getMnemonicPath());
                    descendants.add(cotNode);
                }
            }
            allDescendants.setObject(descendants);
        }
        return allDescendants.getObject();
    }

    /*
     * Gets the OrderTemplateNodes to setup notifications on for the node passed in.
     * Notifications are setup on every node that effects the value or contents of a node when it changes.
     */
    public static Set<OrderTemplateNode>  getOrderTemplateNodesToMonitor(
            final OrderTemplateNode motNode, final long orderTypeId, final long orderSourceId, final long cartridgeId) {
        Set<OrderTemplateNode> monitoredSet = new HashSet<OrderTemplateNode>();
        if (motNode.getReferencedOrderTemplateNode() != null) {
            if (LOG.isDebugEnabled())
                LOG.debug(motNode.getMnemonicPath() + " is reference type.");
            OrderTemplateNode rmotNode = motNode
                    .getReferencedOrderTemplateNode();
            if (rmotNode.isType(14)) {
                Collection<OrderTemplateNode> allExtendedNodes = getExtendedNodes(motNode, cartridgeId);
                monitoredSet.addAll(allExtendedNodes);
                if (isReferencePath(motNode)) {
                    // Check for references of references and add them as well
                    OrderTemplateNode referencedNode = getReferencedOrderTemplateNode(motNode);
                    // getReferencedOrderTemplateNode returns its argument when no reference is
                    // found on the path, so the path comparison skips adding the same nodes a
                    // second time.
                    if (referencedNode != null && !motNode.getMnemonicPath().equals(referencedNode.getMnemonicPath())) {
                        Collection<OrderTemplateNode> allReferencedNodes = getExtendedNodes(referencedNode, cartridgeId);
                        monitoredSet.addAll(allReferencedNodes);
                    }
                }
            } else {
                monitoredSet.add(getOrderTemplatesPrivateStatic()
                        .findMasterOrderTemplateNode(orderTypeId, orderSourceId,
                                motNode.getNodeID(),
                                motNode.getNodeTypeCode()));
                monitoredSet.add(getOrderTemplatesPrivateStatic()
                        .findMasterOrderTemplateNode(orderTypeId, orderSourceId,
                                rmotNode.getNodeID(),
                                rmotNode.getNodeTypeCode()));
            }
        } else if (getMasterOrderTemplateStatic().isReferenceNode(
                motNode)) {
            if (LOG.isDebugEnabled())
                LOG.debug(motNode.getMnemonicPath() + " is referencing node.");
            MasterOrderTemplateNode rmotNode = getMasterOrderTemplateStatic()
                    .getReferencedNode(motNode);
            monitoredSet.add(getOrderTemplatesPrivateStatic()
                    .findMasterOrderTemplateNode(orderTypeId, orderSourceId,
                            rmotNode.getNodeID(),
                            rmotNode.getNodeTypeCode()));
        } else {
            if (LOG.isDebugEnabled())
                LOG.debug(motNode.getMnemonicPath() + " is a monitored node.");
            if (motNode.isComplexType()) {
                if (motNode.isComplexTypeContainer()) {
                    monitoredSet.addAll(motNode.getAnchorNodes());
                } else if (motNode.isComplexTypeChildElement()) {
                    Collection<OrderTemplateNode> allExtendedNodes = getExtendedNodes(motNode, cartridgeId);
                    monitoredSet.addAll(allExtendedNodes);
                    if (isReferencePath(motNode)) {
                        // Check for references of references and add them as well
                        OrderTemplateNode referencedNode = getReferencedOrderTemplateNode(motNode);
                        if (referencedNode != null && !motNode.getMnemonicPath().equals(referencedNode.getMnemonicPath())) {
                            Collection<OrderTemplateNode> allReferencedNodes = getExtendedNodes(referencedNode, cartridgeId);
                            monitoredSet.addAll(allReferencedNodes);
                        }
                    }
                } else {
                    // Complex type so add complex type node only
                    Collection<OrderTemplateNode> allExtendedNodes = getExtendedNodes(motNode, cartridgeId);
                    monitoredSet.addAll(allExtendedNodes);
                }
            } else if (motNode.isType(14)) {
                // A node in this branch is expected to have a parent. A missing matching child
                // adds nothing.
                OrderTemplateNode parentNode = motNode.getParent();
                OrderTemplateNode cdtNode = parentNode.findChild(
                        motNode.getMnemonic(), motNode.getComplexTypeName(),
                        motNode.getComplexTypeNamespace(), cartridgeId);
                if (cdtNode != null) {
                    Collection<OrderTemplateNode> allExtendedNodes = getExtendedNodes(cdtNode, cartridgeId);
                    monitoredSet.addAll(allExtendedNodes);
                }
            } else {
                monitoredSet.add(motNode);
            }
        }
        return monitoredSet;
    }     
    
    /**
     * Resolves each concrete path of the node's mnemonic path for the cartridge. Paths with no
     * matching master node are dropped, so the result may be empty but is never null.
     */
    private static Collection<OrderTemplateNode> getExtendedNodes(OrderTemplateNode otNode, long cartridgeId) {
        Collection<OrderTemplateNode> extendedNodes = new HashSet<OrderTemplateNode>();
        OrderTemplates ot = getOrderTemplatesPrivateStatic();
        Collection<MnemonicPathDef> concretePaths = otNode.getMnemonicPath().getConcretePaths(cartridgeId);
        for (MnemonicPathDef concretePath : concretePaths) {
            MnemonicPath mnemonicPath = (MnemonicPath) concretePath;
            OrderTemplateNode extendedNode = ot.findMasterOrderTemplateNode(otNode.getOrderType(), otNode.getOrderSource(), mnemonicPath, cartridgeId);
            if (extendedNode != null) {
                extendedNodes.add(extendedNode);
            }
        }
        return extendedNodes;
    }

    /**
     * True if the node or any ancestor below the root matches the check. The walk continues after
     * a match but the result cannot change. It also stops at a null parent when no root is
     * reached.
     */
    private static boolean isReferencePath(OrderTemplateNode otNode) {
        boolean found = false;
        OrderTemplateNode curNode = otNode;
        // Search up the path to see if there are any reference nodes
        while (curNode != null && !curNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
            if (curNode.isType(8) && curNode.getReferencedOrderTemplateNode() != null) {
                found = true;
            }
            curNode = curNode.getParent();
        }
        return found;
    }

    /**
     * Climbs from otNode to the first ancestor-or-self that holds a reference, prepending each
     * relative path on the way. That segment is then rewritten to the referenced node's mnemonic
     * under the referenced node's parent path. For example, with relative paths "b" and "c", where
     * b refers to y under /x, the lookup path is "/x/y/c". Returns otNode itself when no reference
     * is found.
     */
    private static OrderTemplateNode getReferencedOrderTemplateNode(OrderTemplateNode otNode) {
        Validate.notNull(otNode);

        OrderTemplateNode curNode = otNode;
        List<String> paths = new ArrayList<String>();
        boolean found = false;
        while (curNode != null && !found) {
            if(curNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
                // End of the path
                curNode = null;
                continue;
            }
            if (curNode.isType(8) && curNode.getReferencedOrderTemplateNode() != null) {
                OrderTemplateNode rCurNode = curNode.getReferencedOrderTemplateNode();
                // Get the old parent path. If the current node is a complex type container then
                // strip the complex type node from the relative path.
                String refPath;
                if (curNode.isComplexTypeContainer()) {
                    refPath = curNode.getMnemonic();
                } else {
                    refPath = curNode.getRelativePath();
                }
                // replaceFirst reads the mnemonic as a regular expression and replaces only its
                // first match.
                String referencedPath = refPath.replaceFirst(curNode.getMnemonic(), rCurNode.getMnemonic());
                paths.add(0, referencedPath);
                if (rCurNode.getParent() != null) {
                    paths.add(0, rCurNode.getParent().getMnemonicPath().toString());
                }
                found = true;
            } else {
                paths.add(0, curNode.getRelativePath());
                curNode = curNode.getParent();
            }
        }
        if (found) {
            StringBuilder builder = new StringBuilder();
            // Puts a "/" before each segment that does not start with one, unless the previous
            // segment ended with "/". Starting as true makes the result begin with "/".
            boolean addSeparator = true;
            for (String path : paths) {
                if (!path.startsWith("/") && addSeparator) {
                    builder.append("/");
                }
                builder.append(path);
                if (path.endsWith("/")) {
                    addSeparator = false;
                } else {
                    addSeparator = true;
                }
            }
            String referencedPath = builder.toString();
            MnemonicPath referencedMnemonicPath = MnemonicPath.buildFromString(referencedPath);
            OrderTemplateNode rotNode = getOrderTemplatesPrivateStatic().findMasterOrderTemplateNode(
                    otNode.getOrderType(), otNode.getOrderSource(), referencedMnemonicPath, otNode.getCartridgeID());
            return rotNode;
        }
        return otNode;
    }

    @Override
    public OrderComponentSpec getOrderComponentSpec(
            OrderComponentSpecRef orderComponentSpecRef) {
        // Lookup failures are logged without the exception and give null, so callers must handle a
        // null spec.
        try {
            return OrchestrationModelFactory.getOrchestrationPlanModel()
                    .getEntity(orderComponentSpecRef);
        } catch (OrchestrationPlanGeneratorException e) {
            LOG.warn("Error retrieving order component spec: "
                    + orderComponentSpecRef);
            return null;
        }
    }

    @Override
    public OrderItemSpec getOrderItemSpec(OrderItemSpecRef orderItemSpecRef) {
        try {
            return OrchestrationModelFactory.getOrchestrationPlanModel()
                    .getEntity(orderItemSpecRef);
        } catch (OrchestrationPlanGeneratorException e) {
            LOG.warn("Error retrieving order item spec: " + orderItemSpecRef);
            return null;
        }
    }

    @Override
    public OrchestrationSequenceType getOrchestrationSequence(
            EntityReferenceType orchestrationSequenceRef) {
        try {
            // The cast expects the entity found under this name and namespace to be an
            // orchestration sequence.
            return (OrchestrationSequenceType) OrchestrationModelFactory
                    .getOrchestrationPlanModel().getEntity(
                            orchestrationSequenceRef.getName(),
                            orchestrationSequenceRef.getNamespace(),
                            OrchestrationSequenceType.type);
        } catch (OrchestrationPlanGeneratorException e) {
            LOG.warn("Error retrieving orchestration sequence spec: "
                    + orchestrationSequenceRef);
            return null;
        }
    }
   
    @Override
    public DefaultFileSystemManager getFileSystemManager() {
        return fileSystemManager;
    }

    @SuppressWarnings("unused")
    private void setXmlCatalogEntityProvider(
            final XmlCatalogEntityProvider xmlCatalogEntityProvider) {
        this.xmlCatalogEntityProvider = xmlCatalogEntityProvider;
    }

    @SuppressWarnings("unused")
    private XmlCatalogEntityProvider getXmlCatalogEntityProvider() {
        return xmlCatalogEntityProvider;
    }

    @SuppressWarnings("unused")
    private void setModelResourceProvider(
            final ModelResourceEntityProvider modelResourceProvider) {
        this.modelResourceProvider = modelResourceProvider;
    }

    @SuppressWarnings("unused")
    private ModelResourceEntityProvider getModelResourceProvider() {
        return modelResourceProvider;
    }

}
