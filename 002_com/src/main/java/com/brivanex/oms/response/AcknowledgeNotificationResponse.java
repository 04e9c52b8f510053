/*
 * Acknowledgement response carrying nothing but its name in the inherited parameter map.
 */
package com.brivanex.oms.response;

public class AcknowledgeNotificationResponse extends BaseResponse {

	public AcknowledgeNotificationResponse() {
		super("ACKNOWLEDGE_NOTIFICATION_RESPONSE");		
	}
}
