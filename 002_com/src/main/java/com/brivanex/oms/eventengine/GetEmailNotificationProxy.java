/*
 * Looks up the E_MAIL of one notification definition, returning a row only while its STATUS is
 * ENABLED; setNotificationId must run before formSQL builds the text.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.QueryProxy;

public class GetEmailNotificationProxy extends QueryProxy
{
	private long notificationID;	
			
	public String formSQL()
	    throws Exception
	{
	    return "select E_MAIL from om_notification_def WHERE NOTIFICATION_ID = " + notificationID+" AND STATUS = 'ENABLED'";
	}

	public void setNotificationId(long notificationID)
	{		
		this.notificationID=notificationID;
	}   

}
