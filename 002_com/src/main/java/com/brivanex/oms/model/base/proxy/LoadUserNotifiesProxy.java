/*
 * Sends a set of user notification entries to the om_notif_pkg.load_user_notifies database
 * procedure and replaces the set's contents with the rows it returns. The constructor turns each
 * UserNotify into a sorted list of UserNotifySQLData. prepareStatement registers parameter 1 as an
 * output cursor and binds that list as parameter 2 through UserNotifiesSQLData, which builds an
 * Oracle array of OM_T_USER_NOTIFY objects. retrieveOutputValues keeps the returned cursor in a
 * field. The static loadUserNotifies runs the whole sequence, rebuilds UserNotify objects from the
 * cursor and closes the cursor and the proxy.
 */
package com.brivanex.oms.model.base.proxy;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.notification.UserNotify;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.Datum;
import oracle.sql.ORAData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadUserNotifiesProxy extends CallableProxy {

    private static final Log LOG = LogFactory.getLog(LoadUserNotifiesProxy.class);
    
    /**
     * The first placeholder is the output cursor and the second is the input array, matching the
     * positions used in prepareStatement and retrieveOutputValues.
     */
    private static final String SQL = " begin om_notif_pkg.load_user_notifies(?,?); end;";

    /**
     * Cursor with all user notifies 
     */    
    private ResultSet userNotifiesCursor;
    
    /**
     * Built once in the constructor and passed by reference to UserNotifiesSQLData in
     * prepareStatement, so its sorted order is the order of the array elements sent to the
     * procedure.
     */
    private final transient List<UserNotifySQLData> userNotifiesList;
    
    /**
     * Constructor.
     * 
     * @param userNotifies
     *      User notifies set
     */
    public LoadUserNotifiesProxy(Set<UserNotify> userNotifies) {
        // Copies the three fields of each UserNotify; an empty set yields an empty list and so an
        // empty array for parameter 2.
        this.userNotifiesList = new ArrayList<UserNotifySQLData>();
        for (UserNotify uNotify : userNotifies) {
            this.userNotifiesList.add(new UserNotifySQLData(uNotify.getNotificationId(), uNotify.getUserName(), uNotify.getCartridgeId()));
        }
        // Sorts with compareTo (notification id, then user name ignoring case, then cartridge id),
        // so the array order does not depend on the Set's iteration order.
        Collections.sort(this.userNotifiesList);
    }
    
    //JavaDoc is in parent
    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {
        final int userNotifiesCursor = 1;
        // retrieveOutputValues reads parameter 1 back as a ResultSet, which relies on this CURSOR
        // registration.
        statement.registerOutParameter(userNotifiesCursor, OracleTypes.CURSOR);

        final int userNotifiesList = 2;
        UserNotifiesSQLData uNotifies = new UserNotifiesSQLData(this.userNotifiesList);
        // setObject receives an ORAData wrapper rather than an array, so the driver calls its
        // toDatum with the live connection to build the OM_T_USER_NOTIFIES array.
        statement.setObject(userNotifiesList, uNotifies);
    }

    //JavaDoc is in parent
    @Override
    protected String formSQL() {
        return SQL;
    }

    //JavaDoc is in parent
    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        // The cursor is kept in the field so loadUserNotifies can reach it after execute returns,
        // and it stays open until loadUserNotifies closes it.
        setUserNotifiesCursor((ResultSet) statement.getObject(1));
        return getUserNotifiesCursor();
    }

    /**
     * @param userNotifiesCursor the {@link #userNotifiesCursor} to set
     */
    private void setUserNotifiesCursor(ResultSet userNotifiesCursor) {
        this.userNotifiesCursor = userNotifiesCursor;
    }

    /**
     * @return the {@link #userNotifiesCursor}
     */
    private ResultSet getUserNotifiesCursor(){
        return this.userNotifiesCursor;
    }
    
    /**
     * Loads user notifies
     * 
     * @param userNotifies
     *      user notifies set to be filled
     * @throws Exception
     *      any exception
     */
    public static void loadUserNotifies(Set<UserNotify> userNotifies) throws Exception {
        LoadUserNotifiesProxy uDataProxy = null;
        ResultSet urs = null;
        try 
        {
            // The constructor copies the set's entries here, before the clear below, so the
            // procedure receives the caller's original entries.
            uDataProxy = new LoadUserNotifiesProxy(userNotifies);     
            uDataProxy.execute();  
            urs = uDataProxy.getUserNotifiesCursor();
            // The set is both input and result holder. It is emptied only after execute succeeds,
            // so a failing call leaves the caller's entries in place, while a failure during row
            // reading leaves only the rows added so far.
            userNotifies.clear();
            while (urs.next()) 	
            {
                // Columns are read by name, so the procedure's cursor must expose NOTIFICATION_ID,
                // USERNAME and CARTRIDGE_ID.
                long notifID = urs.getInt("NOTIFICATION_ID");
                String uname = urs.getString("USERNAME");
                long cartridgeID = urs.getInt("CARTRIDGE_ID");
                
                UserNotify uNotify = new UserNotify (notifID, uname, cartridgeID); 
                userNotifies.add(uNotify); 
            }
        } 
        finally 
        {
            // Only a ProxyException from closing is logged and swallowed; any other exception
            // thrown here leaves the finally block and replaces one thrown in the try.
            try 
            {
                // Either reference may still be null if construction or execute threw. The cursor
                // is closed before the proxy that produced it.
                if (urs != null) 
                {
                    urs.close();
                }
                if (uDataProxy != null) 
                {
                    uDataProxy.close();
                }
            } 
            catch (ProxyException ex) {LOG.error("Error closing dataProxy", ex);}
        }
    }
    /**
     * Mapping for {@link Collection} to SQL Type : 
     */    
    class UserNotifiesSQLData implements ORAData
    {
        /** SQL Type Name  */
        public static final String SQLTYPE = "OM_T_USER_NOTIFIES";
        
        /** Collection of user notifies */
        private final transient Collection<UserNotifySQLData> userNotifiesList;
        
        public UserNotifiesSQLData (Collection<UserNotifySQLData> userNotifiesList)
        {
            this.userNotifiesList = userNotifiesList;
        }        
        
        //JavaDoc is in parent     
        @Override
        public Datum toDatum(Connection conn) throws SQLException 
        {
            OracleConnection oconn = conn.unwrap( OracleConnection.class );
            // Unwraps to OracleConnection because createARRAY is an Oracle extension. Each element
            // is a UserNotifySQLData, which the driver writes through writeSQL as an
            // OM_T_USER_NOTIFY object.
            return oconn.createARRAY (SQLTYPE, userNotifiesList.toArray());
        }
    } 
    /**
     * Mapping for {@link UserNotify} to SQL Type :
     */
    class UserNotifySQLData implements SQLData, Comparable<UserNotifySQLData>
    {
        /** SQL Type Name */
        public static final String SQL_TYPE = "OM_T_USER_NOTIFY";

        /** Notification Identifier */
        private transient long notificationId;

        /** User name */
        private transient String username;
        
        /** Cartridge  identifier */
        private transient long cartridgeId;
        
        public UserNotifySQLData(long aNotificationId, String aUsername, long aCartridgeId)
        {
            notificationId = aNotificationId;
            username = aUsername;
            cartridgeId = aCartridgeId;
        }

        public long getNotificationId()
        {
            return notificationId;
        }
        
        public String getUserName()
        {
            return username;
        }
        
        public long getCartridgeId()
        {
            return cartridgeId;
        }
        
        //JavaDoc is in parent
        @Override
        public String getSQLTypeName() throws SQLException 
        {
            return SQL_TYPE;
        }

        //JavaDoc is in parent
        @Override
        public void readSQL(SQLInput stream, String typeName) throws SQLException 
        {
            // Reads in the same order writeSQL writes, which must match the attribute order of
            // OM_T_USER_NOTIFY: notification id, user name, cartridge id.
            this.notificationId = stream.readLong();
            this.username = stream.readString();
            this.cartridgeId = stream.readLong();
        }

        //JavaDoc is in parent
        @Override
        public void writeSQL(SQLOutput stream) throws SQLException 
        {
            stream.writeLong(this.notificationId);
            stream.writeString(this.username);
            stream.writeLong(this.cartridgeId);
        }
        
        //JavaDoc is in parent
        @Override
        public String toString()
        {
            StringBuffer buf = new StringBuffer (36);
            buf.append("UserNotifySQL nId: ");
            buf.append(this.notificationId);
            buf.append(", userId: ");
            buf.append(this.username);
            buf.append(", cId: ");
            buf.append(this.cartridgeId);
            return buf.toString();
        }
        
        //JavaDoc is in parent
        @Override
        public int compareTo(UserNotifySQLData other)
        {
            // Compares notification id first. For example, (5, "bob", 1) against (5, "Bob", 2)
            // ties on id, ties on name because case is ignored, and yields 1 - 2 = -1 from the
            // cartridge ids.
            long ret = this.getNotificationId() - other.getNotificationId();
            if (ret == 0)
            {
                String user = this.getUserName();
                String oUser = other.getUserName();
                // A null user name sorts before any non-null name, and two nulls compare equal.
                ret = (user == null)? ((oUser == null)? 0 : -1) : 
                    ((oUser == null)? 1 : user.compareToIgnoreCase(oUser));
                if (ret == 0)
                {
                    ret = this.getCartridgeId() - other.getCartridgeId();
                }
            }
            
            // Reduces the long difference to -1, 0 or 1, because compareTo returns an int.
            return (ret < 0)? -1 : ((ret > 0)? 1 : 0);
        }
    }
}
