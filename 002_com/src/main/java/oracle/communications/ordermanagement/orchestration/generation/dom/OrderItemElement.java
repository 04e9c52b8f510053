/*
 * Renders an orchestration order item as a DOM element. It carries an id attribute and an optional
 * type attribute naming the item's complex data type. Its child elements cover the name,
 * specifications, calculated dates, properties, inter-order dependencies and, when one is given,
 * the component the item came from. The type value is computed once in the constructor, while
 * attributes and children are built lazily on first request under the instance lock and cached in
 * volatile fields.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import com.brivanex.oms.model.order.dom.BaseNamedNodeMap;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexDataTypeRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorRuntimeException;
import oracle.communications.ordermanagement.orchestration.generation.OrderComponent;
import oracle.communications.ordermanagement.orchestration.generation.OrderItem;
import oracle.communications.ordermanagement.util.DateUtil;
import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElementWithAttributes;
import oracle.communications.ordermanagement.util.dom.xml.BaseAttr;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.dom.xml.NameValuePairNSElement;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrderItemElement extends AbstractOSMElementWithAttributes {

	private final OrderItem orderItem;
	/**
	 * Optional; when set, a fromOrderComponent child describing this component is added.
	 */
	private final OrderComponent ancestorOrderComponent;
	private final boolean showCalculatedDates;

	/**
	 * Fixed at construction as {namespace}name, or null when the item has no spec or the spec sets
	 * no complex data type.
	 */
	private final String cdtTypeVal;
	private volatile NodeList children;
	private volatile NamedNodeMap attributes;

	
	/**
	 * Uses the element name orderItem and no ancestor component.
	 */
	public OrderItemElement(Document ownerDocument, Node parentNode, OrderItem orderItem, boolean showCalculatedDates) {
		this("orderItem", ownerDocument, parentNode, orderItem, null, showCalculatedDates);
	}

	public OrderItemElement(String localName, Document ownerDocument, Node parentNode, OrderItem orderItem, OrderComponent ancestorOrderComponent, boolean showCalculatedDates) {
		super(localName, ownerDocument, parentNode);
		this.orderItem = orderItem;
		this.ancestorOrderComponent = ancestorOrderComponent;
		this.showCalculatedDates = showCalculatedDates;
		OrderItemSpec spec = orderItem.getOrderItemSpec();
		if (spec != null && spec.isSetComplexDataType()) {
			ComplexDataTypeRefType cdt = spec.getComplexDataType();
			// Example: namespace urn:a and name Addr give {urn:a}Addr.
			cdtTypeVal = new StringBuilder().append('{').append(cdt.getNamespace()).append('}').append(cdt.getName()).toString();
		} else {
			cdtTypeVal = null;
		}
	}

	public OrderItemElement(Document ownerDocument, Node parentNode, OrderItem orderItem, OrderComponent ancestorOrderComponent, boolean showCalculatedDates) {
		this("orderItem", ownerDocument, parentNode, orderItem, ancestorOrderComponent, showCalculatedDates);
	}

	@Override
	public NamedNodeMap getAttributes() {
		NamedNodeMap result = attributes;
		if (result == null) {
			synchronized (this) {
				result = attributes;
				if (result == null) {
					Map<String, Node> localAttributes = new HashMap<String, Node>();
					Attr idAttr = new BaseAttr(this, "id", getOrderItem().getId());
					localAttributes.put(idAttr.getName(), idAttr);
					// The type attribute exists only when the spec names a complex data type.
					if (cdtTypeVal != null) {
						String cdtTypeName = "type";
						localAttributes.put(cdtTypeName, new BaseAttr(this, cdtTypeName, cdtTypeVal));
					}
					copyAttributes(super.getAttributes(), localAttributes);
					attributes = result = new BaseNamedNodeMap(localAttributes);
				}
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
		// Always true, because the name, orderItemSpec and properties children are added
		// unconditionally.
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
					((BaseNodeList)result).add(new NameValuePairNSElement(this, "name", "http://xmlns.oracle.com/communications/ordermanagement/model", getOrderItem().getName()));
					
					try {
						((BaseNodeList)result).add(new EntityReferenceElement("orderItemSpec", getOwnerDocument(), this, 
									Model.createEntityReference(
											OrchestrationModelFactory.getOrchestrationPlanModel().getEntityName(getOrderItem().getOrderItemSpec()),
											OrchestrationModelFactory.getOrchestrationPlanModel().getEntityNamespace(getOrderItem().getOrderItemSpec())
					)));

						// The product spec reference is optional and is omitted when the item has
						// none.
						if (getOrderItem().getProductSpec() != null) {
							((BaseNodeList)result).add(new EntityReferenceElement("productSpec", getOwnerDocument(), this, 
										Model.createEntityReference(
												OrchestrationModelFactory.getOrchestrationPlanModel().getEntityName(getOrderItem().getProductSpec()),
												OrchestrationModelFactory.getOrchestrationPlanModel().getEntityNamespace(getOrderItem().getProductSpec())
							)));
						}
				} catch (OrchestrationPlanGeneratorException x) {
					// Checked model failures are rethrown unchecked with the original cause.
					throw new RuntimeException(x.getMessage(), x);
				}
				try
				{
					// Each date is emitted only when the flag is set and that date is present, so
					// an item may show one, both or neither.
					if (showCalculatedDates()) {
						if (getOrderItem().getCalculatedStartDate()!= null) {
							String startDate = DateUtil.getSimpleDateFormat().format(getOrderItem().getCalculatedStartDate());
							((BaseNodeList)result).add(new NameValuePairNSElement(this, "calculatedStartDate", "http://xmlns.oracle.com/communications/ordermanagement/model", startDate));
						}
						if (getOrderItem().getCalculatedCompletionDate() != null) {
							String completionDate = DateUtil.getSimpleDateFormat().format(getOrderItem().getCalculatedCompletionDate());
							((BaseNodeList)result).add(new NameValuePairNSElement(this, "calculatedCompletionDate", "http://xmlns.oracle.com/communications/ordermanagement/model", completionDate));
						}
					}
				} catch (RuntimeException e) {
					// Any unchecked failure while formatting the dates is rewrapped with a message
					// naming the start and completion dates.
					throw new OrchestrationPlanGeneratorRuntimeException("Error serializing Order Item start and completion dates", e);
				}
				((BaseNodeList)result).add(new OrderItemPropertiesElement(getOwnerDocument(), this, getOrderItem()));
				
				// One child per inter-order dependency, holding the source order id and the source
				// item id.
				for (OrderItem.InterOrderItemDependency interOrderDependency : getOrderItem().getInterOrderItemDependencies()) {
					((BaseNodeList)result).add(new InterOrderItemDependencyElement(this, interOrderDependency.getFromOrderId(), interOrderDependency.getFromOrderItemId()));
				}
				
				// The nested component is built in detailed mode, and its own order items get a
				// null ancestor, so nesting stops after one level.
				if (getAncestorOrderComponent() != null) {
					((BaseNodeList)result).add(new OrderComponentElement("fromOrderComponent", getOwnerDocument(), this, getAncestorOrderComponent(), true, showCalculatedDates()));
				}

				// Published after the list is complete, so readers that skip the lock see no
				// partial list.
				children = result;
				}
			}
		}
		return result;
	}

	public OrderItem getOrderItem() {
		return orderItem;
	}

	public OrderComponent getAncestorOrderComponent() {
		return ancestorOrderComponent;
	}

	public boolean showCalculatedDates() {
		return showCalculatedDates;
	}
	
}
