/*
 * Handles a delete-attachment request. It copies the request fields, loads the cached order and
 * checks that the user may change it. It then runs a stored procedure through
 * DeleteAttachmentProxy, whose answer decides whether the stored attachment file is also removed
 * through AttachmentFileService. getRequestParameters fills instance fields that deleteAttachment
 * reads, so the two must run in that order. Proxy resources are released by closeResources, which
 * also runs in the finally block on every path.
 */
package com.brivanex.oms.handler.deleteattachment;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.AttachmentFileServiceException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.j2ee.AttachmentFileService;
import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.DeleteAttachmentRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.DeleteAttachmentResponse;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;

public class DeleteAttachmentHandlerEJB
    extends AbstractHandlerEJB
{
	/**
	 * Metadata parameter that holds the change timeout in hours; getRequestParameters converts it
	 * to days.
	 */
	private final String REMARK_CHANGE_INTERVAL = "remark_change_timeout_hours";
	private String user;
	private Attachment attachment; 
	/**
	 * Timeout in days, passed on to the procedure as its change interval.
	 */
	private float changeInterval;
	private long orderID;
	private long histID;
	private long remarkID;

	private DeleteAttachmentProxy deleteAttachmentProxy = null; 

	public DeleteAttachmentHandlerEJB()
	{
		super();
	}

	public Response process(Request request) throws OMSException, SQLException, ProxyException
	{
		CachedOrder cachedOrder;

		try
		{
			getRequestParameters(request);
			try
			{
				cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);
			}
			catch(SQLException x)
			{
				// Only a failure to load the cached order is wrapped here, with the order ID added
				// to the message.
				throw new OMSException("Error deleting attachment. Order [" + orderID + "]" , x);
			}

			// A histID of -1 is checked as an order update; any other value is checked as task
			// processing.
			OrderTransactionHelper.checkTransactionAllowed(cachedOrder,
					(histID == -1)?OrderStateTransaction.Type.UPDATE_ORDER:OrderStateTransaction.Type.PROCESS_TASK,
					getUserInfo());

			boolean attachmentExists = deleteAttachment();
			DeleteAttachmentResponse response = new DeleteAttachmentResponse();

			closeResources();

			// The file is removed only when the procedure reports the attachment as not existing
			// (any value other than 1) and the request came from a web client. The file is looked
			// up by the attachment ID as text.
			if(!attachmentExists && request.getClientType() == Request.WEB_CLIENT)
			{
				AttachmentFileService afs = new AttachmentFileService();
				afs.deleteFile(String.valueOf(attachment.getAttachmentID()));
			}

			return response;
		}
		catch (BadParameterException bpe)
		{
			// Bad request parameters become the handler's ParameterException, carrying the same
			// message.
			throw new ParameterException(bpe.getMessage());
		}
		catch (AttachmentFileServiceException ne)
		{
			throw ne;
		}
		finally
		{
			closeResources();
		}
	}

	/**
	 *
	 * Extracts the request parameters from the function argument and
	 * assigns them to fields.
	 *
	 * @param request    the request object
	 * @throws BadParameterException
	 */
	protected void getRequestParameters(Request request)
	throws BadParameterException
	{
		try
		{
			DeleteAttachmentRequest deleteAttachmentRequest = (DeleteAttachmentRequest) request;
			user = deleteAttachmentRequest.getUser();
			orderID = deleteAttachmentRequest.getOrderID();
			histID = deleteAttachmentRequest.getOrderHistID();
			remarkID = deleteAttachmentRequest.getRemarkID();
			attachment = deleteAttachmentRequest.getAttachment();
			String changeIntervalInString = getMetaData().getParameter(REMARK_CHANGE_INTERVAL);
			// Converts hours to days as a float; for example, "48" gives 2.0 and "36" gives 1.5.
			// Long.valueOf throws NumberFormatException for text that is not a whole number.
			changeInterval = Long.valueOf(changeIntervalInString).floatValue()/24;
		}
		catch(BadParameterException bpe)
		{
			throw bpe;
		}
	}

	/**
	 *  Executes DeleteAttachmentProxy - calls database and executes DELETE_ATTACHMENT stored procedure
	 * @throws OMSException
	 * @throws SQLException
	 */
	private boolean deleteAttachment() throws OMSException, SQLException, ProxyException
	{
		long attachmentID = attachment.getAttachmentID();

		// Kept in a field so closeResources can still close it if execute throws.
		deleteAttachmentProxy = new DeleteAttachmentProxy(attachmentID, user, changeInterval, orderID, histID, remarkID);
		deleteAttachmentProxy.execute();
		boolean attachmentExists = deleteAttachmentProxy.getAttachmentExists();
		deleteAttachmentProxy.close();

		return attachmentExists;
	}

	private void closeResources() throws ProxyException
	{
		// Does nothing when no proxy was created, for example when reading the request parameters
		// failed.
		if(deleteAttachmentProxy != null) deleteAttachmentProxy.close();
	}
}
