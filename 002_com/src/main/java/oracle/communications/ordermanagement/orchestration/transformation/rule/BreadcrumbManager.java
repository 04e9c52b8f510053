/*
 * Keeps the breadcrumbs for one target order item in insertion order, deduplicated by
 * BreadcrumbImpl equality, which is source id plus rule. A second index groups breadcrumbs by
 * source id, and a third records which breadcrumb owns each target element, so that when an
 * attribute is mapped again its ownership moves to the new breadcrumb. The first breadcrumb added
 * is reported as the primary one.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;

import org.apache.commons.collections4.Factory;
import org.apache.commons.collections4.map.MultiValueMap;
import org.w3c.dom.Element;

/**
 * This class manages breadcrumbs about transformations applied to one target OrderItem.
 */
public class BreadcrumbManager {

  /**
   * Maps each breadcrumb to the stored canonical instance, so an equal, newly built breadcrumb can
   * be resolved to the one already holding attribute data.
   */
  private final Map<Breadcrumb, BreadcrumbImpl> breadcrumbs = new LinkedHashMap<>();

  /**
   * Per source id, the breadcrumbs in insertion order; the LinkedHashSet values drop duplicates.
   */
  private final MultiValueMap<Long, BreadcrumbImpl> breadcrumbsBySource =
      MultiValueMap.multiValueMap(new LinkedHashMap<Long, Collection<BreadcrumbImpl>>(),
          new Factory<Set<BreadcrumbImpl>>() {
            @Override
            public Set<BreadcrumbImpl> create() {
              return new LinkedHashSet<>();
            }
          });

  /**
   * Created lazily by the first attribute mapping; each target element maps to the one breadcrumb
   * that currently owns it.
   */
  private Map<Element, BreadcrumbImpl> breadcrumbsByElement;

  /**
   * The candidate is stored only when no equal breadcrumb exists, so an existing one keeps its
   * attribute breadcrumbs.
   */
  public void addEntityMapping(final OrderItem source, final MappingRuleType rule) {
    BreadcrumbImpl breadcrumb = new BreadcrumbImpl(source, rule);
    if (!breadcrumbs.containsKey(breadcrumb)) {
      breadcrumbs.put(breadcrumb, breadcrumb);
      breadcrumbsBySource.put(source.getId(), breadcrumb);
    }
  }

  /**
   * Stores the given instance, cast to BreadcrumbImpl, unless an equal one exists; only the main
   * map is updated here.
   */
  public void addEntityMapping(final Breadcrumb breadcrumb) {
    if (!breadcrumbs.containsKey(breadcrumb)) {
      breadcrumbs.put(breadcrumb, (BreadcrumbImpl) breadcrumb);
    }
  }

  /**
   * Resolves the stored equivalent of mappingSource, or adopts mappingSource itself, which must be
   * a BreadcrumbImpl. Any previous owner of the element first loses it: if rule A mapped element E
   * and rule B now maps E, E leaves A's attribute list and joins B's.
   */
  public void addAttributeMapping(final Breadcrumb mappingSource,
      final AttributeBreadcrumb attributeBreadcrumb, final Element targetAttribute) {
    BreadcrumbImpl existing = breadcrumbs.get(mappingSource);
    BreadcrumbImpl breadcrumb = existing == null ? (BreadcrumbImpl) mappingSource : existing;

    if (breadcrumbsByElement == null) {
      breadcrumbsByElement = new HashMap<>();
    } else {
      removeAttributeMapping(targetAttribute);
    }

    breadcrumb.addAttributBreadcrumb(attributeBreadcrumb, targetAttribute);

    breadcrumbsByElement.put(targetAttribute, breadcrumb);

    // A newly adopted breadcrumb is registered in both maps only after its attribute has been
    // attached.
    if (existing == null) {
      breadcrumbs.put(breadcrumb, breadcrumb);
      breadcrumbsBySource.put(breadcrumb.getSource().getId(), breadcrumb);
    }
  }

  public void removeAttributeMapping(final Element targetAttribute) {
    if (breadcrumbsByElement != null) {
      final BreadcrumbImpl breadcrumb = breadcrumbsByElement.remove(targetAttribute);
      if (breadcrumb != null) {
        breadcrumb.removeAttributeBreadcrumb(targetAttribute);
      }
    }
  }

  public List<Breadcrumb> getBreadcrumbs() {
    return new ArrayList<Breadcrumb>(breadcrumbs.values());
  }

  /**
   * The first inserted breadcrumb, or null when there are none.
   */
  public Breadcrumb getPrimaryBreadcrumb() {
    return breadcrumbs.isEmpty() ? null : breadcrumbs.values().iterator().next();
  }
}
