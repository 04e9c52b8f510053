/*
 * Carries one node change between Java and a database object type, with old and new values held as
 * numbers, text and large text, plus a secret flag. Instances are either built from values and
 * written with writeSQL, or filled from the database with readSQL. The attached data instance
 * exists only in Java and is not part of either stream. toString hides all values when the secret
 * flag is set.
 */
package com.brivanex.oms.handler.order;

import com.brivanex.oms.model.order.DataInstance;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import oracle.communications.ordermanagement.util.jdbc.support.LOBUtil;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class UpdateNodeSQLData implements SQLData
{

	private static final String sql_type = "OM_T_UPDATE_NODE";

	private long m_order_node_id;

	private long m_order_node_index;

	private double m_node_old_value_num;

	private double m_node_new_value_num;

	private String m_node_old_value_text;

	private String m_node_new_value_text;

	private String m_node_old_value_clob;

	private String m_node_new_value_clob;

	private String m_node_old_value_blob;

	private String m_node_new_value_blob;

	private String m_is_secret = "N";
	
	/**
	 * Kept only in memory; neither readSQL nor writeSQL touches it.
	 */
	private DataInstance updatedDataInstance;

	public UpdateNodeSQLData( long a_order_node_id,  long a_order_node_index,  double a_node_old_value_num,
		 double a_node_new_value_num,  String a_node_old_value_text,  String a_node_new_value_text,
		 String a_node_old_value_clob,  String a_node_new_value_clob,  String a_is_secret, DataInstance updatedDataInstance)
	{

		m_order_node_id = a_order_node_id;
		m_order_node_index = a_order_node_index;
		m_node_old_value_num = a_node_old_value_num;
		m_node_new_value_num = a_node_new_value_num;
		m_node_old_value_text = a_node_old_value_text;
		m_node_new_value_text = a_node_new_value_text;
		m_node_old_value_clob = a_node_old_value_clob;
		m_node_new_value_clob = a_node_new_value_clob;

		// Any value other than exactly "Y" becomes "N"; for example, null and "y" both give "N".
		if (a_is_secret != null && "Y".equals(a_is_secret))
		{
			m_is_secret = "Y";
		}
		else
		{
			m_is_secret = "N";
		}
		
		setUpdatedDataInstance(updatedDataInstance);
	}

	public long getOrderNodeId()
	{
		return m_order_node_id;
	}

	public long getOrderNodeIndex()
	{
		return m_order_node_index;
	}

	public double getOldNumValue()
	{
		return m_node_old_value_num;
	}

	public double getNewNumValue()
	{
		return m_node_new_value_num;
	}

	public String getOldTextValue()
	{
		return m_node_old_value_text;
	}

	public String getNewTextValue()
	{
		return m_node_new_value_text;
	}

	public String getOldClobValue()
	{
		return m_node_old_value_clob;
	}

	public String getNewClobValue()
	{
		return m_node_new_value_clob;
	}

	public String getIsSecret()
	{
		return m_is_secret;
	}

	public String getSQLTypeName()
		throws SQLException
	{
		return sql_type;
	}

	public void readSQL( SQLInput stream,  String typeName)
		throws SQLException
	{
		// The numeric and text pairs are read first, each as old then new.
		m_order_node_id = stream.readLong();
		m_order_node_index = stream.readLong();
		m_node_old_value_num = stream.readDouble();
		m_node_new_value_num = stream.readDouble();
		m_node_old_value_text = stream.readString();
		m_node_new_value_text = stream.readString();

		Clob old_clob = stream.readClob();
		// A null LOB gives a null string rather than an empty one.
		m_node_old_value_clob = (old_clob != null) ? LOBUtil.readClobAsString(old_clob) : null;

		Clob new_clob = stream.readClob();
		m_node_new_value_clob = (new_clob != null) ? LOBUtil.readClobAsString(new_clob) : null;

		m_is_secret = stream.readString();

		// compressed blob values take precedence over the clob values
		Blob old_blob = stream.readBlob();
		if (old_blob != null)
		{
			// When old_blob is present, the clob text read just above is replaced.
			m_node_old_value_clob = LOBUtil.readCompressedBlobAsString(old_blob);
		}

		Blob new_blob = stream.readBlob();
		if (new_blob != null)
		{
			m_node_new_value_clob = LOBUtil.readCompressedBlobAsString(new_blob);
		}

	}

	public void writeSQL( SQLOutput stream)
		throws SQLException
	{
		stream.writeLong(m_order_node_id);
		stream.writeLong(m_order_node_index);
		stream.writeDouble(m_node_old_value_num);
		stream.writeDouble(m_node_new_value_num);
		stream.writeString(m_node_old_value_text);
		stream.writeString(m_node_new_value_text);

		// Empty LOB locators are written for both clob slots and both blob slots; the clob strings
		// held here are not sent through this stream.
		stream.writeClob(CLOB.getEmptyCLOB());

		stream.writeClob(CLOB.getEmptyCLOB());

		stream.writeBlob(BLOB.getEmptyBLOB());
		stream.writeBlob(BLOB.getEmptyBLOB());

		stream.writeString(m_is_secret);

	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("UpdateNodeSQL ndId:" + m_order_node_id);
		buf.append(", ndIdx:" + m_order_node_index);
		// Any flag other than exactly "N" hides the values; for example, with flag "Y" the result
		// is like "UpdateNodeSQL ndId:5, ndIdx:0, secret=Y".
		if ("N".equals(this.getIsSecret()))
		{
			buf.append(", oldNumVal:" + m_node_old_value_num);
			buf.append(", newNumVal:" + m_node_new_value_num);
			buf.append(", oldTxtVal:");
			if (m_node_old_value_text != null) buf.append(m_node_old_value_text);
			else
				buf.append("{null}");
			buf.append(", newTxtVal:");
			if (m_node_new_value_text != null) buf.append(m_node_new_value_text);
			else
				buf.append("{null}");
			buf.append(", oldClobVal:");
			// Empty clob text is printed as {null}, the same as null, while an empty text value
			// prints as nothing.
			if (m_node_old_value_clob != null && m_node_old_value_clob.length() > 0)
				buf.append(m_node_old_value_clob);
			else
				buf.append("{null}");
			buf.append(", newClobVal:");
			if (m_node_new_value_clob != null && m_node_new_value_clob.length() > 0)
				buf.append(m_node_new_value_clob);
			else
				buf.append("{null}");
		}
		else
		{
			buf.append(", secret=" + this.getIsSecret());
		}
		return buf.toString();
	}

	public void setUpdatedDataInstance(DataInstance updatedDataInstance) {
		this.updatedDataInstance = updatedDataInstance;
	}

	public DataInstance getUpdatedDataInstance() {
		return updatedDataInstance;
	}
}
