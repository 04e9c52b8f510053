/*
 * Runs OMSDeployBehavior through Ant builds in a temporary folder. The first test lays out a
 * plug-in class, an SDK folder with two jars and template bean descriptors, then runs assemble. It
 * checks the EAR in dist, the staged bean jar and the JNDI name written into the staged
 * descriptor. The second test places an archive in src, deploys and undeploys it against the
 * started server's port, and reads the server's module list after each step.
 */
package com.brivanex.oms.deploytool.anttasks;

import static oracle.communications.ordermanagement.automation.deploy.ant.WLSDeployTaskTest.modules;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ServerStart;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import oracle.communications.ordermanagement.automation.deploy.ant.AntBuild;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The behavior deploy task, run by Ant: assemble builds a behavior plug-in (the plug-in classes and
 * the SDK's behavior classes with the bean's descriptors filled in, compiled by the application
 * compiler into the bean's jar, packed into the application's EAR); deploy and undeploy hand the
 * EAR to the server at the task's t3 address through the server's deployment command.
 */
public class OMSDeployBehaviorTest {

  /**
   * A fresh folder for each test, removed afterwards; every relative path in the build resolves
   * against it because basedir is '.'.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void assembleWritesTheBehaviorEar() throws Exception {
    // The package folder matches the task's ejbClass, com.example.behavior.CreditCheck, and the
    // assertion at 602 expects that path inside the bean jar.
    File classes = new File(folder.newFolder("classes"), "com/example/behavior");
    classes.mkdirs();
    Files.write(new File(classes, "CreditCheck.class").toPath(), new byte[] {(byte) 0xCA, (byte) 0xFE});
    File sdk = folder.newFolder("sdk");
    File bin = new File(sdk, "behaviordeploy_bin");
    bin.mkdirs();
    // Each jar holds a single entry; only the staged results are examined.
    jar(new File(bin, "behavior_plugins.jar"), "com/brivanex/oms/behavior/plugin/BehaviorPlugin.class");
    jar(new File(bin, "omslogging.jar"), "com/brivanex/oms/logging/Logging.class");
    new File(sdk, "META-INF").mkdirs();
    // Both descriptors carry "template" values; of these, the test checks only that the JNDI name
    // is rewritten (607).
    write(new File(sdk, "META-INF/ejb-jar.xml"), "<ejb-jar><enterprise-beans><session>"
        + "<ejb-name>template</ejb-name><ejb-class>template</ejb-class></session></enterprise-beans></ejb-jar>");
    write(new File(sdk, "META-INF/weblogic-ejb-jar.xml"), "<weblogic-ejb-jar><weblogic-enterprise-bean>"
        + "<ejb-name>template</ejb-name><jndi-name>template</jndi-name></weblogic-enterprise-bean></weblogic-ejb-jar>");
    folder.newFolder("src");
    // The application name creditcheck determines the output names the assertions expect:
    // dist/creditcheck.ear, creditcheck.jar inside it, and the dist/creditcheck-stage folder.
    AntBuild build = new AntBuild(folder.getRoot(), "<project name='behavior' basedir='.'>"
        + "<taskdef name='behavior' classname='" + OMSDeployBehavior.class.getName() + "'/>"
        + "<target name='assemble'>"
        + "<behavior action='assemble' j2eeName='WebLogic' server='t3://localhost:7001' username='omsadmin' password='omsadmin1'"
        + " component='AdminServer' application='creditcheck' plugindir='classes' sdkdir='sdk' srcdir='src'"
        + " destdir='dist' ejbName='CreditCheck' ejbClass='com.example.behavior.CreditCheck' jndiName='CreditCheck'/>"
        + "</target></project>");

    build.run("assemble");

    File ear = new File(folder.getRoot(), "dist/creditcheck.ear");
    assertTrue(ear.isFile());
    try (ZipFile archive = new ZipFile(ear)) {
      assertNotNull(archive.getEntry("creditcheck.jar"));
    }
    try (ZipFile beanJar = new ZipFile(new File(folder.getRoot(), "dist/creditcheck-stage/creditcheck.jar"))) {
      assertNotNull(beanJar.getEntry("com/example/behavior/CreditCheck.class"));
      assertNotNull(beanJar.getEntry("META-INF/ejb-jar.xml"));
    }
    String descriptor = new String(Files.readAllBytes(new File(folder.getRoot(), "dist/creditcheck-stage/META-INF/weblogic-ejb-jar.xml")
        .toPath()), StandardCharsets.UTF_8);
    // The task's jndiName, CreditCheck, is expected after the mslv/oms/oms1/behavior/ejb/ prefix.
    assertTrue(descriptor, descriptor.contains("mslv/oms/oms1/behavior/ejb/CreditCheck"));
  }

  @Test
  public void deployAndUndeployReachTheStartedServer() throws Exception {
    // The task's t3 address uses the started server's own port instead of a fixed one.
    int port = ServerStart.ensureStarted().web.port();
    folder.newFolder("sdk");
    // The archive the deploy target hands to the server is placed in srcdir under the
    // application's name.
    Files.write(new File(folder.newFolder("src"), "creditcheck.ear").toPath(), new byte[] {'P', 'K', 5, 6});
    // Both targets share these attributes and differ only in their action.
    String task = "<behavior j2eeName='WebLogic' server='t3://localhost:" + port + "' username='omsadmin'"
        + " password='omsadmin1' component='" + ServerStart.SERVER + "' application='creditcheck' sdkdir='sdk'"
        + " srcdir='src' destdir='dist'";
    AntBuild build = new AntBuild(folder.getRoot(), "<project name='behavior' basedir='.'>"
        + "<taskdef name='behavior' classname='" + OMSDeployBehavior.class.getName() + "'/>"
        + "<target name='deploy'>" + task + " action='deploy'/></target>"
        + "<target name='undeploy'>" + task + " action='undeploy'/></target>"
        + "</project>");

    build.run("deploy");
    // After deploy the server's module list must contain creditcheck, and after undeploy it must
    // no longer contain it.
    assertTrue(modules(port, true).contains("creditcheck"));

    build.run("undeploy");
    assertFalse(modules(port, false).contains("creditcheck"));
  }

  /**
   * Writes a jar with a single two-byte entry at the given path.
   */
  private static void jar(File file, String entry) throws Exception {
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
      jar.putNextEntry(new JarEntry(entry));
      jar.write(new byte[] {(byte) 0xCA, (byte) 0xFE});
      jar.closeEntry();
    }
  }

  /**
   * Writes the text as UTF-8, replacing any existing file.
   */
  private static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
