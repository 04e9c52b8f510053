/*
 * Decides and starts the compensation for an external task that is being rolled back, choosing
 * between UNDO and IGNORE. The action is mapped from the task's own rollback strategy, or from the
 * task type's static or rule-expression strategy, with CompensationContextOnUndo receiving the
 * choice a rule expression makes. start() always creates a compensation task. For IGNORE it passes
 * one of the task's statuses as the auto-complete status and marks the task completed; otherwise
 * it passes -1.
 */
package com.brivanex.oms.compensation;

import com.metasolv.oms.orderModel.x2002.x06.x25.GenericTaskType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.workgroup.Task;

import java.sql.SQLException;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.compensation.CompensationAction;
import oracle.communications.ordermanagement.compensation.CompensationStrategyRuleContext;
import oracle.communications.ordermanagement.compensation.RollbackContext;
import oracle.communications.ordermanagement.compensation.impl.CompensationStrategyEvaluator;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.orchestration.execution.compensation.TaskCompensationStartException;
import oracle.communications.ordermanagement.rule.XMLRuleException;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//no special handling needed for fallout tasks
public class ExternalTaskUndoStarter extends AbstractExternalTaskCompensationStarter {

    private final static Log log = LogFactory.getLog(TaskCompensationStarter.class);
    
    ExternalTaskUndoStarter(MetaData metaData, UnfinishedCompensationItem compensationCandidate, long targetOrderID, long compensationID, XMLDataFormatFactory factory, long cartridgeID) {
        super(metaData, compensationCandidate, targetOrderID, compensationID, factory, cartridgeID);
    }

    @Override
    public void start() throws TaskCompensationStartException {
        long autoCompleteStatusID = -1;

        // The cast matches the mappings in this class, which yield only RollbackCompensationAction
        // constants (or null from the Task overload).
        CompensationStrategyEvaluator.RollbackCompensationAction compensationAction = (CompensationStrategyEvaluator.RollbackCompensationAction)getCompensationAction();
        switch(compensationAction) {

        case IGNORE:
            // For IGNORE, the first status returned by the set's iterator becomes the
            // auto-complete status, so which status is used depends on the set's iteration order.
            // An empty set makes next() throw NoSuchElementException.
            Set<Status> statuses = getMetaData().getStatuses(getTask());
            autoCompleteStatusID = statuses.iterator().next().getID();
            setTaskCompleted();
            break;

        // UNDO and any other value pass -1, so the compensation task is created without an
        // auto-complete status.
        default:
            autoCompleteStatusID = -1;
            break;
        }

        // Unlike the redo starter, IGNORE still reaches this line: a compensation task is created
        // in every case, differing only in the status ID passed.
        createCompensationTask(autoCompleteStatusID);
    }

    @Override
    protected CompensationStrategyRuleContext getCompensationContext() {
        // Lazily creates and caches the context on the inherited field, so repeated calls share
        // one instance.
        if(compensationContext == null) {
            setCompensationContext(new CompensationContextOnUndo());
        }

        return compensationContext;
    }
    
    /**
     * Callback target for a rollback rule expression: undo() records UNDO and doNothing() records
     * IGNORE on the starter.
     */
    private final class CompensationContextOnUndo extends AbstractExternalTaskCompensationStarter.AbstractExternalCompensationContextImpl implements RollbackContext {
        
        public CompensationContextOnUndo() {
            super();
        }

        @Override
        public void undo() {
            setCompensationAction(CompensationStrategyEvaluator.RollbackCompensationAction.UNDO);
        }

        @Override
        public void doNothing() {
            setCompensationAction(CompensationStrategyEvaluator.RollbackCompensationAction.IGNORE);
        }   
        
        @Override
        protected void setDefaultAction() {
            setCompensationAction(getDefaultCompensationAction(ExternalTaskUndoStarter.this.getTaskType()));
        }

        @Override
        protected CompensationAction getDefaultCompensationAction(GenericTaskType taskType) {
            // This is an exact, case-sensitive comparison on the string form. Any value other than
            // "undo" or "ignore" maps to UNDO; for example "redo" gives UNDO here.
            if(taskType.getCompensationStrategy().getOnTaskRollback().toString().equals("undo")) {
                return CompensationStrategyEvaluator.RollbackCompensationAction.UNDO;
            } else if(taskType.getCompensationStrategy().getOnTaskRollback().toString().equals("ignore")) {
                return CompensationStrategyEvaluator.RollbackCompensationAction.IGNORE;
            } else {
                //RollbackCompensationAction.UNDO by default
                return CompensationStrategyEvaluator.RollbackCompensationAction.UNDO;
            }
        }
    }

    @Override
    protected CompensationAction getCompensationAction(GenericTaskType taskType) throws TaskCompensationStartException {
        CompensationStrategyEvaluator.RollbackCompensationAction compensationAction = null;
        
        SolutionContext sctx = null;
        try {
            sctx = SolutionContext.enterSolutionContext(Long.valueOf(getMetaData().getLegacyTaskProvider().getCartridgeId(taskType)));
            if(CompensationStrategyEvaluator.isRollbackStrategyExpressionBased(taskType)) {
                compensationAction = CompensationStrategyEvaluator.getRollbackCompensationAction(taskType, getCompensatorOrderDoc(getMetaData(), getTargetOrderID(), getCompensationCandidate().histId.longValue()), getCompensationContext());
            } else {
                compensationAction = CompensationStrategyEvaluator.getRollbackCompensationAction(taskType);
            }
        } catch (XMLRuleException e) {
            // The rule failure is logged and the static rollback strategy is used, so evaluation
            // still yields an action.
            log.warn("!!!Exception in executing compensation XQuery Expression. Setting static compensation strategy!!!", e);
            compensationAction = CompensationStrategyEvaluator.getRollbackCompensationAction(taskType);
        } catch(OMSException e) {
            throw new TaskCompensationStartException(e);
        } catch(SQLException e) {
            throw new TaskCompensationStartException(e);
        } catch (ParserConfigurationException e) {
            throw new TaskCompensationStartException(e);
        } finally {
            // The context is exited only if it was entered, including when an exception was thrown
            // or wrapped above.
            if(sctx != null) {
                SolutionContext.exitSolutionContext(sctx);
            }
        }
        
        return compensationAction;
    }
    
    /**
     * Maps the task's own rollback strategy to UNDO or IGNORE. It returns null for any other
     * value, including null. A null task fails Validate.notNull with a NullPointerException.
     */
    @Override
    protected CompensationAction getCompensationAction(Task task) {
        Validate.notNull(task);
        
        if(task.getRollbackCompensationStrategy() == Task.RollbackCompensationStrategy.UNDO) {
            return CompensationStrategyEvaluator.RollbackCompensationAction.UNDO;
        }
        
        if(task.getRollbackCompensationStrategy() == Task.RollbackCompensationStrategy.IGNORE) {
            return CompensationStrategyEvaluator.RollbackCompensationAction.IGNORE;
        }
        
        return null;
    }
}
