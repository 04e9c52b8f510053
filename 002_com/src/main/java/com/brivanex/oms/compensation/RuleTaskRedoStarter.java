/*
 * Starts the redo compensation of a rule task by creating a CompensateRuleTaskProxy from the
 * unfinished compensation item and the target order. It hands the proxy to createCompensationTask,
 * then sends automation events for it. The proxy is closed afterwards, and the task is marked
 * completed only when task creation did not throw.
 */
package com.brivanex.oms.compensation;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;

import oracle.communications.ordermanagement.orchestration.execution.compensation.TaskCompensationStartException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleTaskRedoStarter extends AbstractTaskCompensationStarter {
    
    private final static Log log = LogFactory.getLog(RuleTaskRedoStarter.class);
    
    RuleTaskRedoStarter(MetaData metaData, UnfinishedCompensationItem compensationCandidate, long targetOrderID, long compensationID, XMLDataFormatFactory factory, long cartridgeID) {
        super(metaData, compensationCandidate, targetOrderID, compensationID, factory, cartridgeID);
    }

    @Override
    public void start() throws TaskCompensationStartException {
        long histSeqID = getCompensationCandidate().histId;

        if(log.isDebugEnabled()) {
            log.debug(" starting rule compensation. orderId[" + getTargetOrderID() + "] histId[" + getCompensationCandidate().histId);
        }
        
        // All identifying fields come from the compensation candidate, apart from the target order
        // ID, cartridge ID and the fixed -1L.
        CompensateRuleTaskProxy taskProxy = new CompensateRuleTaskProxy(histSeqID, getTargetOrderID(), getCompensationCandidate().processID, getCompensationCandidate().processPositionID, getCompensationCandidate().taskID, getCompensationCandidate().TaskTypeAsString(), getCompensationCandidate().userName, -1L, getCompensationCandidate().coordSetID, getCartridgeID(), getCompensationCandidate().executionMode);

        try {
            createCompensationTask(taskProxy);            
            
            try {
                // Event delivery is best effort: any failure is logged and swallowed, so a
                // compensation task that was already created is not rolled back by a failed event
                // send.
                AutomationEventInjector.sendEvents(taskProxy);
            } catch (Exception e) {
                log.error("Cannot send automation events. orderID["  + getTargetOrderID() + " histId[" + getCompensationCandidate().histId + "]", e);
            } 
        } finally {
            try {
                if(taskProxy != null) {
                    // Closing happens even if createCompensationTask throws. A close failure is
                    // logged as a warning and never replaces the original exception.
                    taskProxy.close();
                }
            } catch(Exception x) {
                log.warn("Cannot close " + CompensateRuleTaskProxy.class.getName() + " while building compenstaion plan for order[" + getTargetOrderID() + "] compensationId[" + getCompensationID() + "]" , x);
            }
        }

        // Reached only when createCompensationTask returned normally, because an exception from it
        // skips this line.
        setTaskCompleted();
    }   
}
