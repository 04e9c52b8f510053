package oracle.communications.ordermanagement.orchestration.generation;

import com.brivanex.oms.model.MetaData;
import com.oracle.xmlns.communications.ordermanagement.model.LocalOrderItemPropertyRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.orchestration.transformation.MappedOrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItemProperty;
import oracle.communications.ordermanagement.orchestration.transformation.rule.AttributeBreadcrumb;
import oracle.communications.ordermanagement.orchestration.transformation.rule.Breadcrumb;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * Base class for the generation of the ControlData element.
 * </p>
 * 
 */
public abstract class AbstractControlDataGenerator {

  /**
   * The format of the source item's attribute specification for the attribute in another source
   * order item to be mapped.
   * <p>
   * If there is a single value to be mapped it will be specified in the format <b>'attr-name'</b>,
   * for example <b>'priceExclTax'</b>.
   * </p>
   * <p>
   * If there are multiple values to be mapped then the format is <b>'attr-name[path-to-value]'</b>.
   * This format indicates that <b>'attr-name'</b> has multiple values and <b>'path-to-value'</b> specifies
   * which value in XPath format is being specified, for example:
   * </p>
   * <pre>
   *   gptp[classOfService/@value]
   * </pre>
   */
  private static final String ATTR_SOURCE_PATTERN_STR = "([^\\[]+)(?:\\[(.+)\\])?";

  private Pattern attSourcePattern;

  private final MetaData metaData;
  
  /**
   * metaData is used to look up each source item's spec so the line id property can be found; it
   * is not null-checked here, so a null surfaces only when a line id is read.
   */
  protected AbstractControlDataGenerator(final MetaData metaData) {
    this.metaData = metaData;
  }
  
  /**
   * Add all the transformed order items to the output.
   * 
   * @param transformedItems the output items.
   * @param controlDataElem the parent element for the output DOM.
   */
  protected void addTransformedOrderItems(final TransformedOrderItems transformedItems, final Element controlDataElem) {
    // Grouping is only by provider function; HashMap gives no order, so ProviderFunction elements
    // may come out in any order while items within a group keep input order.
    final Map<ProviderFunctionRefType, Collection<TransformedOrderItem>> otmItemsByProvFunc =
      new HashMap<ProviderFunctionRefType, Collection<TransformedOrderItem>>();
    
    // On a null or empty collection nothing is written, not even an empty MappingContext element.
    if (CollectionUtils.isNotEmpty(transformedItems)) {
      for (final TransformedOrderItem transformedItem : transformedItems) {
        // Each item is written by the subclass before its grouping, so per-item output precedes
        // the MappingContext element under controlDataElem.
        addTransformedOrderItem(transformedItem, controlDataElem);
        
        // Add the item to a map keyed by provider func.
        final ProviderFunctionRefType provFuncRef = transformedItem.getProviderFunctionRef();
        // Items whose provider function refs are equal under the key type's equals share one
        // ProviderFunction element; a null ref is a valid HashMap key but fails later when its
        // namespace is read.
        Collection<TransformedOrderItem> itemsForProvFunc = otmItemsByProvFunc.get(provFuncRef);
        if (itemsForProvFunc == null) {
          itemsForProvFunc = new ArrayList<TransformedOrderItem>();
          otmItemsByProvFunc.put(provFuncRef, itemsForProvFunc);
        }
        itemsForProvFunc.add(transformedItem);
      }
      
      // Create the MappingContext element to hold the output mappings for the order items.
      final Element mappingContextEelem = createElement("MappingContext", controlDataElem);
  
      // Now iterate over the order items grouped by provider function and add the sub-elements to the mapping context.
      for (final Entry<ProviderFunctionRefType, Collection<TransformedOrderItem>> entry : otmItemsByProvFunc.entrySet()) {
        final ProviderFunctionRefType providerFunctionRef = entry.getKey();
        final Collection<TransformedOrderItem> itemsForProvFunc = entry.getValue();
        addProviderFunctionElement(mappingContextEelem, providerFunctionRef, itemsForProvFunc);
      }
    }
  }
  
  private void addProviderFunctionElement(final Element mappingContextEelem,
                                          final ProviderFunctionRefType providerFunctionRef,
                                          final Collection<TransformedOrderItem> otmItems) {
    // Add the ProviderFunction element to the mapping context.
    final Element providerFunctionElem = createElement("ProviderFunction", mappingContextEelem);
    
    // Add set the namespace and name of the provider function.
    final Element namespaceElem = createElement("namespace", providerFunctionElem);
    // Namespace is written before name, giving a fixed child order of namespace, name, then one
    // TargetMapping per item.
    XMLHelper.setText(providerFunctionRef.getNamespace(), namespaceElem);
    final Element nameElem = createElement("name", providerFunctionElem);
    XMLHelper.setText(providerFunctionRef.getName(), nameElem);
    
    // Now iterate over all the order items that have this provider function and create a child element for each one.
    for (final TransformedOrderItem item : otmItems) {
      addTargetMappingElement(item, providerFunctionElem);
    }
  }

  protected abstract Document getDocument();
  
  /**
   * Create an element with the given name and attach it to the given parent.
   * 
   * @param name Name of the element to create.
   * @param parent Parent to attach the element.
   * @return The newly created element.
   */
  protected Element createElement(final String name, final Node parent) {
    // Elements are always created by the subclass's document, so the parent must belong to that
    // same document or appendChild fails.
    final Element elem = getDocument().createElement(name);
    parent.appendChild(elem);
    return elem;
  }
  
  protected abstract void addTransformedOrderItem(TransformedOrderItem transformedItem, Element controlDataElem);
  
  protected void addTargetMappingElement(final TransformedOrderItem item, final Element providerFunctionElem) {
    // Add the TargetMapping element to the provider function element.
    final Element targetMappingElem = createElement("TargetMapping", providerFunctionElem);
        
    // Add the target order item's OpgId as the element's 'target' child.
    final Element targetElem = createElement("target", targetMappingElem);
    // The target is the item's id in its OPG form, while sources are read from its OTM form below.
    XMLHelper.setText(item.asOpgItem().getOrderItemId(), targetElem);
    
    // Group the breadcrumbs by source line id; each source gets a SourceMapping element.
    final Map<String, List<Breadcrumb>> breadcrumbsBySource = new LinkedHashMap<String, List<Breadcrumb>>();
    final MappedOrderItem otmItem = item.asOtmItem();
    // The first breadcrumb is treated as the one that created the item; it is compared by identity
    // when choosing InstantiatingMappingRule.
    Breadcrumb primaryBreadcrumb = null;
    for (final Breadcrumb breadcrumb : otmItem.getBreadCrumbs()) {
      if (primaryBreadcrumb == null) {
        primaryBreadcrumb = breadcrumb;
      }
      
      // For each breadcrumb build a list of source to breadcrumb.
      final String sourceLineIdAsString = getSourceLineId(breadcrumb);
      // getLineIdPropertyValue returns "" rather than null when the property is missing, so in
      // practice every breadcrumb is grouped, with unidentified sources all sharing the "" key.
      if (sourceLineIdAsString != null) {
        addBreadcrumbToMap(sourceLineIdAsString, breadcrumb, breadcrumbsBySource);
      }
    }
    
    for (final Entry<String, List<Breadcrumb>> entry : breadcrumbsBySource.entrySet()) {
      addSourceMappingElement(entry.getKey(), entry.getValue(), targetMappingElem, primaryBreadcrumb);
    }
  }

  private void addBreadcrumbToMap(final String sourceLineId,
                                  final Breadcrumb breadcrumb,
                                  final Map<String, List<Breadcrumb>> breadcrumbsBySource) {
    List<Breadcrumb> breadcrumbs = breadcrumbsBySource.get(sourceLineId);
    if (breadcrumbs == null) {
      breadcrumbs = new ArrayList<Breadcrumb>();
      breadcrumbsBySource.put(sourceLineId, breadcrumbs);
    }
    breadcrumbs.add(breadcrumb);
  }
  
  private String getSourceLineId(final Breadcrumb breadcrumb) {
    final oracle.communications.ordermanagement.orchestration.transformation.OrderItem source = breadcrumb.getSource();
    return getLineIdPropertyValue(source);
  }
  
  private String getLineIdPropertyValue(final oracle.communications.ordermanagement.orchestration.transformation.OrderItem oitem) {
    final String orderItemSpecRef = oitem.getOrderItemSpecRef();
    // The spec ref is expected in the {namespace}localPart form; without braces QName.valueOf
    // yields an empty namespace URI.
    final QName otmSpecRef = QName.valueOf(orderItemSpecRef);
    
    OrderItemSpecRef specRef = OrderItemSpecRef.Factory.newInstance();
    specRef.setName(otmSpecRef.getLocalPart());
    specRef.setNamespace(otmSpecRef.getNamespaceURI());
        
    // The spec must exist in the metadata; a missing spec gives a null here and the next line
    // throws.
    final OrderItemSpec orderItemSpec = getMetaData().getOrderItemSpec(specRef);
    LocalOrderItemPropertyRef nameRef = orderItemSpec.getItemIdProperty();

    String propertyName = null;
    
    if (nameRef != null) {
      // The id property name is the serialized text content of the ref's element.
      propertyName = XMLHelper.asXML(nameRef.getDomNode().getChildNodes(), false);
    }
    
    // When the spec has no item id property, propertyName stays null and the lookup is done with
    // null.
    final OrderItemProperty srcLineId = oitem.getProperty(propertyName);
    return srcLineId != null ? srcLineId.getValue() : "";
  }
  
  private MetaData getMetaData() {
    return metaData;
  }

  private void addSourceMappingElement(final String sourceLineId, final List<Breadcrumb> breadcrumbsForSource, final Element targetMappingElem, final Breadcrumb primaryBreadcrumb) {
    // One SourceMapping element per source line; each breadcrumb for it becomes a mapping rule element within it.
    final Element sourceMappingElem = createElement("SourceMapping", targetMappingElem);
    final Element sourceElem = createElement("source", sourceMappingElem);
    XMLHelper.setText(sourceLineId, sourceElem);
    
    for (final Breadcrumb breadcrumb : breadcrumbsForSource) {
      // Reference comparison: only the very first breadcrumb of the item is marked instantiating,
      // even if an equal breadcrumb appears later.
      final String mappingRuleElemName = (breadcrumb == primaryBreadcrumb) ? "InstantiatingMappingRule" : "MappingRule";
      final Element mappingRuleElem = createElement(mappingRuleElemName, sourceMappingElem);
      
      // Add the mapping rule namespace and name.
      final String mappingRuleName = breadcrumb.getMappingRule();
      // The rule name is split the same way as spec refs, e.g. "{urn:x}Rule1" gives namespace
      // "urn:x" and name "Rule1".
      final QName mappingRuleQName = QName.valueOf(mappingRuleName);
      final Element namespaceElem = createElement("namespace", mappingRuleElem);
      XMLHelper.setText(mappingRuleQName.getNamespaceURI(), namespaceElem);
      final Element nameElem = createElement("name", mappingRuleElem);
      XMLHelper.setText(mappingRuleQName.getLocalPart(), nameElem);
      
      // Add an attribute mapping for each attribute breadcrumb.
      for (final AttributeBreadcrumb attrBreadcrumb : breadcrumb.getAttributeMapping()) {
        addAttributeBreadcrumbElem(attrBreadcrumb, mappingRuleElem);
      }
    }
  }
  
  /**
   * <p>
   * Each <tt>AttributeBreadcrumb</tt> maps to a separate <tt>AttributeMapping</tt> child element of
   * the mapping rule element. It will have the following structure:
   * <ul>
   * <li><tt>Source</tt> has the name of the source attribute and, if the source attribute's name includes an instance key
   *     then its path will follow it.</li>
   * <li><tt>Target</tt> has the name of the target attribute and its <tt>instanceKeyPath</tt> and <tt>instanceKey</tt>
   *     elements.</li>
   * <li><tt>mappingRuleItem</tt> identifies the <tt>&lt;mappingItem&gt;</tt> in the mapping rule that resulted in this
   * mapping.</li>
   * </ul>
   * 
   * @param attrBreadcrumb The <tt>AttributeBreadcrumb</tt> representing the attribute mapping.
   * @param breadcrumbElem The parent to which the <tt>AttributeMapping</tt> element will be attached.
   */
  private void addAttributeBreadcrumbElem(final AttributeBreadcrumb attrBreadcrumb,
                                          final Element breadcrumbElem) {
    final Element attrMappingElement = createElement("AttributeMapping", breadcrumbElem);
    
    final Element sourceElem = createElement("Source", attrMappingElement);
    // Source and Target share the name[path] parsing; only Target gets instance key children.
    addNameAndPathElems(attrBreadcrumb.getSourceAttribute(), sourceElem);
    
    final Element targetElem = createElement("Target", attrMappingElement);
    addNameAndPathElems(attrBreadcrumb.getTargetAttribute(), targetElem);
    final Element instanceKeyElem = createElement("instanceKeyPath", targetElem);
    XMLHelper.setText(attrBreadcrumb.getInstanceKeyPath(), instanceKeyElem);
    final Element instanceKeyValElem = createElement("instanceKey", targetElem);
    XMLHelper.setText(attrBreadcrumb.getInstanceKeyValue(), instanceKeyValElem);
    
    final Element ruleItemElem = createElement("mappingRuleItem", attrMappingElement);
    XMLHelper.setText(attrBreadcrumb.getMappingRuleItem(), ruleItemElem);
  }

  private void addNameAndPathElems(final String attrString,
                                   final Element attrElem) {
    final Matcher m = getAttSourcePattern().matcher(attrString);
    if (m.matches()) {
      final String attrName = m.group(1);
      final String path = m.group(2);
      
      final Element sourceNameElem = createElement("name", attrElem);
      XMLHelper.setText(attrName, sourceNameElem);
      if (path != null) {
        final Element pathElem = createElement("path", attrElem);
        XMLHelper.setText(path, pathElem);
      }
    }
  }
  
  /**
   * Compiled lazily once per instance; the unsynchronized check can compile twice under concurrent
   * use, which is harmless since Pattern is immutable.
   */
  private Pattern getAttSourcePattern() {
    if (attSourcePattern == null) {
      attSourcePattern = Pattern.compile(ATTR_SOURCE_PATTERN_STR);
    }
    
    return attSourcePattern;
  }
}
