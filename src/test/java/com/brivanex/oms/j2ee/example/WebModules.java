package com.brivanex.oms.j2ee.example;

import com.brivanex.oms.j2ee.InMemoryNaming;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.NamingResourcesImpl;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.descriptor.web.ContextEnvironment;
import org.apache.tomcat.util.scan.StandardJarScanner;

import weblogic.Deployer;
import weblogic.jndi.WLInitialContextFactory;
import weblogic.servlet.security.ServletAuthentication;

/**
 * The application server's web container: serves the program's web modules over HTTP on
 * the host oms.example.host (default localhost), each from the web.xml that ships with the program,
 * in an embedded servlet container.
 * The module /OrderManagement has its root at META-INF/resources, the module / (the older URLs'
 * redirects) at META-INF/redirect. A module's env-entries are bound in the example's naming
 * under java:comp/env. The server signs users in as its realm does: a request's HTTP Basic
 * credentials, or a sign-in through ServletAuthentication, make the user the session's; the
 * request then shows that user and the roles of the user's groups in the example's realm, and its calls run as that user
 * (ServerStart.runAs). Beside the modules, the server's deployment service at Deployer.SERVICE_PATH
 * runs the deployment commands that weblogic.Deployer sends from another JVM. The port is the
 * system property oms.example.port (default 7001; 0 takes a free one); the server's runtime MBean
 * and the t3 stand-ins' setting are given the bound address, as a server's t3 listens on its HTTP
 * port.
 */
public class WebModules {

  public static final String HOST = ServerStart.HOST;

  private final Tomcat tomcat = new Tomcat();
  private File baseDir;
  private int port;
  private ExampleRealm realm;

  /** Starts the container and gives the server's runtime MBean its listen address. */
  public void start(ServerMBean serverRuntime, ExampleRealm realm) throws Exception {
    this.realm = realm;
    baseDir = Files.createTempDirectory("oms-web").toFile();
    tomcat.setBaseDir(baseDir.getPath());
    tomcat.setHostname(HOST);
    // Tomcat's default web.xml, with its default and JSP servlets, is not merged in, so each
    // module has only what its own web.xml declares.
    tomcat.setAddDefaultWebXmlToWebapp(false);
    Connector connector = new Connector();
    connector.setPort(ServerStart.PORT);
    connector.setProperty("address", HOST);
    tomcat.setConnector(connector);
    deploy("/OrderManagement", "/META-INF/resources");
    deploy("", "/META-INF/redirect");
    Context deployment = tomcat.addContext(Deployer.SERVICE_PATH, baseDir.getPath());
    ((StandardContext) deployment).setMapperContextRootRedirectEnabled(false);
    Tomcat.addServlet(deployment, "deployer", new DeploymentService());
    deployment.addServletMappingDecoded("/*", "deployer");
    // This context has no web.xml, so the sign-in filter is added the same way as for the modules.
    deployment.addServletContainerInitializer((classes, servletContext) -> servletContext.addFilter("signIn",
        new SignIn(realm)).addMappingForUrlPatterns(null, false, "/*"), null);
    tomcat.start();
    // Read only after start, because with port 0 the bound port is known only then.
    port = connector.getLocalPort();
    serverRuntime.with("ListenAddress", HOST + "/" + InetAddress.getByName(HOST).getHostAddress()).with("ListenPort", port)
        .with("AdminServerHost", HOST).with("AdminServerListenPort", port).with("DefaultURL", "t3://" + HOST + ":" + port);
    System.setProperty(WLInitialContextFactory.SERVER_PROPERTY, HOST + ":" + port);
  }

  public int port() {
    return port;
  }

  public void stop() throws Exception {
    System.clearProperty(WLInitialContextFactory.SERVER_PROPERTY);
    tomcat.stop();
    tomcat.destroy();
    FileUtils.deleteDirectory(baseDir);
  }

  private void deploy(String path, String root) throws Exception {
    // Two parents up from web.xml is the module root. new File(URI) takes only file: URIs, so the
    // root must be a directory on the class path, not inside a jar.
    File docBase = new File(getClass().getResource(root + "/WEB-INF/web.xml").toURI()).getParentFile().getParentFile();
    final Context context = tomcat.addWebapp(path, docBase.getPath());
    ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
    // the module's classes are the program's, loaded outside the module: no leaks of its to clear
    ((StandardContext) context).setClearReferencesObjectStreamClassCaches(false);
    ((StandardContext) context).setClearReferencesThreadLocals(false);
    ((StandardContext) context).setClearReferencesRmiTargets(false);
    // Runs at context start, after web.xml is parsed, so its env-entries are known by then.
    context.addServletContainerInitializer((classes, servletContext) -> {
      NamingResourcesImpl resources = context.getNamingResources();
      for (ContextEnvironment entry : resources.findEnvironments()) {
        try {
          Class<?> type = Class.forName(entry.getType());
          // A String value is bound as is. Any other type goes through its static valueOf(String),
          // so java.lang.Integer "30" binds 30. A type without that method fails the module's
          // start.
          InMemoryNaming.bind("java:comp/env/" + entry.getName(), type == String.class ? entry.getValue()
              : type.getMethod("valueOf", String.class).invoke(null, entry.getValue()));
        } catch (ReflectiveOperationException e) {
          throw new ServletException(e);
        }
      }
      // isMatchAfter false puts this mapping ahead of the module's own filters. Null dispatcher
      // types mean only REQUEST dispatches, not forwards or includes.
      servletContext.addFilter("signIn", new SignIn(realm)).addMappingForUrlPatterns(null, false, "/*");
    }, null);
  }

  /** The container's sign-in, in front of every servlet. */
  private static final class SignIn implements Filter {

    private final ExampleRealm realm;

    SignIn(ExampleRealm realm) {
      this.realm = realm;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
      HttpServletRequest request = (HttpServletRequest) servletRequest;
      String authorization = request.getHeader("Authorization");
      if (authorization != null && authorization.startsWith("Basic ")) {
        // The split limit of 2 keeps colons in the password: "ann:a:b" gives user "ann" and
        // password "a:b". Credentials with no colon are ignored.
        String[] credentials = new String(Base64.getMimeDecoder().decode(authorization.substring(6)),
            StandardCharsets.UTF_8).split(":", 2);
        if (credentials.length == 2) {
          ServletAuthentication.weak(credentials[0], credentials[1], request.getSession());
        }
      }
      // Each call reads the user from the session, so a sign-in made further down the chain shows
      // in later calls. getSession(false) never creates a session.
      HttpServletRequest signedIn = new HttpServletRequestWrapper(request) {
        @Override
        public String getRemoteUser() {
          HttpSession session = getSession(false);
          return session == null ? null : (String) session.getAttribute(ServletAuthentication.USER_ATTRIBUTE);
        }

        @Override
        public Principal getUserPrincipal() {
          final String user = getRemoteUser();
          return user == null ? null : () -> user;
        }

        @Override
        public boolean isUserInRole(String role) {
          String user = getRemoteUser();
          return user != null && realm.isMember(role, user);
        }
      };
      try {
        // The user is taken once, here. A sign-in during the chain does not change whom this
        // request's calls run as.
        ServerStart.runAs(signedIn.getRemoteUser(), () -> {
          chain.doFilter(signedIn, response);
          return null;
        });
      } catch (IOException | ServletException | RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new ServletException(e);
      }
    }
  }

  /**
   * The server's deployment service: runs a deployment command (its arguments one a line) for a
   * user signed in to the realm, against this server's deployment manager, and answers what the
   * command printed, or the failure with status 500.
   */
  private static final class DeploymentService extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
      response.setContentType("text/plain;charset=UTF-8");
      if (request.getRemoteUser() == null) {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.getWriter().write("not signed in as a user of the server's realm");
        return;
      }
      // Trailing empty lines are dropped by split. A "\r" before a newline stays on its argument.
      String[] args = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n");
      String output;
      try {
        output = Deployer.run(args);
      } catch (Exception e) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        // Class name and message of the failure.
        output = e.toString();
      }
      response.getWriter().write(output);
    }
  }
}
