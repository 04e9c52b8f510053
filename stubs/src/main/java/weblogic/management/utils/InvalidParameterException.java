// Stand-in for the application server's management exception thrown by its security provider
// MBeans when a parameter was rejected.
package weblogic.management.utils;

public class InvalidParameterException extends Exception {

  private static final long serialVersionUID = 1L;
}
