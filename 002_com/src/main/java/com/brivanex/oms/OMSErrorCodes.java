/*
 * Defines the numeric codes that the OMS API server places in a SOAP fault to identify an error.
 * Interface fields are implicitly public static final, so OMSException implements this interface
 * and uses the names directly. Its getErrorDescription switches on the stored code to pick an
 * English text, and returns "unknown error code N" for any code without a case. Codes are grouped
 * by hundreds, with the 600s holding warnings and the 700s directory errors.
 */
package com.brivanex.oms;

/**
* Contains the error codes used in the 'fault' element of either the inline or detail
* parts of a SOAP message. Error codes are returned from the OMS API server whenever an error is
* encountered during the execution of an API request.
*
*/
public interface OMSErrorCodes {
	
	/**
	 * Any value that OMSException uses as a case label must be unique, since duplicate case
	 * constants stop the switch from compiling.
	 */
	public final int ORDER_TYPESOURCE_NOT_FOUND 	       = 100;
	public final int ORDER_NOT_FOUND			           = 110;
	/**
	 * getErrorDescription describes this code as "Order view not found".
	 */
	public final int ORDER_TEMPLATE_NOT_FOUND 			   = 120;
	public final int ORDER_SATISFIED_NO_RULE               = 130;
	public final int ORDER_VIEW_INVALID                    = 140;
	/**
	 * Codes 150 to 153 have no case in getErrorDescription, so for 151 it returns "unknown error
	 * code 151".
	 */
	public final int NAMESPACE_VERSION_NOT_FOUND           = 150;
        public final int DEFAULT_VERSION_NOT_FOUND             = 151;
        public final int INVALID_NAMESPACE_MNEMONIC            = 152;
	public final int NO_LEGACY_DATA_FOUND                  = 153;	
	public final int REMARK_NOT_FOUND 					   = 160;
	public final int INVALID_MNEMONIC_PATH                 = 170;
	public final int CONFIG_PARAM_NOT_FOUND                = 180;
	public final int NOTIFICATION_NOT_FOUND				   = 190;
	public final int ORDER_DATA_INVALID                    = 200;
	public final int ORDER_NOT_ACCEPTED				       = 230;
	public final int ORDER_MODIFIED                        = 231;
	public final int ORDER_UPDATE_FAILED    	     	   = 232;
	public final int MANDATORY_CHECK_FAILED                = 250;
	public final int TRANSITION_INVALID			           = 251;
	public final int UNABLE_TO_ACCEPT                      = 252;
	/**
	 * Distinct from USER_NOT_FOUND_FAULT (701); only 253 is described as "User not found" by
	 * getErrorDescription.
	 */
	public final int USER_NOT_FOUND						   = 253;
	public final int INVALID_STATE_MNEMONIC                = 254;
	public final int INVALID_STATUS_MNEMONIC               = 255;
	public final int INVALID_EXCEPTION_STATUS_MNEMONIC     = 256;
	public final int INVALID_TASK_MNEMONIC                 = 257;
	public final int REMARK_MODIFICATION_TIME_EXPIRED      = 260;
	/**
	 * This code and INVALID_ORDER_DATA_FILTER (271) have no case in getErrorDescription and get
	 * the default text.
	 */
	public final int ATTACHMENT_EXCEEDS_MAX_FILE_SIZE      = 261;
	public final int ORDER_TRANSACTION_NOT_ALLOWED         = 270;
	public final int INVALID_ORDER_DATA_FILTER             = 271;
	/**
	 * UnknownRequestException always carries this code, which getErrorDescription renders as
	 * "Request unknown".
	 */
	public final int REQUEST_UNKNOWN                       = 300;
	public final int REQUEST_PARAMETER_ERROR			   = 302;
	public final int PIVOT_NODE_NOT_SUPPLIED               = 350;
	public final int TASK_SUPPLIED_IS_NOT_A_SUBPROCESS_TASK = 351;
	public final int NO_SUB_PROCESS_PENDING                 = 352;
	public final int MULTI_SUBPROCESS_TASKS_PENDING         = 353;
	public final int PROCESS_POSITION_NOT_FOUND             = 354;
	public final int PIVOT_NODE_NOT_FOUND                   = 355;
	public final int SEQ_SUBPROC_CANNOT_ADD_THREADS         = 356;
	public final int NOT_AUTHORIZED					       = 400;
	/**
	 * getErrorDescription describes this code as "Database connection failed".
	 */
	public final int NOT_CONNECTED					       = 401;
	public final int NO_ACCESS_WORKLIST				       = 410;
	public final int NO_ACCESS_EXCEPTION_PROCESSING        = 411;
	public final int NO_ACCESS_REFERENCE_MODIFICATION      = 412;
	public final int NO_ACCESS_QUERY		  		   	   = 413;
	public final int NO_ACCESS_TASK_ASSIGNMENT	           = 414;
	public final int NO_ACCESS_REPORTS			           = 415;
	public final int NO_ACCESS_CREATE_ORDER	               = 416;
	/**
	 * Codes 417 and 418 have no case in getErrorDescription, unlike the access codes 410 to 416.
	 */
	public final int NO_ACCESS_COPY_ORDER	               = 417;
	public final int RULE_EVALUATION_FAILED_ON_TRANSITION  = 418;
	public final int RESTRICTED_EXCEPTION		           = 419;
	public final int NO_ACCESS_PRIORITY_MODIFICATION       = 420;
	public final int INVALID_ORDER_STATE                   = 421;	
	public final int SIGNIFICANT_CHANGES_THRESHOLD_EXCEEDED = 422;	
	public final int SOURCE_N_TYPE_NOT_MATCH               = 423;
	public final int NAMESPACE_NOT_MATCH                   = 424;	
	public final int INSUFFICIENT_PRIVILEGES               = 430;
	/**
	 * Codes 431 to 435 and 439 to 446 fall to the default description, so 440 yields "unknown
	 * error code 440".
	 */
	public final int DUPLICATE_ORDER_KEY_DETECTED          = 431;
	public final int ORDER_COMPARISON_ABORTED              = 432;
	public final int MATCHED_ORDER_IN_DIFFERENT_CARTRIDGE  = 433;
	public final int ORDER_KEY_NOT_FOUND                   = 434;
	public final int DUPLICATE_DATA_KEY_DETECTED           = 435;
	public final int AMEND_COMPLETED_ORDER                 = 436;
        public final int SUBMIT_OLDER_VERSION_AMENDMENT        = 437;
	public final int FAILED_START_TASK_COMPENSATION        = 438;
	public final int INVALID_FALLOUT_MNEMONIC              = 439;
	public final int CARTRIDGE_DEPLOYMENT_IN_PROGRESS      = 440;
	public final int AMENDMENT_ORDER_KEY_INVALID           = 441;	
	public final int MILESTONE_BLOCKED                     = 442;	
	public final int FAILED_START_COMPONENT_DURING_COMPENSATION = 443;	
	public final int ORCHESTRATION_PLAN_TIMEOUT			   = 444;
	public final int INVALID_URL			   			   = 445;
	public final int NO_ACCESS_CARTRIDGE_MANAGEMENT		   = 446;
	public final int INTERNAL_ERROR					       = 500;
	
	// warnings
	public final int DEPRECATED_REQUEST_WARNING            = 600;
	/**
	 * Like 600, this warning code has no case in getErrorDescription and gets the default text.
	 */
	public final int DEPRECATED_PARAMETER_WARNING          = 601;
	
	// directory warnings
	public final int USER_NOT_FOUND_FAULT                  = 701;
	/**
	 * The directory codes 701 to 707 and GENERAL_EXCEPTION (710) likewise get the default
	 * description.
	 */
	public final int ROLE_NOT_FOUND                        = 702;
	public final int WORKGROUP_NOT_FOUND                   = 703;
	public final int WORKGROUP_INVALID                     = 704;
	public final int ROLE_INVALID                          = 705;
	public final int USER_ALREADY_EXISTS                   = 706;
	/**
	 * Separate from REQUEST_PARAMETER_ERROR (302), which is the parameter code that
	 * getErrorDescription describes.
	 */
	public final int INVALID_PARAMETERS                    = 707;
	
	// exception
	public final int GENERAL_EXCEPTION						= 710;
	
}
