/*
 * Renders an entity reference, a name and namespace pair, as a DOM element with a local name
 * chosen by the caller and attribute support from its base class. The two children, name then
 * namespace, are created on the first getChildNodes call and cached for all later calls.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;

import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElementWithAttributes;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.dom.xml.NameValuePairOSMElement;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("serial")
public class EntityReferenceElement extends AbstractOSMElementWithAttributes {

	private final EntityReferenceType entityRef;
	private volatile NodeList children;
	
	public EntityReferenceElement(String localName, Document ownerDocument,
			Element parentElement, EntityReferenceType entityRef) {
		super(localName, ownerDocument, parentElement);
		this.entityRef = entityRef;
	}

	@Override
	public String getNodeValue() throws DOMException {
		return null;
	}

	@Override
	public boolean hasChildNodes() {
		return true;
	}

	/**
	 * The unsynchronized read skips locking once the list exists. The second read inside the lock
	 * stops two threads from both building it.
	 */
	@Override
	public NodeList getChildNodes() {
		NodeList result = children;
		if(result==null) synchronized(this){
			result = children;
			if(result==null){
				result = new BaseNodeList();

				((BaseNodeList)result).add(new NameValuePairOSMElement("name", getEntityRef().getName(), this));
				((BaseNodeList)result).add(new NameValuePairOSMElement("namespace", getEntityRef().getNamespace(), this));				
				
				children = result;
			}
		}
		return result;
	}

	private EntityReferenceType getEntityRef() {
		return entityRef;
	}
}
