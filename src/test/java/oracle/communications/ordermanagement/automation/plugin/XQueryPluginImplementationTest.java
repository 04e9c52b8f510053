/*
 * Builds an XQuery receiver from JNDI entries bound in in-memory naming, then runs the script
 * plugin and runner it supplies on a three-line order. ejbCreate reads the bindings, so they are
 * bound first. The plugin also needs a resource provider and a config from the automator before
 * the runner can use it. The runner's initialRunner comes before runScript. The summary element in
 * the result must carry the order id and a line count of 3.
 */
package oracle.communications.ordermanagement.automation.plugin;

import static org.junit.Assert.assertEquals;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.NotificationContextBean;
import com.brivanex.oms.j2ee.InMemoryNaming;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XQuery plug-in implementation that the script-plugin factory builds for an XQuery automator,
 * run by the script runner on a small document with the script named in the automation map.
 */
public class XQueryPluginImplementationTest {

  private static final String MAP = "http://www.metasolv.com/OMS/AutomationMap/2001/11/23:";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void factoryBuiltPluginRunsTheCartridgeScript() throws Exception {
    File script = folder.newFile("summary.xquery");
    // The query copies /order/@id into the order attribute and uses the count of line elements as
    // the element's text. For the input below, that gives 42 and 3.
    Files.write(script.toPath(), ("<summary order='{string(/order/@id)}'>{count(/order/line)}</summary>")
        .getBytes(StandardCharsets.UTF_8));
    InMemoryNaming.install();
    InMemoryNaming.bind("java:comp/env/pluginJndiName", "/automation/plugin/internal/notification/Broadband/1.0.0/summary");
    // The env entry holds the script file's URI. Through it the automator finds the script named
    // in the map.
    InMemoryNaming.bind("java:comp/env/" + MAP + "implement-" + MAP + "script-" + MAP + "url", script.toURI().toString());

    XQueryReceiver automator = new XQueryReceiver();
    // ejbCreate is called directly, as the container would call it; it has to follow the bindings,
    // which it reads.
    automator.ejbCreate();
    AutomationContext context = new NotificationContextBean("summary", 7L, 12L, "Broadband", "1.0.0");
    AbstractScriptPluginImplementation plugin = automator.getScriptPluginImplementation();
    plugin.setScriptResourceProvider(automator);
    plugin.setScriptPluginConfig(automator.getScriptPluginConfig(context));
    Source input = new StreamSource(new StringReader("<order id='42'><line/><line/><line/></order>"));
    ScriptRunner runner = automator.getScriptRunner();
    // initialRunner prepares the runner with the plugin and context; runScript then writes the
    // result into the DOMResult.
    runner.initialRunner(plugin, input, context);
    DOMResult result = new DOMResult();
    runner.runScript(plugin, input, result, context);

    // A DOMResult with no node given may end up holding a Document or a bare element, so both
    // shapes are accepted.
    Element summary = result.getNode() instanceof Document
        ? ((Document) result.getNode()).getDocumentElement() : (Element) result.getNode();
    assertEquals("42", summary.getAttribute("order"));
    assertEquals("3", summary.getTextContent());
  }
}
