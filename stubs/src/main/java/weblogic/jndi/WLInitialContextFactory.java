// Stand-in for the application server's JNDI initial context factory, which connects to the
// naming service of a running server at Context.PROVIDER_URL. The only server it reaches is one
// that runs in this JVM: the system property weblogic.jndi.WLInitialContextFactory.server names
// its address (host:port), and a provider URL that names that address (t3://host:port, a host
// that is this machine) gets the naming of this JVM, new InitialContext(). Any other URL is refused
// with a NamingException that names the URL.
package weblogic.jndi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class WLInitialContextFactory implements InitialContextFactory {

  /** System property naming the address (host:port) of the server that runs in this JVM. */
  public static final String SERVER_PROPERTY = WLInitialContextFactory.class.getName() + ".server";

  @Override
  public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
    Object url = environment == null ? null : environment.get(Context.PROVIDER_URL);
    if (url != null && namesServer(url.toString())) {
      return new InitialContext();
    }
    throw new NamingException("No application server naming service is available for provider URL [" + url + "]");
  }

  /**
   * True when the URL (scheme://host:port, several addresses comma-separated, a path after them)
   * names the server of this JVM: the same port, and the same host or two names of this machine.
   */
  public static boolean namesServer(String url) {
    String server = System.getProperty(SERVER_PROPERTY);
    if (server == null) {
      return false;
    }
    String[] local = server.split(":");
    for (String address : url.substring(url.indexOf("://") + 3).replaceFirst("/.*", "").split(",")) {
      String[] hostPort = address.trim().split(":");
      if (hostPort.length == 2 && hostPort[1].equals(local[1])
          && (hostPort[0].equalsIgnoreCase(local[0]) || isThisMachine(hostPort[0]) && isThisMachine(local[0]))) {
        return true;
      }
    }
    return false;
  }

  private static boolean isThisMachine(String host) {
    try {
      InetAddress address = InetAddress.getByName(host);
      return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
    } catch (IOException e) {
      return false;
    }
  }
}
