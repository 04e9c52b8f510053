/*
 * Runs an order-management request on the commonj work manager bound at java:comp/env/wm/default,
 * blocking the caller until it ends or a configured timeout passes. processRequest schedules an
 * AsyncRequestProcessor, which records either the response or any Throwable from its run; after
 * waitForAll the caller reads that object back through the work item and turns it into a Response
 * or an OMSException. AsyncRequestProcessorListener only logs the work's lifecycle. The static
 * helpers cast the current thread to WebLogic's ExecuteThread, so they only work on WebLogic
 * execute threads.
 */
package oracle.communications.ordermanagement.wm;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import commonj.work.Work;
import commonj.work.WorkEvent;
import commonj.work.WorkException;
import commonj.work.WorkItem;
import commonj.work.WorkListener;
import commonj.work.WorkManager;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.work.ExecuteThread;

public class WorkManagerAgent {

    /**
     * Logger for this class
     */
    private static final Log LOG = LogFactory.getLog(WorkManagerAgent.class);

    private static final String PROCESS_REQUEST_TIMEOUT_PARAM = "oracle.communications.ordermanagement.wm.ProcessRequest.Timeout";

    /**
     * In seconds; multiplied by 1000 before being passed to waitForAll, which takes milliseconds.
     */
    private static final int DEFAULT_PROCESS_REQUEST_TIMEOUT_PARAM = 60; // 60 seconds

    private static final String COMMONJ_WM_NAME = "default";

    /**
     * Returns a fresh agent each call; the class holds no instance state.
     */
    public static WorkManagerAgent instance() {
        return new WorkManagerAgent();
    }

    public Response processRequest(Request request, String userId) throws OMSException {

        Collection<WorkItem> workItems = new ArrayList<WorkItem>();
        final Response response;
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("## current WorkManager executing in: " + getCurrentWorkManagerName());
            }

            WorkManager wm = getCommonJWorkManager();
            //clear NEW_TRANSACTION_REQUIRED param
            ((BaseRequest) request).setParameter("NEW_TRANSACTION_REQUIRED", null);

            // schedule returns at once; the request runs on a work manager thread while this
            // thread waits below.
            final WorkItem workItem = wm.schedule(new AsyncRequestProcessor(request, userId),
                    new AsyncRequestProcessorListener());
            workItems.add(workItem);

            // The timeout is read from metadata on every call, falling back to 60, so 60 becomes a
            // 60000 ms wait.
            long timeout = MetaDataManager.getMetaData().getParameterAsInt(PROCESS_REQUEST_TIMEOUT_PARAM,
                    DEFAULT_PROCESS_REQUEST_TIMEOUT_PARAM);
            if ( wm.waitForAll(workItems, timeout*1000) == false) {
                throw new OMSException("Timeout while attempting to process the request[" + getRequestName(request)
                        + "] in OSM commonj work manager:" + COMMONJ_WM_NAME + " after " + timeout + " seconds.");
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("workItem.status="+workItem.getStatus());
            }
            // The work item's result is the AsyncRequestProcessor that was scheduled, so its
            // captured response or Throwable is read here after the wait.
            switch (workItem.getStatus()) {
                case WorkEvent.WORK_COMPLETED:
                    final AsyncRequestProcessor work =(AsyncRequestProcessor) workItem.getResult();
                    if (work != null) {
                        if (work.getThrowable() == null) {
                            response = work.getResponse();
                        }
                        else if (work.getThrowable() instanceof OMSException) {
                            // An OMSException from the request is rethrown unchanged, while any
                            // other Throwable is wrapped with the request name.
                            throw (OMSException)work.getThrowable();
                        }
                        else {
                            throw new OMSException("Error in processing the request:" + getRequestName(work.getRequest()), work.getThrowable());
                        }
                    }
                    else {
                        // With no result object the call returns null rather than failing.
                        response = null;
                    }
                    break;
                case WorkEvent.WORK_REJECTED:
                    AsyncRequestProcessor rejected=(AsyncRequestProcessor) workItem.getResult();
                    // A rejected item with no result object falls through to the default case and
                    // returns null.
                    if (rejected != null) {
                        throw new OMSException("Error in starting the request:" + getRequestName(rejected.getRequest()));
                    }
                    // falls through
                default:
                response = null;
            }
        }
        catch (WorkException e) {
            // The three checked failures from lookup, scheduling and waiting all become an
            // OMSException with the same message and the original cause.
            throw new OMSException("Error in processing request:",e);
        }
        catch (InterruptedException e) {
            throw new OMSException("Error in processing request:",e);
        }
        catch (NamingException e) {
            throw new OMSException("Error in processing request:",e);
        }
        return response;
    }

    /**
     * Gives null when request is null or when getRequestName throws BadParameterException, so
     * error messages never fail while being built.
     */
    private String getRequestName(Request request) {
        String requestName=null;
        if (request!=null) {
            try {
                requestName = request.getRequestName();
            } catch (BadParameterException exp) {
                //swallow
            }
        }
        return requestName;
    }

    /**
     * Runs one request on a work manager thread and keeps its outcome in fields for the waiting
     * caller to read after waitForAll.
     */
    private class AsyncRequestProcessor implements Work {

		private final Request request;
        private final String userId;
        private  Response response;
        private  Throwable exp;

        public Request getRequest() {
			return request;
		}

		public Response getResponse() {
			return response;
		}

		public AsyncRequestProcessor(Request request, String userId) {
			this.request = request;
	        this.userId = userId;
		}

		/**
		 * Catching Throwable keeps every failure, including a ClassCastException from a
		 * non-WebLogic thread, in exp instead of letting it escape the worker thread.
		 */
		public void run() {
            try {
                final ExecuteThread th = (ExecuteThread) Thread.currentThread();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("## workmanager: " + th.getWorkManager().getName() + ", request:"
                            + request.getRequestName());
                }
                // The user is resolved by id on the worker thread; only the id string crosses from
                // the caller.
                this.response = RequestProcessorSupport.processRequest(getRequest(),
                        MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(userId));
            } catch (Throwable e) {
                this.exp = e;
            }
		}

		public Throwable getThrowable() {
			return exp;
		}

		/**
		 * Under commonj, false marks short-lived work run on a pooled thread rather than a
		 * dedicated one.
		 */
		public boolean isDaemon() {
			return false;
		}

		public void release(){
		}
	}

	private class AsyncRequestProcessorListener implements WorkListener {

		public void workAccepted(WorkEvent workEvent) {

		}

		/**
		 * Logs the rejected request; processRequest raises the error itself when it sees the
		 * WORK_REJECTED status.
		 */
		public void workRejected(WorkEvent workEvent) {
			try {
	            LOG.error("Work rejected for: "
						+ ((AsyncRequestProcessor)workEvent.getWorkItem().getResult())
								.getRequest().toString());
	        }
	        catch (WorkException e) {
	        	LOG.error(e);
	        }
		}

		public void workStarted(WorkEvent workEvent) {
			if ( LOG.isDebugEnabled()) {
				LOG.debug("work started for: " + workEvent.getWorkItem());
			}
		}

		/**
		 * Does nothing unless debug logging is on, so failures are logged here only in debug mode;
		 * otherwise they reach the caller through processRequest.
		 */
		public void workCompleted(WorkEvent workEvent) {

			if (LOG.isDebugEnabled())  {
			    try {
			        Response response = ((AsyncRequestProcessor) workEvent.getWorkItem().getResult()).getResponse();
			        if (response != null) {
			            LOG.debug("Work completed for: " + response.toString());
			        }
			        else {
			            Throwable exp = ((AsyncRequestProcessor) workEvent.getWorkItem().getResult()).getThrowable();
			            if (exp == null) {
			                // When the work stored no Throwable, the event's own exception is
			                // logged instead.
			                exp = workEvent.getException();
			            }
			            if (exp != null) {
			                LOG.error("Work failed due to: ", exp);
			            }
			        }
			    }
			    catch (WorkException e) {
			        LOG.error(e);
			    }
			}
		}
	}
	
	/**
	 * Throws ClassCastException when the current thread is not a WebLogic ExecuteThread.
	 */
	public static String getCurrentWorkManagerName() {
		final ExecuteThread th = (ExecuteThread) Thread.currentThread();
		return th.getWorkManager().getName(); 
	}
	
    public static boolean isCommonJWorkManagerThread(){
        final ExecuteThread th = (ExecuteThread) Thread.currentThread();
        // True only when the current thread's work manager is named "default".
        return th.getWorkManager().getName().equals(COMMONJ_WM_NAME);
    }


	private static WorkManager getCommonJWorkManager() throws NamingException
	{
	    // A new InitialContext and JNDI lookup happen on each call; the bound object must be a
	    // commonj WorkManager or the cast fails.
	    InitialContext ctx = new InitialContext();
	    Object wmObj = ctx.lookup("java:comp/env/wm/" + COMMONJ_WM_NAME);
	    return (WorkManager)wmObj;
	}

}
