package oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode;

import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.base.GroupViewNode;

import oracle.communications.ordermanagement.model.order.ViewTemplate;

/**
 * ComplexRootViewNode extends the GroupViewNode to have group properties.
 */
public class ComplexRootViewNode extends GroupViewNode {

  private static final long serialVersionUID = -5705588530146323968L;

  public ComplexRootViewNode(final OrderTemplateNode orderTemplateNode,
      final ViewTemplate viewTemplate, final long orderTypeId,
      final long orderSourceId) {

    super(orderTemplateNode, viewTemplate, orderTypeId, orderSourceId);
  }

  /** {@inheritDoc} */
  @Override
  public MnemonicPath getMnemonicPath() {
    // mnemonic path of the node that contains the group node
    return getParent().getMnemonicPath();
  }
}
