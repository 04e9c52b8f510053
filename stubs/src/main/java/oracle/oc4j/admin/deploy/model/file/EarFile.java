// Stand-in for the older application server's EAR archive model: a JSR-88 DeployableObject read
// from an .ear file, giving its entries. It builds no deployment-descriptor bean model
// (getDDBeanRoot gives null), which only the server's own deployment tools supply.
package oracle.oc4j.admin.deploy.model.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.DDBeanRoot;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.model.exceptions.DDBeanCreateException;
import javax.enterprise.deploy.shared.ModuleType;

public class EarFile implements DeployableObject {

  private final JarFile jar;

  public EarFile(File file) throws IOException {
    this.jar = new JarFile(file);
  }

  @Override
  public ModuleType getType() {
    return ModuleType.EAR;
  }

  @Override
  public DDBeanRoot getDDBeanRoot() {
    return null;
  }

  @Override
  public DDBeanRoot getDDBeanRoot(String filename) throws FileNotFoundException, DDBeanCreateException {
    if (jar.getJarEntry(filename) == null) {
      throw new FileNotFoundException(filename);
    }
    throw new DDBeanCreateException("No deployment descriptor bean model for " + filename);
  }

  @Override
  public DDBean[] getChildBean(String xpath) {
    return new DDBean[0];
  }

  @Override
  public String[] getText(String xpath) {
    return new String[0];
  }

  @Override
  @SuppressWarnings("rawtypes")
  public Class getClassFromScope(String className) {
    return null;
  }

  @Override
  public String getModuleDTDVersion() {
    return null;
  }

  /** The names of the archive's entries. */
  @Override
  @SuppressWarnings("rawtypes")
  public Enumeration entries() {
    return Collections.enumeration(Collections.list(jar.entries()).stream().map(JarEntry::getName)
        .collect(java.util.stream.Collectors.toList()));
  }

  /** The content of the named entry, or null when the archive has none of that name. */
  @Override
  public InputStream getEntry(String name) {
    JarEntry entry = jar.getJarEntry(name);
    try {
      return entry == null ? null : jar.getInputStream(entry);
    } catch (IOException e) {
      return null;
    }
  }

  public void close() throws IOException {
    jar.close();
  }
}
