/*
 * Describes a dependency on an order item identified by an order id and an order item id, as an
 * element holding those two values. The short constructor fixes the element name at "dependency".
 * Children are generated on first request and cached once built.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElement;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.dom.xml.NameValuePairOSMElement;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("serial")
public class InterOrderItemDependencyElement extends AbstractOSMElement {
	private final long fromOrderId;
	private final long fromOrderItemId;
	private volatile NodeList children;
	
	public InterOrderItemDependencyElement(Element parent, long fromOrderId, long fromOrderItemId){
		this("dependency",parent,fromOrderId, fromOrderItemId);
	}
	
	public InterOrderItemDependencyElement(String localName, Node parentNode, long fromOrderId, long fromOrderItemId){
		super(parentNode,localName);
		this.fromOrderId = fromOrderId;
		this.fromOrderItemId = fromOrderItemId;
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
				// NOTE: the fromOrderId element is skipped if set to -1.
				if(getFromOrderId()!=-1L)
					((BaseNodeList)result).add(new NameValuePairOSMElement("fromOrderId", getFromOrderId(),this));
				
				((BaseNodeList)result).add(new NameValuePairOSMElement("fromOrderItemId", getFromOrderItemId(),this));
				children = result;
			}
		}
		return result;

	}
	
	public long getFromOrderId(){
		return fromOrderId;
	}
	
	private long getFromOrderItemId(){
		return fromOrderItemId;
	}
}
