package com.brivanex.oms.handler.taskstatuses;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.InvalidTaskMnemonicException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.GetTaskStatusesRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.GetTaskStatusesResponse;
import com.brivanex.oms.response.Response;

import java.util.Set;

/**
 * 
 * The GetTaskStatusesHandlerEJB implements a Task Statuses API Request.
 * 
 * Provides a function which does following:
 * <ul>
 * <li>Generates a Collection of given Task Statuses based on Request, and form corresponding Response.
 * </ul>
 * 
 */
public class GetTaskStatusesHandlerEJB extends AbstractHandlerEJB{

	/**
	 * Task Statuses Response.
	 */
	private GetTaskStatusesResponse taskStatusesRes = null;
	
	/**
	 * Generates a Collection of given Task Statuses based on Request, and form corresponding Response.
	 * 
	 * @param request The input parameters are passed in the generic Request object.
	 */
	public Response process(Request request) throws OMSException {
		try {
							
			// A request of any other type throws ClassCastException here, not a
			// ParameterException.
			GetTaskStatusesRequest taskStatusesReq = (GetTaskStatusesRequest)request;
			String taskMnemonic = taskStatusesReq.getTask();
			long cartridgeID = taskStatusesReq.getCartridgeID();
			
			OMSCatalogLogger.logGetTaskStatuses(taskMnemonic, cartridgeID);
			
			MetaData metaData = getMetaData();
			
			Task task = metaData.getTask(taskMnemonic, cartridgeID);
			// An unknown mnemonic for the given cartridge is logged as a TASK parameter error and
			// rejected before any response is built.
			if ( task == null) {
				OMSCatalogLogger.logRequestParameterError("TASK", taskStatusesReq.getRequestName());
				throw new InvalidTaskMnemonicException("Invalid or not found Task mnemonic: "+taskMnemonic);
			}
			Set statusesSet = metaData.getStatuses(task);
			
			taskStatusesRes = new GetTaskStatusesResponse();
			taskStatusesRes.setTask(task);
			taskStatusesRes.setStatusesSet(statusesSet);
			
			// The size is read directly, so a null statuses set would fail here after the response
			// was already filled.
			OMSCatalogLogger.logGetTaskStatusesSuccess(taskMnemonic, cartridgeID, statusesSet.size());
			
		} catch (BadParameterException bpe) {
			throw new ParameterException( bpe.getMessage());
		}
		
		return taskStatusesRes;
	}
}
