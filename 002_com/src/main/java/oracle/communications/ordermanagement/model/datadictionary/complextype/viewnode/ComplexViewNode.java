/*
 * A group view node for complex-type elements; it adds no behaviour of its own to GroupViewNode.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode;

import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.base.GroupViewNode;

import oracle.communications.ordermanagement.model.order.ViewTemplate;

public class ComplexViewNode extends GroupViewNode {

  private static final long serialVersionUID = -6035170262312781811L;

  /**
   * ViewNodeFactory.createNode builds one for COMPLEX_TYPE template nodes, then sets its instance
   * bounds, editability and rules.
   */
  public ComplexViewNode(final OrderTemplateNode orderTemplateNode, 
      final ViewTemplate viewTemplate, final long orderTypeId, final long orderSourceId) {
    super(orderTemplateNode, viewTemplate, orderTypeId, orderSourceId);
  }
}
