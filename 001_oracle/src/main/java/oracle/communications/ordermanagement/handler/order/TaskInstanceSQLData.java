/*
 * Maps the database object type OM_T_TASK_INSTANCE to Java through JDBC SQLData. It holds the
 * order, history, task, cartridge and coordination-set IDs along with the task type and author,
 * and it exposes them only through getters.
 */
package oracle.communications.ordermanagement.handler.order;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

public class TaskInstanceSQLData implements SQLData {
    private long m_order_id;
    private long m_hist_seq_id;
    private long m_task_id;
    private String m_task_type;
    private long m_cartridge_id;
    private long m_coord_set_id;
    private String m_author;

private static final String sqlType = "OM_T_TASK_INSTANCE";

/**
 * Static, so the type name can be read without an instance, for example when a JDBC type map is
 * built.
 */
public static String getSQLType() {
   return sqlType;
}

public String getSQLTypeName() throws SQLException {
   return getSQLType();
}

    /**
     * The attributes are read in the declared order of the SQL type. readSQL and writeSQL must
     * keep the same sequence, because reordering either one shifts values into the wrong fields.
     */
    public void readSQL (SQLInput stream, String typeName) throws SQLException {
	m_order_id = stream.readLong();
	m_hist_seq_id = stream.readLong();
	m_task_id = stream.readLong();
	m_task_type = stream.readString();
	m_cartridge_id = stream.readLong();
	m_coord_set_id = stream.readLong();
	m_author = stream.readString();
    }

    public void writeSQL (SQLOutput stream) throws SQLException {
	stream.writeLong(m_order_id);
	stream.writeLong(m_hist_seq_id);
	stream.writeLong(m_task_id);
	stream.writeString(m_task_type);
	stream.writeLong(m_cartridge_id);
	stream.writeLong(m_coord_set_id);
	stream.writeString(m_author);
    }

    public long getOrderId() { return m_order_id; }
    public long getHistId() { return m_hist_seq_id; }
    public long getTaskId() { return m_task_id; }
    public String getTaskType() { return m_task_type; }
    public long getCartridgeId() { return m_cartridge_id; }
    public long getCoordSetId() { return m_coord_set_id; }
    public String getAuthor() { return m_author; }
}
