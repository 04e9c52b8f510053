/*
 * Converts an order component dependency into an element that lists, in order: the component
 * depended on, the redundancy flag, one child per order item dependency, an optional data-change
 * condition, an optional transition definition name and an optional delay resolution. Nested
 * children come from OrderItemDependencyElement, DataChangeElement and DelayResolutionElement. All
 * children are built once, on first request, under double-checked locking.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import com.oracle.xmlns.communications.ordermanagement.model.DataChangeWaitForCondition;

import oracle.communications.ordermanagement.orchestration.generation.OrderComponent;
import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElement;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.dom.xml.NameValuePairOSMElement;

import org.apache.xmlbeans.GDuration;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("serial")
public class OrderComponentDependencyElement extends
		AbstractOSMElement {
	/**
	 * Reference value for the delay check; a GDuration built with no arguments is a zero-length
	 * duration.
	 */
	private static GDuration zeroDuration = new GDuration();
	private final OrderComponent.Dependency dependency;
	private volatile NodeList children;
	
	public OrderComponentDependencyElement(String localName, Element parentElement, OrderComponent.Dependency dependency){
		super(parentElement,localName);
		this.dependency = dependency;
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
				((BaseNodeList)result).add(new  NameValuePairOSMElement("orderComponent", getDependency().getDependentOn().getId(),this));				
				((BaseNodeList)result).add(new  NameValuePairOSMElement("isRedundant", getDependency().isRedundant(),this));				
				
				// Each item dependency adds its from and to order item; an empty collection adds
				// no children here.
				for(OrderComponent.OrderItemDependency orderItemDependency : getDependency().getDependentOrderItems()){
					
					((BaseNodeList)result).add(new OrderItemDependencyElement(getOwnerDocument(), this, orderItemDependency.getFromOrderItem(),orderItemDependency.getToOrderItem()));
				}
				
				// instanceof is false for null, so a missing wait-for condition, or one of another
				// type, adds nothing.
				if(getDependency().getWaitForCondition() instanceof DataChangeWaitForCondition) {
					((BaseNodeList)result).add(new DataChangeElement((DataChangeWaitForCondition)getDependency().getWaitForCondition(), this));
				}
				
				// Transition Definition Name is an optional element
				if (getDependency().getName() != null)
				{
					((BaseNodeList)result).add(new NameValuePairOSMElement("transitionDefinitionName", getDependency().getName(), this));
				}
				
				// && binds tighter than ||, so the element is added when the delay is strictly
				// positive or a date is set. For example, a zero delay with a date set still adds
				// it, and the zero delay is then written as durationValue next to the date.
				if(getDependency().getDelayResolution()!=null && getDependency().getDelayResolution().compareToGDuration(zeroDuration)==1 // greater than zero
						|| getDependency().getDateResolution()!=null)
					((BaseNodeList)result).add(new DelayResolutionElement(getDependency().getDelayResolution(), getDependency().getDateResolution(), this));

				children = result;
			}
		}
		return result;
	}

	private OrderComponent.Dependency getDependency() {
		return dependency;
	}
}
