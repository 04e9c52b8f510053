/*
 * Wraps a duration and/or a fixed date as a "delayResolution" element whose children are created
 * on the first getChildNodes call and then cached. Each value yields its own child only when it is
 * non-null, so the element can carry a duration, a date, both or neither.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import java.util.Date;

import oracle.communications.ordermanagement.util.DateUtil;
import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElement;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.dom.xml.NameValuePairNSElement;
import oracle.communications.ordermanagement.util.dom.xml.NameValuePairOSMElement;

import org.apache.xmlbeans.GDuration;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("serial")
public class DelayResolutionElement extends AbstractOSMElement {
	private final GDuration delayResolution;
	private final Date dateResolution;
	/**
	 * Cached child list, written once under the lock in getChildNodes and read without locking
	 * afterwards.
	 */
	private volatile NodeList children;
	
	public DelayResolutionElement(
			GDuration delayResolution, Date dateResolution,
			Element parentElement) {
		super(parentElement, "delayResolution");
		this.delayResolution = delayResolution;
		this.dateResolution = dateResolution;
	}
	
	@Override
	public NodeList getChildNodes() {
		NodeList result = children;
		if(result==null) synchronized(this){
			result = children;
			if(result==null){
				result = new BaseNodeList();
				// NOTE: the durationValue node name is not namespaced.
				if(getDelayResolution()!=null)
					((BaseNodeList)result).add(new NameValuePairOSMElement("durationValue", getDelayResolution(), this));
				if(getDateResolution()!=null) {
					// the date resolution is written as a namespaced dateTimeValue element
					String dateTimeValue = DateUtil.getSimpleDateFormat().format(getDateResolution());
					((BaseNodeList)result).add(new NameValuePairNSElement(this, "dateTimeValue", "http://xmlns.oracle.com/communications/ordermanagement/model", dateTimeValue));	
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
	 * Either value may be null; a null value just leaves out its child.
	 */
	public GDuration getDelayResolution() {
		return delayResolution;
	}

	public Date getDateResolution() {
		return dateResolution;
	}

}
