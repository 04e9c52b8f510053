package com.brivanex.oms.handler.order;

import com.brivanex.oms.model.order.DataInstance;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.jdbc.support.LOBUtil;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * This class represents one node created in DB and the parameter for
 * inserting it in DB
 * 
 */

public class CreateNodeSQLData implements SQLData {
	public static final String sql_type = "OM_T_CREATE_NODE1";

	private long m_order_node_id;

	private String m_order_node_type;

	private long m_order_node_index;

	private long m_parent_node_id;

	private String m_parent_node_type;

	private long m_parent_node_index;

	private double m_node_value_num;

	private String m_node_value_text;

	private String m_node_value_clob;

	private long m_data_dictionary_id;

	private long m_depth;

	private String m_is_secret = "N";

	// this is used as index for old data_instance before it has been saved
	// it's
	// parent_index should be taken from parent node, and will be saved in
	// array, as its index doesn't change, only the value
	private long m_old_node_index;

	private Long m_complex_type_root_node_id = null;

	/**
	 * parentNodeCacheKey is used only for building insert array of inserted
	 * nodes, it is never saved to DB
	 */
	private Object parentNodeCacheKey;

	/**
	 * parentNode is used only for building insert array of inserted nodes, it
	 * is never passed to DB
	 */
	private DataInstance parentNode;

	/**
	 * View node equivalent of the created node; it is never passed to DB
	 */
	private final ViewNode viewNode;

	/**
	 * @param viewNode
	 *            - view_node equivalent of node created
	 * @param a_complex_type_root_node_id
	 *            id of the root node of complex type (e.g. bundle)
	 */
    public CreateNodeSQLData(long a_order_node_id, String a_order_node_type, long a_order_node_index, long a_parent_node_id,
	        String a_parent_node_type, long a_parent_node_index, double a_node_value_num, String a_node_value_text,
            String a_node_value_clob, long a_data_dictionary_id, String a_is_secret, DataInstance parentNode, ViewNode viewNode,
            Long a_complex_type_root_node_id) {
		this.m_order_node_id = a_order_node_id;
		this.m_order_node_type = a_order_node_type;
		this.m_order_node_index = a_order_node_index;
		this.setParentNodeId(a_parent_node_id);
		this.setParentNodeType(a_parent_node_type);
		this.m_parent_node_index = a_parent_node_index;
		this.m_node_value_num = a_node_value_num;
		this.m_node_value_text = a_node_value_text;
		this.m_node_value_clob = a_node_value_clob;
		this.setDataDictionaryId(a_data_dictionary_id);
		// Depth always starts at 0 here; no public setter changes it.
		this.setDepth(0);
		this.m_is_secret = a_is_secret;
		this.setOldNodeIndex(0);
		this.setParentNode(parentNode);
		this.viewNode = viewNode;
		this.m_complex_type_root_node_id = a_complex_type_root_node_id;
	}

    public CreateNodeSQLData(DataInstance ud, double valueNum, String valueText, String valueClob, String isSecret, Long a_complex_type_root_node_id) {
        // Parent id, type and index come from ud.getParent(), so ud must have a parent; the
        // template node serves as both the data dictionary source and the view node.
        this(ud.getNodeID(), ud.getNodeTypeCode(), ud.getIndex(), ud.getParent().getNodeID(), ud.getParent().getNodeTypeCode(), ud
                .getParent().getIndex(), valueNum, valueText, valueClob, ud.getTemplateNode().getDataDictionaryID(), isSecret,
                ud.getParent(), ud.getTemplateNode(), a_complex_type_root_node_id);
		// Unlike the other constructor, which leaves the old index at 0, this keeps the node's
		// current index as its old index.
		this.setOldNodeIndex(ud.getIndex());
	}

	public long getOrderNodeId() {
		return m_order_node_id;
	}

	public String getOrderType() {
		return this.m_order_node_type;
	}

	public long getOrderNodeIndex() {
		return m_order_node_index;
	}

	public void setOrderNodeIndex(long index) {
		this.m_order_node_index = index;
	}

	public long getParentNodeIndex() {
		return m_parent_node_index;
	}

	public double getNumValue() {
		return this.m_node_value_num;
	}

	public String getTextValue() {
		return this.m_node_value_text;
	}

	public String getClobValue() {
		return this.m_node_value_clob;
	}

	public String getIsSecret() {
		return this.m_is_secret;
	}

	public String getSQLTypeName() throws SQLException {
		return CreateNodeSQLData.sql_type;
	}

	public void readSQL(SQLInput stream, String typeName) throws SQLException {
		m_order_node_id = stream.readLong();
		m_order_node_type = stream.readString();
		m_order_node_index = stream.readLong();
		m_parent_node_id = stream.readLong();
		m_parent_node_type = stream.readString();
		m_parent_node_index = stream.readLong();
		m_node_value_num = stream.readDouble();
		m_node_value_text = stream.readString();
		Clob clob = stream.readClob();
		// A CLOB read here is replaced below whenever a BLOB is also present, so the compressed
		// BLOB wins over the plain CLOB.
		m_node_value_clob = (clob != null) ? LOBUtil.readClobAsString(clob)
				: null;
		Blob blob = stream.readBlob(); 
		if (blob!=null){
			// The BLOB is read as compressed text into the same field as the CLOB; both end up as
			// one string value.
			m_node_value_clob = LOBUtil.readCompressedBlobAsString(blob); 
		}
		m_data_dictionary_id = stream.readLong();
		m_depth = stream.readLong();
		m_is_secret = stream.readString();
		m_old_node_index = stream.readLong();
		// added for processing bundles
		m_complex_type_root_node_id = stream.readLong();
	}

	/**
	 * @throws java.sql.SQLException
	 */
	public void writeSQL(SQLOutput stream) throws SQLException {
		// Write order must match readSQL and the attribute order of the SQL type; moving one write
		// shifts every later attribute.
		stream.writeLong(m_order_node_id);
		stream.writeString(m_order_node_type);
		stream.writeLong(m_order_node_index);
		stream.writeLong(m_parent_node_id);
		stream.writeString(m_parent_node_type);
		stream.writeLong(m_parent_node_index);
		stream.writeDouble(m_node_value_num);
		stream.writeString(m_node_value_text);
		// An empty CLOB and an empty BLOB are always written, so the text in m_node_value_clob
		// never reaches the database through this method; the slots only keep the attribute order.
		stream.writeClob(CLOB.getEmptyCLOB());
		Blob cb = BLOB.getEmptyBLOB(); 
		stream.writeBlob(cb);
		stream.writeLong(m_data_dictionary_id);
		stream.writeLong(m_depth);
		stream.writeString(m_is_secret);
		stream.writeLong(m_old_node_index);
		// added for processing bundles
		if (m_complex_type_root_node_id != null) {
			stream.writeLong(m_complex_type_root_node_id);
		} else {
			stream.writeBigDecimal(null);
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("CreateNodeSQL ndId:" + this.m_order_node_id);
		buf.append(", ndType:" + this.m_order_node_type);
		buf.append(", ndIndex:" + this.m_order_node_index);
		buf.append(", parId:" + this.m_parent_node_id);
		buf.append(", parType:" + this.m_parent_node_type);
		buf.append(", parIdx:" + this.m_parent_node_index);

		// Values are left out of the text unless the secret flag is exactly "Y"; any other value,
		// including null, prints them.
		if (!"Y".equals(getIsSecret())) {
			buf.append(", numVal:" + this.m_node_value_num);
			buf.append(", textVal:");
			if (this.m_node_value_text != null) {
				buf.append(this.m_node_value_text);
			} else {
				buf.append("{null}");
			}
			buf.append(", clobVal:");
			// An empty string is shown as {null}, the same as a real null.
			if (this.m_node_value_clob != null
					&& this.m_node_value_clob.length() > 0) {
				buf.append(this.m_node_value_clob);
			} else {
				buf.append("{null}");
			}
		} else {
			buf.append(", secret=" + this.getIsSecret());
		}
		buf.append(", parentCacheKey:" + getParentNodeCacheKey());
		buf.append(", m_complex_type_root_node_id:"
				+ getComplexTypeRootNodeId());

		return buf.toString();
	}

	public Long getComplexTypeRootNodeId() {
		return m_complex_type_root_node_id;
	}

	/**
	 * @param parentNodeCacheKey
	 *            the parentNodeCacheKey to set
	 */
	public void setParentNodeCacheKey(Object parentNodeCacheKey) {
		this.parentNodeCacheKey = parentNodeCacheKey;
	}

	/**
	 * @return the parentNodeCacheKey
	 */
	public Object getParentNodeCacheKey() {
		return parentNodeCacheKey;
	}

	/**
	 * @param m_parent_node_id
	 *            the parent_node_id to set
	 */
	public void setParentNodeId(long m_parent_node_id) {
		this.m_parent_node_id = m_parent_node_id;
	}

	/**
	 * @return the parent_node_id
	 */
	public long getParentNodeId() {
		return m_parent_node_id;
	}

	/**
	 * @param m_parent_node_type
	 *            the m_parent_node_type to set
	 */
	private void setParentNodeType(String m_parent_node_type) {
		this.m_parent_node_type = m_parent_node_type;
	}

	/**
	 * @return the m_parent_node_type
	 */
	public String getParentNodeType() {
		return m_parent_node_type;
	}

	/**
	 * @param m_data_dictionary_id
	 *            the m_data_dictionary_id to set
	 */
	private void setDataDictionaryId(long m_data_dictionary_id) {
		this.m_data_dictionary_id = m_data_dictionary_id;
	}

	/**
	 * @return the m_data_dictionary_id
	 */
	public long getDataDictionaryId() {
		return m_data_dictionary_id;
	}

	/**
	 * @param m_depth
	 *            the m_depth to set
	 */
	private void setDepth(long m_depth) {
		this.m_depth = m_depth;
	}

	/**
	 * @param m_old_node_index
	 *            the m_old_node_index to set
	 */
	private void setOldNodeIndex(long m_old_node_index) {
		this.m_old_node_index = m_old_node_index;
	}

	/**
	 * @param parentNode
	 *            the parentNode to set
	 */
	private void setParentNode(DataInstance parentNode) {
		this.parentNode = parentNode;
	}

	/**
	 * @return the parentNode
	 */
	public DataInstance getParentNode() {
		return parentNode;
	}

	/**
	 * @return the viewNode
	 */
	public ViewNode getViewNode() {
		return viewNode;
	}
}
