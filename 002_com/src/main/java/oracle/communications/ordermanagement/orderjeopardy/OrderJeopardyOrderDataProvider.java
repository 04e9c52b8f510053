package oracle.communications.ordermanagement.orderjeopardy;

import java.util.Date;

import oracle.communications.ordermanagement.handler.OrderProvider;

/**
 * Provides individual order data values read from an order, either by mnemonic path or by XQuery expression.
 */
public interface OrderJeopardyOrderDataProvider extends OrderProvider {

	/**
	 * Get the numeric duration value read from the given path of the order.
	 *
	 * @param orderId - order id
	 * @param mnemonicPath - the path of the order property
	 * @return the duration value, or null when the value is not found or cannot be parsed
	 */
	public Long getOrderDataDuration(long orderId, String mnemonicPath);

	/**
	 * Same as getOrderDataDuration, but the value comes from an XQuery expression evaluated
	 * against the order document.
	 */
	public Long getOrderDataExpressionDuration(long orderId,  String xqueryExpression);

	/**
	 * Returns null when the value is not found or cannot be parsed as a date.
	 */
	public Date getOrderDataDateTime(long orderId, String mnemonicPath);

	public Date getOrderDataExpressionDateTime(long orderId, String xqueryExpressionString);
}
