package oracle.communications.ordermanagement.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.MetaDataManager;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The user session bean, looked up under its portable name as the program looks it up
 * (BehaviorUtils.getOMSSession) by a signed-in user, stores that user's time zone in the user
 * attributes and reads it back with the user's preferences, also once the user is loaded again
 * from the tables; preferences that cannot be read fail the call instead.
 */
public class UserSessionBeanTest {

  @Test
  public void storesAndReadsBackTheUsersTimeZone() throws Exception {
    final ServerStart server = ServerStart.ensureStarted();
    ServerStart.runAs("omsuser", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();

      session.updateUserTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

      assertEquals("Asia/Tokyo", session.getPreferences().getTimeZone().getID());
      // a newly loaded model loads the user again, from the user preference tables
      MetaDataManager.refresh();
      assertEquals("Asia/Tokyo", session.getPreferences().getTimeZone().getID());
      List<Object[]> rows = server.query("SELECT VALUE FROM OM_USER_ATTRIBUTES WHERE USERNAME = 'omsuser'"
          + " AND ATTR_MNEMONIC_CLASS = 'user_attr' AND ATTR_MNEMONIC_ID = 2");
      assertEquals(1, rows.size());
      assertEquals("Asia/Tokyo", rows.get(0)[0]);
      BehaviorUtils.disconnectOMS(session);
      return null;
    });
  }

  @Test
  public void preferencesThatCannotBeReadAreNotAnsweredAsRead() throws Exception {
    final ServerStart server = ServerStart.ensureStarted();
    // a worklist colour (accepted, background) of an id that no colour has
    server.update("INSERT INTO OM_USER_PREF_ATTRIBUTE (USERNAME, PREFERENCE_CLASS, PREFERENCE_ID, PREFERENCE_USAGE,"
        + " ATTR_MNEMONIC_CLASS, ATTR_MNEMONIC_ID, USAGE) VALUES ('oms-automation', 'worklist_filter', 1, 'style', 'color', 99, 'background')");
    try {
      ServerStart.runAs("oms-automation", () -> {
        UserSessionLocal session = BehaviorUtils.getOMSSession();
        assertThrows(IllegalStateException.class, session::getPreferences);
        BehaviorUtils.disconnectOMS(session);
        return null;
      });
    } finally {
      server.update("DELETE FROM OM_USER_PREF_ATTRIBUTE WHERE USERNAME = 'oms-automation'");
    }
  }
}
