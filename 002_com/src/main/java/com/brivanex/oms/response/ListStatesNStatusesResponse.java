/*
 * Base response listing what can be done with a task: flags for receivable and acceptable, Sets of
 * assignable users, suspendable states and completion statuses, plus the task, process, state,
 * user and reference. The is helpers derive yes-or-no answers from those Sets, and
 * isTransitionable combines them into one verdict. Seven of the ten getters cast the raw parameter
 * instead of going through a typed reader.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.State;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListStatesNStatusesResponse extends BaseResponse {
    private static Log log = LogFactory.getLog(ListStatesNStatusesResponse.class);

    public ListStatesNStatusesResponse() {
        super("LIST_STATES_N_STATUSES_RESPONSE");
    }

    /**
     * Returns a Boolean wrapper, which isTransitionable unboxes in its condition.
     */
    public Boolean isReceivable() throws BadParameterException {
        return this.getParameterAsBoolean("TASK_ISRECEIVABLE");
    }

    public void setReceivable(boolean b) {
        this.setParameter("TASK_ISRECEIVABLE", b);
    }

    public Boolean isAcceptable() throws BadParameterException {
        return this.getParameterAsBoolean("TASK_ISACCEPTABLE");
    }

    public void setAcceptable(boolean b) {
        this.setParameter("TASK_ISACCEPTABLE", b);
    }

    /**
     * This, isSuspendable and isCompletable each answer by testing their Set for emptiness, unlike
     * isTransitionable, which first swaps a null Set for an empty list.
     */
    public boolean isAssignable() throws BadParameterException {
        return !this.getAssignableUsers().isEmpty();
    }

    public Set getAssignableUsers() throws BadParameterException {
        return (Set) this.getParameter("TASK_ASSIGNABLE_USERS");
    }

    public void setAssignableUsers(Set assignableUsers) {
        this.setParameter("TASK_ASSIGNABLE_USERS", assignableUsers);
    }

    public boolean isSuspendable() throws BadParameterException {
        return !this.getSuspendableStates().isEmpty();
    }

    public Set getSuspendableStates() throws BadParameterException {
        return (Set) this.getParameter("TASK_SUSPENDABLE_STATES");
    }

    public void setSuspendableStates(Set suspendableStates) {
        this.setParameter("TASK_SUSPENDABLE_STATES", suspendableStates);
    }

    public boolean isCompletable() throws BadParameterException {
        return !this.getCompletionStatuses().isEmpty();
    }

    public Set getCompletionStatuses() throws BadParameterException {
        return (Set) this.getParameter("TASK_COMPLETION_STATUSES");
    }

    public void setCompletionStatuses(Set completionStatuses) {
        this.setParameter("TASK_COMPLETION_STATUSES", completionStatuses);
    }

    public String getReference() throws BadParameterException {
        return this.getParameterAsString("REFERENCE");
    }

    public void setReference(String reference) {
        this.setParameter("REFERENCE", reference);
    }

    public com.brivanex.oms.model.order.Process getProcess() throws BadParameterException {
        return (com.brivanex.oms.model.order.Process) this.getParameter("PROCESS");
    }

    public Task getTask() throws BadParameterException {
        return (Task) this.getParameter("TASK");
    }

    public void setProcess(com.brivanex.oms.model.order.Process process) {
        this.setParameter("PROCESS", process);
    }

    public void setTask(Task task) {
        this.setParameter("TASK", task);
    }

    public State getState() throws BadParameterException {
        return (State) this.getParameter("STATE");
    }

    public void setState(State state) {
        this.setParameter("STATE", state);
    }

    /**
     * Stored under USER_ID; getUser reads it back with a plain String cast.
     */
    public void setUser(String user) {
        this.setParameter("USER_ID", user);
    }

    public String getUser() throws BadParameterException {
        return (String) this.getParameter("USER_ID");
    }

    /**
     * True at once when the task is receivable or acceptable; otherwise true only if at least one
     * of the suspendable states, assignable users or completion statuses is non-empty, with a null
     * Set counted as empty. For example, not receivable, not acceptable, no users or states but
     * one completion status gives true. A BadParameterException from any lookup leaves the result
     * false.
     */
    public boolean isTransitionable() {
        boolean canTransitionTask = false;

        try {
            if (!this.isReceivable() && !this.isAcceptable()) {
                Collection suspendableStates = this.getSuspendableStates();
                // A null Set is swapped for an empty list so the emptiness test below does not
                // need a null check.
                suspendableStates = suspendableStates == null ? Collections.EMPTY_LIST : suspendableStates;
                Collection assignableUsers = this.getAssignableUsers();
                assignableUsers = assignableUsers == null ? Collections.EMPTY_LIST : assignableUsers;
                Collection completionStatuses = this.getCompletionStatuses();
                completionStatuses = completionStatuses == null ? Collections.EMPTY_LIST : completionStatuses;
                if (!suspendableStates.isEmpty() || !assignableUsers.isEmpty() || !completionStatuses.isEmpty()) {
                    canTransitionTask = true;
                }
            } else {
                canTransitionTask = true;
            }
        } catch (BadParameterException e) {
            ;
        }

        return canTransitionTask;
    }
}
