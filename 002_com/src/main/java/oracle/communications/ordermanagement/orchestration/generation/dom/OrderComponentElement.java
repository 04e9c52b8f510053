/*
 * Exposes an orchestration order component as a read-only DOM element, building its attributes and
 * child elements lazily from the wrapped OrderComponent the first time they are requested.
 * getAttributes yields the component id plus two namespace declarations. getChildNodes assembles,
 * in this order, stage, parent, key parts, dependencies, the executing task, optional calculated
 * dates and the component's order items. Both lists are built once under the instance lock and
 * cached in volatile fields, so later reads return the same objects. Entity names and references
 * are resolved through the shared orchestration plan model.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import com.brivanex.oms.model.order.dom.BaseNamedNodeMap;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;

import java.util.Collection;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.orchestration.generation.OrderComponent;
import oracle.communications.ordermanagement.orchestration.generation.OrderItem;
import oracle.communications.ordermanagement.orchestration.generation.TransformedOrderItems;
import oracle.communications.ordermanagement.util.DateUtil;
import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElementWithAttributes;
import oracle.communications.ordermanagement.util.dom.xml.BaseAttr;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.dom.xml.NameValuePairNSElement;
import oracle.communications.ordermanagement.util.dom.xml.NameValuePairOSMElement;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrderComponentElement extends AbstractOSMElementWithAttributes {

	/**
	 * Component whose id, stage, key, dependencies and order items are rendered; it is read only
	 * inside the lazy builders.
	 */
	private final OrderComponent holder;
	/**
	 * When true, order items become full OrderItemElement children; when false, only their ids are
	 * emitted as name-value elements.
	 */
	private final boolean showOrderItemDetails;
	/**
	 * Gates the honorCalculatedDates, calculatedStartDate and duration children, and is passed on
	 * to detailed order item elements.
	 */
	private final boolean showCalculatedDates;
	/**
	 * Cached attribute map; volatile so that a map published by one thread is fully visible to
	 * another thread reading it without the lock.
	 */
	private volatile NamedNodeMap attributes;
	private volatile NodeList children;
	
	/**
	 * Default form: element named orderComponent, order items shown by id only, calculated dates
	 * shown.
	 */
	public OrderComponentElement(Document ownerDocument, Node parentNode, OrderComponent holder) {
		this("orderComponent", ownerDocument, parentNode, holder, false, true);
	}

	public OrderComponentElement(String localName, Document ownerDocument,
			Node parentNode, OrderComponent holder, boolean showOrderItemDetails, boolean showCalculatedDates) {
		super(localName, ownerDocument, parentNode);
		this.holder = holder;
		this.showOrderItemDetails = showOrderItemDetails;
		this.showCalculatedDates = showCalculatedDates;
	}

	protected OrderComponent getHolder() {
		return holder;
	}

	@Override
	public NamedNodeMap getAttributes() {
		// Double-checked lazy init: one volatile read on the fast path, then a recheck under the
		// lock so that only one map is ever built and published.
		NamedNodeMap result = attributes;
		if (result == null) {
			synchronized (this) {
				result = attributes;
				if (result == null) {
					Map<String, Node> localAttributes = new HashMap<String, Node>();
					Attr idAttr = new BaseAttr(this, "id", getHolder().getId());
					localAttributes.put(idAttr.getName(), idAttr);
					localAttributes.put(
							"xmlns:xsi",
							new BaseAttr(this, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
					);
					localAttributes.put(
							"xmlns:model",
							new BaseAttr(this, "xmlns:model", "http://xmlns.oracle.com/communications/ordermanagement/model")
					);
					// Inherited attributes are merged only when this element is the document root,
					// meaning its parent node is the owner document itself; nested components
					// carry just id and the two namespace declarations.
					if (getOwnerDocument().equals(getParentNode())) {
						copyAttributes(super.getAttributes(), localAttributes);
					}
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
		// Forces the child list to be built, so the first call pays the full construction cost.
		return (getChildNodes().getLength() > 0);
	}

	@Override
	public NodeList getChildNodes() {
		NodeList result = children;
		if (result == null) {
			synchronized (this) {
				result = children;
				if (result == null) {
					result = new BaseNodeList();
					if (getHolder().getStage() != null) {
						try {
							((BaseNodeList)result).add(new NameValuePairOSMElement("stage", OrchestrationModelFactory.getOrchestrationPlanModel().getEntityName(getHolder().getStage()), this));
						} catch (OrchestrationPlanGeneratorException x) {
							// getChildNodes cannot declare checked exceptions, so a failed model
							// lookup surfaces as an unchecked exception with the original as
							// cause.
							throw new RuntimeException(x.getMessage(), x);
						}
					}

					if (getHolder().getParent() != null) {
						((BaseNodeList)result).add(new NameValuePairOSMElement("parentOrderComponent", getHolder().getParent().getId(), this));
					}

					// One decomposedFrom child per key part, in key order; an empty key adds none.
					for (OrderComponent.KeyPart keyPart : getHolder().getKey().getKey()) {
						((BaseNodeList)result).add(new OrderComponentKeyPartElement("decomposedFrom", getOwnerDocument(), this, keyPart));
					}

					for (OrderComponent.Dependency dependency : getHolder().getDependencies()) {
						((BaseNodeList)result).add(new OrderComponentDependencyElement("dependsOn", this, dependency));
					}
					
					OrderComponent.Key key = getHolder().getKey();
					Model model;
					try {
						model = OrchestrationModelFactory.getOrchestrationPlanModel();
					} catch (OrchestrationPlanGeneratorException e) {
						throw new RuntimeException(e.getMessage(),e);
					}
					OrderComponentSpec bucket;
					//If the last bucket is executable, walk back to the nearest bucket that sets executedByTask
					if (!key.getKey().isEmpty()) {
						OrderComponent.KeyPart lastKeyElement = key.getKey().get(key.getKey().size() - 1);
						OrderComponentSpec lastBucket = lastKeyElement.getOrderComponent();
						if (model.isExecutable(lastBucket)) {
							for (final ListIterator<OrderComponent.KeyPart> listIt = key.getKey().listIterator(key.getKey().size()); listIt.hasPrevious();) {
								bucket = listIt.previous().getOrderComponent();
								if (model.isSetExecutedByTask(bucket)) {
									((BaseNodeList)result).add(new EntityReferenceElement("executedByTask", getOwnerDocument(), this, Model.createEntityReference(bucket.getExecutedByTask().getName(), bucket.getExecutedByTask().getNamespace())));
									break;
								}
							}
						}
					}

					// Dates appear only when the flag is on and the component itself is
					// executable; the start date is rendered with the DateUtil format.
					if(showCalculatedDates && getHolder().isExecutable()) {
						((BaseNodeList)result).add(new NameValuePairNSElement(this, "honorCalculatedDates", "http://xmlns.oracle.com/communications/ordermanagement/model", getHolder().honorCalculatedDates()));
						String startDate = DateUtil.getSimpleDateFormat().format(getHolder().getStartDate());
						((BaseNodeList)result).add(new NameValuePairNSElement(this, "calculatedStartDate", "http://xmlns.oracle.com/communications/ordermanagement/model", startDate));
						((BaseNodeList)result).add(new NameValuePairNSElement(this, "duration", "http://xmlns.oracle.com/communications/ordermanagement/model", getHolder().getExpectedDuration()));
					}
					// Detailed mode adds full order item and associated order item elements but no
					// transformed items; summary mode adds id-only elements for all three groups.
					if (isShowOrderItemDetails()) {
						addDetailedOrderItemElements(getHolder(), (BaseNodeList)result, showCalculatedDates);
					} else {
						addOrderItemElements(getHolder(), (BaseNodeList)result);
					}
					// Published last, after every child is added, so readers outside the lock
					// never see a partly filled list.
					children = result;
				}
			}
		}
		return result;
	}
	
	/**
	 * Emits name-value children that hold only item ids: regular items first, then associated
	 * items, then transformed items.
	 */
	protected void addOrderItemElements(OrderComponent holder, Collection<Node> childNodeList) {

		for (OrderItem orderItem : holder.getOrderItems()) {
			childNodeList.add(new NameValuePairNSElement("orderItem", "http://xmlns.oracle.com/communications/ordermanagement/model", orderItem.getId(), this));
		}

		for (OrderItem orderItem : holder.getAssociatedOrderItems()) {
			childNodeList.add(new NameValuePairNSElement("associatedOrderItem", "http://xmlns.oracle.com/communications/ordermanagement/model", orderItem.getId(), this));
		}

		TransformedOrderItems transformedOrderItems = holder.getTransformedOrderItems();
		// When the holder has no transformed item set, that group is skipped.
		if (transformedOrderItems != null) {
			for (OrderItem transformedItem : transformedOrderItems.asOpgItems()) {
				childNodeList.add(new NameValuePairNSElement("transformedOrderItem", "http://xmlns.oracle.com/communications/ordermanagement/model", transformedItem.getId(), this));
			}
		}
	}
	
	/**
	 * Each item becomes a nested OrderItemElement with a null ancestor component, so those
	 * elements add no fromOrderComponent child; associated items use the element name
	 * associatedOrderItem.
	 */
	protected void addDetailedOrderItemElements(OrderComponent holder, Collection<Node> childNodeList, boolean showCalculatedDates) {

		for (OrderItem orderItem : holder.getOrderItems()) {
			childNodeList.add(new OrderItemElement(getOwnerDocument(), this, orderItem, null, showCalculatedDates));
		}

		for (OrderItem orderItem : holder.getAssociatedOrderItems()) {
			childNodeList.add(new OrderItemElement("associatedOrderItem", getOwnerDocument(), this, orderItem, null, showCalculatedDates));
		}
	}
	
	protected boolean isShowOrderItemDetails() {
		return showOrderItemDetails;
	}
}
