package oracle.communications.ordermanagement.util.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Timings taken in the program are read, stopped and dumped over JMX. */
public class ExecutionStatsJmxTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void timingIsReadBackStoppedAndDumpedThroughTheRegisteredManager() throws Exception {
    // Another test of this JVM may have used the statistics first; the start initializes only once.
    if (!ExecutionStats.isInitialized()) {
      ExecutionStats.initialize("statsTest", MBeanServerFactory.newMBeanServer());
    }
    MBeanServer server = ExecutionStats.getMBeanServer();
    ExecutionStatsCollector collector = ExecutionStats.getCollector("jmxTest");
    ExecutionStatsManagerMXBean manager = JMX.newMXBeanProxy(server, new ObjectName(ExecutionStats.JMX_DOMAIN_NAME
        + ":type=ExecutionStatsManagerMXBean,applicationId=" + ExecutionStats.getApplicationId()),
        ExecutionStatsManagerMXBean.class);

    assertTrue(manager.start());
    ExecutionStatsTimer timer = collector.startTimer("op");
    Thread.sleep(20);
    timer.stop();
    ExecutionStatsRecord record = manager.getRegisteredCollector("jmxTest", false).getStats("op");
    assertEquals(1, record.getExecutions());
    assertTrue(record.getTotalMillis() >= 10);
    ExecutionStatsTimer paused = collector.startTimer("paused");
    paused.pause();
    Thread.sleep(50);
    paused.stop();
    assertTrue("paused time is not counted", collector.getStats("paused").getTotalMillis() < 40);

    assertTrue(manager.stop());
    collector.startTimer("op").stop();
    assertEquals("a stopped manager records nothing", 1, collector.getStats("op").getExecutions());

    File dump = new File(folder.getRoot(), "stats.xml");
    assertTrue(manager.dump(dump.getPath()));
    String xml = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
    assertTrue(xml, xml.contains("jmxTest") && xml.contains("op") && xml.contains("<stats:executions>1<"));
  }
}
