/*
 * Decides and starts the compensation for an external task when its order is reevaluated: the task
 * is ignored, redone, or undone by adding an obsolete branch to the plan. start() reads the action
 * from the inherited getCompensationAction(). The overloads here map a task-level reevaluate
 * strategy, or the task type's static or rule-expression strategy, to a
 * ReevaluateCompensationAction, and CompensationContextOnRedo receives the choice a rule
 * expression makes. For tasks that are not fallout tasks, a comparison of the current order
 * against its historical snapshot decides whether any compensation is done at all.
 */
package com.brivanex.oms.compensation;

import com.metasolv.oms.orderModel.x2002.x06.x25.GenericTaskType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.amendorder.AddObsoleteBranchToPlan;
import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.completeorder.CompleteOrderHandlerEJB;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.handler.order.compare.SignificanceTaskUpdateComparisonVisitor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.workgroup.Task;

import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.compensation.CompensationAction;
import oracle.communications.ordermanagement.compensation.CompensationStrategyRuleContext;
import oracle.communications.ordermanagement.compensation.ReevaluationContext;
import oracle.communications.ordermanagement.compensation.impl.CompensationStrategyEvaluator;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.orchestration.execution.compensation.TaskCompensationStartException;
import oracle.communications.ordermanagement.rule.XMLRuleException;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExternalTaskRedoStarter extends AbstractExternalTaskCompensationStarter {
    
    private final static Log log = LogFactory.getLog(TaskCompensationStarter.class);
    
    /**
     * Set to true only by the UNDO path of start(), after addObsoleteBranchToPlan returns without
     * throwing, and never reset inside this class, so callers can ask isObsoleteBranchAdded() once
     * start() has run.
     */
    private boolean obsoleteBranchAdded = false;

    ExternalTaskRedoStarter(MetaData metaData, UnfinishedCompensationItem compensationCandidate, long targetOrderID, long compensationID, XMLDataFormatFactory factory, long cartridgeID) {
        super(metaData, compensationCandidate, targetOrderID, compensationID, factory, cartridgeID);
    }

    @Override
    public void start() throws TaskCompensationStartException {
        // The cast matches what the mappings in this class produce, because each of them yields
        // only ReevaluateCompensationAction constants (or null from the Task overload).
        CompensationStrategyEvaluator.ReevaluateCompensationAction compensationAction = (CompensationStrategyEvaluator.ReevaluateCompensationAction)getCompensationAction();
        
        switch(compensationAction) {
        
        // IGNORE finishes the task at once: no compensation task is created and the plan is not
        // changed, whatever the order delta holds.
        case IGNORE:
            if(log.isDebugEnabled()) {
                log.debug("compensating task not required for order[" + getTargetOrderID() + "] histSeqId[" + getCompensationCandidate().histId + "] - reevaluate compensation mode = IGNORE");
            }
            completeTaskWithNoCompensation(getTargetOrderID(), getCompensationCandidate().histId);
            setTaskCompleted();
            break;
            
        // Fallout tasks are always redone without the significance check. Any other task is redone
        // only when the delta between the current and historical order has a node marked
        // significant.
        case REDO:
            try {
                if(isFalloutTask()) {
                    // -1L is the same value the undo starter passes when it has no auto-complete
                    // status to give.
                    createCompensationTask(-1L);
                } else {

                    if(!hasSignificantChanges()) {
                        if(log.isDebugEnabled()) {
                            log.debug("compensating task not required for order[" + getTargetOrderID() + "] histSeqId[" + getCompensationCandidate().histId + "] - delta contained no nodes with significant=true");
                        }
                        completeTaskWithNoCompensation(getTargetOrderID(), getCompensationCandidate().histId);
                        setTaskCompleted();
                    } else {
                        createCompensationTask(-1L);
                    }
                }
            } catch(OMSException omsEx) {
                // OMSException and SQLException from the significance check or task creation are
                // wrapped, so start() reports only TaskCompensationStartException.
                throw new TaskCompensationStartException(omsEx);
            } catch(SQLException e) {
                throw new TaskCompensationStartException(e);
            }
            
            break;
            
        // UNDO does not create a compensation task here; it adds an obsolete branch to the plan.
        // The flag is set only after that call returns, so a failure leaves it false.
        case UNDO:
            try {
                if(isFalloutTask()) {
                    addObsoleteBranchToPlan(getTargetOrderID(), getCompensationCandidate().histId, getCompensationID());
                    setObsoleteBranchAdded(true);
                } else {
                    
                    if(!hasSignificantChanges()) {
                        if(log.isDebugEnabled()) {
                            log.debug("compensating task not required for order[" + getTargetOrderID() + "] histSeqId[" + getCompensationCandidate().histId + "] - delta contained no nodes with significant=true");
                        }
                        completeTaskWithNoCompensation(getTargetOrderID(), getCompensationCandidate().histId);
                        setTaskCompleted();
                    } else {
                        addObsoleteBranchToPlan(getTargetOrderID(), getCompensationCandidate().histId, getCompensationID());
                        setObsoleteBranchAdded(true);
                    }
                }
            } catch(OMSException omsEx) {
                throw new TaskCompensationStartException(omsEx);                
            } catch(SQLException e) {
                throw new TaskCompensationStartException(e);
            }
            
            break;
        
        // Any other value, including a constant this switch does not list, leaves the task neither
        // completed nor compensated.
        default:
            break;
        }
    }
    
    /**
     * Maps the task's own reevaluate strategy to an action. It returns null when the strategy is
     * none of REDO, UNDO or IGNORE, including when it is null. Validate.notNull rejects a null
     * task with a NullPointerException before any lookup.
     */
    @Override
    protected CompensationAction getCompensationAction(Task task) {
        Validate.notNull(task);
        
        if(task.getReevaluateCompensationStrategy() == Task.ReevaluateCompensationStrategy.REDO) {
            return CompensationStrategyEvaluator.ReevaluateCompensationAction.REDO;
        }
        
        if(task.getReevaluateCompensationStrategy() == Task.ReevaluateCompensationStrategy.UNDO) {
            return CompensationStrategyEvaluator.ReevaluateCompensationAction.UNDO;
        }
        
        if(task.getReevaluateCompensationStrategy() == Task.ReevaluateCompensationStrategy.IGNORE) {
            return CompensationStrategyEvaluator.ReevaluateCompensationAction.IGNORE;
        }
        
        
        return null;
    }    
    
    /**
     * Builds a visitor for the target order and its view template, runs the order comparison
     * against the historical snapshot at histId, and returns whatever the visitor recorded about
     * significant nodes.
     */
    private boolean hasSignificantChanges() throws InternalErrorException, OMSException, SQLException {
        SignificanceTaskUpdateComparisonVisitor visitor = new SignificanceTaskUpdateComparisonVisitor(getTargetOrderID(), getOrderViewTemplate());
        
        // When this thread has marked the order's cache dirty, the redo, historical and current
        // cached copies are all evicted and the thread-local flag is cleared. This makes the
        // comparison below load fresh data rather than a stale copy.
        if(CompleteOrderHandlerEJB.isCacheDirty(getTargetOrderID())) {
            OrderViewAndData.removeOrderFromRedoCache(getTargetOrderID());
            OrderViewAndData.removeOrderFromHistoricalCache(getTargetOrderID());
            OrderViewAndData.removeOrderFromCache(getTargetOrderID());
            
            CompleteOrderHandlerEJB.clearDirtyCacheThreadLocal(getTargetOrderID());
        }
        
        compareOrders(getMetaData(), getTargetOrderID(), getCompensationCandidate().histId, visitor, getOrderViewTemplate());
        
        return visitor.hasSignificantChanges();
    }    
    
    private boolean isFalloutTask() {
        return getCompensationCandidate().isFalloutTask;
    }
    
    public boolean isObsoleteBranchAdded() {
        return obsoleteBranchAdded;
    }

    private void setObsoleteBranchAdded(boolean obsoleteBranchAdded) {
        this.obsoleteBranchAdded = obsoleteBranchAdded;
    }

    /**
     * Runs the AddObsoleteBranchToPlan proxy for the order, history entry and compensation. A
     * ProxyException becomes a TaskCompensationStartException, and the proxy is closed quietly in
     * finally on both the success and failure paths.
     */
    private void addObsoleteBranchToPlan(long targetOrderID, long taskCompHistID, long compensationID) throws TaskCompensationStartException {
        AddObsoleteBranchToPlan addObsoleteBranchToPlan = new AddObsoleteBranchToPlan(targetOrderID, taskCompHistID, compensationID, "Y", "Y", "Y");
        try {
            addObsoleteBranchToPlan.execute();
        } catch(ProxyException e) {
            throw new TaskCompensationStartException(e);            
        } finally {
            AbstractProxy.closeQuietly(addObsoleteBranchToPlan);
        }
    }

    /**
     * Creates the context lazily on the inherited field. Later calls return the same instance, so
     * an action set through it stays visible to the starter.
     */
    @Override
    protected CompensationStrategyRuleContext getCompensationContext() {
        if(compensationContext == null) {
            setCompensationContext(new CompensationContextOnRedo());
        }
        
        return compensationContext;
    }
    
    /**
     * Callback target for a reevaluate rule expression: each ReevaluationContext method records
     * one ReevaluateCompensationAction on the starter through setCompensationAction.
     */
    private final class CompensationContextOnRedo extends AbstractExternalTaskCompensationStarter.AbstractExternalCompensationContextImpl implements ReevaluationContext {

        public CompensationContextOnRedo() {
            super();
        }

        @Override
        public void redo() {
            setCompensationAction(CompensationStrategyEvaluator.ReevaluateCompensationAction.REDO);
        }

        @Override
        public void undoThenDo() {
            // An undo-then-do choice is recorded as UNDO, which start() handles by adding the
            // obsolete branch.
            setCompensationAction(CompensationStrategyEvaluator.ReevaluateCompensationAction.UNDO);
        }

        @Override
        public void doNothing() {
            setCompensationAction(CompensationStrategyEvaluator.ReevaluateCompensationAction.IGNORE);
        }

        @Override
        protected void setDefaultAction() {
            // Uses the outer starter's task type, so the default follows that task type's static
            // onTaskReevaluate setting.
            setCompensationAction(getDefaultCompensationAction(ExternalTaskRedoStarter.this.getTaskType()));
        }

        @Override
        protected CompensationAction getDefaultCompensationAction(GenericTaskType taskType) {
            // The match is exact and case-sensitive on the string form. For example, "Undo"
            // matches none of the three values and falls through to REDO, as does any other
            // unexpected value.
            if(taskType.getCompensationStrategy().getOnTaskReevaluate().toString().equals("redo")) {
                return CompensationStrategyEvaluator.ReevaluateCompensationAction.REDO;
            } else if(taskType.getCompensationStrategy().getOnTaskReevaluate().toString().equals("undo")) {
                return CompensationStrategyEvaluator.ReevaluateCompensationAction.UNDO;
            } else if(taskType.getCompensationStrategy().getOnTaskReevaluate().toString().equals("ignore")) {
                return CompensationStrategyEvaluator.ReevaluateCompensationAction.IGNORE;
            } else {
                //ReevaluateCompensationAction.REDO by default
                return CompensationStrategyEvaluator.ReevaluateCompensationAction.REDO;
            }
        }
    }

    /**
     * Chooses between rule-expression and static evaluation of the task type's reevaluate
     * strategy. The expression is run against the order document built for histId, with this
     * starter's context. If the expression raises XMLRuleException, the static strategy is used
     * instead.
     */
    @Override
    protected CompensationAction getCompensationAction(GenericTaskType taskType) throws TaskCompensationStartException {
        CompensationStrategyEvaluator.ReevaluateCompensationAction compensationAction = null;
        
        SolutionContext sctx = null;
        try {
            // The solution context for the task type's cartridge is entered only on the expression
            // path, so the static path runs outside any context entered here.
            if(CompensationStrategyEvaluator.isReevaluateStrategyExpressionBased(taskType)) {
                sctx = SolutionContext.enterSolutionContext(Long.valueOf(getMetaData().getLegacyTaskProvider().getCartridgeId(taskType)));

                try {
                    compensationAction = CompensationStrategyEvaluator.getReevaluateCompensationAction(taskType, getCompensatorOrderDoc(getMetaData(), getTargetOrderID(), getCompensationCandidate().histId.longValue()), getCompensationContext());
                } catch(OMSException e) {
                    throw new TaskCompensationStartException(e);
                } catch(SQLException e) {
                    throw new TaskCompensationStartException(e);
                } catch (ParserConfigurationException e) {
                    throw new TaskCompensationStartException(e);
                }
            } else {
                compensationAction = CompensationStrategyEvaluator.getReevaluateCompensationAction(taskType);
            }
        } catch (XMLRuleException e) {
            // The expression failure is logged, not rethrown, so a faulty rule degrades to the
            // static strategy rather than stopping compensation.
            log.warn("!!!Exception in executing compensation XQuery Expression. Setting static compensation strategy!!!", e);
            compensationAction = CompensationStrategyEvaluator.getReevaluateCompensationAction(taskType);
        } finally {
            // sctx is non-null only if enterSolutionContext returned, so the context is exited
            // exactly when it was entered, even if evaluation threw.
            if(sctx != null) {
                SolutionContext.exitSolutionContext(sctx);
            }
        }
        
        return compensationAction;
    }
}
