/*
 * Maps one notification-to-order-nodes record to and from the database object type
 * OM_T_NOTIFICATION_ORDER_NODE through JDBC's SQLData contract. Callers build it with a definition
 * id and node indexes, may add indexes, and must call setConnection before writeSQL, which uses
 * that connection to create the nested index array. Reading from the database restores the two ids
 * but leaves the index set empty. Equality and hashing use only the definition id and the index
 * set, so the instance id does not affect them.
 */
package oracle.communications.ordermanagement.handler.order;

import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;

import org.apache.commons.lang3.Validate;

public class NotificationOrderNodeSQLData implements SQLData {
	public static final String SQL_TYPE = "OM_T_NOTIFICATION_ORDER_NODE";
	public static final String NODE_INDEXES_SQL_TYPE = "OM_T_OM_LONGS";
	private transient long notificationDefId;
	private transient Set<Long> orderNodeIndexes;
	/**
	 * Minus one is kept when no instance id is given, both here and in the one-argument
	 * constructor.
	 */
	private transient long notificationInstId = -1;
	private transient Connection conn;
	
	public NotificationOrderNodeSQLData(long notificationDefId) {
		this(notificationDefId, new HashSet<Long>(), -1);
	}

	public NotificationOrderNodeSQLData(long notificationDefId, Set<Long> orderNodeIndexes, long notificationInstId) {
		this.notificationDefId = notificationDefId;
		this.orderNodeIndexes = orderNodeIndexes;
		this.notificationInstId = notificationInstId;
	}
	
	public NotificationOrderNodeSQLData() {
		// for SQL usage
	}

	public long getNotificationDefId() {
		return notificationDefId;
	}
	
	public Set<Long> getOrderNodeIndexes() {
		return Collections.unmodifiableSet(orderNodeIndexes);
	}
	
	public long getNotificationInstId() {
		return notificationInstId;
	}	
	
	/**
	 * Creates the set on first use, which covers instances made by the no-argument constructor;
	 * duplicate indexes collapse because it is a set.
	 */
	public void addOrderNodeIndex(Long orderNodeIndex) {
		if (orderNodeIndexes == null)
			orderNodeIndexes = new HashSet<>();
		orderNodeIndexes.add(orderNodeIndex);
	}
	
	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	@Override
	public String getSQLTypeName() throws SQLException {
		return SQL_TYPE;
	}

	@Override
	public void readSQL(SQLInput stream, String typeName) throws SQLException {
		notificationDefId = stream.readLong();
		// the node index array is read but not kept
		stream.readArray();
		orderNodeIndexes = Collections.emptySet();
		notificationInstId = stream.readLong();
	}

	@Override
	public void writeSQL(SQLOutput stream) throws SQLException {
		// An absent or empty index set fails here, before anything is written to the stream.
		Validate.notNull(orderNodeIndexes);
		Validate.isTrue(!orderNodeIndexes.isEmpty());
		
		// Attributes are written in the same order readSQL reads them: definition id, index array,
		// instance id.
		stream.writeLong(notificationDefId);
		OracleConnection oconn = conn.unwrap(OracleConnection.class);
		ARRAY orderNodeIndexArray = oconn.createARRAY(NODE_INDEXES_SQL_TYPE, orderNodeIndexes.toArray(new Long[orderNodeIndexes.size()])); 
		stream.writeArray(orderNodeIndexArray);
		stream.writeLong(notificationInstId);
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(256);
		
		builder.append("NotificationOrderNodeSQL notificationId:");
		builder.append(notificationDefId);
		builder.append(", orderNodeIndexes:");
		builder.append(orderNodeIndexes);
		builder.append(", notificationInstId:");
		builder.append(notificationInstId);
		
		return builder.toString();
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof NotificationOrderNodeSQLData) {
			final NotificationOrderNodeSQLData compareTo = (NotificationOrderNodeSQLData) obj;
			
			if (compareTo.getNotificationDefId() == this.getNotificationDefId() && Objects.equals(compareTo.orderNodeIndexes, this.orderNodeIndexes)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		int hashCode = 17;
		
		// Folds the 64-bit id into 32 bits; for id 5 the high half is zero, so this step gives 37
		// * 17 + 5 = 634.
		hashCode = 37 * hashCode + (int) (notificationDefId ^ (notificationDefId >>> 32));
		hashCode = 37 * hashCode + (orderNodeIndexes == null ? 0 : orderNodeIndexes.hashCode());
		
		return hashCode;
	}
}
