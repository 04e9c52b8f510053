/*
 * Builds a "dependentOrderComponents" element that pairs two order components. The start holder is
 * emitted as toOrderComponent and the when holder as fromOrderComponent, in that order. The
 * element is created with a Document as its parent, and getOwnerDocument relies on this by casting
 * the parent. Children are built once, on first request, under double-checked locking.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import oracle.communications.ordermanagement.orchestration.generation.OrderComponent;
import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElement;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@SuppressWarnings("serial")
public class DependentOrderComponentsElement extends AbstractOSMElement {

	private final OrderComponent startHolder;
	private final OrderComponent whenHolder;
	private volatile NodeList children;

	
	public DependentOrderComponentsElement(Document ownerDocument, OrderComponent startHolder, OrderComponent whenHolder) {
		super(ownerDocument, "dependentOrderComponents");
		this.startHolder = startHolder;
		this.whenHolder = whenHolder;
	}
	
	@Override
	public Document getOwnerDocument() {
		// Works only because the constructor's Document becomes the parent node; any other parent
		// type would throw ClassCastException here.
		return (Document)getParentNode();
	}


	@Override
	public String getNodeValue() throws DOMException {
		return null;
	}

	@Override
	public boolean hasChildNodes() {
		return true;
	}

	@Override
	public NodeList getChildNodes() {
		NodeList result = children;
		if(result==null) synchronized(this){
			result = children;
			if(result==null){
				result = new BaseNodeList();

				((BaseNodeList)result).add(new OrderComponentElement("toOrderComponent", getOwnerDocument(), this, getStartHolder(), true, false));
				((BaseNodeList)result).add(new OrderComponentElement("fromOrderComponent", getOwnerDocument(), this, getWhenHolder(), true, false));
				
				children = result;
			}
		}
		return result;
	}

	private OrderComponent getStartHolder() {
		return startHolder;
	}

	private OrderComponent getWhenHolder() {
		return whenHolder;
	}
}
