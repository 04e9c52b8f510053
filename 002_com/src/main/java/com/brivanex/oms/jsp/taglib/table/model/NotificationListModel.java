/*
 * Builds the select-column ID string for notification rows and leaves their row ID empty.
 */
package com.brivanex.oms.jsp.taglib.table.model;

import com.brivanex.oms.model.lists.NotificationRow;

public class NotificationListModel extends DefaultListModel {

    private static final long serialVersionUID = 0;    

    /*
     * (non-Javadoc)
     * @see com.brivanex.oms.jsp.taglib.table.model.DefaultListModel#getIDs(int)
     */
    @Override
    protected String getIDs(int row) {
        NotificationRow nlrow = ( NotificationRow ) getRowAt( row );
        String result = "";
        
        // Type and source IDs are written only when both are set; if either is null both become
        // -1, e.g. orderID/historyID/-1/-1/notificationID/reference before the view ID is
        // appended.
        if (nlrow.getOrderType() !=null && nlrow.getOrderSource() != null) {
            result = nlrow.getOrderID() + SEPARATOR + 
            nlrow.getOrderHistoryID() + SEPARATOR +
            nlrow.getOrderType().getID()+ SEPARATOR +
            nlrow.getOrderSource().getID() + SEPARATOR +
            nlrow.getNotificationID() + SEPARATOR +
            nlrow.getReference();
        }
        else {
            result = nlrow.getOrderID() + SEPARATOR + 
            nlrow.getOrderHistoryID() + SEPARATOR +"-1"+ SEPARATOR +"-1"
            + SEPARATOR + nlrow.getNotificationID() + SEPARATOR +
            nlrow.getReference();
        }
        
        // A view ID of zero or less is written as -1.
        if (nlrow.getViewId() > 0)
            result = result +"/"+nlrow.getViewId();
        else
            result = result + "/-1";
                
        return result;
    }

    /**
     * Empty, unlike the parent's row-state string.
     */
    public String getRowID(int row) {
        return ("");
    }
    
}
