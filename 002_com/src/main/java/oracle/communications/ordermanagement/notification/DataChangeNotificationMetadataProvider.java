package oracle.communications.ordermanagement.notification;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

/**
 * A DataChangeNotificationMetadataProvider resolves template metadata for nodes that appear in
 * data change notifications.
 */
public interface DataChangeNotificationMetadataProvider {

  /**
   * This method looks up the master order template node of a node.
   * 
   * @param md
   *          is the MetaData.
   * @param orderTemplateId
   *          is the template identifier.
   * @param parentOrderNodeIndex
   *          is the order index of the parent node in order.
   * @param nodeOrderNodeIndex
   *          is the order index of the node in order.
   * @param mnemonic
   *          is the mnemonic value of the node.
   * @return the master order template node.
   */
  public abstract OrderTemplateNode getMasterOrderTemplateNode(
    final MetaData md,
    final long orderTemplateId,
    final long parentOrderNodeIndex,
    final long nodeOrderNodeIndex,
    final String mnemonic);

  /**
   * This method verifies if the node is of type reference.
   * 
   * @param md
   *          is the MetaData.
   * @param node
   *          is the node to verify if is a node reference or not.
   * @return true if the node is a reference node.
   */
  public abstract boolean isReferencedNode(
    final MetaData md,
    final OrderTemplateNode node);

}
