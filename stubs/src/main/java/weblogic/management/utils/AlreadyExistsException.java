// Stand-in for the application server's management exception thrown by its security provider
// MBeans when an entry to be created already exists.
package weblogic.management.utils;

public class AlreadyExistsException extends Exception {

  private static final long serialVersionUID = 1L;
}
