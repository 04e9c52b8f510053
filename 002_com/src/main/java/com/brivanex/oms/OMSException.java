package com.brivanex.oms;

import java.io.Serializable;

/**
 * Exception throwed by OMS API.  
 *
 */
public class OMSException extends Exception implements OMSErrorCodes, Serializable {
	/**
	 * Fixed so that serialized exceptions stay readable when fields change.
	 */
	private static final long serialVersionUID = 3256723970265789496L;
	
	/**
	 * Stays 0 when a constructor without a code is used; 0 matches no constant, so the description
	 * becomes "unknown error code 0".
	 */
	private int code;

    /**
     * Constructs a OMSException object with the specified detail message.
     *
     * @param msg description of error
     */
    public OMSException(String msg) {
        // No code given, so getErrorCode returns 0.
        super(msg);
    }

    /**
     * Constructs a OMSException object with the specified detail message.
     *
     * @param msg description of error
     * @param cause the underlying cause of the exception
     */
    public OMSException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    /**
     * Constructs a OMSException object with the specified detail message and
     * the specified error code.
     *
     * @param code error number
     * @param msg description of error
     */
    public OMSException(int code, String msg) {
        super(msg);
        // The code is not checked against OMSErrorCodes; any int is accepted.
        this.code = code;
    }

    /**
     * Constructs a OMSException object with the specified detail message and
     * the specified error code.
     *
     * @param code error number
     * @param msg description of error
     * @param cause the underlying cause of the exception
     */
    public OMSException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    /**
     * Gets the error code for this exception.
     *
     * @return error code for this exception
     */
    public int getErrorCode() {
    	// Returns 0 when the exception was built from a message alone.
    	return code;
    }
    
    /**
     * Gets the error description for this exception.
     * The description can be generated using error code
     *
     * @return error description for this exception
     */
    public String getErrorDescription() {
    	// Every branch assigns desc, so null is never returned.
    	String desc = null;
    	
		// Not every code has a case here: for example 151, 153, 261, 431, 600 and all 7xx fall to
		// the default text. Add a case when a new code needs readable text.
		switch (code) {
			case ORDER_TYPESOURCE_NOT_FOUND :
				desc = "Order type/source not found";
				break;
				
			case ORDER_NOT_FOUND :
				desc = "Order not found";
				break;
				
			case ORDER_TEMPLATE_NOT_FOUND :
				// The text says "view" although the constant is ORDER_TEMPLATE_NOT_FOUND; clients
				// see this text.
				desc = "Order view not found";
				break;
				
			case ORDER_SATISFIED_NO_RULE:
				desc = "Order satisfies no rule";
				break;
					
			case ORDER_VIEW_INVALID:
				desc = "Order view invalid";
				break;
					
			case REMARK_NOT_FOUND:
				desc = "Remark not found";
				break;
				
			case INVALID_MNEMONIC_PATH:
				desc = "Header for mnemonic path not found";
				break;
						
			case CONFIG_PARAM_NOT_FOUND:
				desc = "Configuration information not found";
				break;
				
			case NOTIFICATION_NOT_FOUND:
				desc = "Notification not found";
				break;
				
			case ORDER_DATA_INVALID :
				desc = "Order data invalid";
				break;
			
			case ORDER_NOT_ACCEPTED:
				desc = "Order not accepted";
				break;
			
			case ORDER_MODIFIED :
				desc = "Order has been modified";
				break;
				
			case ORDER_UPDATE_FAILED:
				desc = "Order update failed";
				break;
						
			case MANDATORY_CHECK_FAILED :
				desc = "Mandatory check failed";
				break;
					
			case TRANSITION_INVALID:
				desc = "Transition invalid";
				break;
			
			case UNABLE_TO_ACCEPT:
				desc = "Unable to accept order";
				break;
			
			case USER_NOT_FOUND :
				desc = "User not found";
				break;	
							
			case INVALID_STATE_MNEMONIC:
				desc = "Invalid state mnemonic";
				break;
		
			case INVALID_STATUS_MNEMONIC:
				desc = "Invalid status mnemonic";
				break;
		
			case INVALID_EXCEPTION_STATUS_MNEMONIC:
				desc = "Invalid exception status mnemonic"; 
				break;
				
			case INVALID_TASK_MNEMONIC:
				desc = "Invalid task mnemonic"; 
				break;
				
			case REMARK_MODIFICATION_TIME_EXPIRED:
				desc = "Remark cannot be modified";
				break;
			
			case ORDER_TRANSACTION_NOT_ALLOWED:
				desc = "Transaction not allowed";
				break;
				
			case REQUEST_UNKNOWN:
				desc = "Request unknown";
				break;
				
			case REQUEST_PARAMETER_ERROR:
				desc = "Request parameter error";
				break;	
				
			case PIVOT_NODE_NOT_SUPPLIED:
				desc = "Pivot node value is not supplied";
				break;
				
			case TASK_SUPPLIED_IS_NOT_A_SUBPROCESS_TASK:
				desc = "Task supplied is not a sub-process task";
				break;
				
			case NO_SUB_PROCESS_PENDING:
				desc = "No sub-process task is pending for the order";
				break;
						
			case MULTI_SUBPROCESS_TASKS_PENDING:
				desc = "Multiple sub-process tasks are pending for the order";
				break;
						
			case PROCESS_POSITION_NOT_FOUND:
				desc = "Process position not found";
				break;
						
			case PIVOT_NODE_NOT_FOUND:
				desc = "Pivot node not found";
				break;
						
			case SEQ_SUBPROC_CANNOT_ADD_THREADS:
				desc = "Cannot spawn threads for sub-process tasks that support sequential sub-processing";
				break;
						
			case NOT_AUTHORIZED:
				desc = "Not authorized";
				break;
				
			case NOT_CONNECTED:
				// NOT_CONNECTED is described as a database connection failure, not a session
				// failure.
				desc = "Database connection failed";
				break;
				
			case NO_ACCESS_WORKLIST:	
				desc = "Not authorized to access worklist";
				break;
				
			case NO_ACCESS_EXCEPTION_PROCESSING:
				desc = "Not authorized to perform exception processing";
				break;
				
			case NO_ACCESS_REFERENCE_MODIFICATION:
				desc = "Not authorized to modify reference number";
				break;
					
			case NO_ACCESS_QUERY:
				desc = "Not authorized to access query";
				break;
						
			case NO_ACCESS_TASK_ASSIGNMENT:
				desc = "Not authorized to perform task assignment";	
				break;
				
			case NO_ACCESS_REPORTS:
				desc = "Not authorized to access reports";	
				break;
						
			case NO_ACCESS_CREATE_ORDER:
				desc = "Not authorized to create orders";
				break;
					
			case RESTRICTED_EXCEPTION:
				desc = "The process exception is restricted";
				break;
				
			case NO_ACCESS_PRIORITY_MODIFICATION:
				desc = "Not authorized to modify order priority";
				break;

			case INVALID_ORDER_STATE:
				desc = "Invalid order state";
				break;
					
			case SIGNIFICANT_CHANGES_THRESHOLD_EXCEEDED:
				desc = "Threshold on number of significant order data changes has been exceeded";
				break;
				
			case SOURCE_N_TYPE_NOT_MATCH:
				desc = "Orders' source and type do not match";
				break;
				
			case NAMESPACE_NOT_MATCH:
				desc = "Order's namespaces do not match";
				break;
				
			case INSUFFICIENT_PRIVILEGES:
				desc = "Insufficient privileges";
				break;
					
			case AMEND_COMPLETED_ORDER:
				desc = "Cannot amend a completed order";
				break;

			case SUBMIT_OLDER_VERSION_AMENDMENT:
				desc = "Submit an older version of amendment";
				break;	
			case FAILED_START_TASK_COMPENSATION:
				desc = "Failed to start task compensation";
				break;
					
			case INTERNAL_ERROR:
				desc = "Internal error";
				break;
															
			// Covers 0 and any code without a case, so the number still reaches the caller, e.g.
			// "unknown error code 601".
			default:
				desc = "unknown error code " + code;
				break;
					
		}
		
		return desc;
    }
    
}
