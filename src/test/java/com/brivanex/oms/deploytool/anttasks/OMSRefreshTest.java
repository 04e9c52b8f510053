package com.brivanex.oms.deploytool.anttasks;

import static org.junit.Assert.assertEquals;

import com.brivanex.oms.j2ee.example.ExampleCartridge;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;

import org.apache.tools.ant.Project;
import org.junit.Test;

/**
 * The Ant task OMSRefresh on the started example: its RefreshServer signal on the internal signal
 * topic reaches the example's signal bean, which refreshes the metadata, so that a change made in
 * the database shows in the model.
 */
public class OMSRefreshTest {

  @Test
  public void theRefreshSignalRefreshesTheModel() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    // The description changes only in the database, so the model can show it only after a refresh.
    server.update("UPDATE OM_ORDER_TYPE SET ORDER_TYPE_DESCRIPTION = ? WHERE ORDER_TYPE_MNEMONIC = ?", "Refreshed", "ExampleOrder");
    OMSRefresh task = new OMSRefresh();
    // An Ant task needs a project before execute, which it logs through.
    task.setProject(new Project());
    task.setServer("t3://localhost:" + server.web.port());
    task.setUsername("omsadmin");
    task.setPassword("omsadmin1");

    task.execute();

    // The signal is handled on its own after execute returns, so the model is polled every 200 ms
    // for up to 30 s. The final assert then reports the last value seen.
    long deadline = System.currentTimeMillis() + 30000L;
    while (!"Refreshed".equals(description()) && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
    }
    assertEquals("Refreshed", description());
  }

  private static String description() {
    MetaData metaData = MetaDataManager.getMetaData();
    long cartridge = metaData.getCartridge(ExampleCartridge.NAMESPACE, ExampleCartridge.VERSION).getID();
    return metaData.getOrderType("ExampleOrder", cartridge).getDescription();
  }
}
