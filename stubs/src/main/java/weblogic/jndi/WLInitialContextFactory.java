// Stand-in for the application server's JNDI initial context factory, which connects to the
// naming service of a running server at Context.PROVIDER_URL. This build holds no such server,
// so asking for a context fails with a NamingException that names the URL.
package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class WLInitialContextFactory implements InitialContextFactory {

  @Override
  public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
    Object url = environment == null ? null : environment.get(Context.PROVIDER_URL);
    throw new NamingException("No application server naming service is available for provider URL [" + url + "]");
  }
}
