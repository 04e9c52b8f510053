/*
 * Parses a small inline orchestration model and wraps it in Model before each test, then checks
 * two things. First, that Model returns a plan's transitions. Second, that adapting a parent order
 * item keeps the link from its child back to it. The XML holds one product spec, Broadband, with a
 * Deliver plan whose single transition T1 goes from component A to component B. It also holds one
 * order item spec, Line, with a Default hierarchy, and component specs A and B.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.brivanex.oms.model.base.SolutionContextServicesProviderImpl;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;

import java.io.StringReader;

import oracle.communications.ordermanagement.context.SolutionContext;

import org.junit.Before;
import org.junit.Test;

/** The orchestration model of a product with one plan, and order items of one spec with a hierarchy. */
public class OrchestrationModelTest {

  /**
   * Every named element repeats this namespace reference.
   */
  private static final String REF = "<osm:namespace>urn:t</osm:namespace>";

  /**
   * The Line spec's property elements and its hierarchy key and parentKey are present but empty.
   */
  private static final String MODEL =
      "<osm:orchestrationModel xmlns:osm='http://xmlns.oracle.com/communications/ordermanagement/model'>"
      + "<osm:name>M</osm:name>" + REF
      + "<osm:fulfillmentMode><osm:name>Deliver</osm:name>" + REF + "</osm:fulfillmentMode>"
      + "<osm:productSpec><osm:name>Broadband</osm:name>" + REF
      + "<osm:orchestrationPlan><osm:fulfillmentMode><osm:name>Deliver</osm:name>" + REF + "</osm:fulfillmentMode>"
      + "<osm:transition><osm:name>T1</osm:name>"
      + "<osm:from><osm:component><osm:name>A</osm:name>" + REF + "</osm:component></osm:from>"
      + "<osm:to><osm:name>B</osm:name>" + REF + "</osm:to></osm:transition>"
      + "</osm:orchestrationPlan></osm:productSpec>"
      + "<osm:orderItemSpec><osm:name>Line</osm:name>" + REF
      + "<osm:itemNameProperty/><osm:itemIdProperty/><osm:itemActionProperty/><osm:itemRecognitionProperty/>"
      + "<osm:productSpecMappingProperty/><osm:requestedDeliveryDateMappingProperty/>"
      + "<osm:hierarchy><osm:name>Default</osm:name><osm:key/><osm:parentKey/></osm:hierarchy></osm:orderItemSpec>"
      + "<osm:orderComponentSpec><osm:name>A</osm:name>" + REF + "</osm:orderComponentSpec>"
      + "<osm:orderComponentSpec><osm:name>B</osm:name>" + REF + "</osm:orderComponentSpec>"
      + "</osm:orchestrationModel>";

  /**
   * Both fields are rebuilt before every test, so no test sees another's changes.
   */
  private OrchestrationModelType modelType;
  private Model model;

  @Before
  public void loadModel() throws Exception {
    // order items take their ids from the solution context's services
    SolutionContext.setSolutionContextServicesProvider(new SolutionContextServicesProviderImpl(null));
    // Model wraps the parsed type, and the tests read the spec and plan straight from modelType.
    modelType = Model.parseOrchestrationModel(new StringReader(MODEL));
    model = new Model(modelType);
  }

  @Test
  public void planTransitionsAreTheTransitionsOfThePlan() {
    // The first product spec's first plan is Broadband's Deliver plan.
    OrchestrationPlanType plan = modelType.getProductSpecArray(0).getOrchestrationPlanArray(0);
    assertEquals(1, model.getOrchestrationPlanTransitions(plan).size());
    assertEquals("T1", model.getOrchestrationPlanTransitions(plan).iterator().next().getName());
  }

  @Test
  public void adaptedChildLinksBackToTheAdaptedParent() {
    OrderItemSpec spec = modelType.getOrderItemSpecArray(0);
    OrderItemHierarchyType hierarchy = spec.getHierarchyArray(0);
    OrderItem parent = new OrderItem(spec, null);
    OrderItem child = new OrderItem(spec, null);
    // Both directions of the link are set here, since addChild and setParent are separate calls.
    parent.addChild(hierarchy, child);
    child.setParent(hierarchy, parent);

    // The parent is wrapped in AdaptedOtmItem and adapted into a copy built against the same
    // model.
    OrderItem copy = OrderItemAdapter.adapt(new AdaptedOtmItem(parent), model);
    assertEquals(1, copy.getChildren(hierarchy).size());
    // assertSame requires the adapted child's parent to be the copy itself, not the original
    // parent.
    assertSame(copy, copy.getChildren(hierarchy).iterator().next().getParent(hierarchy));
  }
}
