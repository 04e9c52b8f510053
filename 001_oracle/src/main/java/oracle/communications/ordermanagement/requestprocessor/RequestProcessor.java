package oracle.communications.ordermanagement.requestprocessor;

import org.w3c.dom.Node;

/**
 * Recognizes the order specification of a create order payload.
 */
public interface RequestProcessor {

	/**
	 * Recognizes the order that the given create order content describes.
	 * 
	 * @param createOrderContent the content element of a CreateOrder request, in a document of its
	 *            own
	 * @return the template of the order to create, carrying a fail reason or diagnostics when the
	 *         content was recognized but is not valid; null when no specification recognizes it
	 */
	public CreateOrderBySpecTemplate recognizeOrder(Node createOrderContent);
}
