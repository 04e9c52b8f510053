/*
 * Carries out remark and attachment work for one order, history id and user through database
 * proxies, after checking the user's access. A user may act on an order when the task at that
 * history entry is workable for them, or when they have a workgroup view for the order's type and
 * source. Adding and reading remarks tries task access first, then view access. Changes to remarks
 * and attachments pass a change interval in days, converted from a metadata parameter given in
 * hours. Each proxy is closed in a finally block after it runs.
 */
package com.brivanex.oms.handler.remark;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AttachmentFileServiceException;
import com.brivanex.oms.handler.addattachment.AddAttachmentProxy;
import com.brivanex.oms.handler.addremark.AddRemarkProxy;
import com.brivanex.oms.handler.attachment.GetAttachmentProxy;
import com.brivanex.oms.handler.deleteattachment.DeleteAttachmentProxy;
import com.brivanex.oms.handler.modifyremark.ModifyRemarkProxy;
import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.DeleteNodeSQLData;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.UpdateNodeSQLData;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.viewremark.ViewRemarkProxy;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.security.OMSSecurityException;
import com.brivanex.oms.util.jdbc.support.JDBCUtil;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.communications.ordermanagement.model.order.OrderHeader;
import oracle.communications.ordermanagement.model.order.State;

public class RemarkHelper {
    
    /**
     * Metadata parameter read as a whole number of hours and converted to days for changeInterval.
     */
    public static final String REMARK_CHANGE_INTERVAL = "remark_change_timeout_hours";
        
    private final MetaData metaData;
    private final long orderID;
    private final long orderHistoryID;
    private final String user;
    /**
     * Days taken from REMARK_CHANGE_INTERVAL and passed to the modify, add-attachment and
     * delete-attachment proxies.
     */
    private final float changeInterval;
    
    public RemarkHelper(MetaData metaData, long orderID, long orderHistoryID,
                        String user) {
       super();
       this.metaData = metaData;
       this.orderID = orderID;
       this.orderHistoryID = orderHistoryID;
       this.user = user;
       String changeIntervalInString = metaData.getParameter(REMARK_CHANGE_INTERVAL);
       // The value is parsed as a long, so a missing or non-integer value throws
       // NumberFormatException; 36 hours becomes 1.5 days.
       changeInterval = Long.valueOf(changeIntervalInString).floatValue() / 24f;
    }
    
    // Save the remark into DB and increment the order's remark count
    public long addRemarkText(String remarkText) throws ProxyException, OMSException {

        // Task access is tried first. The remark row is written before the count update, and
        // nothing is written when neither path grants access.
        boolean hasTaskAccess = isHasTaskAccess();
        if (hasTaskAccess){
            long remarkId = createRemarkInDb(remarkText);
            updateRemarkCountByTaskId();
            return remarkId;
        }
        
        long workgroupViewId = getWorkgroupViewId();
        // A view id above zero counts as access; zero or a negative id falls through to the
        // security exception.
        boolean hasWorkgroupViewAccess = workgroupViewId > 0;
        if (hasWorkgroupViewAccess){
            long remarkId = createRemarkInDb(remarkText);
            updateRemarkCountByView(workgroupViewId);
            return remarkId;
        }
        
        throw new OMSSecurityException(String.format(
                "Insufficient privileges for user %s to create remark \"%s\" on order %d",
                user, remarkText, orderID));
    }
    
    public boolean isHasTaskAccess () throws ProxyException{
        // A history id of -1 stands for no particular history entry, so task access is false
        // without a query. copyRemarks relies on this to read a source order through view access
        // only.
        return (orderHistoryID != -1) ? 
                isTaskAssignedtoWG (metaData, user, orderID, orderHistoryID) 
                : false;
    }
    
    public boolean isHasWorkgroupViewAccess () throws OMSException{
        long workgroupViewId = getWorkgroupViewId();
        return workgroupViewId > 0;        
    }

    /**
     * Looks up the order's type and source, then asks the user's info for the view id that matches
     * that pair.
     */
    private long getWorkgroupViewId() throws OMSException {
        OrderTypeNSource orderTypeNSource = 
                OrderViewAndData.getOrderTypeNSource(orderID);
        long orderTypeId = orderTypeNSource.getOrderType().getID();
        long orderSourceId = orderTypeNSource.getOrderSource().getID();
        return metaData.getUserInfoManager().getUserInfo(user).getUserViewID(orderTypeId, orderSourceId);
    }
    
    /**
     * Updates the order through its history id with a remark count argument of 1 and a null
     * reference and priority. Forced save, reference update and data versioning are all off.
     */
    private void updateRemarkCountByTaskId() throws OMSException {
        // Using OrderViewAndData.updateOrder() method
        boolean forceSave = false;
        boolean updateReference = false;
        String reference = null;
        long newRemarkCount = 1;
        Short priority = null;  
        boolean orderDataVersioned = false;
        OrderViewAndData.updateOrder(metaData, orderID, orderHistoryID, forceSave, updateReference, reference, newRemarkCount, priority, user, orderDataVersioned);
    }

    /**
     * Reloads the order through the user's workgroup view to get its view template. It then calls
     * the template-based updateOrder with empty node lists, so only the remark count of 1 and a
     * new empty OrderHeader are supplied.
     */
    private void updateRemarkCountByView(long workgroupViewId) throws OMSException {
        boolean failOnAcceptError = true;
        Order order = 
            OrderViewAndData.getOrderByViewId(OrderCacheManager.DATAINSTANCE_ORDER_DATA_FORMAT, 
                                             metaData, orderID, 
                                             workgroupViewId,
                                             user, true);
        
        OrderViewTemplate orderViewTemplate = order.getOrderViewTemplate();
        
        // Call updateOrder() direct method
        boolean forceSave = false;
        Collection<UpdateNodeSQLData> updateNodes = Collections.emptyList();
        Collection<DeleteNodeSQLData> deleteNodes = Collections.emptyList();
        Collection<CreateNodeSQLData> createNodes = Collections.emptyList();
        long newRemarkCount = 1;
        boolean isDataVersioned = false;
        OrderHeader orderHeader = new OrderHeader();
        OrderViewAndData.updateOrder(metaData,
                                     orderViewTemplate,
                                     orderID, forceSave,
                                     updateNodes, deleteNodes, createNodes,
                                     newRemarkCount, isDataVersioned,
                                     orderHeader);
    }

    // Create a remark record and return back the assigned remark ID.
    private long createRemarkInDb(String remarkText) throws ProxyException {
        // The remark id is read before the proxy is closed; the proxy is closed quietly even if
        // execute throws.
        AddRemarkProxy addRemarkProxy = null;
        try {
            addRemarkProxy =
                    new AddRemarkProxy(orderID, orderHistoryID, user, remarkText);            
            addRemarkProxy.execute();
            return addRemarkProxy.getRemarkID();
        } finally {
            AbstractProxy.closeQuietly(addRemarkProxy);
        }
    }

    /**
     * Edits an existing remark through ModifyRemarkProxy with no access check here; the proxy also
     * receives changeInterval.
     */
    public void modifyRemarkText(String remarkText, long remarkID)
        throws ProxyException {
        ModifyRemarkProxy modifyRemarkProxy = null;
        try {
            modifyRemarkProxy =
                    new ModifyRemarkProxy(orderID, orderHistoryID,
                                          remarkID, remarkText, user, changeInterval);
            modifyRemarkProxy.execute();
        } finally {
            AbstractProxy.closeQuietly(modifyRemarkProxy);
        }
    }
    
    public List<Remark> getRemarks () throws ProxyException, OMSException{
        return getRemarks(true);
    }
    
    
    /**
     * Either path grants read access; view access is checked only when task access fails.
     */
    public List<Remark> getRemarks (boolean getAttachments) throws ProxyException, OMSException{
        
        boolean hasRemarkReadAccess = isHasTaskAccess() || isHasWorkgroupViewAccess();
        if (hasRemarkReadAccess){
            return readRemarksFromDb(getAttachments);
        }
        
        throw new OMSSecurityException(String.format(
                "Insufficient privileges for user %s to view remarks on order %d",
                this.user, this.orderID));
    }

    /**
     * Reads every remark of the order from ViewRemarkProxy by column position, so the constants
     * below must match the order of the columns that proxy returns.
     */
    private List<Remark> readRemarksFromDb(boolean addAttachments) throws ProxyException {
        final int REMARK_ID = 1;
        final int HIST_SEQ_ID = 2;
        final int USERNAME = 3;
        final int REMARK_DATE = 4;
        final int REMARK = 5;
        final int ORDER_STATE = 6;
        final int TASK_ID = 7;
        final int TASK_TYPE = 8;
        
        List<Remark> remarks = new ArrayList<Remark>();
        
        ViewRemarkProxy getRemarks = null;
        try {
            getRemarks = new ViewRemarkProxy(orderID);
                       
            ResultSet rs = getRemarks.execute();
            while (rs.next()) {
                long remarkID = rs.getLong(REMARK_ID);
                long orderHistID = rs.getLong(HIST_SEQ_ID);
                String author = rs.getString(USERNAME);
                Date remarkDate = rs.getDate(REMARK_DATE);
                String text = rs.getString(REMARK);
                long stateID = rs.getLong(ORDER_STATE);
                
                long taskID = rs.getLong(TASK_ID);
                String taskType = rs.getString(TASK_TYPE);

                Remark remark = new Remark();
                remark.setAuthor(author);
                remark.setOrderHistID(orderHistID);
                remark.setRemarkID(remarkID);
                
                // The stored state id is turned into a State object through metaData.
                State state = metaData.getState(stateID);
                remark.setState(state);
                
                remark.setTask(taskID);
                remark.setTaskType(taskType);
                remark.setText(text);
                remark.setTimeStamp(remarkDate);

                if (addAttachments) {
                    // A new helper is built for each row with that remark's own history id,
                    // because attachments are looked up by order, history and remark id. Each such
                    // helper reads the interval parameter again.
                    for (Attachment attachment : new RemarkHelper(metaData, orderID, orderHistID, user).getAttachments(remarkID)) {
                        remark.addAttachment(attachment);
                    }
                }

                remarks.add(remark);
            }
            return remarks;
            
        } catch (SQLException e) {
            // SQL errors while reading rows are wrapped in ProxyException, with the original as
            // its cause.
            throw new ProxyException(e.getMessage(), e);
        } finally {
            AbstractProxy.closeQuietly(getRemarks);
        }
    
    }
    
    /**
     * Null input gives an empty collection. Otherwise attachments are added one at a time in
     * iteration order, and a failure stops the loop after the earlier ones have been stored.
     */
    public Collection<Attachment> addAttachments(Collection<Attachment> attachments, long remarkID) 
        throws ProxyException, AttachmentFileServiceException {
        
        Collection<Attachment> resultAttachments = new ArrayList<Attachment>();         
        if (attachments == null) {
            return resultAttachments;
        }
        
        for (Attachment attachment : attachments){
            Attachment resultAttachment = addAttachment(attachment, remarkID);
            resultAttachments.add(resultAttachment);
        }
        
        return resultAttachments;
    }
      
    
    /**
     * Stores the attachment's data under a new attachment id and returns a fresh Attachment with
     * the same file name and data source plus that id.
     */
    public Attachment addAttachment(Attachment attachment, long remarkID) 
        throws ProxyException, AttachmentFileServiceException {
        
        AddAttachmentProxy addAttachmentProxy = null;
        String fileName = attachment.getFilename();
       
        try {            
            addAttachmentProxy = new AddAttachmentProxy(orderID,
                                                       orderHistoryID, remarkID,
                                                       user, fileName, changeInterval);
            addAttachmentProxy.setDataSource(attachment.getDataSource());
            addAttachmentProxy.execute();
            
            long attachmentID = addAttachmentProxy.getAttachmentID();
            
            Attachment resultAttachment = new Attachment();                
            resultAttachment.setFilename(fileName);
            resultAttachment.setAttachmentID(attachmentID);
            resultAttachment.setDataSource(attachment.getDataSource());
  
            return resultAttachment;
            
        } finally {
            // If the constructor throws, addAttachmentProxy is still null here and the reader is
            // not closed.
            try {
                if (addAttachmentProxy != null) {
                    addAttachmentProxy.closeReader();
                }
            } finally {
                AbstractProxy.closeQuietly(addAttachmentProxy);
            }
        }
    }
    
    public void deleteAttachments (Collection<Attachment> deleteAttachments, long remarkID) 
        throws ProxyException{
        // Null or empty input does nothing. Otherwise each attachment is deleted by its id through
        // its own proxy, which is closed after each run.
        if (deleteAttachments == null || deleteAttachments.isEmpty()) {
            return;
        }
        
        for (Attachment attachment : deleteAttachments){
            long attachmentID = attachment.getAttachmentID();
            
            DeleteAttachmentProxy deleteAttachmentProxy = null;
            try {
                deleteAttachmentProxy = 
                        new DeleteAttachmentProxy(attachmentID, user, changeInterval,
                                                  orderID, orderHistoryID, remarkID);
                deleteAttachmentProxy.execute();                
            } finally {
                AbstractProxy.closeQuietly(deleteAttachmentProxy);
            }
        }
    }
    
    
    /**
     * Lists the attachments of one remark under this helper's order and history id;
     * readRemarksFromDb and copyRemarks build helpers with the remark's own history id for this
     * reason.
     */
    public List<Attachment> getAttachments(long remarkID) throws ProxyException {
        GetAttachmentProxy getAttachments = null;
        try {
            getAttachments = new GetAttachmentProxy(orderID, orderHistoryID, remarkID);
            getAttachments.execute();
            return getAttachments.getAttachmentList();
        } finally {
            AbstractProxy.closeQuietly(getAttachments);
        }
    }
    
    /**
     * Copies each remark of another order onto this order, then copies that remark's attachments
     * onto the new remark. The source is read with history id -1, so access to it depends on the
     * workgroup view. Each new remark goes through addRemarkText and its own access check.
     */
    public void copyRemarks(long sourceOrderID) 
        throws OMSException, ProxyException, AttachmentFileServiceException {
        
        RemarkHelper tmpHelper = new RemarkHelper(this.metaData, sourceOrderID, -1, this.user);
        List sourceRemarks = tmpHelper.getRemarks(false);
        for (Iterator i = sourceRemarks.iterator(); i.hasNext(); ) {            
            Remark remark = (Remark)i.next();
            long newRemarkID = addRemarkText(remark.getText());
            long histID = remark.getOrderHistID();
            // Attachments are fetched with the source remark's own history id, since they are
            // keyed by it.
            RemarkHelper sourceAttachmentHelper = new RemarkHelper(metaData, sourceOrderID, histID, user);
            List attachments = sourceAttachmentHelper.getAttachments(remark.getRemarkID());
            
            for (Iterator j = attachments.iterator(); j.hasNext(); ) {
                Attachment sourceAttachment = (Attachment)j.next();
                addAttachment(sourceAttachment, newRemarkID);
            }
        }
    }
     
    @Deprecated
    public void closeResources(){
          // Does nothing
    }
    
    /**
     * Finds the task recorded at the given history entry and asks the user's info whether that
     * task is workable for them. When no row matches, taskID stays -1 and that id is still passed
     * to getTask.
     */
    public static boolean isTaskAssignedtoWG(MetaData metaData,
                                    String user,
                                    long orderID,
                                    long orderHistoryID) throws ProxyException{
        
        long taskID = -1;
        ResultSet rs = null;
        Task task = null;

        GetTaskbyHistIDProxy taskProxy = null;
        try {
            taskProxy = new GetTaskbyHistIDProxy(orderID, orderHistoryID);
            rs = taskProxy.execute();
            if (rs.next())
                taskID = rs.getLong("TASK_ID");
        } catch (SQLException e){
            throw new ProxyException(e.getMessage(), e);
        } finally {
            // Both the proxy and the result set are closed even when the query throws.
            if (taskProxy != null)
                taskProxy.close();
            JDBCUtil.closeResultSet(rs);
        }

        task = metaData.getTask(taskID);
        if (metaData.getUserInfoManager().getUserInfo(
                                    user).isTaskWorkableForUser(task))
            return true;
        else
            return false;
    }
    
}
