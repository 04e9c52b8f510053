// Stand-in for the application server's JMX connector provider for the t3 protocol, which
// JMXConnectorFactory finds through the provider package weblogic.management.remote. The only
// server it reaches is one that runs in this JVM (the address that WLInitialContextFactory's
// setting names): the connection gives the MBean server bound in this JVM's naming at
// java:comp/jmx/runtime, whatever MBean server the URL's path names. Any other address is refused
// with an IOException that names the URL.
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;

import weblogic.jndi.WLInitialContextFactory;

public class ClientProvider implements JMXConnectorProvider {

  @Override
  public JMXConnector newJMXConnector(final JMXServiceURL url, Map<String, ?> environment) throws IOException {
    if (!WLInitialContextFactory.namesServer(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort())) {
      throw new IOException("No application server MBean server is available at [" + url + "]");
    }
    return new JMXConnector() {
      // connect and close do nothing here, so getMBeanServerConnection answers before connect and
      // after close, where a JMX connector throws IOException.
      @Override
      public void connect() {
      }

      @Override
      public void connect(Map<String, ?> env) {
      }

      @Override
      public MBeanServerConnection getMBeanServerConnection() throws IOException {
        try {
          return InitialContext.doLookup("java:comp/jmx/runtime");
        } catch (NamingException e) {
          throw new IOException("No MBean server at [" + url + "]", e);
        }
      }

      @Override
      public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject) throws IOException {
        return getMBeanServerConnection();
      }

      @Override
      public void close() {
      }

      @Override
      public void addConnectionNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
      }

      @Override
      public void removeConnectionNotificationListener(NotificationListener listener) {
      }

      @Override
      public void removeConnectionNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
      }

      @Override
      public String getConnectionId() {
        return url.toString();
      }
    };
  }
}
