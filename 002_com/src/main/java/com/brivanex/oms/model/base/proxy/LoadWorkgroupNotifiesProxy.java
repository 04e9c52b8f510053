/*
 * Sends a set of workgroup notification entries to the om_notif_pkg.load_workgroup_notifies
 * database procedure and replaces the set's contents with the rows it returns. The constructor
 * converts each WorkgroupNotify into a WorkgroupNotifySQLData and sorts the list. prepareStatement
 * registers parameter 1 as an output cursor and binds the list as parameter 2 through
 * WorkgroupNotifiesSQLData, which creates an Oracle array of OM_T_WORKGROUP_NOTIFY objects.
 * retrieveOutputValues stores the returned cursor. The static loadWorkgroupNotifies calls execute,
 * reads that cursor into new WorkgroupNotify objects and closes the cursor and the proxy.
 */
package com.brivanex.oms.model.base.proxy;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.notification.WorkgroupNotify;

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

public class LoadWorkgroupNotifiesProxy extends CallableProxy {
    
    private static final Log LOG = LogFactory.getLog(LoadWorkgroupNotifiesProxy.class);
    
    /**
     * Placeholder 1 is the output cursor and placeholder 2 the input array, matching the indexes
     * used in prepareStatement and retrieveOutputValues.
     */
    private static final String SQL = " begin om_notif_pkg.load_workgroup_notifies(?,?); end;";

    /**
     * Cursor with all workgroup notifies 
     */
    private ResultSet workgroupNotifiesCursor;
    
    /**
     * Filled and sorted only in the constructor, then handed by reference to
     * WorkgroupNotifiesSQLData, so its order is the element order of the array bound to parameter
     * 2.
     */
    private final transient List<WorkgroupNotifySQLData> workgroupNotifiesList;
    
    /**
     * Constructor.
     * 
     * @param workgroupNotifies
     *      Workgroup notifies set
     */
    public LoadWorkgroupNotifiesProxy(Set<WorkgroupNotify> workgroupNotifies){
        // One element per WorkgroupNotify; an empty set produces an empty list and so an empty
        // array for the procedure.
        this.workgroupNotifiesList = new ArrayList<WorkgroupNotifySQLData>();
        for (WorkgroupNotify wgNotify : workgroupNotifies) {
            this.workgroupNotifiesList.add(new WorkgroupNotifySQLData(wgNotify.getNotificationId(), wgNotify.getWorkGroupId(), wgNotify.getCartridgeId()));
        }
        // Orders purely numerically by notification id, then workgroup id, then cartridge id, so
        // the bound array does not depend on the Set's iteration order.
        Collections.sort(this.workgroupNotifiesList);
    }
    
    //JavaDoc is in parent
    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {
        final int workgroupNotifiesCursor = 1;
        // Registering CURSOR lets retrieveOutputValues cast parameter 1 to a ResultSet.
        statement.registerOutParameter(workgroupNotifiesCursor, OracleTypes.CURSOR);
        
        final int workgroupNotifiesList = 2;
        WorkgroupNotifiesSQLData wgNotifies = new WorkgroupNotifiesSQLData(this.workgroupNotifiesList);
        // Binding an ORAData wrapper makes the driver call toDatum with the live connection to
        // produce the OM_T_WORKGROUP_NOTIFIES array.
        statement.setObject(workgroupNotifiesList, wgNotifies);
    }
    
    //JavaDoc is in parent
    @Override
    protected String formSQL(){
        return SQL;
    }
    
    //JavaDoc is in parent
    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException{
        // Stores the cursor so loadWorkgroupNotifies can fetch it once execute has returned; it
        // remains open until loadWorkgroupNotifies closes it.
        setWorkgroupNotifiesCursor((ResultSet) statement.getObject(1));
        return getWorkgroupNotifiesCursor();
    }

    /**
     * @param workgroupNotifiesCursor the {@link #workgroupNotifiesCursor} to set
     */
    private void setWorkgroupNotifiesCursor(ResultSet workgroupNotifiesCursor) {
        this.workgroupNotifiesCursor = workgroupNotifiesCursor;
    }

    /**
     * @return the {@link #workgroupNotifiesCursor}
     */
    private ResultSet getWorkgroupNotifiesCursor(){
        return this.workgroupNotifiesCursor;
    }
    
    /**
     * Loads workgroup notifies
     * 
     * @param workgroupNotifies
     *      workgroup notifies set to be filled
     * @throws Exception
     *      any exception
     */
    public static void loadWorkgroupNotifies(Set<WorkgroupNotify> workgroupNotifies) throws Exception {
        LoadWorkgroupNotifiesProxy wgDataProxy = null;
        ResultSet wgrs = null;
        try 
        {
            // The constructor copies the caller's entries now, so the clear that follows does not
            // change what the procedure receives.
            wgDataProxy = new LoadWorkgroupNotifiesProxy(workgroupNotifies);     
            wgDataProxy.execute();  
            wgrs = wgDataProxy.getWorkgroupNotifiesCursor();
            // The set is cleared only after execute succeeds, so a failed call keeps the caller's
            // entries, while an error during iteration leaves only the rows read so far.
            workgroupNotifies.clear();
            while (wgrs.next()) 	
            {
                // Looks up columns by name, so the procedure's cursor must contain
                // NOTIFICATION_ID, WORKGROUP_ID and CARTRIDGE_ID.
                long notifID = wgrs.getInt("NOTIFICATION_ID");  
                long wkgpID = wgrs.getInt("WORKGROUP_ID");
                long cartridgeID =  wgrs.getInt("CARTRIDGE_ID");
                
                WorkgroupNotify wkgpNotify = new WorkgroupNotify (notifID, wkgpID, cartridgeID); 
                workgroupNotifies.add(wkgpNotify);
            }
        } 
        finally 
        {
            // Only ProxyException is caught and logged; any other exception from these closes
            // propagates and supersedes one raised in the try block.
            try 
            {
                // Null checks cover construction or execute throwing before the references were
                // assigned; the cursor is released before its proxy.
                if (wgrs != null) 
                {
                    wgrs.close();
                }
                if (wgDataProxy != null) 
                {
                    wgDataProxy.close();
                }
            } 
            catch (ProxyException ex) {LOG.error("Error closing dataProxy", ex);}
        }
    }

    /**
     * Mapping for {@link Collection} to SQL Type : 
     */    
    class WorkgroupNotifiesSQLData implements ORAData
    {
        /** SQL Type Name  */
        public static final String SQLTYPE = "OM_T_WORKGROUP_NOTIFIES";
        
        /** Collection of workgroup notifies */
        private final transient Collection<WorkgroupNotifySQLData> workgroupNotifiesList;
        
        public WorkgroupNotifiesSQLData(Collection<WorkgroupNotifySQLData> workgroupNotifiesList)
        {
            this.workgroupNotifiesList = workgroupNotifiesList;
        }        
        
        //JavaDoc is in parent     
        @Override
        public Datum toDatum(Connection conn) throws SQLException 
        {
            OracleConnection oconn = conn.unwrap( OracleConnection.class );
            // createARRAY requires the unwrapped Oracle connection. Its elements are
            // WorkgroupNotifySQLData instances, each written through writeSQL as an
            // OM_T_WORKGROUP_NOTIFY object.
            return oconn.createARRAY (SQLTYPE, workgroupNotifiesList.toArray());
        }
    } 
    
    
    /**
     * Mapping for {@link WorkgroupNotify} to SQL Type :
     */
    class WorkgroupNotifySQLData implements SQLData, Comparable<WorkgroupNotifySQLData>
    {
        /** SQL Type Name */
        public static final String SQL_TYPE = "OM_T_WORKGROUP_NOTIFY";

        /** Notification Identifier */
        private transient long notificationId;

        /** Workgroup  identifier */
        private transient long workgroupId;
        
        /** Cartridge  identifier */
        private transient long cartridgeId;
        
        public WorkgroupNotifySQLData(long aNotificationId, long aWorkgroupId, long aCartridgeId)
        {
            notificationId = aNotificationId;
            workgroupId = aWorkgroupId;
            cartridgeId = aCartridgeId;
        }

        public long getNotificationId()
        {
            return notificationId;
        }
        
        public long getWorkgroupId()
        {
            return workgroupId;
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
            // Mirrors writeSQL; both must follow the attribute order of OM_T_WORKGROUP_NOTIFY:
            // notification id, workgroup id, cartridge id.
            this.notificationId = stream.readLong();
            this.workgroupId = stream.readLong();
            this.cartridgeId = stream.readLong();
        }

        //JavaDoc is in parent
        @Override
        public void writeSQL(SQLOutput stream) throws SQLException 
        {
            stream.writeLong(this.notificationId);
            stream.writeLong(this.workgroupId);
            stream.writeLong(this.cartridgeId);
        }
        
        //JavaDoc is in parent
        @Override 
        public String toString()
        {
            StringBuffer buf = new StringBuffer (39);
            buf.append("WorkgroupNotifySQL nId: ");
            buf.append(this.notificationId);
            buf.append(", wgId: ");
            buf.append(this.workgroupId);
            buf.append(", cId: ");
            buf.append(this.cartridgeId);

            return buf.toString();
        }
        
        //JavaDoc is in parent
        @Override
        public int compareTo(WorkgroupNotifySQLData other)
        {
            // Each id is compared only when all earlier ones tie. For example, (7, 3, 9) against
            // (7, 3, 4) ties on notification and workgroup ids, then gives 9 - 4 = 5, which the
            // final return turns into 1.
            long ret = this.getNotificationId() - other.getNotificationId();
            if (ret == 0)
            {
                ret = this.getWorkgroupId() - other.getWorkgroupId();
                if (ret == 0)
                {
                    ret = this.getCartridgeId() - other.getCartridgeId();
                }
            }
                    
            // Maps the long difference onto -1, 0 or 1, since compareTo must return an int.
            return (ret < 0)? -1 : ((ret > 0)? 1 : 0);
        }
    }
}
