package com.brivanex.oms.handler.taskdescription;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.TaskDescriptionRequest;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.TaskDescriptionResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * 
 * The TaskDescriptionHandlerEJB implements a Task Description API Request.
 * 
 * Provides a function which does following:
 * <ul>
 * <li>Generates a set of Task Descriptions based on Request.
 * </ul>
 * 
 */
public class TaskDescriptionHandlerEJB extends AbstractHandlerEJB {

	/**
	 * Task Description Response.
	 */
	private TaskDescriptionResponse taskDescriptionRes = null;
	/**
	 * A set of cartridges taken from the request.
	 */
	private Set<CartridgeDef> cartridges = null;
	
	/**
	 * Generates a set of Task Descriptions based on Request.
	 * 
	 * @param request The input parameters are passed in the generic Request object.
	 */
	public Response process(Request request) throws OMSException {
		try {
			OMSCatalogLogger.logTaskDescription();

			// The response is stored in a field, so one handler instance carries state between
			// calls; a fresh object per call keeps earlier results out.
			taskDescriptionRes = new TaskDescriptionResponse();

			getRequestParameters(request);
			Collection<Task> allTasks = this.getMetaData().getWorkgroupManager().getAllTasks();
			List<Task> taskList = new ArrayList<Task>();
			// A task is added once per matching cartridge, so duplicate cartridge IDs in the
			// request add the same task more than once.
			for (Task task : allTasks) {
				Iterator<CartridgeDef> iter = cartridges.iterator();
				while (iter.hasNext()) {
					CartridgeDef car = iter.next();
					// Null tasks and null cartridges are skipped rather than failing the whole
					// request.
					if (car != null && task != null && task.getCartridgeID() == car.getID()) {
						taskList.add(task);
					}
				}
			}
			taskDescriptionRes.setTasksList(taskList);

			OMSCatalogLogger.logTaskDescriptionSuccess(taskList.size());
		} catch (OMSException ex) {
			throw ex;
		}

		return taskDescriptionRes;
	}

	/**
	 * Retrieves incoming parameters from Request.
	 * 
	 * @param request The input parameters are passed in the generic Request object.
	 * @throws ParameterException
	 */
	private void getRequestParameters(Request request) throws ParameterException {
		try {
			// A request of any other type throws ClassCastException, which is not turned into a
			// ParameterException.
			TaskDescriptionRequest taskDescriptionReq = (TaskDescriptionRequest) request;
			cartridges = taskDescriptionReq.getCartridges();
		} catch (BadParameterException bpe) {
			throw new ParameterException(bpe.getMessage());
		}
	}

}
