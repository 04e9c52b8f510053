package oracle.communications.ordermanagement.requestprocessor;

import java.util.Iterator;
import java.util.ServiceLoader;

import org.w3c.dom.Node;

/**
 * Creates the RequestProcessor that recognizes create order payloads. The recognizer is the first
 * RequestProcessor registered as a service (META-INF/services) with the class loader of this
 * class. Without one, no payload is recognized.
 */
public final class RequestProcessorFactory {

	private RequestProcessorFactory() {
	}

	public static RequestProcessor newInstance() {
		// A new ServiceLoader on each call, so each call creates a new provider instance.
		Iterator<RequestProcessor> processors = ServiceLoader.load(RequestProcessor.class, RequestProcessorFactory.class.getClassLoader()).iterator();
		if (processors.hasNext()) {
			return processors.next();
		}
		// The fallback answers null for every payload, so nothing is recognized.
		return new RequestProcessor() {
			public CreateOrderBySpecTemplate recognizeOrder(Node createOrderContent) {
				return null;
			}
		};
	}
}
