package com.brivanex.oms.model;

import static org.junit.Assert.assertEquals;

import com.brivanex.oms.j2ee.example.ServerStart;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import oracle.communications.ordermanagement.orchestration.execution.cache.jboss.impl.AbstractJBossOrchestrationCacheProvider;
import oracle.communications.ordermanagement.orchestration.execution.cache.jboss.impl.AppServerOrchestrationPlanCacheManager;

import org.jboss.cache.TreeCache;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The settings that ship with the program, as the started program reads them: the configuration
 * parameters with their defaults, and the orchestration plan cache's configuration.
 */
public class ShippedSettingsTest {

  /**
   * This runs once for the class; both tests read settings of the started program.
   */
  @BeforeClass
  public static void start() throws Exception {
    ServerStart.ensureStarted();
  }

  @Test
  public void aParameterThatOmsConfigDoesNotSetHasItsShippedDefault() throws Exception {
    // Parameters come back as strings, so the default is compared as "24".
    assertEquals("24", MetaDataManager.getMetaData().getParameter("remark_change_timeout_hours"));
  }

  @Test
  public void theOrchestrationPlanCacheStartsFromItsConfiguration() throws Exception {
    TreeCache cache = AppServerOrchestrationPlanCacheManager.getInstance().getCache();

    // The eviction policy's configuration is an XML element, and the provider's XPath expressions
    // pick the region values out of it as strings.
    Element eviction = cache.getEvictionPolicyConfig();
    XPath xpath = XPathFactory.newInstance().newXPath();
    // The maximum number of nodes of the region.
    assertEquals("1000", xpath.evaluate(AbstractJBossOrchestrationCacheProvider.REGION_MAX_NODES_XPATH, eviction));
    // the order caches' inactivity time has no default of its own: the orchestration cache keeps its own
    assertEquals("1000", xpath.evaluate(AbstractJBossOrchestrationCacheProvider.REGION_TIME_TO_LIVE_XPATH, eviction));
  }
}
