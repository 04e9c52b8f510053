package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;

/**
 * A Complex Root order template corresponds to a COT type definition.
 * 
 * It collates the children into this single parent.
 * 
 *
 */
public class ComplexRootOrderTemplateNode extends AbstractComplexOrderTemplateNode {
    
    private static final long serialVersionUID = 2798072816440097744L;

    /**
     * Constructor
     * 
     * @param motNode
     * @param orderType
     * @param orderSource
     * @param cartridgeId
     */
    public ComplexRootOrderTemplateNode(final MasterOrderTemplateNode motNode, final long orderType, final long orderSource, final long cartridgeId) {
        super(motNode, orderType, orderSource, cartridgeId);
    }
}
