// Stand-in for the cartridge-management platform's manifest helper: reads the manifest and other
// files of a cartridge archive held in memory, and turns manifest text into a map of its main
// attributes. It works over java.util.zip and java.util.jar.Manifest.
package oracle.communications.platform.cartridgemanagement.common;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ManifestHelper {

  private ManifestHelper() {
  }

  /** The text of the archive's META-INF/MANIFEST.MF. */
  public static String getManifestString(byte[] jarBytes) throws IOException {
    return readFileFromJarBytes(jarBytes, JarFile.MANIFEST_NAME);
  }

  /**
   * The main attributes of the manifest text, by attribute name.
   *
   * @throws IllegalArgumentException when the text is not a manifest
   */
  public static Map<String, String> getManifestMap(String manifestText) {
    Manifest manifest;
    try {
      manifest = new Manifest(new ByteArrayInputStream(manifestText.getBytes(StandardCharsets.UTF_8)));
    } catch (IOException e) {
      throw new IllegalArgumentException("Not a manifest: " + e.getMessage(), e);
    }
    Map<String, String> attributes = new HashMap<String, String>();
    for (Map.Entry<Object, Object> attribute : manifest.getMainAttributes().entrySet()) {
      attributes.put(attribute.getKey().toString(), (String) attribute.getValue());
    }
    return attributes;
  }

  /** The content, as UTF-8 text, of the archive entry of that name. */
  public static String readFileFromJarBytes(byte[] jarBytes, String fileName) throws IOException {
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jarBytes))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        if (entry.getName().equals(fileName)) {
          return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
    }
    throw new FileNotFoundException("No entry " + fileName + " in the archive");
  }
}
