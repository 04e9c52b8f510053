package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;

/**
 * Concrete java class for Complex Order Templates, which means the child 
 * order templates do not contain any specific meta data they match the
 * settings of the Master Order Template IDs (MOTIDs) in the same manner
 * that COTs match the settings of their MOTIDs, so we're free to extend
 * from AbstractComplexOrderTemplateNode as is.
 * 
 *
 */
public class ComplexOrderTemplateNode extends AbstractComplexOrderTemplateNode {

	private static final long serialVersionUID = -2939562192129997012L;

	/**
	 * Constructor
	 * 
	 * @param motNode
	 * @param orderType
	 * @param orderSource
	 * @param cartridgeId
	 */
	public ComplexOrderTemplateNode(final MasterOrderTemplateNode motNode, final long orderType, final long orderSource, final long cartridgeId) {
		super(motNode, orderType, orderSource, cartridgeId);
	}

	/**
	 * Factory that only calls the constructor; it exists so callers can create nodes without using
	 * new.
	 */
	public static ComplexOrderTemplateNode createComplexOrderTemplateNode(final MasterOrderTemplateNode motNode, final long orderType, final long orderSource, final long cartridgeId) {

		return new ComplexOrderTemplateNode(motNode, orderType, orderSource, cartridgeId);
	}  
}
