// Stand-in for the platform security credential store: credentials kept under a map name and a
// key name.
package oracle.security.jps.service.credstore;

public interface CredentialStore {

  /** Returns null when the map holds no credential under key. */
  Credential getCredential(String mapName, String key) throws CredStoreException;
}
