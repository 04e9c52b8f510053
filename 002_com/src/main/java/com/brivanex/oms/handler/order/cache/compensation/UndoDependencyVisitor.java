/*
 * Finds the undo-mode compensation dependency of a task while its flow neighbours are visited. A
 * predecessor that has REDO or FAILED_REDO work in the compensation ancestry is recorded as
 * positioned before the compensation item. A successor that has UNDO or FAILED_UNDO work is
 * recorded as positioned after it. Each check is skipped once a dependency exists, so the first
 * match during the walk is the one kept.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class UndoDependencyVisitor extends AbstractDependencyVisitor {
    

    UndoDependencyVisitor(CompensationAncestry compensationAncestry) 
    {
        super(compensationAncestry);
    }

    public void visitPredecessor(ProcessFlowTask task) 
    {
        // REDO is tested before FAILED_REDO, so a predecessor that has both is recorded with REDO.
        if(
                ! hasCompensationDependency() &&
                getCompensationAncestry().hasElement(task, TaskExecutionMode.Type.REDO)
                ) {
            setCompensationDependency(
                    task, CompensationDependency.PositionedInFlow.BeforeCompensationItem,
                    getCompensationAncestry().getCompensationWorkItem(task),
                    TaskExecutionMode.Type.REDO);
        }

        if(
                ! hasCompensationDependency() &&
                getCompensationAncestry().hasElement(task, TaskExecutionMode.Type.FAILED_REDO)
                ) {
            setCompensationDependency(
                    task, CompensationDependency.PositionedInFlow.BeforeCompensationItem,
                    getCompensationAncestry().getCompensationWorkItem(task),
                    TaskExecutionMode.Type.FAILED_REDO);
        }
        
    }

    public void visitSuccessor(ProcessFlowTask task) 
    {
        // UNDO is tested before FAILED_UNDO, and any dependency already found from a predecessor
        // blocks both branches.
        if(
                ! hasCompensationDependency() &&
                getCompensationAncestry().hasElement(task, TaskExecutionMode.Type.UNDO)
                ) {
            setCompensationDependency(
                    task, CompensationDependency.PositionedInFlow.AfterCompensationItem,
                    getCompensationAncestry().getCompensationWorkItem(task),
                    TaskExecutionMode.Type.UNDO);
        }

        if(
                ! hasCompensationDependency() &&
                getCompensationAncestry().hasElement(task, TaskExecutionMode.Type.FAILED_UNDO)
                ) {
            setCompensationDependency(
                    task, CompensationDependency.PositionedInFlow.AfterCompensationItem,
                    getCompensationAncestry().getCompensationWorkItem(task),
                    TaskExecutionMode.Type.FAILED_UNDO);
        }
    }
}
