package oracle.communications.ordermanagement.handler.notificationlist;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.util.Set;

import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.request.UpdateNotificationDefinitionsRequest;
import oracle.communications.ordermanagement.response.UpdateNotificationDefinitionsResponse;

/**
 * Handler EJB used to update the status of notification definitions.
 */
public class UpdateNotificationDefinitionsHandler extends AbstractHandlerEJB {
	/**
	 * Optional proxy instance; when null, a new proxy is created for each update.
	 */
	private UpdateNotificationDefinitionsProxy proxy = null;
	
	/**
	 * The IDs of the notifications whose statuses are to be modified.
	 */
	private Set<Long> notificationIds;
	
	/**
	 * The status to which the notifications referred to by {@link #notificationIds} should be set.
	 */
	private NotificationDefinition.Status status;

	/**
	 * Only UpdateNotificationDefinitionsRequest is accepted; any other request type, including
	 * null, ends in an IllegalArgumentException rather than a ParameterException.
	 */
	@Override
	public Response process(Request request) throws ProxyException, ParameterException {
		if(request instanceof UpdateNotificationDefinitionsRequest) {
			// Parameters are copied into fields before the update runs, so the fields always hold
			// the values of the most recent request.
			this.getRequestParameters((UpdateNotificationDefinitionsRequest)request);
			return this.updateNotifications();
        }
		throw new IllegalArgumentException(new StringBuilder("Request ").append(request).append(" is not an instance of ").append(UpdateNotificationDefinitionsRequest.class).toString());
	}
	
	/**
	 * The ID set is taken as given, even when null or empty; only a missing status is rejected
	 * here.
	 */
	private void getRequestParameters(UpdateNotificationDefinitionsRequest request) throws ParameterException {
		this.notificationIds = request.getNotificationIds();
		
		NotificationDefinition.Status requestStatus = request.getStatus();
		if(requestStatus == null) {
			throw new ParameterException("Status is null.");
		}
		this.status = requestStatus;
	}
	
	/**
	 * The proxy is closed in the finally block even when execute fails, so a proxy supplied
	 * through setProxy is closed after its first use.
	 */
	private UpdateNotificationDefinitionsResponse updateNotifications() throws ProxyException {
		UpdateNotificationDefinitionsProxy proxy = this.getProxy();
		proxy.setNotificationIds(this.notificationIds);
		proxy.setStatus(this.status);
		try {
			proxy.execute();
			
			UpdateNotificationDefinitionsResponse response = new UpdateNotificationDefinitionsResponse();
			// The response echoes the requested IDs, including any null ones the proxy skipped,
			// not the rows actually changed.
			response.setNotificationIds(this.notificationIds);
			return response;
		} finally {
			proxy.close();
		}
	}
	
	/**
	 * Without an injected proxy, every call gets a fresh instance that is never stored in the
	 * field.
	 */
	private UpdateNotificationDefinitionsProxy getProxy() {
		if(this.proxy == null) {
			return new UpdateNotificationDefinitionsProxy();
		}
		return this.proxy;
	}
	
	/**
	 * Sets the proxy instance to be used instead of a newly created one.
	 */
	public void setProxy(UpdateNotificationDefinitionsProxy proxy) {
		this.proxy = proxy;
	}
}
