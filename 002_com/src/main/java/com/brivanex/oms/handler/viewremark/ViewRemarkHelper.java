/*
 * Loads an order's remarks, keeps those the requesting user may see, attaches their attachments
 * and marks whether the user may still edit them. processGetRemarks runs ViewRemarkProxy, which
 * also yields the order reference, and keeps a row if the user has a view for the order's type and
 * source or if the row's task is workable for the user. Kept rows become Remark objects through
 * createRemark, then processGetAttachments loads attachments by order, history and remark id.
 */
package com.brivanex.oms.handler.viewremark;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.attachment.GetAttachmentProxy;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.util.jdbc.support.JDBCUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.userinfo.UserInfo;

public class ViewRemarkHelper {
	/**
	 * Column positions in the remark cursor; the three attachment positions below index a
	 * different result set.
	 */
	public static final int REMARK_ID = 1;
	public static final int ORDER_HIST_ID = 2;
	public static final int AUTHOR = 3;
	public static final int DATE = 4;
	public static final int REMARK = 5;
	public static final int STATE_ID = 6;
	public static final int TASK_ID = 7;
	public static final int TASK_TYPE = 8;
	public static final int ATTACHMENT_ID = 1;
	public static final int FILENAME = 2;
	public static final int INPUT_STREAM = 3;
	public static final String REMARK_CHANGE_INTERVAL = "remark_change_timeout_hours";
	private UserInfo userInfo;
	private final long orderID;
	private final float changeInterval;
    private ViewRemarkProxy viewRemarkProxy;
    private GetAttachmentProxy getAttachmentProxy;
    private ResultSet remarkResultSet;
	public ViewRemarkHelper(UserInfo userInfo,MetaData metaData,
			long orderID) {
		this.userInfo = userInfo;
		this.orderID = orderID;
		// A missing or non-integer parameter makes Long.valueOf throw NumberFormatException out of
		// the constructor.
		String changeIntervalInString = metaData.getParameter(REMARK_CHANGE_INTERVAL);
		// configured in hours, kept in days
		changeInterval = Long.valueOf(changeIntervalInString).floatValue() / 24.0F;
	}

	public String processGetRemarks(Collection<Remark> remarkList,MetaData metaData) throws SQLException,
			ProxyException {
		viewRemarkProxy = new ViewRemarkProxy(orderID);
		remarkResultSet = viewRemarkProxy.execute();
		String reference = viewRemarkProxy.getReference();		
		boolean hasWorkgroupView = isUserHasWorkgroupViewAccess();
		while (remarkResultSet.next()){
			if(hasWorkgroupView || isUserHasTaskAccess(remarkResultSet.getLong(TASK_ID))){
				Remark remark = createRemark(remarkResultSet,metaData);
				processGetAttachments(remark);
				remarkList.add(remark);				
			}			
		}
        // The reference was already read into a String from the proxy's out parameter, so closing
        // the proxy here does not lose it.
        JDBCUtil.closeResultSet(remarkResultSet);
        AbstractProxy.closeQuietly(viewRemarkProxy);
		return reference;
	}

	private void processGetAttachments(Remark remark) throws ProxyException {
		long remarkID = remark.getRemarkID();
		long orderHistoryID = remark.getOrderHistID();
		getAttachmentProxy = new GetAttachmentProxy(orderID, orderHistoryID,
				remarkID);
		getAttachmentProxy.execute();
		remark.setAttachments(getAttachmentProxy.getAttachmentList());
        AbstractProxy.closeQuietly(getAttachmentProxy);
	}

	private Remark createRemark(ResultSet remarkResultSet,MetaData metaData) throws SQLException {
		Remark remark = new Remark();
		remark.setRemarkID(remarkResultSet.getLong(REMARK_ID));
		remark.setOrderHistID(remarkResultSet.getLong(ORDER_HIST_ID));
		String author = remarkResultSet.getString(AUTHOR);
		if (remarkResultSet.wasNull())
			author = null;
		remark.setAuthor(author);
		Timestamp timeStamp = remarkResultSet.getTimestamp(DATE);
		if (remarkResultSet.wasNull())
			timeStamp = null;
		remark.setTimeStamp(DataBaseFormatFactory.instance().shiftTimestamp(
				timeStamp));
		String text = remarkResultSet.getString(REMARK);
		if (remarkResultSet.wasNull())
			text = null;
		remark.setText(text);
		State state = metaData.getState(remarkResultSet.getLong(STATE_ID));
		remark.setState(state);
		long taskID = remarkResultSet.getLong(TASK_ID);
		remark.setTask(taskID);
		remark.setTaskType(remarkResultSet.getString(TASK_TYPE));
		// Converts the interval in days back to milliseconds; for example 48 configured hours
		// become 2 days, and 24 × 2 × 3600 × 1000 = 172,800,000 ms.
		float changeIntervalInMiliSec = 24F * changeInterval * 60F * 60F * 1000F;
		// A remark whose date is NULL has no expiry time and is kept read-only.
		Date expireTime = timeStamp == null ? null : new Date(DataBaseFormatFactory.instance()
				.shiftTimestamp(timeStamp).getTime()
				+ (long) changeIntervalInMiliSec);
		// With a 48-hour interval, a remark whose shifted timestamp is 10:00 stays editable by its
		// author until 10:00 two days later.
		Date currentTime = new Date();		
		// requestUser must be non-null because its equalsIgnoreCase is called below; the
		// comparison ignores case, and a null author never matches, leaving the remark read-only.
		String requestUser = userInfo.getName();
		// only the author may edit, and only until the change interval has passed
		if ((!(requestUser.equalsIgnoreCase(author))) || expireTime == null || currentTime.after(expireTime)) {
				remark.setReadOnly(true);
			}else{
				remark.setReadOnly(false);
			}
		return remark;
	}

	/**
	 * Does nothing; processGetRemarks and processGetAttachments close their own proxies and result
	 * set.
	 */
	@Deprecated
	public void closeResources() throws SQLException, ProxyException {
    }

	private boolean isUserHasWorkgroupViewAccess() {
		// Starts at -1 so that an OMSException from the lookup leaves it non-positive and the
		// method reports no view access.
		long viewId = -1;
		try {
			OrderTypeNSource orderTypeNSource = OrderViewAndData.getOrderTypeNSource(orderID);
			long orderTypeId = orderTypeNSource.getOrderType().getID();
			long orderSourceId = orderTypeNSource.getOrderSource().getID();
			viewId = userInfo.getUserViewID(orderTypeId, orderSourceId);
		} catch (OMSException e) {
		}
		return (viewId > 0);
	}

	private boolean isUserHasTaskAccess(long taskId) {
		Task task = MetaDataManager.getMetaData().getTask(taskId);
		return userInfo.isTaskWorkableForUser(task);
	}
	
}
