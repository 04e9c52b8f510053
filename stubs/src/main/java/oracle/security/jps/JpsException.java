// Stand-in for the platform security services' base exception: a security service failed or
// could not be found.
package oracle.security.jps;

public class JpsException extends Exception {

  private static final long serialVersionUID = 1L;

  public JpsException(String message) {
    super(message);
  }

  public JpsException(String message, Throwable cause) {
    super(message, cause);
  }
}
