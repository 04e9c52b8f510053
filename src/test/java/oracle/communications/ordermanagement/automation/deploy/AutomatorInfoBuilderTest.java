/*
 * Parses a small automation map with XMLBeans, validates it, and builds each automator's plug-in
 * JNDI name twice: once from the typed getters, and once through initAutomatorInfo from the
 * automator's DOM element. The two names must match. The task automator's name is built from
 * namespace, version, receiver mnemonic and execution modes; the notification names come from
 * createPluginNotificationJndiName.
 */
package oracle.communications.ordermanagement.automation.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.metasolv.oms.automationMap.x2001.x11.x23.AutomationMapDocument;
import com.metasolv.oms.automationMap.x2001.x11.x23.AutomationPlugIn;
import com.metasolv.oms.automationMap.x2001.x11.x23.InternalReceiver;

import java.io.InputStream;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.xmlbeans.XmlOptions;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Plug-in JNDI names of a small automation map, built once from each automator's DOM and once from
 * its typed form, as the automation plug-in manager does when it registers the plug-ins.
 */
public class AutomatorInfoBuilderTest {

  private static final String ROOT = "/automation/plugin/internal/";

  @Test
  public void domAndTypedMapGiveTheSameJndiNames() throws Exception {
    AutomationMapDocument map;
    InputStream in = getClass().getResourceAsStream("automationMap.xml");
    try {
      map = AutomationMapDocument.Factory.parse(in, new XmlOptions().setLoadLineNumbers());
    } finally {
      in.close();
    }
    // The map must pass its schema first; otherwise the name comparisons below would run on a map
    // the schema does not accept.
    assertTrue(map.validate());

    AutomationPlugIn[] tasks = map.getAutomationMap().getTaskAutomatorArray();
    assertEquals(1, tasks.length);
    AutomationPlugIn task = tasks[0];
    // The cast expects an internal receiver, which matches the ROOT prefix of every expected name.
    InternalReceiver receiver = (InternalReceiver) task.getReceive();
    String taskName = AutomatorInfoBuilder.createPluginInternalReceiverJndiName(
        task.getCartridgeNamespace(), task.getCartridgeVersion(), receiver.getMnemonic(),
        TaskExecutionMode.fromAutomationExecutionModes(receiver.getExecutionModes()));
    // The expected name shows the layout: ROOT, then "task", namespace Broadband, version 1.0.0,
    // mnemonic activate_line and the execution mode segment do_undo, joined by slashes.
    assertEquals(ROOT + "task/Broadband/1.0.0/activate_line/do_undo", taskName);
    assertEquals(taskName, fromDom(task).getPluginJndiName());

    AutomationPlugIn[] notifications = map.getAutomationMap().getNotificationAutomatorArray();
    assertEquals(2, notifications.length);
    // An order notification gets "orderNotification" and its prefixed name with no mode segment.
    // The task notification checked next instead gets "taskNotification" and a trailing mode "do".
    assertEquals(ROOT + "orderNotification/Broadband/1.0.0/om:on-web-new_line-creation",
        AutomatorInfoBuilder.createPluginNotificationJndiName(notifications[0]));
    assertEquals(ROOT + "taskNotification/Broadband/1.0.0/om:tn-activate_line-completed/do",
        AutomatorInfoBuilder.createPluginNotificationJndiName(notifications[1]));
    // The DOM form and the typed form must agree for every notification, not just for the two
    // names checked above.
    for (AutomationPlugIn notification : notifications) {
      assertEquals(AutomatorInfoBuilder.createPluginNotificationJndiName(notification),
          fromDom(notification).getPluginJndiName());
    }
  }

  private static AutomatorInfo fromDom(AutomationPlugIn plugin) {
    // getDomNode gives the element behind the typed plug-in. Namespace and version come from the
    // typed getters because the builder takes them as separate arguments.
    return AutomatorInfoBuilder.initAutomatorInfo((Element) plugin.getDomNode(),
        plugin.getCartridgeNamespace(), plugin.getCartridgeVersion());
  }
}
