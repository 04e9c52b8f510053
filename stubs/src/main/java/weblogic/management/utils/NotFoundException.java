// Stand-in for the application server's management exception thrown by its security provider
// MBeans when the named entry does not exist.
package weblogic.management.utils;

public class NotFoundException extends Exception {

  private static final long serialVersionUID = 1L;
}
