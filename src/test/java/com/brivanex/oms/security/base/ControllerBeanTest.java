package com.brivanex.oms.security.base;

import static org.junit.Assert.assertEquals;

import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.request.ListUsersRequest;
import com.brivanex.oms.response.ListUsersResponse;
import com.brivanex.oms.response.User;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import oracle.communications.ordermanagement.security.ControllerLocal;

import org.junit.Test;

/**
 * The controller bean, looked up under its portable name as the program looks it up, processes a
 * request through the request processing of the program (here the list of users, which the
 * server's security realm gives), in the caller's transaction or, on the work manager, in a
 * transaction of its own, also when the caller's transaction can only roll back.
 */
public class ControllerBeanTest {

  /**
   * These are the users of the server's security realm. Both tests expect the full set, whichever
   * user the request names.
   */
  private static final Set<String> USERS = new HashSet<String>(Arrays.asList("omsadmin", "omsuser", "oms-automation", "oms-internal"));

  @Test
  public void aRequestIsProcessedForTheUserItNames() throws Exception {
    ServerStart.ensureStarted();
    ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);

    assertEquals(USERS, users(controller.processRequest(new ListUsersRequest(0, "omsuser"))));
  }

  @Test
  public void anAutonomousRequestRunsOnTheWorkManagerInATransactionOfItsOwn() throws Exception {
    ServerStart.ensureStarted();
    ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);
    UserTransaction transaction = InitialContext.doLookup("java:comp/UserTransaction");
    transaction.begin();
    try {
      // The caller's transaction is marked rollback-only before the call, so the request can
      // succeed only in a transaction of its own.
      transaction.setRollbackOnly();

      assertEquals(USERS, users(controller.processRequestInAutonomousTransaction(new ListUsersRequest(0, "omsadmin"), "omsadmin")));
    } finally {
      // Rolling back in finally ends the caller's transaction even when the assertion fails, so no
      // transaction is left on the thread.
      transaction.rollback();
    }
  }

  private static Set<String> users(Object response) throws Exception {
    Set<String> names = new HashSet<String>();
    for (Object user : ((ListUsersResponse) response).getUsersList()) {
      names.add(((User) user).getUserName());
    }
    return names;
  }
}
