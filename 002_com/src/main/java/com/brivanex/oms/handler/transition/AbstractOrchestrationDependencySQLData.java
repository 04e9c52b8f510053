package com.brivanex.oms.handler.transition;

import java.io.Serializable;
import java.sql.SQLData;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Provides abstract type encapsulating interested DB properties of orchestration dependency.
 * 
 * @see java.sql.SQLData 
 */
public abstract class AbstractOrchestrationDependencySQLData implements SQLData, Serializable  {

    /**
     * Dependency id.
     */
    private long dependencyId;

    /**
     * Task state for a certain task.
     */
    private String state;

    /**
     * Task target state specified in orchestration plan.
     */
    private String targetState;

    /**
     * Task target state expected time in milliseconds specified in orchestration plan.
     */
    private long targetStateExpectedTime;

    /**
     * Default constructor
     */
    public AbstractOrchestrationDependencySQLData() {
        // -1 marks an unset id and an unset expected time; both states start as null.
        this(-1, null, null, -1);
    }

    /**
     * Constructor.
     *
     * @param dependencyId dependency id.
     * @param state task state for a certain task.
     * @param targetState task target state specified in orchestration plan.
     * @param targetStateExpectedTime task target state expected time in milliseconds specified in orchestration plan.
     */
    public AbstractOrchestrationDependencySQLData(long dependencyId, String state, String targetState, long targetStateExpectedTime) {
        // Every field goes through the protected setters, so subclasses that override them also
        // see values set at construction.
        setDependencyId(dependencyId);
        setState(state);
        setTargetState(targetState);
        setTargetStateExpectedTime(targetStateExpectedTime);
    }

    /**
     * Returns String representation of an object.
     *
     * @return String representation of an object.
     */
    public String toString() {
        // Values are read through the getters, so overridden getters decide what is printed.
        return new ToStringBuilder(this)
                .append("dependencyId", getDependencyId())
                .append("state", getState())
                .append("targetState", getTargetState())
                .append("targetStateExpectedTime", getTargetStateExpectedTime())
                .toString();
    }


    /**
     * Set dependency id.
     *
     * @param dependencyId dependency id.
     */
    protected void setDependencyId(long dependencyId) {
        this.dependencyId = dependencyId;
    }

    /**
     * Get dependency id.
     *
     * @return dependency id.
     */
    public long getDependencyId() {
        return dependencyId;
    }


    /**
     * Set task state for a certain task.
     *
     * @param state task state for a certain task.
     */
    protected void setState(String state) {
        this.state = state;
    }

    /**
     * Get task state for a certain task.
     *
     * @return task state for a certain task.
     */
    public String getState() {
        return state;
    }


    /**
     * Set task target state specified in orchestration plan.
     *
     * @param targetState task target state specified in orchestration plan.
     */
    protected void setTargetState(String targetState) {
        this.targetState = targetState;
    }

    /**
     * Get task target state specified in orchestration plan.
     *
     * @return task target state specified in orchestration plan.
     */
    public String getTargetState() {
        return targetState;
    }


    /**
     * Set task target state expected time in milliseconds specified in orchestration plan.
     *
     * @param targetStateExpectedTime task target state expected time in milliseconds specified in orchestration plan.
     */
    protected void setTargetStateExpectedTime(long targetStateExpectedTime) {
        this.targetStateExpectedTime = targetStateExpectedTime;
    }

    /**
     * Get task target state expected time in milliseconds specified in orchestration plan.
     *
     * @return task target state expected time in milliseconds specified in orchestration plan.
     */
    public long getTargetStateExpectedTime() {
        return targetStateExpectedTime;
    }
}
