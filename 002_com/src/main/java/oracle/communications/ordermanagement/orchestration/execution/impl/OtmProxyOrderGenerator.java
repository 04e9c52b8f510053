/*
 * Builds a DOM fragment that lists transformed order items and the order components that use them.
 * generateUpdatedNodesElement nests UpdatedNodes, _root and ControlData, writes each transformed
 * item as a TransformedOrderItem element recorded under its mapped item's id, then adds a
 * Functions element with one child per order component. Each component child holds a componentKey
 * plus, for every transformed item traced back to one of the component's order items whose
 * provider function matches an ancestor component spec, a copy of the recorded element renamed
 * orderItemRef. The namespace prefix map, the recorded elements, the lookup cache and the negative
 * index counter all live as long as the instance, so a second call continues the same numbering
 * and reuses cached lookups.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.model.MetaData;
import com.oracle.xmlns.communications.ordermanagement.model.DecomposedFromOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemPropertyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.generation.AbstractControlDataGenerator;
import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.OrderItem;
import oracle.communications.ordermanagement.orchestration.generation.TransformedOrderItem;
import oracle.communications.ordermanagement.orchestration.generation.TransformedOrderItems;
import oracle.communications.ordermanagement.orchestration.generation.dom.OrderItemPropertyElement;
import oracle.communications.ordermanagement.orchestration.transformation.MappedOrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.rule.Breadcrumb;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.Factory;
import org.apache.commons.collections4.map.LazyMap;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OtmProxyOrderGenerator extends AbstractControlDataGenerator {

	/**
	 * Prefix stem for namespace prefixes; the lazy map appends a running number, giving cdt1, cdt2
	 * and so on.
	 */
	private static final String CDT_PREFIX = "cdt";
	/**
	 * Joins the parts of a component key, for example name, componentId and the next decomposition
	 * name give "A.1.B".
	 */
	public static final String KEY_SEPARATOR = ".";

	/**
	 * Namespace to prefix; a lookup of an unseen namespace creates and stores the next cdt prefix,
	 * so one namespace keeps one prefix for the life of this generator.
	 */
	private final Map<String, String> namespacePrefixes;
	private final Document doc;

	/**
	 * Cache of getMappedItems results keyed only by source order item id, including empty results.
	 */
	private final Map<Long, Collection<TransformedOrderItem>> resultsBySourceId = new HashMap<Long, Collection<TransformedOrderItem>>();
	/**
	 * Component keys supplied by the caller, looked up by an OrderComponent's node index.
	 */
	private final Map<Long, String> componentKeyByComponentIndex;

	/**
	 * Next number for a namespace prefix; starts at 1 and is only advanced by the prefix factory.
	 */
	private int prefixIndex = 1;

	private final OrchestrationPlanOutputType generatedPlan;
	private final List<OrderComponent> components;
	private final Model orchestrationModel;

	/**
	 * Elements written by addTransformedOrderItemElement, keyed by the mapped (OTM) item id, later
	 * deep-copied into each matching function entry.
	 */
	private final Map<Long, Element> generatedOrderItem = new HashMap<Long, Element>();

	/**
	 * Last negative index handed out; generateIndex predecrements it, so the first copy gets -1.
	 */
	private int fakeIndex = 0;

	public OtmProxyOrderGenerator(final OrchestrationPlanOutputType generatedOrchestrationPlan, final MetaData metaData, final Model orchestrationModel, final List<OrderComponent> components, final Map<Long, String> componentKeyByComponentIndex) {
		super(metaData);
		this.generatedPlan = generatedOrchestrationPlan;
		this.orchestrationModel = orchestrationModel;

		// Every element built here, including the imported copies, belongs to this single
		// document, which getDocument exposes.
		doc = XMLHelper.getDocumentBuilder(true, false, true).newDocument();

		final Map<String, String> prefixesByNamespace = new HashMap<String, String>();
		// LazyMap calls create only for a namespace missing from the map and stores the result, so
		// the first namespace seen gets cdt1 and the second cdt2.
		final Factory prefixFactory = new Factory() {
			@Override
			public Object create() {
				return CDT_PREFIX + (prefixIndex++);
			}
		};
		namespacePrefixes = LazyMap.lazyMap(prefixesByNamespace, prefixFactory);

		this.componentKeyByComponentIndex = componentKeyByComponentIndex;

		this.components = components;
	}

	/**
	 * Returns the UpdatedNodes element; ControlData ends up holding the transformed items followed
	 * by the Functions element.
	 */
	public Element generateUpdatedNodesElement(final TransformedOrderItems transformedItems) {
		final Element updatedNodes = createElement("UpdatedNodes", doc);
		final Element rootElem = createElement("_root", updatedNodes);
		final Element controlDataElem = createElement("ControlData", rootElem);

		addTransformedResults(transformedItems, controlDataElem);

		return updatedNodes;
	}

	@Override
	protected Document getDocument() {
		return doc;
	}

	@Override
	protected void addTransformedOrderItem(final TransformedOrderItem transformedOrderItem, final Element controlDataElem) {
		// The OPG view supplies the written content and index, while the OTM view supplies the id
		// under which the element is recorded for later copying.
		addTransformedOrderItemElement("TransformedOrderItem", transformedOrderItem.asOpgItem(), controlDataElem, transformedOrderItem.asOtmItem());
	}

	/**
	 * Function entries copy elements that only addTransformedOrderItem records, so they rely on
	 * the transformed items having been written before the loop below runs.
	 */
	private Element addTransformedResults(final TransformedOrderItems transformedItems, final Element controlDataElem) {
		/*
		 * Output the transformed order items.
		 */
		addTransformedOrderItems(transformedItems, controlDataElem);

		/*
		 * Output the functions and their transformed order items.
		 */
		final Element functionsElem = createElement("Functions", controlDataElem);
		// Components are written in list order; a component with no matching items still gets its
		// element and componentKey.
		for (final OrderComponent component : components) {
			addFunctionElement(component, functionsElem, transformedItems);
		}

		return controlDataElem;
	}

	/**
	 * prefix and namespace are null when the item spec has no complex data type; each property
	 * element is built against the item element and then deep-copied into doc by importNode before
	 * being appended.
	 */
	private void addOrderItemProperties(final Element orderItemElem, final OrderItem item, final String prefix, final String namespace) {
		for (final Map.Entry<OrderItemPropertyType, List<Node>> propEntry : item.getProperties().entrySet()) {
			final OrderItemPropertyType propType = propEntry.getKey();
			final List<Node> propValue = propEntry.getValue();
			final Element propElem = new OrderItemPropertyElement(orderItemElem, propType, propValue, prefix, namespace);
			final Node imported = doc.importNode(propElem, true);
			orderItemElem.appendChild(imported);
		}
	}

	/**
	 * Example: namespace "urn:example" seen first and type "Foo" give xmlns:cdt1,
	 * xsi:type="cdt1:Foo" and type="{urn:example}Foo"; the xmlns and xsi namespace URIs are the
	 * standard XML ones.
	 */
	private void addCDTAttributes(final Element orderItemElem, final String prefix, final String namespace, final String type) {
		orderItemElem.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:" + prefix, namespace);
		orderItemElem.setAttributeNS("http://www.w3.org/2000/xmlns/",
				"xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		orderItemElem.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
				"xsi:type", prefix + ":" + type);
		orderItemElem.setAttribute("type", "{" + namespace + "}" + type);
	}

	private void addTransformedOrderItemElement(final String name, final OrderItem item, final Element controlDataElem, final MappedOrderItem mappedOrderItem) {
		final Element orderItemElem = createElement(name, controlDataElem);

		final OrderItemSpec spec = item.getOrderItemSpec();
		String namespace = null;
		String prefix = null;
		// Without a complex data type no namespace declarations or type attributes are written and
		// the properties receive null prefix and namespace.
		if (spec.isSetComplexDataType()) {
			final String type = spec.getComplexDataType().getName();
			namespace = spec.getComplexDataType().getNamespace();
			prefix = namespacePrefixes.get(namespace);

			addCDTAttributes(orderItemElem, prefix, namespace, type);
		}
		// The index attribute carries the OPG item id, while the map key below is the OTM item id;
		// copies later move this value into referencedIndex.
		orderItemElem.setAttribute("index", String.valueOf(item.getId()));

		addOrderItemProperties(orderItemElem, item, prefix, namespace);

		addGeneratedOrderItem(mappedOrderItem.getId(), orderItemElem);
	}

	private void addGeneratedOrderItem(final long id, final Element orderItemElem) {
		generatedOrderItem.put(id, orderItemElem);
	}

	/**
	 * Variant driven by the plan's output component type rather than OrderComponent; it builds the
	 * same name, componentKey and transformedOrderItem children.
	 */
	private void addFunctionElement(final OrderComponentOutputType component, final Element functionsElem, final TransformedOrderItems transformedItems) {
		final String name = getName(component);
		final Element compElem = createElement(name, functionsElem);
		addComponentKeyElement(component, compElem);
		addTransformedOrderItems(component, compElem, transformedItems);
	}

	private void addFunctionElement(final OrderComponent component, final Element functionsElem, final TransformedOrderItems transformedItems) {
		final String name = getName(component);
		final Element compElem = createElement(name, functionsElem);
		addComponentKeyElement(component, compElem);
		addTransformedOrderItems(component, compElem, transformedItems);
	}

	/**
	 * For each order item of the component, the transformed items whose first breadcrumb source
	 * has that node index are candidates; each applicable one adds a transformedOrderItem group
	 * holding one orderItemRef.
	 */
	private void addTransformedOrderItems(final OrderComponent component, final Element compElem, final TransformedOrderItems transformedItems) {
		for (final oracle.communications.ordermanagement.orchestration.execution.OrderItem orderItem : component.getOrderItems()) {
			final Collection<TransformedOrderItem> otmItems = getMappedItems(orderItem.getNodeIndex(), transformedItems);
			for (TransformedOrderItem otmItem : otmItems) {

				if (isApplicableComponent(otmItem, component)) {
					final Node orderItemRefGroup = createElement("transformedOrderItem", compElem);

					// look up the generated element by the id of the mapped item
					final Element generatedNode = (Element)getGeneratedItem(otmItem.asOtmItem().getId());
					final Node imported = doc.importNode(generatedNode, true);
					// renameNode with a null namespace gives the copy the plain name orderItemRef
					// while keeping its attributes and children.
					final Element renamed = (Element)doc.renameNode(imported, null, "orderItemRef");
					final String indexValue = renamed.getAttribute("index");
					renamed.setAttribute("referencedIndex", indexValue);

					// Example: a recorded element with index "7" copied twice yields
					// referencedIndex "7" on both, with index "-1" and "-2" if no other copies
					// came first.
					renamed.setAttribute("index", Integer.toString(generateIndex()));
					orderItemRefGroup.appendChild(renamed);
				}
			}
		}
	}

	/**
	 * True as soon as any ancestor spec of any decomposition stage lists a provider function equal
	 * in both name and namespace to the item's; false when no stage resolves or nothing matches.
	 */
	private boolean isApplicableComponent(final TransformedOrderItem item, final OrderComponent component) {
		boolean providerFunctionFound = false;

		final ProviderFunctionRefType itemProviderFunctionRef = item.getProviderFunctionRef();
		final String itemProviderFunctionName = itemProviderFunctionRef.getName();
		final String itemProviderFunctionNamespace = itemProviderFunctionRef.getNamespace();

		/*
		 * Dereference the order component spec of every decomposition stage
		 * and check its ancestors for a matching provider function.
		 */
		for (OrderComponent.DecompositionStage decompositionStage : component.getDecompositionStages()) {
			OrderComponentSpecRef orderComponentSpecRef = decompositionStage.getComponentName();
			// Stages whose component spec is not found in the orchestration model are skipped
			// instead of failing.
			final OrderComponentSpec currentOrderComponentSpec = orchestrationModel.getEntity(orderComponentSpecRef);

			if (currentOrderComponentSpec != null) {
				final Collection<OrderComponentSpec> ancestors = orchestrationModel.getAncestors(currentOrderComponentSpec);

				for (final OrderComponentSpec orderComponentSpec : ancestors) {
					for (final ProviderFunctionRefType componentProviderFunctionRef : orderComponentSpec.getProviderFunctionRefArray()) {

						final String componentProviderFunctionName = componentProviderFunctionRef.getName();
						final String componentProviderFunctionNamespace = componentProviderFunctionRef.getNamespace();
						// StringUtils.equals is null-safe, so two null names or two null
						// namespaces count as equal.
						providerFunctionFound = StringUtils.equals(itemProviderFunctionName, componentProviderFunctionName)
								&& StringUtils.equals(itemProviderFunctionNamespace, componentProviderFunctionNamespace);

						if (providerFunctionFound) {
							return providerFunctionFound;
						}
					}
				}
			}
		}

		return providerFunctionFound;
	}

	private void addComponentKeyElement(final OrderComponent component, final Element compElem) {
		final Element compKeyElem = createElement("componentKey", compElem);
		// The key comes from the caller's map by node index; a component absent from that map gets
		// whatever setText does with null.
		final String componentKey = componentKeyByComponentIndex.get(component.getNodeIndex());
		XMLHelper.setText(componentKey, compKeyElem);
	}

	private String getName(final OrderComponent component) {

		final List<OrderComponent.DecompositionStage> stages = component.getDecompositionStages();
		// The element name is taken from the first decomposition stage only; an empty stage list
		// makes get(0) throw IndexOutOfBoundsException.
		final OrderComponent.DecompositionStage stage = stages.get(0);
		final OrderComponentSpecRef componentSpec = stage.getComponentName();

		return componentSpec.getName();
	}

	private void addTransformedOrderItems(final OrderComponentOutputType component, final Element compElem, final TransformedOrderItems transformedItems) {
		for (final BigInteger orderItem : component.getOrderItemArray()) {
			// BigInteger.longValue keeps only the low 64 bits, so ids are compared as longs
			// against source ids.
			final Collection<TransformedOrderItem> otmItems = getMappedItems(orderItem.longValue(), transformedItems);
			for (final TransformedOrderItem otmItem : otmItems) {
				if (isApplicableComponent(otmItem, component)) {
					final Node orderItemRefGroup = createElement("transformedOrderItem", compElem);

					// look up the generated element by the id of the mapped item
					final Element generatedNode = (Element) getGeneratedItem(otmItem.asOtmItem().getId());
					final Node imported = doc.importNode(generatedNode, true);

					final Element renamed = (Element) doc.renameNode(imported, null, "orderItemRef");
					final String indexValue = renamed.getAttribute("index");
					renamed.setAttribute("referencedIndex", indexValue);

					renamed.setAttribute("index", Integer.toString(generateIndex()));
					orderItemRefGroup.appendChild(renamed);
				}
			}
		}
	}

	private boolean isApplicableComponent(final TransformedOrderItem item, final OrderComponentOutputType component) {
		boolean providerFunctionFound = false;

		final ProviderFunctionRefType itemProviderFunctionRef = item.getProviderFunctionRef();
		final String itemProviderFunctionName = itemProviderFunctionRef.getName();
		final String itemProviderFunctionNamespace = itemProviderFunctionRef.getNamespace();

		// Same matching as the OrderComponent variant, but the specs come from the component's
		// decomposed-from entries.
		for (final DecomposedFromOutputType decomposedFrom : component.getDecomposedFromArray()) {
			final OrderComponentSpecRef orderComponentSpecRef = decomposedFrom.getOrderComponent();
			final OrderComponentSpec currentOrderComponentSpec = orchestrationModel.getEntity(orderComponentSpecRef);

			if (currentOrderComponentSpec != null) {
				final Collection<OrderComponentSpec> ancestors = orchestrationModel.getAncestors(currentOrderComponentSpec);

				for (final OrderComponentSpec orderComponentSpec : ancestors) {
					for (final ProviderFunctionRefType componentProviderFunctionRef : orderComponentSpec.getProviderFunctionRefArray()) {

						final String componentProviderFunctionName = componentProviderFunctionRef.getName();
						final String componentProviderFunctionNamespace = componentProviderFunctionRef.getNamespace();
						providerFunctionFound = StringUtils.equals(itemProviderFunctionName, componentProviderFunctionName)
								&& StringUtils.equals(itemProviderFunctionNamespace, componentProviderFunctionNamespace);

						if (providerFunctionFound) {
							return providerFunctionFound;
						}
					}
				}
			}
		}

		return providerFunctionFound;
	}

	private Node getGeneratedItem(final long id) {
		return generatedOrderItem.get(id);
	}

	private Collection<TransformedOrderItem> getMappedItems(final long sourceItemId, final TransformedOrderItems transformedItems) {
		// The first request for a source id scans all transformed items once; later requests
		// return the cached collection even if a different transformedItems is passed.
		if (!resultsBySourceId.containsKey(sourceItemId)) {
			final Collection<TransformedOrderItem> mappedItems = new ArrayList<TransformedOrderItem>();

			for (TransformedOrderItem transformedItem : transformedItems) {
				final MappedOrderItem otmItem = transformedItem.asOtmItem();
				final oracle.communications.ordermanagement.orchestration.transformation.OrderItem source = getPrimarySource(otmItem);
				// Items without breadcrumbs have no primary source and never map to any order
				// item.
				if (source != null && source.getId() == sourceItemId) {
					mappedItems.add(transformedItem);
				}
			}

			Collection<TransformedOrderItem> results;
			// Empty results are cached too, so a source id with no mapped items is not rescanned.
			if (!mappedItems.isEmpty()) {
				results = Collections.unmodifiableCollection(mappedItems);
			} else {
				results = Collections.emptyList();
			}

			resultsBySourceId.put(sourceItemId, results);
		}

		return resultsBySourceId.get(sourceItemId);
	}

	private oracle.communications.ordermanagement.orchestration.transformation.OrderItem getPrimarySource(final MappedOrderItem otmItem) {
		final List<Breadcrumb> breadcrumbs = otmItem.getBreadCrumbs();
		final oracle.communications.ordermanagement.orchestration.transformation.OrderItem source;
		// Only the first breadcrumb counts as the primary source; later breadcrumbs are ignored
		// for matching.
		if (!breadcrumbs.isEmpty()) {
			final Breadcrumb primaryBreadcrumb = breadcrumbs.get(0);
			source = primaryBreadcrumb.getSource();
		} else {
			source = null;
		}

		return source;
	}

	private int generateIndex() {
		// Yields -1, -2, -3 in call order across all components written by this instance.
		return --fakeIndex;
	}

	private void addComponentKeyElement(final OrderComponentOutputType component, final Element compElem) {
		final Element compKeyElem = createElement("componentKey", compElem);
		final List<String> componentKeys = new ArrayList<String>();

		// Each decomposed-from entry adds one part; with none, the joined key is the empty string.
		for (final DecomposedFromOutputType decomposedFrom : component.getDecomposedFromArray()) {
			final String componentKeyPart = getKeyPartName(decomposedFrom);
			componentKeys.add(componentKeyPart);
		}

		final String componentKey = StringUtils.join(componentKeys, KEY_SEPARATOR);
		XMLHelper.setText(componentKey, compKeyElem);
	}

	private String getKeyPartName(final DecomposedFromOutputType decomposedFrom) {
		String componentId = null;
		if(decomposedFrom.isSetComponentId()) {
			componentId = decomposedFrom.getComponentId();
		}
		String keyPartName = getName(decomposedFrom);
		// Example: component name "Billing" with componentId "2" gives "Billing.2"; with no
		// componentId set the part is just "Billing".
		keyPartName = (null == componentId) ? keyPartName : keyPartName + KEY_SEPARATOR + componentId;

		return keyPartName;
	}

	private String getName(final OrderComponentOutputType component) {
		// The element name uses only the first decomposed-from entry, while the key in
		// addComponentKeyElement uses all of them.
		final DecomposedFromOutputType decomposedFrom = component.getDecomposedFromArray(0);
		return getName(decomposedFrom);
	}

	private String getName(final DecomposedFromOutputType decomposedFrom) {
		return decomposedFrom.getOrderComponent().getName();
	}
}
