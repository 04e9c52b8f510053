package oracle.communications.ordermanagement.util.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration part of the metadata load: the user's oms-config.xml and the parameter
 * definitions are read as BaseMetaData reads them, and a value is taken only if its definition
 * allows it.
 */
public class ConfigParametersXMLDAOTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private String write(String name, String xml) throws Exception {
    File file = folder.newFile(name);
    Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    return file.toURI().toString();
  }

  @Test
  public void userValuesAreReadAndCheckedAgainstTheirDefinitions() throws Exception {
    String config = write("oms-config.xml", "<oms-configuration>"
        + "<oms-parameter><oms-parameter-name>test_page_size</oms-parameter-name>"
        + "<oms-parameter-value>50</oms-parameter-value></oms-parameter>"
        + "<oms-parameter><oms-parameter-name>test_rows</oms-parameter-name>"
        + "<oms-parameter-value>5000</oms-parameter-value></oms-parameter></oms-configuration>");
    String defaults = write("oms-config-defaults.xml", "<oms-parameters-definition>"
        + "<oms-parameter><oms-parameter-name>test_page_size</oms-parameter-name><oms-parameter-type>integer</oms-parameter-type>"
        + "<oms-parameter-max>100</oms-parameter-max><oms-parameter-min>1</oms-parameter-min>"
        + "<oms-parameter-default>20</oms-parameter-default></oms-parameter>"
        + "<oms-parameter><oms-parameter-name>test_rows</oms-parameter-name><oms-parameter-type>integer</oms-parameter-type>"
        + "<oms-parameter-max>1000</oms-parameter-max><oms-parameter-min>1</oms-parameter-min>"
        + "<oms-parameter-default>500</oms-parameter-default></oms-parameter></oms-parameters-definition>");

    java.util.Map<String, String> user =
        ConfigParametersXMLDAO.loadConfigParameterMappings(ConfigParametersXMLDAO.loadConfigParameterMappings(config));
    assertEquals("50", user.get("test_page_size"));
    assertEquals("5000", user.get("test_rows"));

    DefaultParametersXMLDAO.loadDefaultParameterMappings(defaults);
    assertTrue(DefaultParametersXMLDAO.isValidValue("test_page_size", user.get("test_page_size")));
    assertFalse("above its maximum", DefaultParametersXMLDAO.isValidValue("test_rows", user.get("test_rows")));
    assertEquals("500", DefaultParametersXMLDAO.getParameterDefault("test_rows"));
  }

  @Test
  public void aBadFileIsLoggedAndGivesNoParameters() throws Exception {
    final List<LogRecord> logged = new ArrayList<LogRecord>();
    Logger logger = Logger.getLogger("com.brivanex.oms.core.logErrorLoadingConfigXMLFile");
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        logged.add(record);
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    logger.addHandler(handler);
    try {
      String bad = write("broken-config.xml", "<oms-configuration><oms-parameter>");
      assertNull(ConfigParametersXMLDAO.loadConfigParameterMappings(bad));
      assertTrue(ConfigParametersXMLDAO.loadConfigParameterMappings((org.w3c.dom.Element) null).isEmpty());
    } finally {
      logger.removeHandler(handler);
    }
    assertEquals(1, logged.size());
    assertTrue(logged.get(0).getMessage(), logged.get(0).getMessage().contains("broken-config.xml"));
  }
}
