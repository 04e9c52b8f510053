package com.brivanex.oms.handler.modifyremark;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.RemarkCannotBeModifiedException;
import com.brivanex.oms.handler.RemarkNotFoundException;
import com.brivanex.oms.handler.remark.RemarkBaseHandlerEJB;
import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.ModifyRemarkRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.ModifyRemarkResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

/**
 * Order manager handler for modifying order remarks. <br>
 * 
 */
public class ModifyRemarkHandlerEJB extends RemarkBaseHandlerEJB
{

    /**
     * ID of remark to be modified.
     */
    protected long remarkID;

    /**
     * Text of remark.
     */
    protected String remark = null;

    /**
     * Collection of attachments that should be associated with remark.
     */
    protected Collection<Attachment> attachments = null;

    /**
     * Collection of attachments that should not be associated with remark anymore.
     */
    protected Collection<Attachment> deleteAttachments = null;

    /**
     * Receives request from order manager and handles it. In this order manager handler first it extracts request
     * parameters, then it modifies the remark text if it is given, deletes attachments that are no
     * longer associated with remark and adds new attachments that should be associated with this remark.
     * 
     * @param request
     *            meta data request.
     * @return response with proper data
     * @throws OMSException
     *             in case of validation problem with data in request
     * @throws SQLException
     *             in case of DB access problems
     * @throws ProxyException
     *             in case of problems with procedure call
     */
    public Response process(Request request) throws OMSException, SQLException, ProxyException
    {
	try
	{
	    // Fills remarkID, remark, attachments and deleteAttachments before any helper call; fields
	    // left unset by this request keep their earlier values, so the has* checks below, not null
	    // checks, decide what is applied.
	    getRequestParameters(request);

	    ModifyRemarkRequest modifyRemarkRequest = (ModifyRemarkRequest) request;

	    // first modifiying remark if it is requested
	    if (modifyRemarkRequest.hasRemark())
	    {
		// Text change comes first, then deletions, then additions; an exception in a later step
		// leaves the earlier steps already issued.
		remarkHelper.modifyRemarkText(remark, remarkID);
	    }

	    // deleting requested attachments
	    if (modifyRemarkRequest.hasDeleteAttachments())
	    {
		remarkHelper.deleteAttachments(deleteAttachments, remarkID);
	    }

	    // resultAttachmentList holds the attachments added by this request
	    Collection<Attachment> resultAttachmentList;

	    // now adding all those attachments that should be added
	    if (modifyRemarkRequest.hasAttachments())
	    {
		// Only attachments added by this request are returned, not the full set left on the
		// remark.
		resultAttachmentList = remarkHelper.addAttachments(attachments, remarkID);
	    }
	    else
	    {
		// An empty list rather than null, so the response always carries an attachment collection.
		resultAttachmentList = Collections.emptyList();
	    }

	    ModifyRemarkResponse response = new ModifyRemarkResponse();
	    response.setAttachments(resultAttachmentList);

	    return response;
	}
	catch (BadParameterException bpe)
	{
	    // Request validation failures reach the caller as ParameterException.
	    throw new ParameterException(bpe.getMessage());
	}
	catch (ProxyException proxyEx)
	{
	    // Throws a more specific OMSException when the database error code is recognised;
	    // otherwise it returns normally and the original ProxyException is rethrown below.
	    convertProxyException(proxyEx);
	    throw proxyEx; // in case convertProxyException not handle exception will
	    // thrown in it's original form
	}
	finally
	{
	    // Runs on success and on every failure path, including the converted exceptions.
	    remarkHelper.closeResources();
	}
    }

    /**
     * Database error codes checked in this order; a code in more than one list would map to the
     * first matching exception.
     */
    private static final int[] ORDER_NOT_FOUND_ERRORCODES = { 20012, 20040, 20006, 20011 };

    private static final int[] REMARK_NOT_FOUND_ERRORCODES = { 20062, 20064 };

    private static final int[] REMARK_MODIFICATION_TIME_EXPIRED_ERRORCODES = { 20063 };

    private static final int[] NOT_AUTHORIZED_ERRORCODES = { 20022 };

    private final String ACTION = "modifying remark";

    /**
     * Only a ProxyException whose cause is an SQLException with a listed error code is converted;
     * anything else returns without throwing.
     */
    private void convertProxyException(ProxyException proxyEx) throws OMSException
    {
	Throwable cause = proxyEx.getCause();

	if (cause instanceof SQLException)
	{
	    SQLException sqlCause = (SQLException) cause;

	    if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES))
		throw new OrderNotFoundException(sqlCause.getMessage());
	    if (isOneOf(sqlCause, REMARK_NOT_FOUND_ERRORCODES))
		throw new RemarkNotFoundException(sqlCause.getMessage());
	    if (isOneOf(sqlCause, REMARK_MODIFICATION_TIME_EXPIRED_ERRORCODES))
		throw new RemarkCannotBeModifiedException(sqlCause.getMessage());
	    if (isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES))
		throw new OMSSecurityException(sqlCause.getMessage());
	}

    }

    /**
     * Extracts parameters from given request and initializes handler in accordance with them.
     * 
     * @param request
     *            order manager request.
     * @throws BadParameterException
     *             if any of the request parameters has bad value
     * @throws OMSException
     *             if any of the request attributes has bad value
     */
    protected void getRequestParameters(Request request) throws BadParameterException, OMSException
    {
	// Base class parameters are read first; the cast below throws ClassCastException for any
	// request that is not a ModifyRemarkRequest.
	super.getRequestParameters(request);

	ModifyRemarkRequest modifyRemarkRequest = (ModifyRemarkRequest) request;
	remarkID = modifyRemarkRequest.getRemarkID();

	if (modifyRemarkRequest.hasRemark())
	{
	    remark = modifyRemarkRequest.getRemark();
	}

	if (modifyRemarkRequest.hasAttachments())
	{
	    attachments = modifyRemarkRequest.getAttachments();
	}

	if (modifyRemarkRequest.hasDeleteAttachments())
	{
	    deleteAttachments = modifyRemarkRequest.getDeleteAttachments();
	}

    }

    protected final String getAction()
    {
	return "modifying remark";
    }

}
