/*
 * Answers database connection parameter requests. The process method looks up the
 * privileged-operations bean through JNDI, caches its home and hands the request to a newly
 * created bean. The static processDbParametersRequest reads the server's JDBC properties from a
 * shared J2EEService. It splits the connection URL into host, port and database name, or else a
 * raw connect string, and adds admin client roles for the requesting user.
 */
package com.brivanex.oms.handler.dbparameters;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ConfigurationParameterNotFoundException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.j2ee.J2EEService;
import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.priviledgeoperations.PriviledgedOperations;
import com.brivanex.oms.priviledgeoperations.PriviledgedOperationsHome;
import com.brivanex.oms.request.DbParametersRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.DbParametersResponse;
import com.brivanex.oms.response.Response;

import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * EJB for service layer operations.
 * This class delegates its operations to the PriviledgedOperations bean.
 */
public class DbParametersHandlerEJB extends AbstractHandlerEJB {

  private static final Log log = LogFactory.getLog(DbParametersHandlerEJB.class);

  /**
   * Home is cached per bean instance after the first lookup in process, so JNDI is hit only once
   * per instance.
   */
  private PriviledgedOperationsHome priviledgedOperationsHome;
  private static J2EEService j2eeService = null;

  static {
    try {
      j2eeService = new J2EEServiceFactory().createJ2EEService();
    } catch (NamingException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  @Override
  public Response process(Request request) throws OMSException {
    // delegate to priviledged bean

    try {

      if (priviledgedOperationsHome == null) {
        Context context = new InitialContext();
        try {
          Object eventDispatcherRef = context.lookup(
              "java:comp/env/ejb/PriviledgedOperations");
          priviledgedOperationsHome = (PriviledgedOperationsHome)
                                      PortableRemoteObject.narrow(
              eventDispatcherRef,PriviledgedOperationsHome.class);
        } finally {
          // Closed in finally so the naming context is released even when lookup or narrow throws.
          context.close();
        }
      }

      // A new bean is created for each request and removed in the finally below; errors from
      // remove are dropped so they cannot replace the result or the original exception.
      PriviledgedOperations priviledgedOperations = priviledgedOperationsHome.
          create();
      try {
        // The request must be a DbParametersRequest; any other type throws ClassCastException,
        // which these catch blocks do not wrap.
        return priviledgedOperations.processDbParametersRequest((DbParametersRequest)request);
      } finally {
        if (priviledgedOperations != null) {
          try {
            priviledgedOperations.remove();
          } catch (Throwable eatMe) {
          }
        }
      }
    }

    catch (NamingException x) {
      throw new InternalErrorException("Unexpected error", x);
    } catch (CreateException x) {
      throw new InternalErrorException("Unexpected error", x);
    }

  }

  public  static DbParametersResponse processDbParametersRequest(DbParametersRequest dbParamsRequest)
    throws OMSException {
	
	try {
      OMSCatalogLogger.logDbParameters();
      Properties jdbcProperties = j2eeService.getOMSJDBCConnectionProperties();
      DbParametersResponse dbParamsRes = new DbParametersResponse();

      String user  = jdbcProperties.getProperty("User");
      // User and URL are required, but a missing password is simply left unset on the response.
      if(user == null) {
        throw new ConfigurationParameterNotFoundException("Could not retrieve database connection user id parameter.");
      }
      dbParamsRes.setUserId(user);

      String pswd = jdbcProperties.getProperty("Password");
      if(pswd != null) {
        dbParamsRes.setUserPassword(pswd);
      }

      String url  =  jdbcProperties.getProperty("Url");
      if(url == null) {
        throw new ConfigurationParameterNotFoundException("Could not retrieve database connection url parameter.");
      }
      StringTokenizer st = new StringTokenizer(url,":");

      String host = null;
      String port = null;
      String databaseName = null;
      String connectString = "";
      // Only the first six ':' tokens are read: tokens 4, 5 and 6 become host, port and database
      // name. For example, "jdbc:oracle:thin:@dbhost:1521:ORCL" gives "@dbhost", "1521" and
      // "ORCL".
      for(int id = 1 ; id <= 6 ; id++) {
        if(st.hasMoreTokens()) {
          String token  = st.nextToken();
          if(id == 4) {
            host = token;
          } else if(id == 5) {
            port = token;
          } else if(id == 6) {
            databaseName = token;
          }
        } else {
          break;
        }
      }
      if(databaseName != null && port != null && host != null) {
          // In the six-token form the host must carry the '@' prefix, which is stripped ("@dbhost"
          // becomes "dbhost"), and the database URL is set to the empty connect string.
          if(!host.startsWith("@")) {
            throw new ConfigurationParameterNotFoundException("Invalid database connection url parameter received.");
          }
          host = host.substring(1);
          dbParamsRes.setHost(host);
          dbParamsRes.setPort(port);
          dbParamsRes.setDatabaseName(databaseName);
          dbParamsRes.setDatabaseURL(connectString);
      } else {
          int startIndex = url.indexOf("@");
          connectString = url.substring(startIndex + 1);
          dbParamsRes.setDatabaseURL(removeSpaces(connectString));
          dbParamsRes.setHost("");
          dbParamsRes.setPort("");
          dbParamsRes.setDatabaseName("");
      }
      String requestUser = dbParamsRequest.getUserID();
      // Roles are looked up only for callers other than "oms-internal"; for that user they stay
      // unset.
      if (!"oms-internal".equals(requestUser)) {
        Set rolesSet = j2eeService.getAdminClientRoles(requestUser);
        dbParamsRes.setUserRoles(rolesSet);
      }
      OMSCatalogLogger.logDbParametersSuccess(user,host,port,databaseName);
      return dbParamsRes;
  } catch(Exception ne) {
      throw new ConfigurationParameterNotFoundException("Failed to retrieve database connection parameters. " +
    		  "WLS NamingException: " + ne.getMessage(),ne);
    }
}
  /**
   * Removes only the space character, so tabs and other whitespace remain.
   */
  private static String removeSpaces(String in) {
    return in.replaceAll(" ", "");
  }
}
