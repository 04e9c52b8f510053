package oracle.communications.ordermanagement.orchestration.generation.dom;

import com.brivanex.oms.model.order.dom.OrderDocument;

/**
 * Orchestration document based on {@link OrderDocument}.
 */
@SuppressWarnings("serial")
public class OrchDocument extends OrderDocument {
}
