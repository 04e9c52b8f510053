/*
 * Holds one compensation record as ten fields that JDBC maps to and from the database object type
 * OM_T_COMPENSATION through the SQLData readSQL and writeSQL callbacks. Five fields describe the
 * current compensation and five describe a queued amendment. String fields keep raw database
 * values, and the typed getters turn them into enums only when asked. toString writes the fields
 * comma-separated in a fixed order, and copyCompensationContext parses that form back into a new
 * instance, so the two must change together.
 */
package oracle.communications.ordermanagement.order.cache.compensation;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import oracle.communications.ordermanagement.model.order.CompensationType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompensationContext implements SQLData{
	/**
	 * Just to track compensation details.
	 */
	
	private static final Log LOG = LogFactory.getLog(CompensationContext.class);

	/**
	 * Static, so every instance shares it: readSQL overwrites it with the type name the driver
	 * passes, and getSQLTypeName and getSQLType then return that name for all instances.
	 */
	private static String sql_type = "OM_T_COMPENSATION";
	
	/**
	 * Current compensation fields; stage and type hold database strings rather than enums.
	 */
	private long 		m_compensation_id;
	private String 	    m_compensation_stage;
	private String 	    m_compensation_type;
	private long   		m_amend_ord_seq_id;
	private long        m_amend_hist_seq_id;

	private long        m_queued_compensation_id;
	private String      m_queued_compensation_type;
	private long        m_queued_amend_ord_seq_id;
	private long   		m_queued_amend_hist_seq_id;
	private String      m_queued_amend_author;
	

	/**
	 * SQLData drivers create the object through this no-argument constructor before calling
	 * readSQL, so the debug line can only show defaults, 0 for ids and null for strings.
	 */
	public CompensationContext() {
		if (LOG.isDebugEnabled()){
			LOG.debug("CompensationContext:"+this.toString());
		}
	}

	/**
	 * Fills only the queued fields and the stage, so the compensation id, type and amendment ids
	 * stay 0 or null. A null enum argument leaves its string field null, and the getters later
	 * report it as null.
	 */
	public CompensationContext(long queuedAmendmentOrderID, long queuedAmendmentHistID, long queuedAmendmentCompensationID,
			CompensationType.Type queuedAmendmentCompensationType, String queuedAmendmentUsername, CompensationStage.Type compensationStage) {
		m_queued_amend_ord_seq_id = queuedAmendmentOrderID;
		m_queued_amend_hist_seq_id = queuedAmendmentHistID;
		m_queued_compensation_id = queuedAmendmentCompensationID;
		if (queuedAmendmentCompensationType!=null){
			m_queued_compensation_type = queuedAmendmentCompensationType.dbValue();
		}
		m_queued_amend_author = queuedAmendmentUsername;
		//just track what was the stage;
		if (compensationStage!=null){
			m_compensation_stage = compensationStage.dbValue();
		}
	}

	/**
	 * Copies all ten values as given, with no conversion or checks; copyCompensationContext uses
	 * it to rebuild an instance.
	 */
	public CompensationContext(long compensation_id, String compensation_stage,
							   String compensation_type, long amend_ord_seq_id,
							   long amend_hist_seq_id, long queued_compensation_id,
							   String queued_compensation_type, long queued_amend_ord_seq_id,
							   long queued_amend_hist_seq_id, String queued_amend_author) {
		this.m_compensation_id = compensation_id;
		this.m_compensation_stage = compensation_stage;
		this.m_compensation_type = compensation_type;
		this.m_amend_ord_seq_id = amend_ord_seq_id;
		this.m_amend_hist_seq_id = amend_hist_seq_id;
		this.m_queued_compensation_id = queued_compensation_id;
		this.m_queued_compensation_type = queued_compensation_type;
		this.m_queued_amend_ord_seq_id = queued_amend_ord_seq_id;
		this.m_queued_amend_hist_seq_id = queued_amend_hist_seq_id;
		this.m_queued_amend_author = queued_amend_author;
	}

	@Override
	public String getSQLTypeName() throws SQLException {
		return sql_type;
	}

	public static String getSQLType(){
		return sql_type;
	}

	/**
	 * A blank, empty or null stage string returns null. Any other string goes to
	 * CompensationStage.Type.valueOfDb, which matches SINGLE, REVERSE or FORWARD exactly and is
	 * case-sensitive.
	 */
	public CompensationStage.Type getCompensationStage(){
		if (StringUtils.isNotBlank(m_compensation_stage) && StringUtils.isNotEmpty(m_compensation_stage) && m_compensation_stage!=null){
			return CompensationStage.Type.valueOfDb(m_compensation_stage);
		}
		return null;
	}
	public long getCompensationId(){
		return m_compensation_id;
	}
	public long getAmendmenOrderId(){
		return m_amend_ord_seq_id;
	}

	public long getAmendmenHistId(){
		return m_amend_hist_seq_id;
	}

	public long getQueuedCompensationId(){
		return m_queued_compensation_id;
	}

	public long getQueuedAmendmenOrderId(){
		return m_queued_amend_ord_seq_id;
	}

	public long getQueuedAmendmenHistId(){
		return m_queued_amend_hist_seq_id;
	}

	public String getQueuedAmendmenAuthor(){
		return m_queued_amend_author;
	}

	/**
	 * Uses the same blank-to-null rule as the stage getter, converting through
	 * CompensationType.Type.valueOfDb.
	 */
	public CompensationType.Type getCompensationType(){
		if (StringUtils.isNotBlank(m_compensation_type) && StringUtils.isNotEmpty(m_compensation_type) && m_compensation_type!=null){
			return CompensationType.Type.valueOfDb(m_compensation_type);
		}
		return null;
	}

	public CompensationType.Type getQueuedCompensationType(){
		if (StringUtils.isNotBlank(m_queued_compensation_type) && StringUtils.isNotEmpty(m_queued_compensation_type) && m_queued_compensation_type!=null){
			return CompensationType.Type.valueOfDb(m_queued_compensation_type);
		}
		return null;
	}

	/**
	 * SQLInput hands out attributes in the order the database type declares them, so each read
	 * must line up with writeSQL below; swapping two lines would load one column into another
	 * field.
	 */
	@Override
	public void readSQL(SQLInput stream, String typeName) throws SQLException {
		sql_type = typeName;
		m_compensation_id = stream.readLong();
		m_compensation_stage = stream.readString();
		m_compensation_type = stream.readString();
		m_amend_ord_seq_id = stream.readLong();
		m_amend_hist_seq_id = stream.readLong();
		m_queued_compensation_id = stream.readLong();
		m_queued_compensation_type = stream.readString();
		m_queued_amend_ord_seq_id = stream.readLong();
		m_queued_amend_hist_seq_id = stream.readLong();
		m_queued_amend_author = stream.readString();
	}
	/**
	 * Writes the same ten attributes in the same order that readSQL consumes them.
	 */
	@Override
	public void writeSQL(SQLOutput stream) throws SQLException {
		stream.writeLong(m_compensation_id);
		stream.writeString(m_compensation_stage);
		stream.writeString(m_compensation_type);
		stream.writeLong(m_amend_ord_seq_id);
		stream.writeLong(m_amend_hist_seq_id);
		stream.writeLong(m_queued_compensation_id);
		stream.writeString(m_queued_compensation_type);
		stream.writeLong(m_queued_amend_ord_seq_id);
		stream.writeLong(m_queued_amend_hist_seq_id);
		stream.writeString(m_queued_amend_author);
	}

	/**
	 * Labelled form for logs; copyCompensationContext does not read it.
	 */
	public String toFormattedString(){
		StringBuffer buf = new StringBuffer();
		buf.append("  m_compensation_id:"+m_compensation_id);
		buf.append(", m_compensation_stage:"+m_compensation_stage);
		buf.append(", m_compensation_type:"+m_compensation_type);
		buf.append(", m_amend_ord_seq_id:"+m_amend_ord_seq_id);
		buf.append(", m_amend_hist_seq_id:"+m_amend_hist_seq_id);

		buf.append(", m_queued_compensation_id:"+m_queued_compensation_id);
		buf.append(", m_queued_compensation_type:"+m_queued_compensation_type);
		buf.append(", m_queued_amend_ord_seq_id:"+m_queued_amend_ord_seq_id);
		buf.append(", m_queued_amend_hist_seq_id:"+m_queued_amend_hist_seq_id);
		buf.append(", m_queued_amend_author:"+m_queued_amend_author);
		return buf.toString();
	}

	/**
	 * Unlabelled comma-separated form that copyCompensationContext splits by position, with null
	 * strings written as the word null. For example, stage REVERSE with everything else at its
	 * default gives 0,REVERSE,null,0,0,0,null,0,0,null.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(m_compensation_id);
		buf.append(","+m_compensation_stage);
		buf.append(","+m_compensation_type);
		buf.append(","+m_amend_ord_seq_id);
		buf.append(","+m_amend_hist_seq_id);
		buf.append(","+m_queued_compensation_id);
		buf.append(","+m_queued_compensation_type);
		buf.append(","+m_queued_amend_ord_seq_id);
		buf.append(","+m_queued_amend_hist_seq_id);
		buf.append(","+m_queued_amend_author);
		return buf.toString();
	}

	/**
	 * Turns the token back into null. The match ignores case, so a stored string of NULL or Null
	 * also comes back as null.
	 */
	private static String handleNull(String val) {
		//the literal token "null" stands for a null value
		if (val !=null){
			if ("null".equalsIgnoreCase(val)){
				val= null;
			}
		}
		return val;
	}

	public static CompensationContext copyCompensationContext(Object compensationContext){
		//rebuilds a context from the comma-separated form produced by toString()
		long compensation_id = 0;
		String compensation_stage = null;
		String compensation_type = null;
		long amend_ord_seq_id = 0;
		long amend_hist_seq_id = 0;
		long queued_compensation_id = 0;
		String queued_compensation_type = null;
		long queued_amend_ord_seq_id = 0;
		long queued_amend_hist_seq_id = 0;
		String queued_amend_author = null;
		String delim = ",";
		// The token's position selects the field. Indexes 0, 3, 4, 5, 7 and 8 are parsed with
		// Long.valueOf, which throws NumberFormatException on a non-numeric token. Tokens past
		// index 9 are ignored, and missing ones keep the defaults above. Tracing
		// 0,REVERSE,null,0,0,0,null,0,0,null gives stage REVERSE and every other string null.
		String[] tokens = compensationContext.toString().split(",");
		for (int i = 0; i < tokens.length; i++) {
			switch (i) {
			case 0:
				compensation_id = Long.valueOf(tokens[i]);
				break;
			case 1:
				compensation_stage = handleNull(tokens[i]);
				break;
			case 2:
				compensation_type = handleNull(tokens[i]);
				break;
			case 3:
				amend_ord_seq_id = Long.valueOf(tokens[i]);
				break;
			case 4:
				amend_hist_seq_id = Long.valueOf(tokens[i]);
				break;
			case 5:
				queued_compensation_id = Long.valueOf(tokens[i]);
				break;
			case 6:
				queued_compensation_type = handleNull(tokens[i]);
				break;
			case 7:
				queued_amend_ord_seq_id = Long.valueOf(tokens[i]);
				break;
			case 8:
				queued_amend_hist_seq_id = Long.valueOf(tokens[i]);
				break;
			case 9:
				queued_amend_author = handleNull(tokens[i]);
				break;
			default:
				break;
			}
		}
		// Built through the ten-argument constructor, so the strings stay exactly as parsed; no
		// enum check runs until a getter is called.
		CompensationContext newObj = new CompensationContext(compensation_id,compensation_stage,
				compensation_type,amend_ord_seq_id,amend_hist_seq_id,queued_compensation_id,
				queued_compensation_type,queued_amend_ord_seq_id,queued_amend_hist_seq_id,queued_amend_author);
		if (LOG.isDebugEnabled()){
			LOG.debug("new CompensationContext Obj:"+newObj.toString());
		}
		return newObj;
	}

}
