/*
 * Carries one decomposition stage to the database as the object type OM_T_ORCH_DECOMP_STAGE. The
 * object holds the component node index, the stage index and name, and the spec name and
 * namespace. JDBC streams it both ways through SQLData.
 */
package com.brivanex.oms.handler.transition;

import java.io.Serializable;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

public class DecompositionStageSQLData implements SQLData, Serializable {

	public static final String sql_type = "OM_T_ORCH_DECOMP_STAGE";

	private long componentNodeIndex;

	private long stageIndex;

	private String stageName;

	private String specName;

	private String specNamespace;

	/**
	 * The no-argument form fills placeholders of -1 and empty strings. JDBC can create the object
	 * this way and then fill it through readSQL.
	 */
	public DecompositionStageSQLData() {
		setComponentNodeIndex(-1);
		setStageIndex(-1);
		setStageName("");
		setSpecName("");
		setSpecNamespace("");
	}

	public DecompositionStageSQLData(long componentNodeIndex,
			long stageIndex, String stageName, String specName,
			String specNamespace) {
		setComponentNodeIndex(componentNodeIndex);
		setStageIndex(stageIndex);
		setStageName(stageName);
		setSpecName(specName);
		setSpecNamespace(specNamespace);
	}

	@Override
	public String getSQLTypeName() throws SQLException {
		return sql_type;
	}

	/**
	 * Reads attributes in the same order writeSQL writes them: two longs, then three strings.
	 */
	@Override
	public void readSQL(SQLInput stream, String typeName) throws SQLException {
		setComponentNodeIndex(stream.readLong());
		setStageIndex(stream.readLong());
		setStageName(stream.readString());
		setSpecName(stream.readString());
		setSpecNamespace(stream.readString());
	}

	/**
	 * Attribute order must match the object type: node index, stage index, stage name, spec name,
	 * spec namespace.
	 */
	@Override
	public void writeSQL(SQLOutput stream) throws SQLException {
		stream.writeLong(getComponentNodeIndex());
		stream.writeLong(getStageIndex());
		stream.writeString(getStageName());
		stream.writeString(getSpecName());
		stream.writeString(getSpecNamespace());
	}

	@Override
	public String toString() {
		String str = "DecompositionStageSQLData : ";
		str += "componentNodeIndex: " + getComponentNodeIndex();
		str += ", stageIndex: " + getStageIndex();
		str += ", stageName: " + getStageName();
		str += ", specName: " + getSpecName();
		str += ", specNamespace: " + getSpecNamespace();
		return str;
	}

	public long getComponentNodeIndex() {
		return this.componentNodeIndex;
	}

	public void setComponentNodeIndex(long componentNodeIndex) {
		this.componentNodeIndex = componentNodeIndex;
	}

	public long getStageIndex() {
		return this.stageIndex;
	}

	public void setStageIndex(long stageIndex) {
		this.stageIndex = stageIndex;
	}

	public String getStageName() {
		return this.stageName;
	}

	public void setStageName(String stageName) {
		this.stageName = stageName;
	}

	public String getSpecName() {
		return this.specName;
	}

	public void setSpecName(String specName) {
		this.specName = specName;
	}

	public String getSpecNamespace() {
		return this.specNamespace;
	}

	public void setSpecNamespace(String specNamespace) {
		this.specNamespace = specNamespace;
	}
}
