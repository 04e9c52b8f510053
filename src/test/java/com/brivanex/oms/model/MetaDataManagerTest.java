/*
 * Checks the metadata model that the started example server loaded and how it is refreshed.
 * Lookups go through MetaDataManager.getMetaData. They start from the example cartridge's
 * namespace and version, then go to order type, source, their pair, tasks and views. Tests that
 * change the database write rows through ServerStart.update; the selector and state-policy tests
 * remove theirs in a finally block, and the selector test refreshes the model again. The
 * complex-type test needs no server and builds its types with the complexType helper.
 */
package com.brivanex.oms.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ExampleCartridge;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.model.datadictionary.DataDictionary;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.base.AbstractViewNode;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicyMgr;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.CreationTask;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.UserName;
import com.brivanex.oms.request.UpdateCacheRequest;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;

import java.math.BigInteger;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.base.ModelResourceEntityProvider;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.AbstractBaseOrderTemplateNode;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperationsLocal;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.junit.Test;

/**
 * The started example's model holds the example cartridge as
 * the start read it from the database (a view node with no selectors of its own answers its
 * template node's on every call, and one with selectors of its own reads them), and a refresh
 * through the privileged operations bean and through the RefreshServer request picks up a
 * change made in the database, and a state policy
 * row of no loaded policy fails the policies' load rather than leaving it partial. A complex type's
 * override of an element that its parent type also overrides leaves the parent's and the other
 * child types' override as they are.
 */
public class MetaDataManagerTest {

  @Test
  public void theModelHoldsTheExampleCartridge() throws Exception {
    ServerStart.ensureStarted();
    MetaData metaData = MetaDataManager.getMetaData();
    // The cartridge's ID keys each later lookup of type, source, task and status.
    long cartridge = metaData.getCartridge(ExampleCartridge.NAMESPACE, ExampleCartridge.VERSION).getID();
    OrderType type = metaData.getOrderType("ExampleOrder", cartridge);
    OrderSource source = metaData.getOrderSource("ExampleSource", cartridge);
    OrderTypeNSource order = metaData.getOrderTypeNSource(type, source);

    // The creation task's first view and the manual task's view are both expected to be
    // ExampleView for this type and source pair.
    CreationTask creation = (CreationTask) order.getCreationTask();
    assertEquals("ExampleCreationTask", creation.getMnemonic());
    assertEquals("ExampleView", creation.getViews(order).get(0).getMnemonic());
    com.brivanex.oms.model.order.Process process = order.getDefaultProcess();
    // The default process's start position holds the manual task.
    Task manual = process.getPosition(process.getStartPosition()).getTask();
    assertEquals("ExampleManualTask", manual.getMnemonic());
    assertEquals("ExampleView", manual.getView(order).getMnemonic());
    assertNotNull(manual.getState("accepted"));
    Task automated = metaData.getTask("ExampleAutomatedTask", cartridge);
    assertEquals(Task.AUTOMATED_TYPE, automated.getType());
    // success is looked up as a status of the cartridge and must be declared by the automated
    // task.
    assertTrue(automated.declaresStatus(metaData.getStatus("success", cartridge)));
    assertEquals("quantity", DataDictionary.findDataTypeByID(3).getMnemonic());

    Workgroup workgroup = metaData.getWorkgroupManager().getWorkgroup("ExampleWorkgroup");
    assertTrue(workgroup.getOMSFunctions().containsKey("worklist_viewer"));
    assertTrue(metaData.getWorkgroupManager().getUsernames().contains(new UserName("omsadmin")));

    // the automator of the automation map in the cartridge's resource archive, registered by the start
    String automationMap = "osmmodel:///ExampleCartridge/1.0.0/resources/automationMap.xml";
    // The automation map's URI must be registered, and the automator notification for the task's
    // do mode names a path built from cartridge, version and task.
    assertTrue(ModelResourceEntityProvider.getAllAutomationMapUris().contains(automationMap));
    assertEquals("/automation/plugin/internal/task/ExampleCartridge/1.0.0/ExampleAutomatedTask/do",
        metaData.getAutomatorNotificationForTask(automated.getID(), "A", TaskExecutionMode.Type.DO).getMnemonic());
  }

  @Test
  public void aViewNodeWithoutItsOwnSelectorsKeepsItsTemplateNodesOnEveryCall() throws Exception {
    ViewNode root = exampleViewRoot();
    ((AbstractBaseOrderTemplateNode) root.getOrderTemplateNode()).addInsignificantSelector("customer");

    // The same call twice must give the same count, so reading the template's selectors neither
    // adds to nor drops them.
    assertEquals(1, root.getInsignificantSelectors().size());
    assertEquals(1, root.getInsignificantSelectors().size());
  }

  @Test
  public void aViewNodesOwnSelectorsAreReadFromTheDatabase() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    AbstractViewNode root = (AbstractViewNode) exampleViewRoot();
    PrivilegedOperationsLocal operations = InitialContext.doLookup(PrivilegedOperationsLocal.PORTABLE_JNDI_NAME);
    // Selector 901 and a link row tying it to this root's node ID, node type code and view
    // template ID are written straight to the database.
    server.update("INSERT INTO OM_INSIGNIFICANT_SELECTOR (ID, SOURCE) VALUES (901, 'service')");
    server.update("INSERT INTO OM_VIEW_INSIGNIFICANT_SEL (SELECTOR_ID, ORDER_NODE_ID, ORDER_NODE_TYPE, ORDER_VIEW_SEQ_ID) VALUES (901, ?, ?, ?)",
        root.getNodeID(), root.getNodeTypeCode(), root.getViewTemplate().getID());
    try {
      // The refresh brings the new rows into the model; the finally block deletes the link row,
      // then the selector, and refreshes again so later tests see the model without them.
      operations.refreshMetaData();
      // The root is fetched again after the refresh rather than reusing the root read before it.
      assertEquals(1, exampleViewRoot().getInsignificantSelectors().size());
    } finally {
      server.update("DELETE FROM OM_VIEW_INSIGNIFICANT_SEL WHERE SELECTOR_ID = 901");
      server.update("DELETE FROM OM_INSIGNIFICANT_SELECTOR WHERE ID = 901");
      operations.refreshMetaData();
    }
  }

  @Test
  public void aRefreshPicksUpAChangeInTheDatabase() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    // Two description changes check the two refresh paths in turn: first the privileged operations
    // bean, then an UpdateCacheRequest through RequestProcessorSupport.
    server.update("UPDATE OM_ORDER_TYPE SET ORDER_TYPE_DESCRIPTION = ? WHERE ORDER_TYPE_MNEMONIC = ?", "Changed once", "ExampleOrder");
    PrivilegedOperationsLocal operations = InitialContext.doLookup(PrivilegedOperationsLocal.PORTABLE_JNDI_NAME);

    operations.refreshMetaData();

    // exampleOrder looks the order type up again on each call, so it reads whatever model the last
    // refresh left.
    assertEquals("Changed once", exampleOrder().getDescription());

    server.update("UPDATE OM_ORDER_TYPE SET ORDER_TYPE_DESCRIPTION = ? WHERE ORDER_TYPE_MNEMONIC = ?", "Changed twice", "ExampleOrder");

    RequestProcessorSupport.processRequest(new UpdateCacheRequest(1, "omsadmin", null));

    assertEquals("Changed twice", exampleOrder().getDescription());
  }

  @Test
  public void aStatePolicyRowOfNoLoadedPolicyFailsTheLoadOfThePolicies() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    // a permission of policy 2, which is not there
    server.update("INSERT INTO OM_OSPOLICY_PERMISSION (STATE_POLICY_ID, STATE_ID, TXN_ID, WORKGROUP_SET_ID, PRIVILEGE_RULE_ID)"
        + " VALUES (2, 1, 0, 1, 1)");
    try {
      // The policy manager is built directly on the current model, and building it must throw
      // rather than load the policies without the stray row.
      assertThrows(IllegalStateException.class, () -> new OrderStatePolicyMgr(MetaDataManager.getMetaData()));
    } finally {
      // The stray row is deleted even when the assertion fails, so later loads of the policies do
      // not meet it.
      server.update("DELETE FROM OM_OSPOLICY_PERMISSION WHERE STATE_POLICY_ID = 2");
    }
  }

  @Test
  public void aChildTypesOverrideLeavesThoseOfItsParentAndSiblingAsTheyAre() {
    // Parent overrides a as not editable, Child overrides it as editable and Sibling has no
    // override of its own, so Child must read true while Parent and Sibling read false.
    ComplexTypeManager types = new ComplexTypeManager(new ComplexType[] { complexType(1, "Parent", null, false),
        complexType(2, "Child", "Parent", true), complexType(3, "Sibling", "Parent", null) });
    assertTrue(types.getComplexTypeAttributes("Child", "ns").get("a").isEditable());
    assertFalse(types.getComplexTypeAttributes("Parent", "ns").get("a").isEditable());
    assertFalse(types.getComplexTypeAttributes("Sibling", "ns").get("a").isEditable());
  }

  /** A complex type of the namespace ns that overrides whether its element a is editable, unless editable is null. */
  private static ComplexType complexType(long id, String name, String parent, Boolean editable) {
    // The XMLBeans factory gives an empty instance, which is filled in field by field.
    ComplexType type = ComplexType.Factory.newInstance();
    type.setId(BigInteger.valueOf(id));
    type.setName(name);
    type.setNamespace("ns");
    if (parent != null) {
      // The parent is named in the same namespace ns that getComplexTypeAttributes is later given.
      type.addNewExtends().setName(parent);
      type.getExtends().setNamespace("ns");
    }
    if (editable != null) {
      ComplexType.Overrides override = type.addNewOverrides();
      override.setElementPath("a");
      override.setEditable(editable);
    }
    return type;
  }

  /** The root node of ExampleView for ExampleOrder from ExampleSource on the started example. */
  public static ViewNode exampleViewRoot() throws Exception {
    ServerStart.ensureStarted();
    MetaData metaData = MetaDataManager.getMetaData();
    long cartridge = metaData.getCartridge(ExampleCartridge.NAMESPACE, ExampleCartridge.VERSION).getID();
    OrderType type = metaData.getOrderType("ExampleOrder", cartridge);
    OrderSource source = metaData.getOrderSource("ExampleSource", cartridge);
    Task manual = metaData.getTask("ExampleManualTask", cartridge);
    // The manual task's view for the type and source pair selects the view template, and that
    // template's root view node is returned.
    return metaData.getOrderViewTemplate(manual.getView(metaData.getOrderTypeNSource(type, source)), type, source).getRootViewNode();
  }

  private static OrderType exampleOrder() {
    MetaData metaData = MetaDataManager.getMetaData();
    CartridgeDef cartridge = metaData.getCartridge(ExampleCartridge.NAMESPACE, ExampleCartridge.VERSION);
    return metaData.getOrderType("ExampleOrder", cartridge.getID());
  }
}
