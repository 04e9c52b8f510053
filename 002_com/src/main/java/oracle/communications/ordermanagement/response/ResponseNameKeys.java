/*
 * Extends the base response name keys with one constant per orchestration response type, and each
 * response class passes its key to its base constructor so the response can be identified by name.
 * Every value equals its constant's name. Interface fields are implicitly public, static and
 * final, so these are compile-time constants that are inlined into the classes using them, and
 * changing a value means recompiling those classes.
 */
package oracle.communications.ordermanagement.response;

public interface ResponseNameKeys extends com.brivanex.oms.response.ResponseNameKeys {
    final public String FAIL_ORDER_RESPONSE = "FAIL_ORDER_RESPONSE";
    final public String ABORT_ORDER_RESPONSE = "ABORT_ORDER_RESPONSE";
    final public String RESOLVE_FAILURE_RESPONSE = "RESOLVE_FAILURE_RESPONSE";
    
    final public String GET_ORCHESTRATION_PLAN_RESPONSE = "GET_ORCHESTRATION_PLAN_RESPONSE";
    final public String RESOLVE_DEPENDENCY_RESPONSE = "RESOLVE_DEPENDENCY_RESPONSE";
    final public String UPDATE_ORCHESTRATION_PLAN_RESPONSE = "UPDATE_ORCHESTRATION_PLAN_RESPONSE";
    /**
     * StartOrderResponse passes this key.
     */
    final public String START_ORDER_RESPONSE = "START_ORDER_RESPONSE";
    final public String RETRY_ORDER_RESPONSE = "RETRY_ORDER_RESPONSE";
    final public String GET_NOTIFICATION_DEFINITIONS_RESPONSE = "GET_NOTIFICATION_DEFINITIONS_RESPONSE";
    final public String UPDATE_NOTIFICATION_DEFINITIONS_RESPONSE = "UPDATE_NOTIFICATION_DEFINITIONS_RESPONSE";   
    final public String GET_SYSTEM_ERRORS_RESPONSE = "GET_SYSTEM_ERRORS_RESPONSE";
    final public String CLEAR_SYSTEM_ERROR_RESPONSE = "CLEAR_SYSTEM_ERROR_RESPONSE";
    /**
     * ThresholdChangeResponse sends this key.
     */
    final public String UPDATE_ORDER_JEOPARDY_RESPONSE = "UPDATE_ORDER_JEOPARDY_RESPONSE";
    final public String GET_ACTIVITY_LOG_RESPONSE = "GET_ACTIVITY_LOG_RESPONSE";
    /**
     * Used by the order processing state change response.
     */
    final public String UPDATE_ORDER_PROCESSING_STATE_CHANGE_RESPONSE = "UPDATE_ORDER_PROCESSING_STATE_CHANGE_RESPONSE";
    final public String EVALUATE_COMPENSATION_TASK_RESPONSE = "EVALUATE_COMPENSATION_TASK_RESPONSE";
    final public String GET_ORDER_COMPONENT_ERRORS_RESPONSE = "GET_ORDER_COMPONENT_ERRORS_RESPONSE";
    final public String ACKNOWLEDGE_ORDER_COMPONENT_ERROR_RESPONSE = "ACKNOWLEDGE_ORDER_COMPONENT_ERROR_RESPONSE";
    final public String CREATE_ENTITIES_RESPONSE = "CREATE_ENTITIES_RESPONSE";
    final public String GET_ENTITY_RESPONSE = "GET_ENTITY_RESPONSE";
    final public String UPDATE_ENTITIES_RESPONSE = "UPDATE_ENTITIES_RESPONSE";
    final public String FIND_ENTITY_RESPONSE = "FIND_ENTITY_RESPONSE";
    /**
     * Singular key for the one-cartridge response; SET_DEFAULT_CARTRIDGES_RESPONSE below is a
     * separate key for the bulk response that reports failed cartridges.
     */
    final public String SET_DEFAULT_CARTRIDGE_RESPONSE = "SET_DEFAULT_CARTRIDGE_RESPONSE";
    final public String LIST_CARTRIDGES_RESPONSE = "LIST_CARTRIDGES_RESPONSE";
    final public String SET_DEFAULT_CARTRIDGES_RESPONSE = "SET_DEFAULT_CARTRIDGES_RESPONSE";
}
