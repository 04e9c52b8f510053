/*
 * Records that one source order item and one mapping rule changed a target item, together with
 * attribute breadcrumbs keyed by the target DOM element each one wrote. Equality uses the source's
 * id and the rule's reference identity, so BreadcrumbManager can use instances as map keys to
 * merge repeated mappings from the same source and rule. Attribute breadcrumbs whose target
 * element has been detached from its document are pruned lazily whenever the mapping list is read.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents a breadcrumb about a mapping operation.
 */
public class BreadcrumbImpl implements Breadcrumb {

  private final OrderItem source;

  private final MappingRuleType mappingRule;

  /**
   * Caches the rule's universal name, computed on the first getMappingRule call.
   */
  private String mappingRuleRef;

  /**
   * Created on first add; insertion order is kept and each target element holds at most one
   * attribute breadcrumb, a later add for the same element replacing the earlier one.
   */
  private Map<Element, AttributeBreadcrumb> attributeBreadcrumbs;

  public BreadcrumbImpl(final OrderItem source, final MappingRuleType mappingRule) {
    this.source = source;
    this.mappingRule = mappingRule;
  }

  @Override
  public OrderItem getSource() {
    return source;
  }

  @Override
  public String getMappingRule() {

    if (mappingRuleRef == null) {
      mappingRuleRef = OrderItems.getUniversalName(mappingRule);
    }

    return mappingRuleRef;
  }

  public MappingRuleType getMappingRuleEntity() {
    return mappingRule;
  }

  public void addAttributBreadcrumb(final AttributeBreadcrumb attributeBreadcrumb,
      final Element targetAttribute) {
    if (attributeBreadcrumbs == null) {
      attributeBreadcrumbs = new LinkedHashMap<>();
    }

    attributeBreadcrumbs.put(targetAttribute, attributeBreadcrumb);
  }

  public void removeAttributeBreadcrumb(final Element targetAttribute) {
    if (attributeBreadcrumbs != null) {
      attributeBreadcrumbs.remove(targetAttribute);
    }
  }

  /**
   * Returns a fresh list after pruning orphans, so callers cannot change the internal map; an
   * empty list when nothing was ever added.
   */
  @Override
  public List<AttributeBreadcrumb> getAttributeMapping() {

    List<AttributeBreadcrumb> result;
    if (attributeBreadcrumbs == null) {
      result = Collections.emptyList();
    } else {
      removeOrphanedMappings();
      result = new ArrayList<>(attributeBreadcrumbs.values());
    }

    return result;
  }

  private void removeOrphanedMappings() {
    if (attributeBreadcrumbs != null) {
      // Iterates over a copy of the keys because entries are removed inside the loop.
      for (Element element : new ArrayList<>(attributeBreadcrumbs.keySet())) {
        if (orphaned(element)) {
          attributeBreadcrumbs.remove(element);
        }
      }
    }
  }

  /**
   * Walks up the parent chain: reaching the owner document means the element is still attached;
   * running out of parents first means it, or an ancestor, was removed from the tree.
   */
  private boolean orphaned(final Element element) {
    Node doc = element.getOwnerDocument();

    for (Node parent = element.getParentNode(); parent != null; parent = parent.getParentNode()) {
      if (parent == doc) {
        return false;
      }
    }
    return true;
  }

  /**
   * Sources are compared by id and rules by reference; attribute breadcrumbs play no part, so two
   * crumbs for the same source and rule are equal regardless of what they mapped.
   */
  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    }

    if (!(object instanceof BreadcrumbImpl)) {
      return false;
    }

    BreadcrumbImpl other = (BreadcrumbImpl) object;

    if (source == null ? other.source != null : source.getId() != other.source.getId()) {
      return false;
    }

    if (mappingRule != other.mappingRule) {
      return false;
    }

    return true;
  }

  /**
   * Consistent with equals: the long id is narrowed to int, and reference-equal rules share a hash
   * code.
   */
  @Override
  public int hashCode() {
    int prime = 37;
    int result = 1;

    result = prime * result + (source == null ? 0 : (int) source.getId());
    result = prime * result + (mappingRule == null ? 0 : mappingRule.hashCode());

    return result;
  }

  /**
   * Building the string goes through getAttributeMapping, so it also prunes orphaned attribute
   * breadcrumbs.
   */
  @Override
  public String toString() {
    StringBuilder builder =
        new StringBuilder("[source=").append(source.getId()).append(", rule=")
            .append(getMappingRule());

    if (!getAttributeMapping().isEmpty()) {
      builder.append(", attributeMapping=").append(getAttributeMapping());
    }

    return builder.append("]").toString();
  }

}
