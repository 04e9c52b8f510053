/*
 * Sends remark and attachment requests for an example order through the controller bean and reads
 * the results back through the controller and the attachment file service. Every remark request is
 * addressed by order id plus the history id of the order's manual task, as
 * ExampleOrders.manualTask returns it. The first test chains one remark's add, change, attach and
 * delete and then checks the stored remark. The second adds a remark as omsadmin, hands its ids
 * out of runAs, and then tries three changes as omsuser that must each be refused. Afterwards it
 * reads the remark text straight from the database.
 */
package com.brivanex.oms.handler.remark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.RemarkNotFoundException;
import com.brivanex.oms.j2ee.AttachmentFileService;
import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.request.AddAttachmentRequest;
import com.brivanex.oms.request.AddRemarkRequest;
import com.brivanex.oms.request.DeleteAttachmentRequest;
import com.brivanex.oms.request.ModifyRemarkRequest;
import com.brivanex.oms.response.AddAttachmentResponse;
import com.brivanex.oms.response.AddRemarkResponse;
import com.brivanex.oms.security.OMSSecurityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.security.ControllerLocal;

import org.junit.Test;

/**
 * The remark requests on an order of the example cartridge, at its manual task, through the
 * controller bean as the automation's order context sends them (AddRemark, ModifyRemark,
 * AddAttachment, DeleteAttachment) and reads them (Controller.getOrderRemarks, a Remark request);
 * an attachment's file is read back as the attachment file service reads it. A remark is changed
 * only by its author, and only one that a known order has.
 */
public class RemarkRequestsTest {

  @Test
  public void aRemarkAndItsAttachmentsAreAddedReadChangedAndDeleted() throws Exception {
    ServerStart.ensureStarted();
    ServerStart.runAs("omsadmin", () -> {
      // The controller is looked up inside runAs, so its requests are made as omsadmin.
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      long order = ExampleOrders.create("ExampleSource", null, true);
      // The remark is added at this history id, which is why it reports the state received and the
      // task ExampleManualTask below.
      long hist = ExampleOrders.manualTask(order);

      AddRemarkRequest add = new AddRemarkRequest(0, "omsadmin");
      add.setOrderID(order);
      add.setOrderHistID(hist);
      add.setRemark("Call the customer");
      // The singleton is copied into an ArrayList, so the request holds a list that can be
      // changed.
      add.setAttachments(new ArrayList<Attachment>(Collections.singletonList(attachment("note.txt", "first note"))));
      // This remark id addresses the later modify, add-attachment and delete-attachment requests.
      long remark = ((AddRemarkResponse) controller.processRequest(add)).getNewRemarkID();
      List<Remark> remarks = new ArrayList<Remark>(controller.getOrderRemarks("omsadmin", order));
      assertEquals(1, remarks.size());
      assertEquals("Call the customer", remarks.get(0).getText());
      assertEquals("omsadmin", remarks.get(0).getAuthor());
      assertEquals("received", remarks.get(0).getState().getMnemonic());
      assertEquals("ExampleManualTask", remarks.get(0).getTask().getMnemonic());
      // The remark is read back by its own author, so it is not read-only.
      assertFalse("the author may still change it", remarks.get(0).getReadOnly());
      Attachment first = remarks.get(0).getAttachments().iterator().next();
      assertEquals("note.txt", first.getFilename());
      assertEquals("first note", text(first));

      // The constructor takes the client, user, order, history id, remark id and new text, in that
      // order.
      controller.processRequest(new ModifyRemarkRequest(0, "omsadmin", order, hist, remark, "Customer called"));
      AddAttachmentRequest attach = new AddAttachmentRequest(0, "omsadmin");
      attach.setOrderID(order);
      attach.setOrderHistID(hist);
      attach.setRemarkID(remark);
      attach.setAttachment(attachment("reply.txt", "the reply"));
      // The new attachment's id is the key the file service reads the file by, passed as a string.
      long second = ((AddAttachmentResponse) controller.processRequest(attach)).getAttachment().getAttachmentID();
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      new AttachmentFileService().readFile(String.valueOf(second), file);
      assertEquals("the reply", file.toString(StandardCharsets.UTF_8.name()));
      DeleteAttachmentRequest delete = new DeleteAttachmentRequest(0, "omsadmin");
      delete.setUser("omsadmin");
      delete.setOrderID(order);
      delete.setOrderHistID(hist);
      delete.setRemarkID(remark);
      // The attachment read back at the start is deleted, so the request carries the id the server
      // gave it.
      delete.setAttachment(first);
      controller.processRequest(delete);

      // A fresh read shows the changed text and that only reply.txt is left.
      Remark changed = controller.getOrderRemarks("omsadmin", order).iterator().next();
      assertEquals("Customer called", changed.getText());
      assertEquals(1, changed.getAttachments().size());
      assertEquals("reply.txt", changed.getAttachments().iterator().next().getFilename());
      return null;
    });
  }

  @Test
  public void onlyItsAuthorChangesARemarkOfAKnownOrder() throws Exception {
    final ServerStart server = ServerStart.ensureStarted();
    // runAs hands the order, history and remark ids out, so omsuser can address the same remark as
    // remark[0], remark[1] and remark[2].
    long[] remark = ServerStart.runAs("omsadmin", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      long order = ExampleOrders.create("ExampleSource", null, true);
      long hist = ExampleOrders.manualTask(order);
      AddRemarkRequest add = new AddRemarkRequest(0, "omsadmin");
      add.setOrderID(order);
      add.setOrderHistID(hist);
      add.setRemark("Mine");
      add.setAttachments(new ArrayList<Attachment>());
      return new long[] {order, hist, ((AddRemarkResponse) controller.processRequest(add)).getNewRemarkID()};
    });
    ServerStart.runAs("omsuser", () -> {
      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      try {
        // The remark exists but its author is omsadmin, so omsuser is refused with
        // OMSSecurityException.
        controller.processRequest(new ModifyRemarkRequest(0, "omsuser", remark[0], remark[1], remark[2], "Not mine"));
        fail("another user changed the remark");
      } catch (OMSSecurityException expected) {
        // the remark is omsadmin's
      }
      try {
        // An id 1000 past the real remark is not on this order, so RemarkNotFoundException is
        // expected.
        controller.processRequest(new ModifyRemarkRequest(0, "omsuser", remark[0], remark[1], remark[2] + 1000, "None"));
        fail("a remark the order does not have was changed");
      } catch (RemarkNotFoundException expected) {
        // no such remark
      }
      try {
        // The remark id is real, yet the unknown order is reported rather than the author check,
        // so the order is checked first.
        controller.processRequest(new ModifyRemarkRequest(0, "omsuser", 999999, 1, remark[2], "None"));
        fail("a remark of an unknown order was changed");
      } catch (OrderNotFoundException expected) {
        // no such order
      }
      return null;
    });
    // Read from the database directly, the text is still "Mine" after all three refused changes.
    assertEquals("Mine", server.query("SELECT REMARK FROM OM_REM_ATTACH_PKG.REMARK WHERE REMARK_ID = ?", remark[2]).get(0)[0]);
  }

  /**
   * Builds an unsaved attachment whose data source streams the text's UTF-8 bytes.
   */
  private static Attachment attachment(String name, String text) throws Exception {
    Attachment attachment = new Attachment();
    attachment.setFilename(name);
    attachment.setDataSource(AttachmentFileService.getDataSourceFromInputStream(
        new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    return attachment;
  }

  /**
   * Decodes the whole data source as UTF-8, the same encoding attachment uses to write it.
   */
  private static String text(Attachment attachment) throws Exception {
    return new String(attachment.getDataSource().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }
}
