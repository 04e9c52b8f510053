/*
 * Carries one component's node index and its base component's node index to and from the
 * OM_T_START_READY_COMPONENT database object type.
 */
package com.brivanex.oms.handler.transition;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

/**
 * Structure for component which is ready for execution
 */
public class StartReadyComponentSQLData implements SQLData {

    public final static String SQLTYPE = "OM_T_START_READY_COMPONENT";

    private transient long compNodeIndex;

    private transient long baseCompNodeIndex;

    /** Constructor */
    public StartReadyComponentSQLData(long compNodeIndex, long baseCompNodeIndex) {
        super();
        this.compNodeIndex = compNodeIndex;
        this.baseCompNodeIndex = baseCompNodeIndex;
    }
    public long getComponentNodeIndex() {
        return compNodeIndex;
    }
    public long getBaseComponentNodeIndex(){
        return baseCompNodeIndex;
    }
    @Override
    public String getSQLTypeName() throws SQLException {
        return SQLTYPE;
    }
    /**
     * readSQL and writeSQL must use the same order as the object type's attributes: component node
     * index first, then base component node index; swapping either side would mix up the two
     * values.
     */
    @Override
    public void readSQL(SQLInput stream, String type) throws SQLException {
        compNodeIndex = stream.readLong();
        baseCompNodeIndex = stream.readLong();
    }
    @Override
    public void writeSQL(SQLOutput stream) throws SQLException {
        // Only scalar longs are written, so unlike the types that build arrays, no connection is
        // needed here.
        stream.writeLong(compNodeIndex);
        stream.writeLong(baseCompNodeIndex);
    }
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("StartReadyComponentSQLData compNodeIndex:" + compNodeIndex);
        buf.append(", baseCompNodeIndex:" + baseCompNodeIndex);
        return buf.toString();
    }
}
