/*
 * Response named DB_PARAMETERS_RESPONSE that carries database connection details (user, password,
 * host, port, database name, URL) plus a role set. Each setter stores its value under a fixed
 * string key in the base class's parameter store, and the matching getter reads that same key
 * back, so each setter and getter pair must use identical keys. Getters declare
 * BadParameterException from the base lookup.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

import java.util.Set;

public class DbParametersResponse extends BaseResponse {

    public DbParametersResponse() {
        super("DB_PARAMETERS_RESPONSE");
    }

    public void setUserId(String userId) {
        setParameter("DB_CONNECTION_USERID", userId);
    }

    public String getUserId() throws BadParameterException {
        return getParameterAsString("DB_CONNECTION_USERID");
    }

    public void setUserPassword(String passwd){
        setParameter("DB_CONNECTION_PASSWD", passwd);
    }

    public String getUserPassword() throws BadParameterException {
        return getParameterAsString("DB_CONNECTION_PASSWD");
    }

    public void setHost(String host) {
        setParameter("DB_CONNECTION_HOST", host);
    }

    public String getHost() throws BadParameterException {
        return getParameterAsString("DB_CONNECTION_HOST");
    }

    /**
     * The port is stored as a string, not a number, so callers parse it themselves.
     */
    public void setPort(String port) {
        setParameter("DB_CONNECTION_PORT", port);
    }

    public String getPort() throws BadParameterException {
        return getParameterAsString("DB_CONNECTION_PORT");
    }

    public void setDatabaseName(String dbName) {
        setParameter("DB_CONNECTION_DBNAME", dbName);
    }

    public String getDatabaseName() throws BadParameterException {
        return getParameterAsString("DB_CONNECTION_DBNAME");
    }

    /**
     * Roles are a raw Set, so element types are not checked; they are read back through
     * getParameterAsSet.
     */
    public void setUserRoles(Set roles) {
        setParameter("USER_ROLES_SET", roles);
    }

    public Set getUserRoles() throws BadParameterException {
        return getParameterAsSet("USER_ROLES_SET");
    }

    public void setDatabaseURL(String url) {
        setParameter("DATABASE_URL", url);
    }

    public String getDatabaseURL() throws BadParameterException {
        return getParameterAsString("DATABASE_URL");
    }

}
