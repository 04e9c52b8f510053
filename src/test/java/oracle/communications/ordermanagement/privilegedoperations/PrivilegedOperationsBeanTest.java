package oracle.communications.ordermanagement.privilegedoperations;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;

import java.util.Date;

import javax.naming.InitialContext;

import org.junit.Test;

/**
 * The privileged operations bean, looked up under its portable name as its callers look it up,
 * reloads the meta data of the local server: the manager then holds a newly built model.
 */
public class PrivilegedOperationsBeanTest {

  @Test
  public void refreshLocalServerMetaDataReloadsTheModel() throws Exception {
    ServerStart.ensureStarted();
    PrivilegedOperationsLocal operations = InitialContext.doLookup(PrivilegedOperationsLocal.PORTABLE_JNDI_NAME);
    MetaData before = MetaDataManager.getMetaData();
    // Taken before the reload. The 10 sleep keeps the reload's update time strictly after it.
    Date loaded = new Date();
    Thread.sleep(10);

    operations.refreshLocalServerMetaData();

    MetaData after = MetaDataManager.getMetaData();
    // A new model object replaces the old one.
    assertNotSame(before, after);
    assertTrue(MetaDataManager.isUpdatedBeyond(loaded));
    // The bean hands out the manager's current model.
    assertSame(after, operations.getMetaData());
  }
}
