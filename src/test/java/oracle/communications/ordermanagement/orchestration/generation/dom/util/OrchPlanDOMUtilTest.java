/*
 * Parses a plan string with the generated document factory, validates it against its schema, then
 * asks OrchPlanDOMUtil for child item indexes through the typed overload and the DOM node
 * overload, requiring the same sets from both.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanDocument;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Child order items of an orchestration plan, read through the generated types and through DOM. */
public class OrchPlanDOMUtilTest {

  /**
   * Item 2 has child 4 under ServiceHierarchy and child 9 under BillingHierarchy; only
   * ServiceHierarchy sets useForChildCompletionDependency to true, so 9 must not appear in any
   * result.
   */
  private static final String PLAN =
      "<osm:orchestrationPlan xmlns:osm='http://xmlns.oracle.com/communications/ordermanagement/model'>"
      + "<osm:orderItemHierarchies>"
      + "<osm:orderItemHierarchy name='ServiceHierarchy' useForChildCompletionDependency='true'>"
      + "<osm:orderItem id='1'><osm:orderItem id='2'><osm:orderItem id='4'/></osm:orderItem>"
      + "<osm:orderItem id='3'/></osm:orderItem>"
      + "</osm:orderItemHierarchy>"
      + "<osm:orderItemHierarchy name='BillingHierarchy' useForChildCompletionDependency='false'>"
      + "<osm:orderItem id='1'><osm:orderItem id='2'><osm:orderItem id='9'/></osm:orderItem></osm:orderItem>"
      + "</osm:orderItemHierarchy>"
      + "</osm:orderItemHierarchies>"
      + "</osm:orchestrationPlan>";

  @Test
  public void childrenComeOnlyFromHierarchiesUsedForChildCompletion() throws Exception {
    OrchestrationPlanDocument doc = OrchestrationPlanDocument.Factory.parse(PLAN);
    assertTrue(doc.validate());

    Set<Long> expected = new HashSet<Long>();
    expected.add(2L);
    expected.add(4L);
    // For item 2 the expected set is {2, 4}: the item itself plus its ServiceHierarchy descendant,
    // without 9 from BillingHierarchy. Comparing as sets makes order and duplicates irrelevant.
    assertEquals(expected, new HashSet<Long>(
        OrchPlanDOMUtil.getAllChildOrderItemIndexes(doc.getOrchestrationPlan(), 2L)));
    assertEquals(expected, new HashSet<Long>(
        OrchPlanDOMUtil.getAllChildOrderItemIndexes(doc.getDomNode(), 2L)));

    // a top-level item of the hierarchy: all its descendants, through both overloads
    expected.add(1L);
    // For item 1 the set grows to {1, 2, 3, 4}; 9 is still left out.
    expected.add(3L);
    assertEquals(expected, new HashSet<Long>(
        OrchPlanDOMUtil.getAllChildOrderItemIndexes(doc.getOrchestrationPlan(), 1L)));
    assertEquals(expected, new HashSet<Long>(
        OrchPlanDOMUtil.getAllChildOrderItemIndexes(doc.getDomNode(), 1L)));
  }
}
