/*
 * Response named GET_ORCHESTRATION_PLAN_RESPONSE that carries up to three views of an order's
 * orchestration plan: the generated plan as XML text, the runtime plan and the plan's history. The
 * generated plan is kept only as a string, which the node accessors convert to and from a DOM
 * node. The runtime plan and the history feed toActivityLogs, which joins each component's state
 * history to its component and turns every state transition into an order component log.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.response.BaseResponse;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.communications.ordermanagement.handler.activitylog.OrderComponentProcessor;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanHistory;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.valueobject.OrderComponentStateHistoryValue;
import oracle.communications.ordermanagement.response.activitylog.OrderComponentLog;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class GetOrchestrationPlanResponse extends BaseResponse {
    
    private static final long serialVersionUID = -5989709783182990687L;
    
    /**
     * Messages from this class are logged under the category of OrderComponentProcessor, not under
     * this class.
     */
    private static final Log LOG = LogFactory.getLog(OrderComponentProcessor.class);
    
    private String generatedOrchestrationPlan = null;
    private OrchestrationPlan runtimeOrchestrationPlan = null;
    private OrchestrationPlanHistory historyOrchestrationPlan = null;
    
    public GetOrchestrationPlanResponse() {
        super("GET_ORCHESTRATION_PLAN_RESPONSE");
    }
    
    /**
     * Each call parses the stored string again; a parse failure surfaces as an unchecked exception
     * that carries the SAXException as its cause.
     */
    public Node getGeneratedOrchestrationPlan() {
        try {
            String xmlStr = getGeneratedOrchestrationPlanString();
            if (xmlStr == null) {
                return null;
            }
            return XMLHelper.parseText(xmlStr, true);
        } catch (SAXException e) {
            throw new RuntimeException("Error parsing generated orchestration plan", e);
        }        
    }
    
    public String getGeneratedOrchestrationPlanString() {
        return generatedOrchestrationPlan;
    }
    
    public void setGeneratedOrchestrationPlanString(String generatedOrchestrationPlan) {
        this.generatedOrchestrationPlan = generatedOrchestrationPlan;        
    }

    /**
     * Only the serialized text of the node is kept, so later edits to the node passed in are not
     * seen here.
     */
    public void setGeneratedOrchestrationPlan(Node generatedOrchestrationPlan) {
        setGeneratedOrchestrationPlanString(XMLHelper.asXML(generatedOrchestrationPlan, false));
    }

    public OrchestrationPlan getRuntimeOrchestrationPlan() {
        return runtimeOrchestrationPlan;
    }
    
    public void setRuntimeOrchestrationPlan(OrchestrationPlan runtimeOrchestrationPlan) {
        this.runtimeOrchestrationPlan = runtimeOrchestrationPlan;
    }

    public OrchestrationPlanHistory getHistoryOrchestrationPlan() {
        return historyOrchestrationPlan;
    }
    
    public void setHistoryOrchestrationPlan(OrchestrationPlanHistory historyOrchestrationPlan) {
        this.historyOrchestrationPlan = historyOrchestrationPlan;
    }
    
    /**
     * Construct the set of order component logs for this order based on this value.
     * @return the set of order component logs, or an empty set if none could be found.
     */
    public Set<OrderComponentLog> toActivityLogs() {
        // Both the history and the runtime plan must be set before this is called, because each is
        // used before any check; the order ID for every log comes from the runtime plan's context.
        final OrchestrationPlanHistory orchestrationPlanHistory = getHistoryOrchestrationPlan();
        final OrchestrationPlan orchestrationPlan = getRuntimeOrchestrationPlan();
        final long orderId = orchestrationPlan.getPlanContext().getOrderID();
        
        Set<OrderComponentLog> orderComponentLogs = new HashSet<OrderComponentLog>();
        Map<OrderOrchestrationEntityKey, List<OrderComponentStateHistoryValue>> orderComponentStateHistories = orchestrationPlanHistory.getAllComponentStateHistories();
        List<OrderComponent> orderComponents = orchestrationPlan.getOrderComponents();
        
        // This path returns an immutable empty set, while the normal path returns a mutable
        // HashSet.
        if (CollectionUtils.isEmpty(orderComponents) || MapUtils.isEmpty(orderComponentStateHistories)) {
            return Collections.emptySet();
        }
        
        // The TreeMap matches history keys to components through the keys' natural ordering; if
        // two components share a key, the later one in the list wins.
        Map<OrderOrchestrationEntityKey, OrderComponent> orderComponentMap = new TreeMap<OrderOrchestrationEntityKey, OrderComponent>();
        for (OrderComponent orderComponent : orderComponents) {
            orderComponentMap.put(orderComponent.getKey(), orderComponent);
        }
        
        for (Map.Entry<OrderOrchestrationEntityKey, List<OrderComponentStateHistoryValue>> orderComponentStateHistoryEntry : orderComponentStateHistories.entrySet()) {
            OrderComponent orderComponent = orderComponentMap.get(orderComponentStateHistoryEntry.getKey());
            // History for a key with no matching component is logged and skipped, so the rest of
            // the call still runs.
            if (orderComponent == null) {
                LOG.warn(String.format("Unable to find order component with key=[%s]", orderComponentStateHistoryEntry.getKey()));
                continue;
            }
            List<OrderComponentStateHistoryValue> orderComponentStateHistoryList 
                = orderComponentStateHistoryEntry.getValue();
            
            // Sort the transition histories in order by timestamp.
            Comparator<OrderComponentStateHistoryValue> transitionComparator = new Comparator<OrderComponentStateHistoryValue>() {
                @Override
                public int compare(
                    OrderComponentStateHistoryValue timestamp1,
                    OrderComponentStateHistoryValue timestamp2) {
                    return timestamp1.getTimestamp().compareTo(timestamp2.getTimestamp());
                }
            };
            // The sort reorders in place the list taken from the history object, so that list
            // stays reordered; every value needs a non-null timestamp, or the comparison throws.
            Collections.sort(orderComponentStateHistoryList,
                transitionComparator);
            // Build an order component log from each transition.
            OrderComponentState previousOrderComponentState = null;
            // Each log pairs a state with the one before it, and the previous state starts as null
            // for every component. Example: sorted values t1:S1, t2:S2, t3:S3 give logs null to S1
            // at t1, S1 to S2 at t2 and S2 to S3 at t3, each carrying the component's
            // decomposition stages.
            for (OrderComponentStateHistoryValue orderComponentStateHistory : orderComponentStateHistoryList) {
                OrderComponentLog orderComponentLog = new OrderComponentLog(
                    orderId, 
                    orderComponentStateHistory.getTimestamp(),
                    previousOrderComponentState, 
                    orderComponentStateHistory.getState(), 
                    orderComponent.getDecompositionStages());
                orderComponentLogs.add(orderComponentLog);
                previousOrderComponentState = orderComponentStateHistory.getState();
            }
        }
        
        // The result is a HashSet, so it has no order even though each component's transitions
        // were built in timestamp order.
        return orderComponentLogs;
    }
}
