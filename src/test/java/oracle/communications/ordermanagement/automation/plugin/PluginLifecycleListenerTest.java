/*
 * Drives the plugin lifecycle listener's four start and stop hooks with hand-made application
 * events. It checks the script plugin factory singleton after each pair of hooks. Before each
 * test, in-memory naming is installed with the platform MBean server bound at the runtime JMX
 * name. An EAR whose name carries no cartridge name and version must fail postStart and leave the
 * factory uninitialised.
 */
package oracle.communications.ordermanagement.automation.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.oms.j2ee.InMemoryNaming;

import java.lang.management.ManagementFactory;

import org.junit.Before;
import org.junit.Test;

import weblogic.application.ApplicationContext;
import weblogic.application.ApplicationDescriptor;
import weblogic.application.ApplicationLifecycleEvent;

/**
 * A cartridge's generated automation EAR started and stopped by the application server, with the
 * order-management core not deployed.
 */
public class PluginLifecycleListenerTest {

  /**
   * JUnit creates a new test instance for each test method, so each test gets its own listener,
   * while the factory singleton is shared.
   */
  private final PluginLifecycleListener listener = new PluginLifecycleListener();

  @Before
  public void server() {
    InMemoryNaming.install();
    // The listener looks up this name, so it has to be bound again after each install.
    InMemoryNaming.bind("java:comp/env/jmx/runtime", ManagementFactory.getPlatformMBeanServer());
  }

  private static ApplicationLifecycleEvent event(final String applicationId) {
    // Only the application id and the descriptor are overridden, and both report the same name;
    // that name is what the listener checks.
    return new ApplicationLifecycleEvent(new ApplicationContext() {
      @Override
      public String getApplicationId() {
        return applicationId;
      }

      @Override
      public ApplicationDescriptor getApplicationDD() {
        return () -> new String[] {applicationId};
      }
    });
  }

  @Test
  public void startInitialisesTheScriptPluginFactoryAndStopClosesIt() {
    ApplicationLifecycleEvent event = event("osm_Broadband_1_0_0.ear");
    // Two rounds show that stopping leaves the factory in a state from which a second deployment
    // can initialise it again.
    for (int deployment = 0; deployment < 2; deployment++) {
      listener.preStart(event);
      listener.postStart(event);
      assertTrue(ScriptPluginImplementationFactoy.instance().isInitialized());
      listener.preStop(event);
      listener.postStop(event);
      assertFalse(ScriptPluginImplementationFactoy.instance().isInitialized());
    }
  }

  @Test
  public void earNotNamedForACartridgeFailsTheDeployment() {
    // Unlike osm_Broadband_1_0_0.ear, this name carries no cartridge name and version.
    ApplicationLifecycleEvent event = event("automation.ear");
    listener.preStart(event);
    try {
      listener.postStart(event);
      fail();
    } catch (RuntimeException expected) {
      // The failed start must not leave a half-initialised factory behind.
      assertFalse(ScriptPluginImplementationFactoy.instance().isInitialized());
    }
  }
}
