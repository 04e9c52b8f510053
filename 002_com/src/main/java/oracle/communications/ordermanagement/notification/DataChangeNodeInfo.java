/*
 * Describes one changed order node: its template node and order index, the create, delete or
 * update record attached through setters, its indexed mnemonic path, and a toXMLString rendering
 * of the change. The update record and the path have setters but no getters.
 */
package oracle.communications.ordermanagement.notification;

import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.DeleteNodeSQLData;
import com.brivanex.oms.handler.order.UpdateNodeSQLData;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

public interface DataChangeNodeInfo {

  OrderTemplateNode getOrderTemplateNode();

  long getOrderNodeIndex();

  void setCreateNode(
    final CreateNodeSQLData createNode);

  void setDeleteNode(
    final DeleteNodeSQLData deleteNode);

  void setUpdateNode(
    final UpdateNodeSQLData updateNode);

  void setMnemonicPathWithIndexes(
    final MnemonicPath mnemonicPathWithIndexes);

  CreateNodeSQLData getCreateNode();

  DeleteNodeSQLData getDeleteNode();

  String toXMLString();

}
