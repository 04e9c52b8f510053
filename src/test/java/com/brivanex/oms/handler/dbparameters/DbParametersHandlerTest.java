package com.brivanex.oms.handler.dbparameters;

import static org.junit.Assert.assertNotNull;

import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.request.DbParametersRequest;
import com.brivanex.oms.response.DbParametersResponse;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.security.ControllerLocal;

import org.junit.Test;

/**
 * The database parameters request on the started program: the controller runs its handler, which
 * asks the privileged operations bean, through the bean's older local home, for the connection
 * parameters of the server's order management data source.
 */
public class DbParametersHandlerTest {

  @Test
  public void theRequestAnswersTheDataSourcesConnectionParameters() throws Exception {
    ServerStart.ensureStarted();
    ControllerLocal controller = InitialContext.doLookup(ControllerLocal.PORTABLE_JNDI_NAME);

    // The request names its user itself, so no runAs is needed here.
    DbParametersResponse response = (DbParametersResponse) controller.processRequest(new DbParametersRequest(1, "oms-internal"));

    // Only presence is checked: the values depend on the server's data source configuration.
    assertNotNull(response.getUserId());
    assertNotNull(response.getDatabaseURL());
  }
}
