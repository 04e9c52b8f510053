package oracle.communications.ordermanagement.automation.deploy.ant;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in assemble task, run by Ant: the cartridge's automation map (checked against the
 * SDK's schema) and plug-in classes of an external receiver become the plug-in EAR, which the
 * application compiler writes to the destination directory.
 */
public class OSMPluginAssembleTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void assembleWritesThePluginEar() throws Exception {
    File classes = new File(folder.newFolder("classes"), "com/example/broadband");
    classes.mkdirs();
    // The class file only has to exist at the package path of the map's className; its content is
    // two bytes, not a loadable class.
    Files.write(new File(classes, "ActivationReplyReceiver.class").toPath(), new byte[] {(byte) 0xCA, (byte) 0xFE});
    // a task automator that receives the replies of an external system on a queue of its own
    Files.write(new File(folder.getRoot(), "automationMap.xml").toPath(), ("<automationMap"
        + " xmlns='http://www.metasolv.com/OMS/AutomationMap/2001/11/23' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
        + "<taskAutomator><cartridgeNamespace>Broadband</cartridgeNamespace><cartridgeVersion>1.0.0</cartridgeVersion>"
        + "<className>com.example.broadband.ActivationReplyReceiver</className>"
        + "<receive xsi:type='ExternalReceiver'><jmsSource><from><jndiName>broadband/jms/replies</jndiName></from></jmsSource>"
        + "<correlation xsi:type='MessagePropertyCorrelation'><property>JMSCorrelationID</property></correlation>"
        + "<mnemonic>activate_line</mnemonic></receive></taskAutomator></automationMap>").getBytes(StandardCharsets.UTF_8));
    // The task checks the map against the schema in sdkdir, so the project's schema is copied into
    // 'sdk'. The relative source path needs the test to run from the module root.
    Files.copy(Paths.get("src/main/xsd/metasolv/automationMap.xsd"), new File(folder.newFolder("sdk"), "automationMap.xsd").toPath());
    // bindir must exist before the task runs, even though it is left empty here.
    folder.newFolder("bin");
    AntBuild build = new AntBuild(folder.getRoot(), "<project name='plugin'>"
        + "<taskdef name='assemble' classname='" + OSMPluginAssemble.class.getName() + "'/>"
        + "<target name='plugin'>"
        + "<assemble application='lines' namespace='Broadband' version='1.0.0' map='automationMap.xml'"
        + " dispatchmode='internal' sdkdir='sdk' bindir='bin' stagedir='stage' destdir='dist' plugindir='classes'/>"
        + "</target></project>");

    build.run("plugin");

    // The EAR name is application, namespace and version joined by underscores, with the version's
    // dots as underscores: lines, Broadband and 1.0.0 give lines_Broadband_1_0_0.ear.
    File ear = new File(folder.getRoot(), "dist/lines_Broadband_1_0_0.ear");
    // The Ant log is the failure message, so a failed assembly shows its cause.
    assertTrue(build.log(), ear.isFile());
    try (ZipFile archive = new ZipFile(ear)) {
      assertNotNull(archive.getEntry("lines_Broadband_1_0_0.jar"));
      assertNotNull(archive.getEntry("META-INF/application.xml"));
    }
  }
}
