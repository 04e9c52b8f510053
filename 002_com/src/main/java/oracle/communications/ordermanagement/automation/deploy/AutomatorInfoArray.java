/*
 * Parses an automation-map XML document into this list, adding one AutomatorInfo for each element
 * child of the first automationMap node. Each entry is built by AutomatorInfoBuilder with this
 * array's namespace and version. Input comes either from the file path given to the constructor or
 * setAutomationMap, through execute(), or from a stream through execute(InputStream). Entries are
 * appended, so running execute twice adds every automator again. jndiRoot is only stored and
 * returned.
 */
package oracle.communications.ordermanagement.automation.deploy;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AutomatorInfoArray extends ArrayList<AutomatorInfo>
{
  private static final long  serialVersionUID = 3833461825336652339L;

  private String             autoMap;

  private String             namespace;

  private String             version;

  private String             jndiRoot;

  private static Log log          = LogFactory.getLog(AutomatorInfoArray.class);

  public AutomatorInfoArray()
  {

  }

  public AutomatorInfoArray(String namespace, String version, String autoMap, String jndiRoot)
  {
    this.autoMap = autoMap;
    this.namespace = namespace;
    this.version = version;
    this.jndiRoot = jndiRoot;
  }

  /**
   * Leaves autoMap null, so execute() throws until setAutomationMap is called;
   * execute(InputStream) still works.
   */
  public AutomatorInfoArray(String namespace, String version, String jndiRoot)
  {
    this.namespace = namespace;
    this.version = version;
    this.jndiRoot = jndiRoot;
  }

  public void setAutomationMap(String autoMap)
  {
    this.autoMap = autoMap;
  }

  public void execute()
  {
    // Without a map path, this fails with Ant's BuildException instead of leaving the list empty.
    if (this.autoMap != null)
    {
      log.info("\tCreating XML Document from file: " + this.autoMap);
      Document xmlDoc = XMLHelper.createDocumentFromFile(this.autoMap);
      createAutomatorInfoArray(xmlDoc);
    }
    else
    {
      throw new BuildException("No automaptionMap.xml file is specified.");
    }
  }

  public void execute(InputStream inputstream)
  {
    Document xmlDoc = XMLHelper.createDocumentFromFile(inputstream);
    createAutomatorInfoArray(xmlDoc);
  }

  public String getJNDIRoot()
  {
    return this.jndiRoot;
  }

  private void createAutomatorInfoArray(Document xmlDoc)
  {
    Node automationMap = XMLHelper.getFirstNodeByName(xmlDoc, "automationMap");
    NodeList automators = automationMap.getChildNodes();
    if (automators.getLength() == 0) return;
    int length = automators.getLength();

    for (int i = 0; i < length; i++)
    {
      Node automator = automators.item(i);
      // Skips text and comment nodes, such as the whitespace between automator elements.
      if (automator.getNodeType() == Node.ELEMENT_NODE)
      {
        AutomatorInfo automatorInfo = createAutomatorInfo((Element) automator);
        this.add(automatorInfo);
      }
    }

  }

  private AutomatorInfo createAutomatorInfo(Element automatorElem)
  {
    return AutomatorInfoBuilder.initAutomatorInfo(automatorElem, this.namespace, this.version);
  }

}
