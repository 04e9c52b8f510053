// Stand-in for the platform security credential store's exception: the store could not be read.
package oracle.security.jps.service.credstore;

import oracle.security.jps.JpsException;

public class CredStoreException extends JpsException {

  private static final long serialVersionUID = 1L;

  public CredStoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
