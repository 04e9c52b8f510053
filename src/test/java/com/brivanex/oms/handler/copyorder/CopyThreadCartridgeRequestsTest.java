/*
 * Each test starts the server and works through the ControllerLocal bean looked up by its portable
 * JNDI name, inside ServerStart.runAs so that the calls run as the named user. Orders come from
 * ExampleOrders.create. The results are checked on the responses, on the order XML, or with SQL
 * run directly against the order and cartridge tables. The cartridge test first resets the default
 * flag in the database, so that the final Y can only come from the request.
 */
package com.brivanex.oms.handler.copyorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.j2ee.example.ExampleCartridge;
import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.AddOrderThreadRequest;
import com.brivanex.oms.request.AddRemarkRequest;
import com.brivanex.oms.request.CopyOrderRequest;
import com.brivanex.oms.request.CreateAmendRequest;
import com.brivanex.oms.request.OrderTypesNSourcesRequest;
import com.brivanex.oms.request.OrderViewTemplateRequest;
import com.brivanex.oms.request.TaskDescriptionRequest;
import com.brivanex.oms.response.CopyOrderResponse;
import com.brivanex.oms.response.CreateAmendOrderResponse;
import com.brivanex.oms.response.OrderTypesNSourcesResponse;
import com.brivanex.oms.response.OrderViewTemplateResponse;
import com.brivanex.oms.response.TaskDescriptionResponse;
import com.brivanex.oms.security.OMSSecurityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.request.ListCartridgesRequest;
import oracle.communications.ordermanagement.request.SetDefaultCartridgeRequest;
import oracle.communications.ordermanagement.response.ListCartridgesResponse;
import oracle.communications.ordermanagement.security.ControllerLocal;

import org.junit.Test;

/**
 * Copying an order, adding a thread to its process and the cartridge requests, through the
 * controller bean: a copy of an order of the example cartridge is a new order at its creation
 * task with the original's data and (when asked) remarks, and an amendment of an order is answered
 * as an amendment, not as a copy; a thread added at the manual task puts
 * the order at a second manual task; the example cartridge is made its namespace's default
 * version, only by a cartridge manager and only when the version is known; the cartridge's order
 * types and sources, task descriptions and creation view are listed, and the cartridge list
 * holds it. An order that is not there is not copied.
 */
public class CopyThreadCartridgeRequestsTest {

  @Test
  public void anOrderIsCopiedWithItsDataAndRemarks() throws Exception {
    final ServerStart server = ServerStart.ensureStarted();
    final long order = ExampleOrders.create("ExampleSource", null, true);
    // runAs takes a lambda that returns a value, so each block ends with return null.
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      AddRemarkRequest remark = new AddRemarkRequest(0, "omsadmin");
      remark.setOrderID(order);
      // The remark is attached at the order's manual task history id.
      remark.setOrderHistID(ExampleOrders.manualTask(order));
      remark.setRemark("Copy me");
      remark.setAttachments(new ArrayList<Attachment>());
      controller.processRequest(remark);

      CopyOrderRequest copy = new CopyOrderRequest(0, "omsadmin");
      copy.setOrderID(order);
      copy.setCartridgeID(ExampleCartridge.ID);
      copy.setOrderType("ExampleOrder");
      copy.setOrderSource("ExampleSource");
      copy.setReference("the copy");
      // Without this the copy would have no remarks and the count of one below would fail.
      copy.setCopyRemarks(true);
      CopyOrderResponse copied = (CopyOrderResponse) controller.processRequest(copy);

      long copyId = copied.getOrderID();
      assertTrue(copyId != order);
      assertEquals("received", copied.getState().getMnemonic());
      // The copy is read at the history id the copy response gives, and its XML must show the
      // creation task, the original's customer and the new reference.
      String xml = controller.getOrderAsXML("omsadmin", copyId, copied.getOrderHistID(), false);
      assertTrue(xml, xml.contains("<Task>ExampleCreationTask</Task>") && xml.contains(">Alice</customer>")
          && xml.contains("<Reference>the copy</Reference>"));
      List<Remark> remarks = new ArrayList<Remark>(controller.getOrderRemarks("omsadmin", copyId));
      assertEquals(1, remarks.size());
      assertEquals("Copy me", remarks.get(0).getText());

      // The same request is reused with an order id that has no order; the controller must refuse
      // it with a ParameterException.
      copy.setOrderID(999999);
      try {
        controller.processRequest(copy);
        fail("an order that is not there was copied");
      } catch (ParameterException expected) {
        // its cartridge is not found
      }
      return null;
    });
    // COUNT comes back as a Long, so it is compared with 1L; a single header row shows that the
    // refused copy added none.
    assertEquals(1L, server.query("SELECT COUNT(*) FROM OM_ORDER_HEADER WHERE REFERENCE_NUMBER = 'the copy'").get(0)[0]);
  }

  @Test
  public void anAmendmentOfAnOrderIsAnsweredAsAnAmendmentNotACopy() throws Exception {
    ServerStart.ensureStarted();
    final long order = ExampleOrders.create("ExampleSource", null, true);
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      CreateAmendRequest amend = new CreateAmendRequest(0, "omsadmin");
      amend.setOrderID(order);
      CreateAmendOrderResponse amendment = (CreateAmendOrderResponse) controller.processRequest(amend);
      assertTrue(amendment.getOrderID() != order);
      // The response name shows that the controller answered with an amendment response and not
      // with a copy response.
      assertEquals("CREATE_AMEND_ORDER_RESPONSE", amendment.getResponseName());
      return null;
    });
  }

  @Test
  public void aThreadAddedAtTheManualTaskPutsTheOrderAtASecondManualTask() throws Exception {
    final ServerStart server = ServerStart.ensureStarted();
    final long order = ExampleOrders.create("ExampleSource", null, true);
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      AddOrderThreadRequest thread = new AddOrderThreadRequest(0, "omsadmin");
      thread.setOrderID(order);
      thread.setProcessMnemonic("ExampleProcess");
      thread.setTaskMnemonic("ExampleManualTask");
      thread.setViewMnemonic("ExampleView");
      // An empty update list, so the thread only adds a task and changes no data.
      thread.setNodeUpdateList(new ArrayList<Object>());
      controller.processRequest(thread);
      return null;
    });
    // Two manual-task flow rows with STATE_ID 1 for the order: the original one and the one the
    // new thread adds.
    assertEquals(2L, ((Number) server.query("SELECT COUNT(*) FROM OM_ORDER_FLOW WHERE TASK_TYPE = 'M' AND STATE_ID = 1"
        + " AND ORDER_SEQ_ID = " + order).get(0)[0]).longValue());
  }

  @Test
  public void theExampleCartridgeIsListedDescribedAndMadeTheDefaultVersionByACartridgeManager() throws Exception {
    final ServerStart server = ServerStart.ensureStarted();
    // Built outside runAs and sent as omsuser, who must get an OMSSecurityException.
    final SetDefaultCartridgeRequest setDefault = new SetDefaultCartridgeRequest(0, "omsuser");
    setDefault.setCartridgeNamespace("ExampleCartridge");
    setDefault.setCartridgeVersion("1.0.0");
    ServerStart.runAs("omsuser", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      try {
        controller.processRequest(setDefault);
        fail("a user who does not manage cartridges set the default cartridge");
      } catch (OMSSecurityException expected) {
        // omsuser is no cartridge manager
      }
      return null;
    });
    // Resets the flag directly in the table, so the Y checked at the end can only come from the
    // omsadmin request below.
    server.update("UPDATE OM_CARTRIDGE SET DEFAULT_VERSION = 'N' WHERE NAMESPACE_MNEMONIC = 'ExampleCartridge'");
    ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      SetDefaultCartridgeRequest request = new SetDefaultCartridgeRequest(0, "omsadmin");
      request.setCartridgeNamespace("ExampleCartridge");
      request.setCartridgeVersion("1.0.0");
      controller.processRequest(request);
      // The same request is reused with a version that does not exist; the message must end with
      // that version and "not found".
      request.setCartridgeVersion("9.9.9");
      try {
        controller.processRequest(request);
        fail("an unknown version was made the default");
      } catch (OMSException expected) {
        assertTrue(expected.getMessage(), expected.getMessage().endsWith("version = 9.9.9 ] not found"));
      }

      List<String> listed = new ArrayList<String>();
      // Each cartridge is listed as its mnemonic and version; the example's 1.0.0 must be among
      // them.
      for (CartridgeDef cartridge : ((ListCartridgesResponse) controller.processRequest(new ListCartridgesRequest(0, "omsadmin")))
          .getCartridges()) {
        listed.add(cartridge.getMnemonic() + " " + cartridge.getVersion());
      }
      assertTrue(listed.toString(), listed.contains("ExampleCartridge 1.0.0"));
      OrderTypesNSourcesRequest types = new OrderTypesNSourcesRequest(0, "omsadmin");
      // Asks about every cartridge the metadata manager holds; only the first order type returned
      // is checked.
      types.setCartridges(new HashSet<>(MetaDataManager.getMetaData().getCartridges()));
      assertEquals("ExampleOrder", ((OrderTypesNSourcesResponse) controller.processRequest(types)).getOrderTypeNSources()
          .iterator().next().getOrderType().getMnemonic());
      TaskDescriptionRequest tasks = new TaskDescriptionRequest(0, "omsadmin");
      tasks.setCartridges(new HashSet<>(MetaDataManager.getMetaData().getCartridges()));
      List<String> described = new ArrayList<String>();
      for (Task task : ((TaskDescriptionResponse) controller.processRequest(tasks)).getTasksList()) {
        described.add(task.getMnemonic());
      }
      // All three of the cartridge's task mnemonics must be described; other tasks may be listed
      // too.
      assertTrue(described.toString(), described.containsAll(Arrays.asList("ExampleCreationTask", "ExampleManualTask",
          "ExampleAutomatedTask")));
      OrderViewTemplateRequest view = new OrderViewTemplateRequest(0, "omsadmin");
      view.setRequestType(2L);
      view.setOrderType("ExampleOrder");
      view.setOrderSource("ExampleSource");
      view.setCartridgeID(ExampleCartridge.ID);
      // The view template for ExampleOrder from ExampleSource in the example cartridge must have
      // three children at its root.
      assertEquals(3, ((OrderViewTemplateResponse) controller.processRequest(view)).getOrderViewTemplateRoot().getChildren().size());
      return null;
    });
    // Checked after both runAs blocks, against the table row for version 1.0.0.
    assertEquals("Y", server.query("SELECT DEFAULT_VERSION FROM OM_CARTRIDGE WHERE NAMESPACE_MNEMONIC = 'ExampleCartridge'"
        + " AND VERSION = '1.0.0'").get(0)[0]);
  }
}
