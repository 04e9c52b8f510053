/*
 * Builds and runs a select over om_system_event. An event_type filter and a cleared filter are
 * added only when their values are set, and rows are ordered by event_seq_id. The SQL text is
 * built lazily and cached, and either setter clears the cache so the next `formSQL` rebuilds it.
 * `prepareStatement` binds values in the same order `formSQL` adds placeholders.
 */
package oracle.communications.ordermanagement.handler.systemerror;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.communications.ordermanagement.model.systemerror.SystemError;

import org.apache.commons.lang3.text.StrBuilder;

/**
 * Retrieves system errors from om_system_event, optionally filtered by type and cleared flag.
 * 
 */
public class GetSystemErrorsProxy extends PreparedProxy {
	/**
	 * Cached statement text; null means it must be rebuilt on the next `formSQL` call.
	 */
	private String sql;
	private SystemError.Type type;
	private Boolean cleared;

	/**
	 * Constant names are used as the SQL column names, and their order is the select list order.
	 * Renaming or reordering a constant changes the query and the positions that readers use.
	 */
	public enum ColumnName {
		EVENT_SEQ_ID,
		EVENT_TYPE,
		USERNAME,
		CLEARED,
		TEXT1,
		ID1,
		TYPE1,
		TEXT2,
		ID2,
		TYPE2,
		EVENT_TIMESTAMP,
		EVENT_TEXT,
		TOTAL;

		private static String[] names;

		/**
		 * Ordinal plus one matches the column's 1-based position in the select list, so
		 * EVENT_SEQ_ID is 1 and TOTAL is 13.
		 */
		public int getIndex() {
			return ordinal() + 1;
		}

		/**
		 * Builds the name array on first use and reuses it for every later query.
		 */
		private static String[] toStringArray() {
			if (names == null) {
				ColumnName[] values = values();
				int length = values.length;
				names = new String[length];
				for (int i = 0; i < length; i++) {
					names[i] = values[i].name();
				}
			}
			return names;
		}
	}

	public GetSystemErrorsProxy() {
	}

	public GetSystemErrorsProxy(SystemError.Type type, Boolean cleared) {
		this.type = type;
		this.cleared = cleared;
	}

	public void setType(SystemError.Type type) {
		this.type = type;
		this.sql = null;
	}

	public SystemError.Type getType() {
		return type;
	}

	public void setCleared(Boolean cleared) {
		this.cleared = cleared;
		this.sql = null;
	}

	public Boolean getCleared() {
		return cleared;
	}

	@Override
	public void prepareStatement(PreparedStatement statement) throws SQLException {
		// Placeholders are numbered in the order `formSQL` appends them. Cleared is bound at 1
		// when there is no type filter and at 2 when there is one.
		int currentIndex = 1;
		if (type != null) {
			statement.setString(currentIndex++, type.getTypeCode());
		}

		if (cleared != null) {
			String clearedString = cleared ? "Y" : "N";
			statement.setString(currentIndex, clearedString);
		}
	}

	@Override
	protected String formSQL() throws Exception {
		if (sql == null) {
			StrBuilder sqlBuilder = new StrBuilder("select ");
			String[] names = ColumnName.toStringArray();
			sqlBuilder.appendWithSeparators(names, ",");
			sqlBuilder.append(" from om_system_event");

			boolean whereAdded = false;
			// With the type set and cleared false, this gives "... where event_type = ? and
			// cleared = ? order by event_seq_id", with 'N' bound at 2.
			if (type != null) {
				sqlBuilder.append(" where event_type = ?");
				whereAdded = true;
			}

			if (cleared != null) {
				String conjunction = whereAdded ? " and" : " where";
				sqlBuilder.append(conjunction).append(" cleared = ?");
			}

			sqlBuilder.append( " order by event_seq_id");
			sql = sqlBuilder.toString();
		}
		
		return sql;
	}
}
