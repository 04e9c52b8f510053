/*
 * Describes one task transition in an order's history as a serializable value object: the task,
 * its state and status, timing, the user, and several history IDs that place it in a tree of
 * transitions. Instances are filled through setters or copied from another transition, and the
 * comparison methods relate two transitions purely by their orderHistID, fromOrderHistID,
 * baseHistID and contextID values. The transition type flag is mapped to an XML label on request.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.workgroup.Task;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.workgroup.Workgroup;

public class TaskTransition implements Serializable {

    /**
     * Sentinel marking an unset ID; the default constructor puts it in orderHistID,
     * fromOrderHistID, parentOrderHistID, dataNodeIndex and componentNodeIndex.
     */
    public static final long NO_ID = -1L;

    /**
     * getTransitionTypeAsXML maps CONTROL to normal and any other value, JUMP included, to
     * exception.
     */
    public static final String CONTROL = "C";
    public static final String JUMP = "J";

    private Task task;
    private State state;
    /**
     * Not assigned by the default constructor, so it stays null until setTaskExecutionMode is
     * called.
     */
    private TaskExecutionMode.Type executionMode;
    private long contextID;
    /**
     * Left at 0 by the default constructor, not NO_ID; isCompensatorOf compares it directly, so
     * two defaulted transitions share baseHistID 0.
     */
    private long baseHistID;
    private Status status;
    private Timestamp expectedCompletionDate;
    private Timestamp startDate;
    private Timestamp completeDate;
    /**
     * Initialized here rather than in the constructor; the copy constructor carries it over first.
     */
    private long serverTimeAdjustment = 0L;
    private long actualDuration;
    private long orderHistID;
    private long fromOrderHistID;
    private long parentOrderHistID;
    private long dataNodeIndex;
    private String transitionType;
    private String user;
    private String dataNodeMnemonic;
    private String dataNodeValue;
    private com.brivanex.oms.model.order.Process process;
    private boolean hasScheduledTime;
    private long actualDurationInSystemTime;
    private boolean showInSummary;
    private Set<Workgroup> workgroups;
    private long componentNodeIndex;

    public TaskTransition() {

        task = null;
        state = null;
        contextID = 0L;
        status = null;
        expectedCompletionDate = null;
        startDate = null;
        completeDate = null;
        actualDuration = 0L;
        actualDurationInSystemTime = 0L;
        orderHistID = TaskTransition.NO_ID;
        fromOrderHistID = TaskTransition.NO_ID;
        parentOrderHistID = TaskTransition.NO_ID;
        dataNodeIndex = TaskTransition.NO_ID;
        transitionType = null;
        user = null;

        dataNodeMnemonic = null;
        dataNodeValue = null;
        process = null;
        hasScheduledTime = false;
        showInSummary = false;
        // Collections.emptySet is immutable, so adding to the set from getWorkgroups throws
        // UnsupportedOperationException until setWorkgroups replaces it.
        workgroups = Collections.emptySet();
        componentNodeIndex = TaskTransition.NO_ID;
    }

    /**
     * Copies every field through the setters, but object fields such as task, state, process, the
     * timestamps and the workgroups set are assigned by reference, so both transitions share those
     * objects and mutating a timestamp or the set affects both.
     */
    public TaskTransition(TaskTransition taskT) {
        this.setServerTimeAdjustment(taskT.getServerTimeAdjustment());
        this.setActualDuration(taskT.getActualDuration());
        this.setActualDurationInSystemTime(taskT.getActualDurationInSystemTime());
        this.setCompleteDate(taskT.getCompleteDate());
        this.setDataNodeIndex(taskT.getDataNodeIndex());
        this.setDataNodeMnemonic(taskT.getDataNodeMnemonic());
        this.setDataNodeValue(taskT.getDataNodeValue());
        this.setExpectedCompletionDate(taskT.getExpectedCompletionDate());
        this.setFromOrderHistID(taskT.getFromOrderHistID());
        this.setOrderHistID(taskT.getOrderHistID());
        this.setParentOrderHistID(taskT.getParentOrderHistID());
        this.setStartDate(taskT.getStartDate());
        this.setState(taskT.getStateID());
        this.setStatus(taskT.getStatus());
        this.setTask(taskT.getTask());
        this.setTransitionType(taskT.getTransitionType());
        this.setUser(taskT.getUser());
        this.setProcess(taskT.getProcess());
        this.setHasScheduledTime(taskT.getHasScheduledTime());
        this.setShowInSummary(taskT.getShowInSummary());
        this.setTaskExecutionMode(taskT.getTaskExecutionMode());
        this.setContextID(taskT.getContextID());
        this.setBaseHistID(taskT.getBaseHistID());
        this.setWorkgroups(taskT.getWorkgroups());
        // Reads the field directly because it is private to the same class.
        this.setComponentNodeIndex(taskT.componentNodeIndex);
    }

    /**
     * True when both share fromOrderHistID and the other has the larger orderHistID; for example
     * this from 10 hist 12 and task from 10 hist 15 gives true, while task hist 11 gives false.
     */
    public boolean isOlderSiblingOf(TaskTransition task) {
        return task.getFromOrderHistID() == this.getFromOrderHistID() && task.getOrderHistID() > this.getOrderHistID();
    }

    public boolean isChildOf(TaskTransition task) {
        // True when this transition's fromOrderHistID equals the other's orderHistID; for example
        // task hist 10 and this from 10 gives true. Two defaulted transitions both hold NO_ID and
        // also match.
        return task.getOrderHistID() == this.getFromOrderHistID();
    }

    /**
     * True when this transition's baseHistID is the other's orderHistID, or when both share
     * baseHistID and the other has the smaller contextID; for example base 7 on both with contexts
     * 2 and 5 makes the context-5 transition the compensator of the context-2 one.
     */
    public boolean isCompensatorOf(TaskTransition task) {

        return task.getOrderHistID() == this.getBaseHistID() ||
                (task.getBaseHistID() == this.getBaseHistID() && task.getContextID() < this.getContextID());
    }

    /**
     * Requires this transition's task to be set; with the default constructor's null task the call
     * throws NullPointerException, while a null task on the argument just yields false only if
     * Task.equals allows it.
     */
    public boolean isSameTask(TaskTransition task) {
        return this.getTask().equals(task.getTask());
    }

    public void setTask(Task v) {
        this.task = v;
    }

    public Task getTask() {
        return this.task;
    }

    public void setExpectedCompletionDate(Timestamp v) {
        this.expectedCompletionDate = v;
    }

    public Timestamp getExpectedCompletionDate() {
        return this.expectedCompletionDate;
    }


    public void setActualDuration(long v) {
        this.actualDuration = v;
    }

    public long getActualDuration() {
        return this.actualDuration;
    }

    public void setServerTimeAdjustment(long serverTimeAdjustment) {
        this.serverTimeAdjustment = serverTimeAdjustment;
    }

    public long getServerTimeAdjustment() {
        return serverTimeAdjustment;
    }

    public void setActualDurationInSystemTime(long v) {
        this.actualDurationInSystemTime = v;
    }

    public long getActualDurationInSystemTime() {
        return this.actualDurationInSystemTime;
    }

    public void setStartDate(Timestamp startDate) {
        this.startDate = startDate;
    }

    public Timestamp getStartDate() {
        return startDate;
    }

    public void setCompleteDate(Timestamp completeDate) {
        this.completeDate = completeDate;
    }

    public Timestamp getCompleteDate() {
        return completeDate;
    }

    public void setOrderHistID(long v) {
        this.orderHistID = v;
    }

    public long getOrderHistID() {
        return this.orderHistID;
    }

    public void setFromOrderHistID(long v) {
        this.fromOrderHistID = v;
    }

    public long getFromOrderHistID() {
        return this.fromOrderHistID;
    }

    public void setState(State v) {
        this.state = v;
    }

    public void setTaskExecutionMode(TaskExecutionMode.Type executionMode) {
        this.executionMode = executionMode;
    }

    public TaskExecutionMode.Type getTaskExecutionMode() {
        return executionMode;
    }

    /**
     * Returns the State object stored by setState; the copy constructor pairs it with setState.
     */
    public State getStateID() {
        return this.state;
    }

    public void setStatus(Status v) {
        this.status = v;
    }

    public Status getStatus() {
        return this.status;
    }

    public void setTransitionType(String v) {
        this.transitionType = v;
    }

    public String getTransitionType() {
        return this.transitionType;
    }

    /**
     * Requires transitionType to be set; the default constructor leaves it null, which makes this
     * throw NullPointerException.
     */
    public String getTransitionTypeAsXML() {
        if (transitionType.equals(TaskTransition.CONTROL))
            return "normal";
        else
            return "exception";
    }

    public void setUser(String v) {
        this.user = v;
    }

    public String getUser() {
        return this.user;
    }

    public void setParentOrderHistID(long v) {
        this.parentOrderHistID = v;
    }

    public long getParentOrderHistID() {
        return this.parentOrderHistID;
    }

    public void setDataNodeIndex(long v) {
        this.dataNodeIndex = v;
    }

    public long getDataNodeIndex() {
        return this.dataNodeIndex;
    }

    public void setDataNodeMnemonic(String dataNodeMnemonic) {
        this.dataNodeMnemonic = dataNodeMnemonic;
    }

    public String getDataNodeMnemonic() {
        return dataNodeMnemonic;
    }

    public void setDataNodeValue(String dataNodeValue) {
        this.dataNodeValue = dataNodeValue;
    }

    public String getDataNodeValue() {
        return dataNodeValue;
    }

    public com.brivanex.oms.model.order.Process getProcess() {
        return this.process;
    }

    public void setProcess(com.brivanex.oms.model.order.Process p) {
        this.process = p;
    }

    public boolean getHasScheduledTime() {
        return this.hasScheduledTime;
    }

    public void setHasScheduledTime(boolean b) {
        this.hasScheduledTime = b;
    }

    public void setShowInSummary(boolean showInSummary) {
        this.showInSummary = showInSummary;
    }

    public boolean getShowInSummary() {
        return showInSummary;
    }

    public void setContextID(long id) {
        this.contextID = id;
    }

    public long getContextID() {
        return contextID;
    }

    public void setBaseHistID(long baseHistID) {
        this.baseHistID = baseHistID;
    }

    public long getBaseHistID() {
        return baseHistID;
    }

    public void setWorkgroups(Set<Workgroup> workgroups) {
        this.workgroups = workgroups;
    }

    public Set<Workgroup> getWorkgroups() {
        return workgroups;
    }

    public void setComponentNodeIndex(long componentNodeIndex) {
        this.componentNodeIndex = componentNodeIndex;
    }

    public long getComponentNodeIndex() {
        return componentNodeIndex;
    }
}
