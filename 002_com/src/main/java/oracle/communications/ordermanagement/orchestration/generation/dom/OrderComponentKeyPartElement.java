/*
 * Renders one part of an order component's decomposition key as a DOM element. Its children are
 * the part's stage name, a reference to its order component spec by name and namespace, and its
 * component id when one is set. The child list is built on first request under the instance lock
 * and cached in a volatile field.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.orchestration.generation.OrderComponent;
import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElementWithAttributes;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.dom.xml.NameValuePairOSMElement;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrderComponentKeyPartElement extends AbstractOSMElementWithAttributes {

	private final OrderComponent.KeyPart keyPart;
	private volatile NodeList children;
	
	public OrderComponentKeyPartElement(String localName, Document ownerDocument, Node parentNode, OrderComponent.KeyPart keyPart) {
		super(localName, ownerDocument, parentNode);
		this.keyPart = keyPart;
	}

	@Override
	public String getNodeValue() throws DOMException {
		return null;
	}

	@Override
	public boolean hasChildNodes() {
		// Always true, because the stage child is added unconditionally.
		return true;
	}

	@Override
	public NodeList getChildNodes() {
		NodeList result = children;
		if (result == null) {
			synchronized (this) {
				result = children;
				if (result == null) {
					result = new BaseNodeList();
					((BaseNodeList)result).add(new NameValuePairOSMElement("stage", keyPart.getStageName(), this));
					// The model lookup's checked exception is rethrown unchecked, since the DOM
					// signature allows none.
					try {
						((BaseNodeList)result).add(new EntityReferenceElement("orderComponent", getOwnerDocument(), this, 
								Model.createEntityReference(
										OrchestrationModelFactory.getOrchestrationPlanModel().getEntityName(keyPart.getOrderComponent()),
										OrchestrationModelFactory.getOrchestrationPlanModel().getEntityNamespace(keyPart.getOrderComponent())
						)));
					} catch (OrchestrationPlanGeneratorException x) {
						throw new RuntimeException(x.getMessage(), x);
					}
					// componentId is optional; a null id leaves only the stage and orderComponent
					// children.
					if (keyPart.getOrderComponentId() != null) {
						((BaseNodeList)result).add(
								new NameValuePairOSMElement("componentId", keyPart.getOrderComponentId(), this)
						);
					}
					// Assigned only once the list is complete, so concurrent readers see either
					// null or the full list.
					children = result;
				}
			}
		}
		return result;
	}
}
