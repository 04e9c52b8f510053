/*
 * Base for the per-type parameter validators. It holds the mapped order item, which the caller
 * sets through setMappedOrderItem before calling validate. It uses that item's parameters type and
 * namespace to build the prefix of every validation error message.
 */
package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;

public abstract class AbstractOtmValidator implements OtmValidator {

	private MappedOrderItem mappedOrderItem;
	private static final String MESSAGE_START = "Transformed OrderItem parameter: ";

	public String getParametersType() {
		String parameterType = "";
		// Yields "" when no item is set or when the item is not a MappedOrderItemImpl.
		if(mappedOrderItem instanceof MappedOrderItemImpl) {
			MappedOrderItemImpl mappedOrderItemImpl = (MappedOrderItemImpl)mappedOrderItem;
			parameterType = mappedOrderItemImpl.getParametersType();
		}
		return parameterType;
	}

	public String getParametersNameSpace() {
		String parameterNS = "";
		if(mappedOrderItem instanceof MappedOrderItemImpl) {
			MappedOrderItemImpl mappedOrderItemImpl = (MappedOrderItemImpl)mappedOrderItem;
			parameterNS = mappedOrderItemImpl.getParametersNS();
		}
		return parameterNS;
	}

	public String getValidationErrorMessage() {
		// Produces "Transformed OrderItem parameter: <universal name>: ", and subclasses append
		// the attribute path and the reason.
		return MESSAGE_START + OrderItems.getUniversalName(getParametersType(), getParametersNameSpace()) + ": ";
	}

	public MappedOrderItem getMappedOrderItem() {
		return mappedOrderItem;
	}

	@Override
	public void setMappedOrderItem(MappedOrderItem orderItem) {
		this.mappedOrderItem = orderItem;
	}
}
