/*
 * Holds the string keys under which built-in requests store and read their parameters, on top of
 * those inherited from ParameterKeys.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.ParameterKeys;

/**
 * Keys used for built-in requests  
 */
public interface RequestParameterKeys extends ParameterKeys {
    public static final String IMMEDIATE_FAIL = "IMMEDIATE_FAIL";
    public static final String RESPONSE_SOURCE_CLASS = "RESPONSE_SOURCE_CLASS";
    public static final String ACTIVITY_LOG_FILTER = "ACTIVIY_LOG_FILTER";
    /**
     * The stored key is the value "ORDER_PROCESSING_DIRECTION", not the constant's name. Code on
     * both sides of a request must use this constant so that writer and reader agree.
     */
    public static final String ORDER_ITEM_PROCESSING_DIRECTION = "ORDER_PROCESSING_DIRECTION";
    public static final String ORDER_ITEM_PROCESSING_STATE_CHANGES = "ORDER_ITEM_PROCESSING_STATE_CHANGES";
    public static final String ORDER_COMPONENT_ORDER_ITEM_PROCESSING_STATE_CHANGES = "ORDER_COMPONENT_ORDER_ITEM_PROCESSING_STATE_CHANGES";
    public static final String HAS_TRANSFORMED_ORDER_ITEMS = "HAS_TRANSFORMED_ORDER_ITEMS";
    public static final String IGNORE_PROCESSING_STATE_CHANGES = "IGNORE_PROCESSING_STATE_CHANGES";
}
