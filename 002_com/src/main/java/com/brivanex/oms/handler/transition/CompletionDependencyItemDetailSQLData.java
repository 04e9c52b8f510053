/*
 * Maps one pair of predecessor and successor order-item node indexes to and from the database type
 * OM_T_COMPLDEP_ITEM_DETAIL. The type is read and written as two longs in a fixed order.
 */
package com.brivanex.oms.handler.transition;

import java.io.Serializable;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

public class CompletionDependencyItemDetailSQLData implements SQLData, Serializable{

	/**
	 * Returned by getSQLTypeName so the driver can pair this class with the database object type.
	 */
	public static final String sql_type = "OM_T_COMPLDEP_ITEM_DETAIL";
	private long predecessorItemNodeIndex;
	private long successorItemNodeIndex;

	/**
	 * The no-argument constructor is for driver instantiation before readSQL. It uses -1 in both
	 * indexes to mark that no node index has been set yet.
	 */
	public CompletionDependencyItemDetailSQLData(){
		setPredecessorItemNodeIndex(-1);
		setSuccessorItemNodeIndex(-1);
	}

	public CompletionDependencyItemDetailSQLData(long predecessorItemNodeIndex, 
			long successorItemNodeIndex) {
		setPredecessorItemNodeIndex(predecessorItemNodeIndex);
		setSuccessorItemNodeIndex(successorItemNodeIndex);
	}

	public String getSQLTypeName() throws SQLException { 
		return CompletionDependencyItemDetailSQLData.sql_type; 
	}

	/**
	 * Reads the predecessor before the successor. This order must match writeSQL and the attribute
	 * order of the database type.
	 */
	public void readSQL(SQLInput stream, String typeName) throws SQLException {
		setPredecessorItemNodeIndex(stream.readLong());
		setSuccessorItemNodeIndex(stream.readLong());
	}

	/**
	 * Writes the values in the same two-long order that readSQL reads. Swapping the two lines
	 * would exchange predecessor and successor in the database.
	 */
	public void writeSQL(SQLOutput stream) throws SQLException {
		stream.writeLong(getPredecessorItemNodeIndex());
		stream.writeLong(getSuccessorItemNodeIndex());
	}

	/**
	 * Returns a text such as "CompletionDependencyItemDetailSQLData : predecessorItemNodeIndex: 4,
	 * successorItemNodeIndex: 9".
	 */
	@Override
	public String toString() {
		String str = "CompletionDependencyItemDetailSQLData : ";
		str+= "predecessorItemNodeIndex: " + getPredecessorItemNodeIndex();
		str+= ", successorItemNodeIndex: " + getSuccessorItemNodeIndex();
		return str;
	}

	public long getPredecessorItemNodeIndex() {
		return predecessorItemNodeIndex;
	}

	public void setPredecessorItemNodeIndex(long predecessorItemNodeIndex) {
		this.predecessorItemNodeIndex = predecessorItemNodeIndex;
	}

	public long getSuccessorItemNodeIndex() {
		return successorItemNodeIndex;
	}

	public void setSuccessorItemNodeIndex(long successorItemNodeIndex) {
		this.successorItemNodeIndex = successorItemNodeIndex;
	}
}
