/*
 * Loads the order hierarchy from the database into an in-memory tree of template nodes and answers
 * lookups against it. The constructor runs loadMOT, which fills motNodes keyed by node id and node
 * type, links parents to children, attaches keys, records reference relations through
 * propagateReference and attaches insignificant selectors. Lookups then go through motNodes by id
 * and type, or through the root by mnemonic path and cartridge. Complex-type templates are built
 * lazily for each mnemonic path, type name and namespace, then cached. One instance can be
 * published process-wide with setInstance and read back with getInstance.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.DataProxy;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.model.datadictionary.ReferenceRelationsProvider;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.AnchorMasterOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.ComplexRootMasterOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.template.ComplexTypeMasterOrderTemplate;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a Master Order Template.
 */
public class MasterOrderTemplate implements Serializable {

  private static final long serialVersionUID = -1129041912802470770L;

  private static final Log LOG = LogFactory.getLog(MasterOrderTemplate.class);

  /**
   * Process-wide instance, which stays null until setInstance is called; the constructor does not
   * register itself.
   */
  private static MasterOrderTemplate masterOrderTemplates = null;

  /**
   * Holds every loaded node under createKey(id, type), so the same numeric id under two node types
   * gives two entries.
   */
  private final Map<Object, MasterOrderTemplateNodeImpl> motNodes = new HashMap<Object, MasterOrderTemplateNodeImpl>();
  /**
   * Filled lazily by getOrderTemplate; it is transient, so it is not serialized.
   */
  private final transient Map<MultiKey, ComplexTypeMasterOrderTemplate> orderTemplates = new ConcurrentHashMap<MultiKey, ComplexTypeMasterOrderTemplate>();
  /**
   * Set from the row whose ORDER_NODE_TYPE is "T"; if several such rows exist, the last one read
   * wins.
   */
  private MasterOrderTemplateNodeImpl root = null;
  /**
   * Records which node each reference node, and each node below a referenced group, points to;
   * propagateReference fills it.
   */
  private ReferenceRelationsProvider referenceRelations = null;

  /**
   * The relations provider must exist before loadMOT runs, because propagateReference writes into
   * it.
   */
  public MasterOrderTemplate() {
    referenceRelations = new ReferenceRelationsProvider();
    loadMOT();
  }

  /**
   * Looks up by id and node type code only, and returns null when no node matches.
   */
  public MasterOrderTemplateNode findMasterOrderTemplateNode(long nodeID,
      String nodeTypeCode) {

    Object key = createKey(nodeID,
        MasterOrderTemplateNode.Type.valueOfTypeCode(nodeTypeCode));
    return motNodes.get(key);
  }

  /**
   * Delegates to the root, so it needs a completed load that found a "T" row.
   */
  public MasterOrderTemplateNode findMasterOrderTemplateNode(
      MnemonicPath path, long cartridgeID) {
    return root.findMotDescendant(path, cartridgeID);
  }

  /**
   * Loads the hierarchy in four passes: nodes with reference links, parent links, node keys, then
   * reference propagation, then insignificant selectors. Any exception is logged and rethrown, so
   * no partly loaded template is returned.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private void loadMOT() {
    DataProxy dataProxy = null;
    ResultSet rs = null;
    try {
      // Holds reference nodes whose target row has not been read yet, grouped by the target's key,
      // so rows may arrive in any order.
      MultiValueMap unresolvedRefererences = new MultiValueMap();
      dataProxy = new DataProxy();
      dataProxy.setSQLString("select * from OM_ORDER_HIER");
      rs = dataProxy.execute();
      while (rs.next()) {
        int orderNodeId = rs.getInt("ORDER_NODE_ID");
        String orderNodeType = rs.getString("ORDER_NODE_TYPE");
        int dataDictionaryId = rs.getInt("DATA_DICTIONARY_ID");
        int parentNodeId = rs.getInt("PARENT_NODE_ID");
        String parentNodeType = rs.getString("PARENT_NODE_TYPE");
        int referencedNodeId = rs.getInt("REFERENCED_NODE_ID");
        // wasNull must be read right after getInt, because getInt returns 0 for SQL NULL and 0
        // could otherwise pass for a real id.
        boolean hasReferencedNodeId = !rs.wasNull();
        String referencedNodeTypeCode = rs
            .getString("REFERENCED_NODE_TYPE");
        int position = rs.getInt("POSITION");
        long cartridgeID = rs.getInt("CARTRIDGE_ID");
        String significantStr = rs.getString("SIGNIFICANT");

        Boolean significant = null;

        // Only "Y" yields TRUE; any other value, including NULL, leaves significant null rather
        // than FALSE.
        if (significantStr != null && significantStr.equals("Y")) {
          significant = Boolean.TRUE;
        }

        DataType dataType = DataDictionary
            .findDataTypeByID(dataDictionaryId);

        MasterOrderTemplateNodeImpl motNode = new MasterOrderTemplateNodeImpl(
            orderNodeId, orderNodeType, dataDictionaryId,
            parentNodeId, parentNodeType, position, dataType,
            cartridgeID, significant);
        Object key = createKey(orderNodeId,
            MasterOrderTemplateNode.Type.valueOfTypeCode(orderNodeType));
        motNodes.put(key, motNode);

        if ("T".equals(orderNodeType)) {
          root = motNode;
        }
        if (motNode
            .isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
          // A reference row with a NULL REFERENCED_NODE_ID aborts the whole load.
          if (!hasReferencedNodeId) {
            throw new IllegalStateException(
                "Reference node [ID=" + orderNodeId
                    + "] does not have a corresponding REFERENCE_NODE_ID value.");
          }
          Object referencedNodeKey = createKey(referencedNodeId,
              MasterOrderTemplateNode.Type
                  .valueOfTypeCode(referencedNodeTypeCode));
          MasterOrderTemplateNode referencedNode = motNodes
              .get(referencedNodeKey);
          // If the target was read earlier, it is linked now; otherwise the node waits in
          // unresolvedRefererences.
          if (referencedNode != null) {
            motNode.setReferencedNode(referencedNode);
          } else {
            unresolvedRefererences.put(referencedNodeKey, motNode);
          }
        } else {
          // A non-reference node resolves every reference waiting on its key. For example, a
          // reference row pointing at node 3 that is read before node 3's row is parked under node
          // 3's key, then linked when that row arrives.
          Collection referenceNodes = unresolvedRefererences
              .getCollection(key);
          if (CollectionUtils.isNotEmpty(referenceNodes)) {
            Iterator i = referenceNodes.iterator();
            while (i.hasNext()) {
              ((MasterOrderTemplateNodeImpl) i.next())
                  .setReferencedNode(motNode);
              i.remove();
            }
          }
        }
      }
      // Set all parents
      for (MasterOrderTemplateNodeImpl motNode : motNodes.values()) {
        if (motNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
          continue;
        }
        Object key = createKey(motNode.getParentNodeId(),
            MasterOrderTemplateNode.Type
                .valueOfInt(motNode.getParentNodeType()));
        MasterOrderTemplateNodeImpl parent = motNodes.get(key);
        parent.addMotChild(motNode);
      }

      // Set all node keys
      dataProxy
          .setSQLString("SELECT * from OM_ORDER_HIER_KEY order by key_position");
      rs = dataProxy.execute();
      while (rs.next()) {
        long orderNodeID = rs.getInt("ORDER_NODE_ID");
        String orderNodeType = rs.getString("ORDER_NODE_TYPE");
        String key = rs.getString("KEY");

        Object motKey = createKey(orderNodeID,
            MasterOrderTemplateNode.Type
                .valueOfTypeCode(orderNodeType));
        MasterOrderTemplateNodeImpl motNode = motNodes.get(motKey);
        motNode.addKey(key);
      }

      // Propagate reference
      Iterator motNodeIterator = motNodes.values().iterator();
      while (motNodeIterator.hasNext()) {
        MasterOrderTemplateNode motNode = (MasterOrderTemplateNodeImpl) motNodeIterator
            .next();
        if (LOG.isDebugEnabled()) {
          LOG.debug("Looping through the master order template node: "
              + motNode.getMnemonicPath());
        }
        if (motNode
            .isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Processing the reference master order template node: "
                    + motNode.getMnemonicPath());
          }
          propagateReference(motNode);
        }
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug(getMasterOrderTemplateNodeAsString(root, 0));
      }

      // Load insignificant selectors
      dataProxy
          .setSQLString("select ORDER_NODE_ID,ORDER_NODE_TYPE,SOURCE from om_mot_insignificant_sel,om_insignificant_selector where selector_id=id order by selector_id");
      rs = dataProxy.execute();
      while (rs.next()) {
        long orderNodeID = rs.getInt("ORDER_NODE_ID");
        String orderNodeType = rs.getString("ORDER_NODE_TYPE");
        String selector = rs.getString("SOURCE");
        Object motKey = createKey(orderNodeID,
            MasterOrderTemplateNode.Type
                .valueOfTypeCode(orderNodeType));
        MasterOrderTemplateNodeImpl motNode = motNodes.get(motKey);
        motNode.addInsignificantSelector(selector);
      }
    } catch (Exception ex) {
      LOG.error(ex.getMessage(), ex);
      throw new IllegalStateException("Unable to load master order template", ex);
    } finally {
      // Close errors are logged and swallowed, so they cannot replace the exception thrown from
      // the try block.
      try {
        if (rs != null)
          rs.close();
      } catch (SQLException ex) {
        LOG.error(ex.getMessage(), ex);
      }

      try {
        dataProxy.close();
      } catch (ProxyException ex) {
        LOG.error(ex.getMessage(), ex);
      }
    }
  }

  /**
   * Pairs the id with the node type; for example, id 5 as a GROUP and id 5 as a VALUE are distinct
   * keys.
   */
  private Object createKey(long id, MasterOrderTemplateNode.Type type) {
    return new MultiKey(Long.valueOf(id), type);
  }

  /**
   * A reference node that points at a group has the relation recorded, then the method recurses
   * into the reference node's children. A reference to a value node fails validation, and other
   * targets are accepted without being recorded. A non-root, non-reference node that is not yet
   * mapped is looked up through the node its parent maps to, then mapped to that node's child with
   * the same mnemonic and cartridge; group nodes then recurse. Recursion runs top-down, so a
   * parent's relation is recorded before its children look it up.
   */
  private void propagateReference(MasterOrderTemplateNode motNode) {

    if (motNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
      MasterOrderTemplateNode referencedNode = motNode
          .getReferencedMotNode();
      if (referencedNode
          .isNodeType(MasterOrderTemplateNode.Type.GROUP)) {

        referenceRelations.addReference(motNode, referencedNode);

        for (MasterOrderTemplateNode cot : motNode.getMotChildrenDef()) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Propagating children: " + cot.getMnemonicPath()
                + " for " + motNode.getMnemonicPath());
          }
          propagateReference(cot);
        }
      } else {
        Validate.isTrue(
            !referencedNode
                .isNodeType(MasterOrderTemplateNode.Type.VALUE),
            "Referenced node cannot be value type: "
                + motNode.getMnemonicPath());
      }

    } else if (!motNode
        .isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
      // Nodes that are already mapped are skipped, so a node reached twice keeps its first
      // relation.
      if (!referenceRelations.isReferenceNode(motNode)) {

        MasterOrderTemplateNode pmotNode = motNode.getMotParent();
        MasterOrderTemplateNode cpmotNode = this
            .findMasterOrderTemplateNode(
                referenceRelations.getReferencedNode(pmotNode),
                motNode.getCartridgeID());
        Validate.notNull(pmotNode);
        Validate.notNull(cpmotNode);
        // For example, child "b" under a reference node R that maps to group G is mapped to G's
        // child named "b" in the same cartridge.
        referenceRelations.addReference(motNode, cpmotNode
            .findMotChildDef(motNode.getMnemonic(), motNode.getCartridgeID()));
      }

      if (motNode.isNodeType(MasterOrderTemplateNode.Type.GROUP)) {
        for (MasterOrderTemplateNode cot : motNode.getMotChildrenDef()) {
          this.propagateReference(cot);
        }
      }
    }
  }

  /**
   * Each level indents three spaces, so level 2 gets six; only root, group and reference nodes
   * recurse into their children.
   */
  private String getMasterOrderTemplateNodeAsString(
      MasterOrderTemplateNode motNode, int level) {
    String space = "   ";
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < level; i++) {
      builder.append(space);
    }
    builder.append(motNode.getMnemonicPath());
    if (referenceRelations.isReferenceNode(motNode)) {
      builder.append(" points to ");
      builder.append(this.findMasterOrderTemplateNode(
          referenceRelations.getReferencedNode(motNode),
          motNode.getCartridgeID()).getMnemonicPath().toString());
    }
    if (motNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)
        || motNode.isNodeType(MasterOrderTemplateNode.Type.GROUP)
        || motNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {

      for (MasterOrderTemplateNode cot : motNode.getMotChildrenDef()) {
        builder.append(getMasterOrderTemplateNodeAsString(cot,
            level + 1));
      }
    }
    return builder.toString();
  }

  public boolean isReferenceNode(MasterOrderTemplateNode referenceNode) {
    return referenceRelations.isReferenceNode(referenceNode);
  }

  public boolean isReferencedNode(MasterOrderTemplateNode referencedNode) {
    return referenceRelations.isReferencedNode(referencedNode);
  }

  /**
   * Resolves through the recorded reference relations rather than the node's own referenced-node
   * link, so it also works for nodes below a referenced group.
   */
  public MasterOrderTemplateNode getReferencedNode(
      MasterOrderTemplateNode referenceNode) {
    return this.findMasterOrderTemplateNode(
        referenceRelations.getReferencedNode(referenceNode),
        referenceNode.getCartridgeID());
  }

  public ComplexRootMasterOrderTemplateNode findComplexRootOrderTemplateNode(
      MasterOrderTemplateNode otNode, String typeName, String typeNs) {
    ComplexRootMasterOrderTemplateNode complexRootNode = null;

    ComplexTypeMasterOrderTemplate ordTmpl = getOrderTemplate(otNode,
        typeName, typeNs);
    if (ordTmpl != null) {
      complexRootNode = ordTmpl.getComplexRootNode();
    }
    return complexRootNode;
  }

  public AnchorMasterOrderTemplateNode findAnchorMasterOrderTemplateNode(
      MasterOrderTemplateNode otNode, String typeName, String typeNs) {
    AnchorMasterOrderTemplateNode anchorNode = null;

    ComplexTypeMasterOrderTemplate ordTmpl = getOrderTemplate(otNode,
        typeName, typeNs);
    if (ordTmpl != null) {
      anchorNode = ordTmpl.getAnchorNode();
    }
    return anchorNode;
  }

  /**
   * Builds the template on the first request for each triple of mnemonic path string, typeName and
   * typeNs, then returns the cached one. The path is keyed as a string, so nodes that share a path
   * share a template.
   */
  protected ComplexTypeMasterOrderTemplate getOrderTemplate(
      MasterOrderTemplateNode otNode, String typeName, String typeNs) {
    MultiKey key = new MultiKey(otNode.getMnemonicPath().toString(),
        typeName, typeNs);
    if (!orderTemplates.containsKey(key)) {
      orderTemplates.put(key, new ComplexTypeMasterOrderTemplate(otNode,
          typeName, typeNs));
    }
    return orderTemplates.get(key);
  }

  public static MasterOrderTemplate getInstance() {
    return MasterOrderTemplate.masterOrderTemplates;
  }

  /**
   * Replaces the published instance; getInstance returns whichever instance was set last.
   */
  public static void setInstance(
      MasterOrderTemplate masterOrderTemplates) {
    MasterOrderTemplate.masterOrderTemplates = masterOrderTemplates;
  }

}
