package oracle.communications.ordermanagement.security;

import static org.junit.Assert.assertEquals;

import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.j2ee.InMemoryNaming;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.MetaDataManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.List;
import java.util.TimeZone;

import javax.ejb.SessionContext;

import org.junit.Test;

/**
 * The user session job: the session bean, looked up under its portable name as the program looks it up
 * (BehaviorUtils.getOMSSession), stores the calling user's time zone in the user attributes and
 * reads it back with the user's preferences, also once the user is loaded again from the tables.
 */
public class UserSessionBeanTest {

  @Test
  public void storesAndReadsBackTheUsersTimeZone() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    deployForCaller("sessionuser");
    UserSessionLocal session = BehaviorUtils.getOMSSession();

    session.updateUserTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

    assertEquals("Asia/Tokyo", session.getPreferences().getTimeZone().getID());
    // a newly loaded model loads the user again, from the user preference tables
    MetaDataManager.refresh();
    assertEquals("Asia/Tokyo", session.getPreferences().getTimeZone().getID());
    List<Object[]> rows = server.query("SELECT VALUE FROM OM_USER_ATTRIBUTES WHERE USERNAME = 'sessionuser'"
        + " AND ATTR_MNEMONIC_CLASS = 'user_attr' AND ATTR_MNEMONIC_ID = 2");
    assertEquals(1, rows.size());
    assertEquals("Asia/Tokyo", rows.get(0)[0]);
    BehaviorUtils.disconnectOMS(session);
  }

  /** Deploys the stateful bean as the EJB container does, with a session context of the caller. */
  private static void deployForCaller(final String user) throws Exception {
    UserSessionBean bean = new UserSessionBean();
    final Principal caller = () -> user;
    Field context = UserSessionBean.class.getDeclaredField("ejbContext");
    context.setAccessible(true);
    context.set(bean, Proxy.newProxyInstance(UserSessionBeanTest.class.getClassLoader(), new Class<?>[] {SessionContext.class},
        (proxy, method, args) -> {
          if (method.getName().equals("getCallerPrincipal")) {
            return caller;
          }
          throw new UnsupportedOperationException(method.getName());
        }));
    InMemoryNaming.bind(UserSessionLocal.PORTABLE_JNDI_NAME, bean);
  }
}
