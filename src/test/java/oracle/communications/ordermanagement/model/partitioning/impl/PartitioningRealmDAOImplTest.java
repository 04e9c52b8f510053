/*
 * Starts the server, looks up the DAO, and checks the default order realm it returns before saving
 * a realm built through the metadata singleton's createRealm. The map returned by persistRealms is
 * keyed by upper-cased mnemonic and holds DEFAULT_ORDER beside the new realm, and the new realm's
 * id is used to read it back. A second set with the same mnemonic and only the enabled flag
 * changed must come back under the same id.
 */
package oracle.communications.ordermanagement.model.partitioning.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ServerStart;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PurgeStrategyType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.RealmType;

import java.util.Map;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.model.partitioning.DefaultPartitioningRealm;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealm;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmDAOLocal;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmMetaData;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealmSet;

import org.junit.Test;

/**
 * The partitioning realm DAO bean, looked up under its portable name as the realm meta data looks
 * it up, loads the default order realm, saves a new realm through
 * om_order_id_pkg.add_partitioning_realm and updates it when it is saved again changed.
 */
public class PartitioningRealmDAOImplTest {

  @Test
  public void loadsTheDefaultRealmAndSavesANewOne() throws Exception {
    ServerStart.ensureStarted();
    PartitioningRealmDAOLocal dao = InitialContext.doLookup(PartitioningRealmDAOLocal.PORTABLE_JNDI_NAME);

    PartitioningRealm defaultRealm = dao.getRealmByRealmId(DefaultPartitioningRealm.DEFAULT_ORDER_REALM_ID);
    assertTrue(defaultRealm instanceof DefaultPartitioningRealm);
    assertEquals(RealmType.ORDER, defaultRealm.getRealmType());
    assertEquals(PurgeStrategyType.ANY, defaultRealm.getPurgeStrategy());

    PartitioningRealmSet realms = new PartitioningRealmSet();
    realms.add(PartitioningRealmMetaData.getInstance().createRealm(RealmType.ORDER, "dao_test_realm")
        .setDescription("Realm saved by the DAO test").setPurgeStrategy(PurgeStrategyType.ROW_BASED).setEnabled(false));
    // The returned realms are keyed by mnemonic in upper case, so dao_test_realm is found as
    // DAO_TEST_REALM.
    Map<String, PartitioningRealm> persisted = dao.persistRealms(realms);

    PartitioningRealm saved = persisted.get("DAO_TEST_REALM");
    // A positive id shows the database assigned the new realm an id.
    assertTrue(saved.getRealmId() > 0);
    // The map also covers DEFAULT_ORDER, though only the new realm was in the set saved.
    assertTrue(persisted.containsKey("DEFAULT_ORDER"));
    PartitioningRealm loaded = dao.getRealmByRealmId(saved.getRealmId());
    // The mnemonic reads back in its original lower case; only the map key is upper-cased.
    assertEquals("dao_test_realm", loaded.getMnemonic());
    assertEquals("Realm saved by the DAO test", loaded.getDescription());
    assertEquals(PurgeStrategyType.ROW_BASED, loaded.getPurgeStrategy());
    assertFalse(loaded.isEnabled());

    // Saved again with a change, the realm is updated in place under its id.
    realms = new PartitioningRealmSet();
    // A new realm object with the same mnemonic, differing from the saved one only by enabled
    // being true; the same id coming back shows the DAO matches it to the stored realm by
    // mnemonic.
    realms.add(PartitioningRealmMetaData.getInstance().createRealm(RealmType.ORDER, "dao_test_realm")
        .setDescription("Realm saved by the DAO test").setPurgeStrategy(PurgeStrategyType.ROW_BASED).setEnabled(true));
    assertEquals(saved.getRealmId(), dao.persistRealms(realms).get("DAO_TEST_REALM").getRealmId());
    assertTrue(dao.getRealmByRealmId(saved.getRealmId()).isEnabled());
  }
}
