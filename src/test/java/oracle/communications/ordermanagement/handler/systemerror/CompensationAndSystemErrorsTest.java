/*
 * Drives three scenarios against a started server, each inside a runAs block for omsadmin that
 * opens a session through BehaviorUtils, sends requests with processRequest and disconnects at its
 * end. Orders come from ExampleOrders. The fallout's history id is read from OM_ORDER_FLOW or
 * taken from the manual task, and the system error's sequence id is read from OM_SYSTEM_EVENT. The
 * two static helpers build the fallout request and look a rule system error up by sequence id, so
 * each test body holds only its requests and checks.
 */
package oracle.communications.ordermanagement.handler.systemerror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.handler.InvalidFalloutMnemonicException;
import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.request.FalloutOrderRequest;
import com.brivanex.oms.request.OrderProcessCompensationHistoryRequest;
import com.brivanex.oms.response.FalloutOrderResponse;
import com.brivanex.oms.response.OrderProcessCompensationHistoryResponse;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.model.systemerror.SystemError;
import oracle.communications.ordermanagement.request.ClearSystemErrorsRequest;
import oracle.communications.ordermanagement.request.GetSystemErrorsRequest;
import oracle.communications.ordermanagement.request.Request;
import oracle.communications.ordermanagement.response.GetSystemErrorsResponse;
import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.security.UserSessionLocal;

import org.junit.Test;

/**
 * The fallout, compensation and system error requests of the web client, through the user session
 * bean as the signed-in omsadmin, on orders of the example cartridge: a fallout the order's task
 * does not define, one it defines raised where there is nothing to compensate (the order fails,
 * with no compensation), and the system error of a rule that cannot be evaluated, listed and
 * cleared.
 */
public class CompensationAndSystemErrorsTest {

  @Test
  public void aFalloutThatTheTaskDoesNotDefineIsRefused() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    final long order = ExampleOrders.create("ExampleSource", "1", false);
    // Index 1 picks HIST_SEQ_ID, the second column of the SELECT, from the first row; going
    // through Number accepts whatever numeric type the driver returns for it.
    final long hist = ((Number) ExampleOrders.rows(server, "SELECT ORDER_SEQ_ID, HIST_SEQ_ID FROM OM_ORDER_FLOW", order)
        .get(0)[1]).longValue();
    ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      try {
        // Any exception other than InvalidFalloutMnemonicException leaves the lambda and fails the
        // test, and a normal return reaches fail(), so only that exception passes.
        session.processRequest(fallout(order, hist, "NoSuchFallout"));
        fail("the example's tasks define no fallout");
      } catch (InvalidFalloutMnemonicException expected) {
        // the handler's check
      }
      BehaviorUtils.disconnectOMS(session);
      return null;
    });
  }

  @Test
  public void aFalloutAtTheFirstTaskOfTheProcessLeavesTheOrderWaitingForRevision() throws Exception {
    ServerStart.ensureStarted();
    final long order = ExampleOrders.create("ExampleSource", "1", true);
    // The fallout is raised at the manual task's history id, so it applies to the order while it
    // stands at that task.
    final long hist = ExampleOrders.manualTask(order);
    ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      FalloutOrderResponse response = (FalloutOrderResponse) session.processRequest(fallout(order, hist, "ExampleFallout"));
      // ORDER_FAILED is expected because no earlier task exists to go back to; the checks below
      // confirm the order's state and that no compensation was recorded.
      assertEquals("no task before the manual task to redo", FalloutOrderResponse.ORDER_FAILED, response.getFalloutStatus());

      ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
      // The pattern allows any namespace prefix on OrderState and captures the text up to the next
      // tag: for <a:OrderState>abc</a:OrderState>, group 1 is abc.
      Matcher state = Pattern.compile("<(?:\\w+:)?OrderState>([^<]*)<").matcher(controller.getOrderAsXML("omsadmin", order, hist, false));
      // find() has to succeed before group(1) is read, since Matcher.group throws
      // IllegalStateException when there is no match.
      assertTrue(state.find());
      assertEquals(OrderState.XML_WAITING_FOR_REVISION, state.group(1));
      OrderProcessCompensationHistoryRequest compensations = new OrderProcessCompensationHistoryRequest(Request.WEB_CLIENT, "omsadmin");
      compensations.setOrderID(order);
      // An empty compensation array shows the failure left no compensation record for the order.
      assertEquals(0, ((OrderProcessCompensationHistoryResponse) session.processRequest(compensations)).getCompensationArray().length);
      BehaviorUtils.disconnectOMS(session);
      return null;
    });
  }

  @Test
  public void aRuleThatCannotBeEvaluatedIsASystemErrorUntilCleared() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    long order = ExampleOrders.create("ExampleRuleSource", null, true);
    // The 30000 ms limit given to await lets the event row appear some time after the order is
    // created rather than at once.
    List<Object[]> events = ExampleOrders.await(server, "SELECT ID1, EVENT_SEQ_ID FROM OM_SYSTEM_EVENT", order, 30000);
    // Exactly one row is required, since a second event for the order would make the sequence id
    // taken below ambiguous.
    assertEquals("the rule task's data node has no value", 1, events.size());
    final long sequenceId = ((Number) events.get(0)[1]).longValue();
    ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      // Looking among the uncleared errors first shows the error is listed before it is cleared.
      SystemError error = systemError(session, false, sequenceId);
      assertEquals(SystemError.Type.RULE, error.getEventType());
      // Boxing the order makes both sides Long, so assertEquals(Object, Object) compares them with
      // equals.
      assertEquals(Long.valueOf(order), error.getSourceId());
      assertEquals("ExampleRuleTask", error.getText1());

      // This constructor takes the user before the client, the opposite order of the fallout and
      // compensation requests' constructors.
      ClearSystemErrorsRequest clear = new ClearSystemErrorsRequest("omsadmin", Request.WEB_CLIENT);
      clear.setSequenceId(sequenceId);
      session.processRequest(clear);

      // After clearing, the error is absent from the uncleared list yet present in the cleared
      // list with its flag set, so clearing marks it instead of deleting it.
      assertNull(systemError(session, false, sequenceId));
      assertTrue(systemError(session, true, sequenceId).isCleared());
      BehaviorUtils.disconnectOMS(session);
      return null;
    });
  }

  /** The fallout of the mnemonic, raised on the order at the history id as omsadmin. */
  public static FalloutOrderRequest fallout(long order, long hist, String mnemonic) {
    // The mnemonic is not checked here; an unknown one is refused only when the session processes
    // the request, as the first test shows.
    FalloutOrderRequest fallout = new FalloutOrderRequest(Request.WEB_CLIENT, "omsadmin");
    fallout.setOrderID(order);
    fallout.setOrderHistID(hist);
    fallout.setFalloutMnemonic(mnemonic);
    return fallout;
  }

  /** The rule system error of the sequence id among those cleared or not, null when it is not among them. */
  private static SystemError systemError(UserSessionLocal session, boolean cleared, long sequenceId) throws Exception {
    GetSystemErrorsRequest request = new GetSystemErrorsRequest("omsadmin", Request.WEB_CLIENT);
    // The server filters by RULE and by the cleared flag, so the loop below searches only that
    // subset, returning the first error with the sequence id, or null after the last one.
    request.setType(SystemError.Type.RULE);
    request.setCleared(cleared);
    for (SystemError error : ((GetSystemErrorsResponse) session.processRequest(request)).getSystemErrors()) {
      if (error.getSequenceId() == sequenceId) {
        return error;
      }
    }
    return null;
  }
}
