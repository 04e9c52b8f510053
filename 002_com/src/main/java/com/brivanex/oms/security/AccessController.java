/*
 * Decides whether a user may make a given request: it throws an exception to refuse and returns
 * normally to allow. checkAccess maps the request name to one permission check. Most checks ask a
 * single yes/no flag on the UserInfo. Order creation and copying instead resolve the requested
 * order type and source through the shared metadata and look for that pair among the user's
 * permitted type/source pairs. Cartridge management is checked separately, by user name, against
 * roles fetched from the application server, and each refusal is logged at error level before the
 * throw.
 */
package com.brivanex.oms.security;

import com.brivanex.oms.OMSErrorCodes;
import com.brivanex.oms.handler.OrderSourceNTypeNotFoundException;
import com.brivanex.oms.j2ee.J2EEService;
import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.CopyOrderRequest;
import com.brivanex.oms.request.CreateOrderRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.RequestNameKeys;

import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingException;

import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccessController {
	private static final Log log = LogFactory.getLog(AccessController.class);
	
	/**
	 * Request names that match none of the branches return without any check. The name must not be
	 * null, since equals is called on it.
	 */
	public static void checkAccess(Request req, UserInfo userInfo) throws OMSSecurityException, BadParameterException, OrderSourceNTypeNotFoundException {		 
		String reqName = req.getRequestName();
		
		// All of these read-style views of orders, tasks and worklists share the single worklist
		// permission.
		if (reqName.equals(RequestNameKeys.WORKLIST_REQUEST) ||
			reqName.equals(RequestNameKeys.GET_NEXT_ORDER_AT_TASK_REQUEST) ||
			reqName.equals(RequestNameKeys.GET_ORDER_REQUEST) ||
			reqName.equals(RequestNameKeys.GET_ORDER_AT_TASK_REQUEST) ||
			reqName.equals(RequestNameKeys.ORDER_DATA_HISTORY_REQUEST) ||
			reqName.equals(RequestNameKeys.TASK_DESCRIPTION_REQUEST) ||
			reqName.equals(RequestNameKeys.ORDER_VIEW_TEMPLATE_REQUEST) ||
			reqName.equals(RequestNameKeys.ORDER_TYPES_N_SOURCES_REQUEST))	{
			
			checkWorklistAccess(userInfo);				
		}
		else if (reqName.equals(RequestNameKeys.SET_EXCEPTION_REQUEST) ||

			reqName.equals(RequestNameKeys.CANCEL_ORDER_REQUEST)) {
				
			checkExceptionProcessingAccess(userInfo);
		}
		else if (reqName.equals(RequestNameKeys.UPDATE_ORDER_REQUEST)) {
			
			// An update is checked per field it changes. A request carrying both REFERENCE and
			// PRIORITY needs both permissions, and one carrying neither needs none.
			if (req.hasParameter( "REFERENCE" ))	{				
				checkReferenceNumberModAccess(userInfo);
			}
			
			if (req.hasParameter( "PRIORITY" )) {				
				checkPriorityModAccess(userInfo);
			}
		}
		else if (reqName.equals(RequestNameKeys.QUERY_REQUEST)) {
			
			checkQueryAccess(userInfo);
		}
		else if (reqName.equals(RequestNameKeys.ASSIGN_ORDER_REQUEST)) {
			
			checkTaskAssignmentAccess(userInfo);				
		}
		else if (reqName.equals(RequestNameKeys.ORDER_VOLUME_REQUEST)   || 
				 reqName.equals(RequestNameKeys.COMPLETED_TASK_REQUEST) ||
				 reqName.equals(RequestNameKeys.COMPLETED_ORDER_REQUEST)   ) {
	  			  
			checkReportingAccess(userInfo);				
		}
		else if (reqName.equals(RequestNameKeys.CREATE_ORDER_REQUEST)) {
			
			// The cast relies on a request with this name being a CreateOrderRequest; any other
			// class fails with a ClassCastException before the check runs.
			CreateOrderRequest cor = (CreateOrderRequest)req;
			checkCreateOrderAccess(cor, userInfo);
		}
		else if (reqName.equals(RequestNameKeys.COPY_ORDER_REQUEST)) {

			CopyOrderRequest cpr = (CopyOrderRequest)req;			
			checkCopyOrderAccess(cpr, userInfo);
		}
	}
	
	public static void checkWorklistAccess(UserInfo uInfo) throws OMSSecurityException {
		
		// These two account names, matched ignoring case, are let through without consulting the
		// worklist flag.
		if("oms-internal".equalsIgnoreCase(uInfo.getName()) ||
			"oms-automation".equalsIgnoreCase(uInfo.getName())) {
			return;
		}
		if (!uInfo.hasWorklistAccess()) {
			if (log.isErrorEnabled()) log.error("Not authorized. The user " + uInfo.getName() + " is not authorized to make the Worklist Viewer request");
			throw new OMSSecurityException(OMSErrorCodes.NO_ACCESS_WORKLIST, "Worklist Viewer");			
		}
	}
	
	public static void checkExceptionProcessingAccess(UserInfo uInfo) throws OMSSecurityException {
		
		if (!uInfo.hasExceptionProcessingAccess()) {
			if (log.isErrorEnabled()) log.error("Not authorized. The user " + uInfo.getName() + " is not authorized to make the Exception Processing request");
			throw new OMSSecurityException(OMSErrorCodes.NO_ACCESS_EXCEPTION_PROCESSING, "Exception Processing");			
		}
	}
	
	public static void checkReportingAccess(UserInfo uInfo) throws OMSSecurityException {
		
		if ( !uInfo.hasReportingAccess()) {
			if (log.isErrorEnabled()) log.error("Not authorized. The user " + uInfo.getName() + " is not authorized to make the Online Reports request");
			throw new OMSSecurityException(OMSErrorCodes.NO_ACCESS_REPORTS, "Online Reports");			
		}
	}

	public static void checkReferenceNumberModAccess(UserInfo uInfo) throws OMSSecurityException {
		
		if (!uInfo.hasReferenceNumberModAccess()) {
			if (log.isErrorEnabled()) log.error("Not authorized. The user " + uInfo.getName() + " is not authorized to make the Reference Number Modification request");
			throw new OMSSecurityException(OMSErrorCodes.NO_ACCESS_REFERENCE_MODIFICATION, "Reference Number Modification");			
		}
	}
	
	public static void checkPriorityModAccess(UserInfo uInfo) throws OMSSecurityException {

		if (!uInfo.hasPriorityModAccess()) {
			if (log.isErrorEnabled()) log.error("Not authorized. The user " + uInfo.getName() + " is not authorized to make the Order Priority Modification request");
			throw new OMSSecurityException(OMSErrorCodes.NO_ACCESS_PRIORITY_MODIFICATION, "Order Priority Modification");			
		}
	}
	
	public static void checkQueryAccess(UserInfo uInfo) throws OMSSecurityException {
		if (!uInfo.hasQueryAccess()) {
			if (log.isErrorEnabled()) log.error("Not authorized. The user " + uInfo.getName() + " is not authorized to make the Query Viewer request");
			throw new OMSSecurityException(OMSErrorCodes.NO_ACCESS_QUERY, "Query Viewer");			
		}
	}
	
	/**
	 * Private, so it is reached only through checkAccess for ASSIGN_ORDER_REQUEST.
	 */
	private static void checkTaskAssignmentAccess(UserInfo uInfo) throws OMSSecurityException {
		if (!uInfo.hasTaskAssignmentAccess()) {
			if (log.isErrorEnabled()) log.error("Not authorized. The user " + uInfo.getName() + " is not authorized to make the Task Assignment request");
			throw new OMSSecurityException(OMSErrorCodes.NO_ACCESS_TASK_ASSIGNMENT, "Task Assignment");			
		}
	}
	
	/**
	 * Only oms-internal is exempt here. The permitted pairs come from the domain the request
	 * names, and the type and source are resolved by name within the request's cartridge. An
	 * unknown type or source gives OrderSourceNTypeNotFoundException, while a known pair missing
	 * from the user's set gives OMSSecurityException. For example, type ID 5 with source ID 7
	 * passes only if one permitted entry holds both 5 and 7.
	 */
	@SuppressWarnings("unchecked")
    private static void checkCreateOrderAccess(CreateOrderRequest req, UserInfo uInfo) throws OMSSecurityException, BadParameterException, OrderSourceNTypeNotFoundException {
		
		if ("oms-internal".equalsIgnoreCase(uInfo.getName()))
            return;	
	    MetaData metadata = MetaDataManager.getMetaData();
	    Set<OrderTypeNSource> creationTasks = uInfo.getOrderTypeNSourcesForDomain(req.getRequestedDomainId());
	    
	    OrderType orderType = metadata.getOrderType(req.getOrderType(), req.getCartridgeID());
	    OrderSource orderSource = metadata.getOrderSource(req.getOrderSource(), req.getCartridgeID());
	    
	    if (orderType == null || orderSource == null) {
		
	    	if (log.isErrorEnabled()) log.error("Not authorized. The user " + uInfo.getName() + " is not authorized to make the Create Order request");	    	
			throw new OrderSourceNTypeNotFoundException("Create Order");
	    }
	    
	    if (!isTypeNSourceFound(orderType.getID(), orderSource.getID(), creationTasks)) {	    	
	
	    	if (log.isErrorEnabled()) log.error("Not authorized. The user " + uInfo.getName() + " is not authorized to make the Create Order request");	    	
	    	throw new OMSSecurityException(OMSErrorCodes.NO_ACCESS_CREATE_ORDER, "Can't create the order. No creation tasks are available.");	    	    	    		
	    }		
	}
	
	/**
	 * Unlike creation, no user name is exempt, and the permitted pairs are the user's full set
	 * rather than one domain's. An amend request names its type and source by ID; any other copy
	 * names them within a cartridge. The two failure outcomes follow the same split as in
	 * checkCreateOrderAccess.
	 */
	@SuppressWarnings("unchecked")
    private static void checkCopyOrderAccess(CopyOrderRequest req, UserInfo uInfo) throws OMSSecurityException, BadParameterException, OrderSourceNTypeNotFoundException {
                      
	    MetaData metadata = MetaDataManager.getMetaData();
	    Set<OrderTypeNSource> creationTasks = uInfo.getOrderTypeNSources();
	    OrderType orderType = null;
	    OrderSource orderSource = null;
	    
	    if (req.amendRequest()) {
	    	orderType = metadata.getOrderType(req.getOrderTypeID());
	    	orderSource = metadata.getOrderSource(req.getOrderSourceID());	    	
	    }
	    else {
		    orderType = metadata.getOrderType(req.getOrderType(), req.getCartridgeID());
		    orderSource = metadata.getOrderSource(req.getOrderSource(), req.getCartridgeID());
	    }
	    	    
	    
	    if (orderType == null || orderSource == null) {
		
	    	if (log.isErrorEnabled()) log.error("Request parameter error. A parameter for the request is missing or invalid. The message details the parameter in question Parameter = order type/source");	    	
			throw new OrderSourceNTypeNotFoundException("Can't copy the order. Invalid order type/source.");
	    }
	    
	    if (!isTypeNSourceFound(orderType.getID(), orderSource.getID(), creationTasks)) {	    	
	
	    	if (log.isErrorEnabled()) log.error("Request parameter error. A parameter for the request is missing or invalid. The message details the parameter in question Parameter = order type/source");	    	
	    	throw new OMSSecurityException(416, "Can't copy the order. No creation tasks are available.");	    	    	    		
	    }		
	}
	
	/**
	 * A linear scan that needs both IDs to match in the same entry: with type 5 and source 7, the
	 * entries (5,8) and (6,7) do not count. An empty set yields false, so a user with no pairs is
	 * refused.
	 */
	private static boolean isTypeNSourceFound(long oType, long oSource, Set<OrderTypeNSource> cTasks) {
				
        
		Iterator<OrderTypeNSource> iterator = cTasks.iterator();		
		while(iterator.hasNext()) {			
			OrderTypeNSource oTNS = iterator.next();
			if (oType == oTNS.getOrderType().getID() && oSource == oTNS.getOrderSource().getID())
				return true;			
		}		
		return false;
	}
	 
	/**
	 * Looks up the user's roles through a J2EE service built anew on each call and requires the
	 * Cartridge_Management_WebService role. A null or empty role set is refused in the same way as
	 * a set that lacks the role.
	 */
	public static void checkCartridgeManagementAccess(String username) throws OMSSecurityException {

        try {
            J2EEServiceFactory j2eeServiceFactory = new J2EEServiceFactory();
            J2EEService j2eeService = j2eeServiceFactory.createJ2EEService();
            
            Set<String> roles = j2eeService.getCartridgeManagementRoles(username);
            if(CollectionUtils.isEmpty(roles) || !roles.contains("Cartridge_Management_WebService")) {
                if (log.isErrorEnabled()) log.error("Not authorized. The user " + username + " is not authorized to make the Set Default Cartridge request");
                throw new OMSSecurityException(OMSErrorCodes.NO_ACCESS_CARTRIDGE_MANAGEMENT, "Set Default Cartridge");
            }

        } catch (NamingException e) {

            // A naming lookup failure is reported with the same refusal code and carries the
            // naming error's message, so callers only ever see OMSSecurityException.
            if (log.isErrorEnabled()) log.error("Failed to retrieve the authorized role for the user " + username + ". WLS NamingException : "  + e.getMessage() );
            throw new OMSSecurityException(OMSErrorCodes.NO_ACCESS_CARTRIDGE_MANAGEMENT, "Failed to retrieve the authorized role for the user " + username + ". WLS NamingException : "  + e.getMessage() );
        }
    }
}
