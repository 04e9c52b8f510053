// Stand-in for the platform security credential store's exception for a credential that has
// expired. The properties-file store of this build has no expiry, so it never throws one.
package oracle.security.jps.service.credstore;

public class CredentialExpiredException extends CredStoreException {

  private static final long serialVersionUID = 1L;

  public CredentialExpiredException(String message) {
    super(message, null);
  }
}
