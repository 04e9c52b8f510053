/*
 * Carries one duration-based dependency resolution to the database as the object type
 * OM_T_ORCH_DEPEND_DURATION. It holds the dependency id, the order id and the duration as a
 * string. SQLData streams it in both directions.
 */
package com.brivanex.oms.handler.transition;

import java.io.Serializable;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.DurationResolutionDelay;

public class DurationDependencyResolutionSQLData implements SQLData,
	Serializable {

    private long dependencyId;

    private long orderSeqId;
    
    /**
     * The duration in the lexical form produced by DurationResolutionDelay, stored and sent as a
     * string.
     */
    private String duration;

	public static final String sql_type = "OM_T_ORCH_DEPEND_DURATION";

	/**
	 * Placeholder values of -1, -1 and an empty string, for use when JDBC fills the object through
	 * readSQL.
	 */
	public DurationDependencyResolutionSQLData() {
		this(-1, -1, "");
	}

	public DurationDependencyResolutionSQLData(long dependencyId, long orderSeqId,
		String duration) {
        setDependencyId(dependencyId);
        setOrderId(orderSeqId);
        setDuration(duration);
	}

	/**
	 * The dependency's resolution delay must be a DurationResolutionDelay, or the cast throws
	 * ClassCastException.
	 */
	public DurationDependencyResolutionSQLData(
			OrchestrationDependency dependency) {
		this(dependency.getKey().getNodeIndex(), dependency.getKey()
			.getOrderID(), ((DurationResolutionDelay) dependency
			.getResolutionDelay()).getDurationInLexicalRepresentation());
	}

	@Override
	public String getSQLTypeName() throws SQLException {
		return sql_type;
	}

	@Override
	public void readSQL(SQLInput stream, String typeName) throws SQLException {
		setDependencyId(stream.readLong());
		setOrderId(stream.readLong());
		setDuration(stream.readString());
	}

	/**
	 * The order here (two longs, then the duration string) must match readSQL and the attribute
	 * order of the object type.
	 */
	@Override
	public void writeSQL(SQLOutput stream) throws SQLException {
		stream.writeLong(getDependencyId());
		stream.writeLong(getOrderId());
		stream.writeString(getDuration());
	}

	@Override
	public String toString() {
		String str = "CompletionDependencySQLData : ";
		str += ", dependencyId: " + getDependencyId();
		str += ", orderId: " + getOrderId();
		str += ", duration: " + getDuration();
		return str;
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

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getDuration() {
		return this.duration;
	}
}
