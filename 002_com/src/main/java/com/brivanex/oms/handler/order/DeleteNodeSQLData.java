/*
 * Carries one deleted order node between Java and the OM_T_DELETE_NODE database object type
 * through JDBC SQLData, with its id, type, index, old number, text and large text values, and a
 * secret flag. One constructor takes the parent index, cache key and view node from a
 * DataInstance; the other takes them as arguments. readSQL and writeSQL handle the same eight
 * attributes in the same order, while parent index, cache key and view node stay in Java only.
 * toString hides the old values unless the secret flag is exactly N.
 */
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

import org.apache.commons.lang3.Validate;
import org.jboss.cache.Fqn;

/**
 * Represents one node deleted in DB and parameter for deleting this node in DB.
 * 
 */

public class DeleteNodeSQLData implements SQLData {

    /**
     * Matches OM_T_DELETE_NODE from SQL.
     */
    private static final String SQL_TYPE = "OM_T_DELETE_NODE";

    private long orderNodeId;

    private String orderNodeType;

    private long orderNodeIndex;

    private double nodeOldValueNum;

    private String nodeOldValueText;

    /**
     * Old large text value; readSQL fills it from the CLOB attribute, or from the BLOB attribute
     * through readCompressedBlobAsString when that BLOB is non-null.
     */
    private String nodeOldValueClob;

    /**
     * Defaults to N, but both constructors overwrite it with their argument, so passing null
     * leaves it null, and toString then hides the values, as it does for any value other than N.
     */
    private String isSecret = "N";

    /**
     * Index of the parent of the deleted node; not written to DB
     */
    private final long parentNodeIndex;

    /**
     * Cache key of the deleted node; not written to DB
     */
    private final transient Fqn deletedNodeFqn;
  
    /**
     * Cached view node of the deleted node<br>
     * We don't save this field to DB
     */
    private final transient ViewNode viewNode;
    
    /**
     * @param deletedDataInstance
     *            DataInstance object (from cache) which holds info about node being marked for deletion.
     */
    public DeleteNodeSQLData(long ord_node_id, String ord_node_type, long index, double old_num_value, String old_text_value,
            String old_clob_value, String isSecret, DataInstance deletedDataInstance) {
        this.orderNodeId = ord_node_id;
        this.orderNodeType = ord_node_type;
        this.orderNodeIndex = index;
        this.nodeOldValueNum = old_num_value;
        this.nodeOldValueText = old_text_value;
        this.nodeOldValueClob = old_clob_value;
        this.isSecret = isSecret;
        
        // Throws with this message when no DataInstance is given, before its cache key, parent
        // index and template node are read below.
        Validate.notNull(deletedDataInstance, "DataInstance for delete node is null.");

        // The cache key is cast to Fqn, so a DataInstance whose key is of another type throws
        // ClassCastException here.
        this.deletedNodeFqn = (Fqn) deletedDataInstance.getCacheKey();
        this.parentNodeIndex = deletedDataInstance.getParentIndex();
       
        viewNode = deletedDataInstance.getTemplateNode();
    }

    /**
     * @param deletedNodeFqn
     *            cache key of the deleted node
     * @param viewNode
     *            view node of the deleted node
     */
    public DeleteNodeSQLData(long ord_node_id, String ord_node_type, long index, long parent_index, double old_num_value,
            String old_text_value, String old_clob_value, String isSecret, Fqn deletedNodeFqn, ViewNode viewNode) {
        // Unlike the first constructor, nothing is checked here, so deletedNodeFqn and viewNode
        // may be stored as null.
        this.orderNodeId = ord_node_id;
        this.orderNodeType = ord_node_type;
        this.orderNodeIndex = index;
        this.parentNodeIndex = parent_index;
        this.nodeOldValueNum = old_num_value;
        this.nodeOldValueText = old_text_value;
        this.nodeOldValueClob = old_clob_value;
        this.isSecret = isSecret;
        this.deletedNodeFqn = deletedNodeFqn;
        this.viewNode = viewNode;
    }

    public long getId() {
        return this.orderNodeId;
    }

    public String getType() {
        return this.orderNodeType;
    }

    public long getIndex() {
        return this.orderNodeIndex;
    }

    public long getParentIndex() {
        return this.parentNodeIndex;
    }

    public double getOldNumValue() {
        return this.nodeOldValueNum;
    }

    public String getOldTxtValue() {
        return this.nodeOldValueText;
    }

    public String getOldClobValue() {
        return this.nodeOldValueClob;
    }

    public String getIsSecret() {
        return this.isSecret;
    }

    /**
     * The driver uses this name to map the OM_T_DELETE_NODE object type to this class.
     */
    public String getSQLTypeName() throws SQLException {
        return DeleteNodeSQLData.SQL_TYPE;
    }

    /**
     * Reads in the exact attribute order of the database type, which writeSQL also follows; the
     * final Java-only fields are left as constructed.
     */
    public void readSQL(SQLInput stream, String typeName) throws SQLException {
        this.orderNodeId = stream.readLong();
        this.orderNodeType = stream.readString();
        this.orderNodeIndex = stream.readLong();
        this.nodeOldValueNum = stream.readDouble();
        this.nodeOldValueText = stream.readString();
        Clob clob = stream.readClob();
        if (clob == null) {
            this.nodeOldValueClob = null;
        } else {
            this.nodeOldValueClob = LOBUtil.readClobAsString(clob);
        }
        // A non-null BLOB replaces the CLOB text read just above, so when both are present the
        // BLOB value is kept.
        Blob blob = stream.readBlob();
        if (blob != null ){
			this.nodeOldValueClob = LOBUtil.readCompressedBlobAsString(blob); 
		}
        this.isSecret = stream.readString();
    }

    /**
     * Writes the attributes in readSQL's order, but sends an empty CLOB and an empty BLOB rather
     * than nodeOldValueClob.
     */
    public void writeSQL(SQLOutput stream) throws SQLException {
        stream.writeLong(this.orderNodeId);
        stream.writeString(this.orderNodeType);
        stream.writeLong(this.orderNodeIndex);
        stream.writeDouble(this.nodeOldValueNum);
        stream.writeString(this.nodeOldValueText);
        stream.writeClob(CLOB.getEmptyCLOB());
        Blob cb = BLOB.getEmptyBLOB(); 
        stream.writeBlob(cb);
        stream.writeString(this.isSecret);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(34); // length of string below without node id and type and index

        buf.append("DeleteNodeSQL ndId:");
        buf.append(orderNodeId);
        buf.append(", ndTy:");
        buf.append(orderNodeType);
        buf.append(", ndIdx:");
        buf.append(orderNodeIndex);

        // Only an exact N shows the old values; Y, any other text or null prints just the flag.
        if (("N".equals(this.getIsSecret()))) {
            buf.append(", oldNumVal:");
            buf.append(nodeOldValueNum);
            buf.append(", oldTxtVal:");

            if (nodeOldValueText == null) {
                buf.append("{null}");
            } else {
                buf.append(nodeOldValueText);
            }

            buf.append(", oldClobVal:");
            // An empty string and null both print as {null}.
            if ((nodeOldValueClob != null) && (nodeOldValueClob.length() > 0)) {
                buf.append(nodeOldValueClob);
            } else {
                buf.append("{null}");
            }
        } else {
            buf.append(", secret=");
            buf.append(this.getIsSecret());
        }
        return buf.toString();
    }

    public Fqn getDeletedNodeFqn() {
        return deletedNodeFqn;
    }

    public ViewNode getViewNode() {
    	return viewNode;
    }
}
