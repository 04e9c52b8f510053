/*
 * Carries one date-based dependency resolution to the database as the object type
 * OM_T_ORCH_DEPEND_DATE. It is built from an OrchestrationDependency and streamed through the JDBC
 * SQLData contract.
 */
package com.brivanex.oms.handler.transition;

import java.io.Serializable;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;

public class DateDependencyResolutionSQLData
		implements SQLData, Serializable {

	private static final long serialVersionUID = 1L;

	private long orderSeqId;

	private long dependencyId;

	/**
	 * Ready time in milliseconds, taken from the dependency's resolution delay.
	 */
	private long delayUntil;
	
	private long duration;

	public static final String sql_type = "OM_T_ORCH_DEPEND_DATE";

	/**
	 * The dependency must have a key and a resolution delay. The key gives the node index and
	 * order id, and the delay gives the ready time and duration.
	 */
	public DateDependencyResolutionSQLData(
			OrchestrationDependency dependency) {
		setDependencyId(dependency.getKey().getNodeIndex());
		setOrderId(dependency.getKey().getOrderID());
		setDelayUntil(dependency.getResolutionDelay().getReadyTimeMillis());
		// Duration is taken from the whole seconds of the delay's duration.
		duration = dependency.getResolutionDelay().getDuration().getSecond();
	}

	@Override
	public String getSQLTypeName() throws SQLException {
		return sql_type;
	}

	@Override
	public void readSQL(SQLInput stream, String typeName) throws SQLException {
		setDependencyId(stream.readLong());
		setOrderId(stream.readLong());
		setDelayUntil(stream.readLong());
	}

	/**
	 * Attributes are written in order: dependency id, order id, ready time, duration. This order
	 * must match the attribute order of OM_T_ORCH_DEPEND_DATE.
	 */
	@Override
	public void writeSQL(SQLOutput stream) throws SQLException {
		stream.writeLong(getDependencyId());
		stream.writeLong(getOrderId());
		stream.writeLong(getDelayUntil());
		stream.writeLong(getDuration());
	}

	@Override
	public String toString() {
		String str = "DateDependencyResolutionSQLData : ";
		str += ", dependencyId: " + getDependencyId();
		str += ", orderSeqId: " + getOrderId();
		str += ", delayUntil: " + getDelayUntil();
		str += ", duration: " + getDuration();
		return str;
	}
	
	/**
	 * Private, so the duration is reachable only through writeSQL and toString.
	 */
	private long getDuration() {
		return duration;
	}

	public void setDependencyId(long dependencyId) {
		this.dependencyId = dependencyId;
	}

	public long getDependencyId() {
		return this.dependencyId;
	}

	public void setOrderId(long orderSeqId) {
		this.orderSeqId = orderSeqId;
	}

	public long getOrderId() {
		return this.orderSeqId;
	}

	public void setDelayUntil(long delayUntil) {
		this.delayUntil = delayUntil;
	}

	public long getDelayUntil() {
		return this.delayUntil;
	}
}
