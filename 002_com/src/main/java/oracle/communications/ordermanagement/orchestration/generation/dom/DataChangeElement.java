/*
 * Presents a data-change wait-for condition as a read-only "dataChange" DOM element whose children
 * are built on first request rather than up front. getChildNodes uses double-checked locking on
 * the volatile children field, so concurrent readers all get one fully built list. Which children
 * appear depends on whether the condition carries a path.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import com.oracle.xmlns.communications.ordermanagement.model.DataChangeWaitForCondition;

import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElement;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.dom.xml.NameValuePairOSMElement;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("serial")
public class DataChangeElement extends AbstractOSMElement {
	private final DataChangeWaitForCondition dataChangeWaitForCondition;
	/**
	 * Null until getChildNodes first completes; volatile so that other threads see the published
	 * list in full.
	 */
	private volatile NodeList children;
	
	public DataChangeElement(
			DataChangeWaitForCondition dataChangeWaitForCondition,
			Element parentElement) {
		super(parentElement, "dataChange");
		this.dataChangeWaitForCondition = dataChangeWaitForCondition;
	}
	@Override
	public NodeList getChildNodes() {
		NodeList result = children;
		if(result==null) synchronized(this){
			result = children;
			if(result==null){
				result = new BaseNodeList();
				// A path takes precedence: when present it is the only child, and
				// fromOrderItemProperty and relativePath are ignored. Otherwise
				// fromOrderItemProperty must be set, because its DOM node's children are
				// serialized to text. Either way the list holds at least one entry.
				if(getDataChangeWaitForCondition().getPath() != null){
					((BaseNodeList)result).add(new NameValuePairOSMElement("path", getDataChangeWaitForCondition().getPath(), this));
				} else {
					// inline the fromOrderItemProperty node
					String fromOrderItemProperty = XMLHelper.asXML(getDataChangeWaitForCondition().getFromOrderItemProperty().getDomNode().getChildNodes(), false);
					((BaseNodeList)result).add(new NameValuePairOSMElement("fromOrderItemProperty", fromOrderItemProperty, this));
					if (getDataChangeWaitForCondition().getRelativePath() != null) {
						((BaseNodeList)result).add(new NameValuePairOSMElement("relativePath", getDataChangeWaitForCondition().getRelativePath(), this));
					}
				}
				children = result;
			}
		}
		return result;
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
	 * get the data change for condition
	 * @return data change definition
	 */
	public DataChangeWaitForCondition getDataChangeWaitForCondition() {
		return dataChangeWaitForCondition;
	}

}
