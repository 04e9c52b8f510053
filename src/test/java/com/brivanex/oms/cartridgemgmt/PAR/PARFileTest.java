/*
 * Writes a cartridge PAR in memory as a zip holding a manifest, a model and a tasks entry, then
 * reads it through PARFile. The first test checks the manifest's identification and build id. It
 * also checks that the model's external entity is filled from the PAR's own tasks entry, and that
 * the checksum has 32 characters and changes with the model. The second test runs this class's
 * main in a child JVM whose default charset is US-ASCII, where the accented characters cannot
 * round-trip, and compares the bytes it prints, read as UTF-8, with the expected map.
 */
package com.brivanex.oms.cartridgemgmt.PAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.w3c.dom.Document;

/** A cartridge PAR read for deployment: its manifest, its model component, and its checksum. */
public class PARFileTest {

  /**
   * The only component is of the model type, located at the model entry that par() writes; b17 is
   * the build id the first test reads back.
   */
  private static final String MANIFEST = "<Manifest><Identification><Name>Broadband</Name><Version>1.0.0</Version>"
      + "<Type>OSM</Type><BuildID>b17</BuildID></Identification>"
      + "<Component><Type>ModelComponentType</Type><Location>/model/model.xml</Location></Component></Manifest>";

  /**
   * Entries go in as manifest, model, tasks, each as UTF-8 bytes; the zip is closed by the try
   * block before toByteArray, since without that the bytes would not be a complete archive.
   */
  private static PARFile par(String tasks, String model) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String[] entry : new String[][] {{"META-INF/manifest.xml", MANIFEST}, {"model/model.xml", model},
          {"model/tasks.xml", tasks}}) {
        zip.putNextEntry(new ZipEntry(entry[0]));
        zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    return new PARFile(new ByteArrayInputStream(bytes.toByteArray()));
  }

  @Test
  public void modelComesWithTheEntitiesItTakesFromThePar() throws Exception {
    // The entity's system id is a path inside the PAR, so the task element asserted below can only
    // come from the tasks entry.
    String model = "<!DOCTYPE model [<!ENTITY tasks SYSTEM \"model/tasks.xml\">]><model>&tasks;</model>";
    PARFile par = par("<task name='activate'/>", model);
    assertEquals("Broadband", par.getManifest().getIdentification().getName());
    assertEquals("b17", par.getBuiildID());
    Document doc = par.getModelAsDocument();
    assertEquals("activate", ((org.w3c.dom.Element) doc.getElementsByTagName("task").item(0)).getAttribute("name"));
    // A second PAR that differs only by an attribute on the model root must give a different
    // checksum, so the model's content feeds it.
    assertEquals(32, par.getCheckSum().length());
    assertNotEquals(par.getCheckSum(), par("<task name='activate'/>", model.replace("<model>", "<model v='2'>")).getCheckSum());
  }

  @Test
  public void pluginRebuildKeepsUtf8TextWhateverThePlatformCharset() throws Exception {
    // Runs main below on the same class path with the platform charset set to US-ASCII; stderr is
    // discarded so only what main prints is compared.
    Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=US-ASCII",
        "-cp", System.getProperty("java.class.path"), PARFileTest.class.getName())
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    // Expected is the map with %{queue} replaced by the value given in main, both accented
    // characters intact.
    assertEquals("<city>Z\u00fcrich</city><queue>requ\u00eates</queue>",
        new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
  }

  /** Rebuilds a plugin jar whose UTF-8 automation map takes a model variable, and prints the map's bytes. */
  public static void main(String[] args) throws Exception {
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(jar)) {
      // The jar holds this single entry, so the rebuilt jar's first entry is the map.
      out.putNextEntry(new JarEntry("META-INF/automationMap.xml"));
      out.write("<city>Z\u00fcrich</city><queue>%{queue}</queue>".getBytes(StandardCharsets.UTF_8));
    }
    ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
    oracle.communications.ordermanagement.util.PAR.JarUtil.jarSearchAndReplace("m.ear", Collections.singletonMap("queue",
        "requ\u00eates"), new JarInputStream(new ByteArrayInputStream(jar.toByteArray())), rebuilt);
    JarInputStream map = new JarInputStream(new ByteArrayInputStream(rebuilt.toByteArray()));
    // Positions the stream at the first entry, so readAllBytes returns only that entry's bytes.
    map.getNextJarEntry();
    // The raw bytes are written unchanged rather than printed as a string, which would encode them
    // in the US-ASCII default; flush so the parent reads everything.
    System.out.write(map.readAllBytes());
    System.out.flush();
  }
}
