// Stand-in for the platform security services' locator. Its one service is a CredentialStore read
// from the properties file named by the system property oracle.security.jps.credstore.file; each
// line there is "MAP/KEY=USER/PASSWORD" (the first '/' of each side separates). With the property
// unset the store is empty.
package oracle.security.jps.service;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.security.jps.JpsException;
import oracle.security.jps.service.credstore.CredStoreException;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;

public final class JpsServiceLocator implements ServiceLocator {

  /** System property naming the credentials file. */
  public static final String CREDENTIALS_FILE_PROPERTY = "oracle.security.jps.credstore.file";

  private static final JpsServiceLocator INSTANCE = new JpsServiceLocator();

  private JpsServiceLocator() {
  }

  public static ServiceLocator getServiceLocator() {
    return INSTANCE;
  }

  @Override
  public Object lookup(Class<?> serviceType) throws JpsException {
    if (serviceType == CredentialStore.class) {
      return new FileCredentialStore(System.getProperty(CREDENTIALS_FILE_PROPERTY));
    }
    throw new JpsException("No security service of type " + serviceType.getName());
  }

  /** Reads the credentials file on each lookup of a credential. */
  private static final class FileCredentialStore implements CredentialStore {

    private final String fileName;

    FileCredentialStore(String fileName) {
      this.fileName = fileName;
    }

    @Override
    public Credential getCredential(String mapName, String key) throws CredStoreException {
      if (fileName == null) {
        return null;
      }
      Properties credentials = new Properties();
      try (InputStream in = new FileInputStream(fileName)) {
        credentials.load(in);
      } catch (IOException e) {
        throw new CredStoreException("Cannot read credentials file " + fileName, e);
      }
      String value = credentials.getProperty(mapName + "/" + key);
      if (value == null) {
        return null;
      }
      int separator = value.indexOf('/');
      if (separator < 0) {
        throw new CredStoreException("Credential " + mapName + "/" + key + " is not USER/PASSWORD", null);
      }
      return new PasswordCredential(value.substring(0, separator), value.substring(separator + 1).toCharArray());
    }
  }
}
