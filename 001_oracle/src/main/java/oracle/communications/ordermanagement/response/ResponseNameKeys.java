/*
 * Adds response name keys for further request types to those inherited from the parent interface;
 * each value is a string identical to its constant's name.
 */
package oracle.communications.ordermanagement.response;

/**
 * Extension of response name keys with additional response objects.
 *
 * For example:
 * 
 * FAIL_ORDER_RESPONSE is defined for the
 * FailOrderRequest oracle.communications.ordermanagement.request.FailOrderRequest
 *
 */
public interface ResponseNameKeys extends com.brivanex.oms.response.ResponseNameKeys {

	/**
	 * A constant declared here with the same name as an inherited one hides the inherited field
	 * for code that refers to it through this interface, so check new names against the parent
	 * keys.
	 */
	String FAIL_ORDER_RESPONSE                    = "FAIL_ORDER_RESPONSE"; 
	String ABORT_ORDER_RESPONSE                   = "ABORT_ORDER_RESPONSE";
	String RESOLVE_FAILURE_RESPONSE               = "RESOLVE_FAILURE_RESPONSE";
	String GET_ORCHESTRATION_PLAN_RESPONSE        = "GET_ORCHESTRATION_PLAN_RESPONSE";
	String RESOLVE_DEPENDENCY_RESPONSE            = "RESOLVE_DEPENDENCY_RESPONSE";
	String UPDATE_ORCHESTRATION_PLAN_RESPONSE    = "UPDATE_ORCHESTRATION_PLAN_RESPONSE";
	String START_ORDER_RESPONSE                   = "START_ORDER_RESPONSE"; 
	String RETRY_ORDER_RESPONSE                   = "RETRY_ORDER_RESPONSE";
	String GET_NOTIFICATION_DEFINITIONS_RESPONSE  = "GET_NOTIFICATION_DEFINITIONS_RESPONSE";
	String UPDATE_NOTIFICATION_DEFINITIONS_RESPONSE = "UPDATE_NOTIFICATION_DEFINITIONS_RESPONSE";
	String GET_SYSTEM_ERRORS_RESPONSE             = "GET_SYSTEM_ERRORS_RESPONSE";
	String CLEAR_SYSTEM_ERROR_RESPONSE            = "CLEAR_SYSTEM_ERROR_RESPONSE";
	
	String UPDATE_ORDER_JEOPARDY_RESPONSE         = "UPDATE_ORDER_JEOPARDY_RESPONSE";
	
	String GET_ACTIVITY_LOG_RESPONSE = "GET_ACTIVITY_LOG_RESPONSE";
	
	String UPDATE_ORDER_PROCESSING_STATE_CHANGE_RESPONSE = "UPDATE_ORDER_PROCESSING_STATE_CHANGE_RESPONSE";
	
	String EVALUATE_COMPENSATION_TASK_RESPONSE = "EVALUATE_COMPENSATION_TASK_RESPONSE";
	
	String GET_ORDER_COMPONENT_ERRORS_RESPONSE = "GET_ORDER_COMPONENT_ERRORS_RESPONSE";
	String ACKNOWLEDGE_ORDER_COMPONENT_ERROR_RESPONSE = "ACKNOWLEDGE_ORDER_COMPONENT_ERROR_RESPONSE";
	
	
	/**
	 * Entity keys cover create, get, update and find responses. As with every key here, the string
	 * value matches the field name, so a value can be mapped back to its constant by name.
	 */
	String CREATE_ENTITIES_RESPONSE = "CREATE_ENTITIES_RESPONSE";
	
	String GET_ENTITY_RESPONSE = "GET_ENTITY_RESPONSE";
	
	String UPDATE_ENTITIES_RESPONSE = "UPDATE_ENTITIES_RESPONSE";
	String FIND_ENTITY_RESPONSE = "FIND_ENTITY_RESPONSE";
	
	
}
