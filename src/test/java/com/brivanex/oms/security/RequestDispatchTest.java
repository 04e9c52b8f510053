/*
 * Registers the HandlerFactory class unless a factory is already registered. The test then lets
 * the clerk send a ping, and checks that the factory proxy resolves a PingRequest to a
 * PingHandlerEJB and an unknown request name to null. A query request from the same user, who
 * belongs to no workgroup, must be refused with an OMSSecurityException.
 */
package com.brivanex.oms.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.oms.handler.ping.PingHandlerEJB;
import com.brivanex.oms.model.userinfo.UserInfoImpl;
import com.brivanex.oms.request.BaseRequest;
import com.brivanex.oms.request.PingRequest;
import com.brivanex.oms.request.RequestNameKeys;

import java.util.Collections;

import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The front of the internal request dispatch: the permission check by request name, then the
 * handler factory the start registers, which loads the handler the request names.
 */
public class RequestDispatchTest {

  /**
   * The clerk has an empty set of workgroups, so no workgroup can grant it any function.
   */
  private static final UserInfo CLERK = new UserInfoImpl("clerk", Collections.<Workgroup>emptySet(), null);

  @BeforeClass
  public static void registerTheFactoryAsTheStartDoes() {
    // The registry is static and may already hold a factory from an earlier test in the same JVM;
    // registering only when it is empty keeps that factory.
    if (HandlerFactoryRegistry.getHandlerFactory() == null) {
      HandlerFactoryRegistry.registerHandlerFactory(HandlerFactory.class);
    }
  }

  @Test
  public void theRequestNameSelectsItsHandlerAndAnUnknownNameNone() throws Exception {
    PingRequest ping = new PingRequest("clerk", 1);
    // checkAccess refuses by throwing, as the second test shows, so reaching the next line means
    // the ping passed.
    AccessController.checkAccess(ping, CLERK);
    assertTrue(HandlerFactoryProxy.getHandlerFactory().getHandler(ping) instanceof PingHandlerEJB);
    // BaseRequest's first argument is the request name; this one names no handler, and the factory
    // answers null rather than throwing.
    assertNull(HandlerFactoryProxy.getHandlerFactory().getHandler(new BaseRequest("com.example.NoSuchHandler", "clerk", 1)));
  }

  @Test
  public void aUserOfNoWorkgroupIsRefusedAQuery() throws Exception {
    try {
      AccessController.checkAccess(new BaseRequest(RequestNameKeys.QUERY_REQUEST, "clerk", 1), CLERK);
      fail("a query needs the query function");
    } catch (OMSSecurityException x) {
      assertEquals(413, x.getErrorCode());
    }
  }
}
