/*
 * Adds parameter keys for orchestration plans, plan documents and activity logs; each value equals
 * its constant's name.
 */
package oracle.communications.ordermanagement.response;

public interface ResponseParameterKeys extends com.brivanex.oms.response.ResponseParameterKeys {
    final public String ORCHESTRATION_PLAN = "ORCHESTRATION_PLAN";
    public static final String ORCHESTRATION_PLAN_DOC = "ORCHESTRATION_PLAN_DOC";
    public final static String ACTIVITY_LOGS = "ACTIVITY_LOGS";
}
