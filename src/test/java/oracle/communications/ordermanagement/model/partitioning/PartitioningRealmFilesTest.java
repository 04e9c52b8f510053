/*
 * Registers a handler on the realm metadata logger, points the order and entity realm file
 * properties at a bundled order file and a temporary entity file, and only then calls
 * ensureStarted, the step that loads the files. The checks follow the realms from the health
 * policy results through the metadata singleton to the DAO's stored copy, then scan the captured
 * log messages. A final check runs the order realm validator on a document parsed from a string.
 */
package oracle.communications.ordermanagement.model.partitioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.MetaDataManager;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PartitioningRealmModelDocument;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.PurgeStrategyType;
import com.oracle.xmlns.communications.ordermanagement.partitioningRealms.RealmType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import oracle.communications.ordermanagement.system.health.adapter.partitioningrealm.validation.PartitioningRealmsDocumentRealmTypeValidator;
import oracle.communications.ordermanagement.util.configuration.ConfigParametersXMLDAO;

import org.junit.Test;

/**
 * The partitioning realm files of the setting, as the start loads them: the system health policy
 * validates the order realm file, the realm metadata then loads its realm and stores it in the
 * database, and the start keeps it instead of reverting to the default realms.
 */
public class PartitioningRealmFilesTest {

  @Test
  public void theStartLoadsAndStoresTheRealmsOfTheFile() throws Exception {
    // A CopyOnWriteArrayList so that records published from other threads can be added while the
    // loop at the end iterates the list.
    final List<String> logged = new CopyOnWriteArrayList<String>();
    // The handler is added before the start so that messages logged while the realms load are
    // captured; it is never removed, so it keeps collecting for the rest of the JVM's life.
    Logger.getLogger(PartitioningRealmMetaData.class.getName()).addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        logged.add(record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    System.setProperty(ConfigParametersXMLDAO.ORDER_PARTITIONING_REALM_CONFIG_FILE_URLS,
        getClass().getResource("/example/partitioning/orderRealms.xml").toString());
    // The entity realm file is written to a temporary path and given to the property as a file
    // URI, just as the order file is given by its resource URL.
    Path entityRealms = Files.createTempFile("entityRealms", ".xml");
    Files.write(entityRealms, ("<partitioningRealmModel xmlns=\"http://xmlns.oracle.com/communications/"
        + "ordermanagement/partitioningRealms\" realmType=\"ENTITY\"><partitioningRealm><name>example_entities</name>"
        + "</partitioningRealm></partitioningRealmModel>").getBytes("UTF-8"));
    System.setProperty(ConfigParametersXMLDAO.ENTITY_PARTITIONING_REALM_CONFIG_FILE_URLS, entityRealms.toUri().toString());
    ServerStart.ensureStarted();

    assertTrue(MetaDataManager.getMetaData().getHealthPolicyResults().contains("PartitioningRealms"));
    PartitioningRealm realm = PartitioningRealmMetaData.getInstance().getRealm("example_orders");
    assertNotNull(realm);
    assertEquals(PurgeStrategyType.ROW_BASED, realm.getPurgeStrategy());
    PartitioningRealmDAOLocal dao = InitialContext.doLookup(PartitioningRealmDAOLocal.PORTABLE_JNDI_NAME);
    // The description is read back through the DAO by realm id, so it checks the stored realm
    // rather than the in-memory one.
    assertEquals("Orders of the example", dao.getRealmByRealmId(realm.getRealmId()).getDescription());
    // The default order realm stays loaded beside the realm of the file.
    assertNotNull(PartitioningRealmMetaData.getInstance().getRealm(DefaultPartitioningRealm.DEFAULT_ORDER_REALM_ID));
    assertNotNull("entity realm of the file", PartitioningRealmMetaData.getInstance().getRealm("example_entities"));
    // A captured message containing reverting fails the test with that message as the assertion
    // text, so the report shows what was logged.
    for (String message : logged) {
      assertTrue(message, !message.contains("reverting"));
    }
    // an order realm file that also holds the default entity realm, ahead of the default order realm
    PartitioningRealmModelDocument mixed = PartitioningRealmModelDocument.Factory.parse(
        "<partitioningRealmModel xmlns=\"http://xmlns.oracle.com/communications/ordermanagement/partitioningRealms\" realmType=\"ORDER\">"
        + "<partitioningRealm><name>default_entity</name></partitioningRealm><partitioningRealm><name>default_order</name></partitioningRealm></partitioningRealmModel>");
    // The document holds default_entity first, then default_order; the ORDER validator's false
    // result marks it as refused.
    assertFalse("the default entity realm is refused in an order realm file",
        new PartitioningRealmsDocumentRealmTypeValidator(RealmType.ORDER).validate("mixed.xml", mixed));
  }
}
