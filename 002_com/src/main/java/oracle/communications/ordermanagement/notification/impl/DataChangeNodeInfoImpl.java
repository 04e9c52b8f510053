/*
 * Holds one changed order node and renders it both as a log line and as an XML change fragment.
 * The node is made up of its template node, its index in the order, and whichever create, update
 * or delete record applies. A caller builds it with the template node and index, sets one or more
 * change records and the indexed mnemonic path, then calls toXMLString. The path must be set
 * before that call. Value text comes from the two private getValue helpers, chosen by the node's
 * storage data type.
 */
package oracle.communications.ordermanagement.notification.impl;

import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.DeleteNodeSQLData;
import com.brivanex.oms.handler.order.UpdateNodeSQLData;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import oracle.communications.ordermanagement.notification.DataChangeNodeInfo;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that encapsulate the information about a node that has been modified. It
 * is used to deliver data change notification about products.
 */
public class DataChangeNodeInfoImpl implements DataChangeNodeInfo {
	/**
	 * Used only by the update form of getValue, to warn when a node's data type matches none of
	 * numeric, text or CLOB storage.
	 */
	private static final Log LOG = LogFactory.getLog(DataChangeNodeInfoImpl.class);

	/**
	 * The order template node.
	 */
	private final transient OrderTemplateNode otNode;

	/**
	 * the order node index
	 */
	private final transient long orderNodeIndex;

	/**
	 * contains the path of the node with the indexes of the parent nodes.
	 */
	private transient MnemonicPath mnemonicPathWithIndexes = null;

	/**
	 * UpdateNodeSQLData gets by parsing sql string from order modification.
	 */
	private transient UpdateNodeSQLData updateNode = null;

	/**
	 * DeleteNodeSQLData gets by parsing sql string from order modification.
	 */
	private transient DeleteNodeSQLData deleteNode = null;

	/**
	 * CreateNodeSQLData gets by parsing sql string from order modification.
	 */
	private transient CreateNodeSQLData createNode = null;

	/**
	 * Constructor.
	 *
	 * @param otNode
	 *            is the order template node.
	 * @param orderNodeIndex
	 *            is the order index.
	 */
	public DataChangeNodeInfoImpl(final OrderTemplateNode otNode, final long orderNodeIndex) {
		// Neither argument is checked here; toString and toXMLString dereference otNode, so a null
		// template node fails there with a NullPointerException.
		this.otNode = otNode;
		this.orderNodeIndex = orderNodeIndex;
	}

	/**
	 * @return the order node.
	 */
	@Override
	public OrderTemplateNode getOrderTemplateNode() {
		return otNode;
	}

	/**
	 * @return the order node index
	 */
	@Override
	public long getOrderNodeIndex() {
		return orderNodeIndex;
	}

	/**
	 * set create node sql data.
	 *
	 * @param createNode
	 *            the create node.
	 */
	@Override
	public void setCreateNode(final CreateNodeSQLData createNode) {
		// Setting one change record does not clear the others; when several are set, toString and
		// toXMLString each show only one, by their own order of precedence.
		this.createNode = createNode;
	}

	/**
	 * set delete node sql data.
	 *
	 * @param deleteNode
	 *            the delete node.
	 */
	@Override
	public void setDeleteNode(final DeleteNodeSQLData deleteNode) {
		this.deleteNode = deleteNode;
	}

	/**
	 * set update node sql data.
	 *
	 * @param updateNode
	 *            the update node.
	 */
	@Override
	public void setUpdateNode(final UpdateNodeSQLData updateNode) {
		this.updateNode = updateNode;
	}

	/**
	 * Sets mnemonicPathWithIndexes.
	 *
	 * @param mnemonicPathWithIndexes
	 *            The mnemonicPathWithIndexes to set.
	 */
	@Override
	public void setMnemonicPathWithIndexes(final MnemonicPath mnemonicPathWithIndexes) {
		// Required by toXMLString, which rejects a null path; toString does not read it.
		this.mnemonicPathWithIndexes = mnemonicPathWithIndexes;
	}

	@Override
	public CreateNodeSQLData getCreateNode() {
		return createNode;
	}

	@Override
	public DeleteNodeSQLData getDeleteNode() {
		return deleteNode;
	}

	/**
	 * @return A description of this node and its change for logging.
	 */
	@Override
	public String toString() {

		final StringBuilder builder = new StringBuilder();
		builder.append("OrderDataChangeCacheNode nodeIndex:");
		builder.append(orderNodeIndex);
		builder.append(", nodeMnemonicPath:");
		builder.append(otNode.getMnemonicPath());
		// Precedence here is update, then delete, then create; a node with no change record logs
		// just its index and mnemonic path.
		if (updateNode != null) {
			builder.append(", updateNode: {");
			builder.append(updateNode.toString());
			builder.append(", ");
			builder.append("\b\b}");
		} else if (deleteNode != null) {
			builder.append(", deleteNode: {");
			builder.append(deleteNode.toString());
			builder.append(", ");
			builder.append("\b\b}");
		} else if (createNode != null) {

			builder.append(", createNode: {");
			builder.append(createNode.toString());
			builder.append(", ");
			builder.append("\b\b}");
		}
		return builder.toString();
	}

	@Override
	public String toXMLString() {

		final StringBuilder builder = new StringBuilder();

		// Throws NullPointerException when setMnemonicPathWithIndexes was never called, before any
		// output is built.
		Validate.notNull(mnemonicPathWithIndexes);
		// The value, group, reference and complex-type branches emit identical markup; a node of
		// any other type, or one with no change record, yields an empty string. Within a branch,
		// update wins over create, and create over delete. Example: an update on a numeric node
		// from 1 to 2 gives an Update element with oldValue="1.0", the path attribute set to the
		// string form of mnemonicPathWithIndexes, and text 2.0, followed by a newline.
		if (otNode.isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
			if (updateNode != null) {
				final String oldValue = getValue(updateNode, otNode, true);
				final String newValue = getValue(updateNode, otNode, false);
				builder.append("<Update oldValue=\"" + oldValue + "\"" + " path=\"" + mnemonicPathWithIndexes + "\">"
						+ newValue + "</Update>\n");
			} else if (createNode != null) {
				final String value = getValue(createNode, otNode);
				final String mnemonic = otNode.getMnemonic();
				// The child element is named after the node's mnemonic and carries the index taken
				// from the create record, not this object's orderNodeIndex.
				builder.append("<Add path=\"" + mnemonicPathWithIndexes + "\">\n");
				builder.append("  <" + mnemonic + " index=\"" + createNode.getOrderNodeIndex() + "\">" + value
						+ "</" + mnemonic + ">\n");
				builder.append("</Add>\n");
			} else if (deleteNode != null) {
				final String mnemonic = otNode.getMnemonic();
				builder.append("<Delete path=\"" + mnemonicPathWithIndexes + "\">\n");
				// The index attribute comes from the delete record's getIndex, again not from this
				// object's orderNodeIndex; the element is empty because no value is rendered for a
				// delete.
				builder.append("  <" + mnemonic + " index=\"" + deleteNode.getIndex() + "\"/>\n");
				builder.append("</Delete>\n");
			}
		} else if (otNode.isNodeType(MasterOrderTemplateNode.Type.GROUP)) {
			if (updateNode != null) {
				final String oldValue = getValue(updateNode, otNode, true);
				final String newValue = getValue(updateNode, otNode, false);
				builder.append("<Update oldValue=\"" + oldValue + "\"" + " path=\"" + mnemonicPathWithIndexes + "\">"
						+ newValue + "</Update>\n");
			} else if (createNode != null) {
				final String value = getValue(createNode, otNode);
				final String mnemonic = otNode.getMnemonic();
				builder.append("<Add path=\"" + mnemonicPathWithIndexes + "\">\n");
				builder.append("  <" + mnemonic + " index=\"" + createNode.getOrderNodeIndex() + "\">" + value
						+ "</" + mnemonic + ">\n");
				builder.append("</Add>\n");
			} else if (deleteNode != null) {
				final String mnemonic = otNode.getMnemonic();
				builder.append("<Delete path=\"" + mnemonicPathWithIndexes + "\">\n");
				builder.append("  <" + mnemonic + " index=\"" + deleteNode.getIndex() + "\"/>\n");
				builder.append("</Delete>\n");
			}
		} else if (otNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
			if (updateNode != null) {
				final String oldValue = getValue(updateNode, otNode, true);
				final String newValue = getValue(updateNode, otNode, false);
				builder.append("<Update oldValue=\"" + oldValue + "\"" + " path=\"" + mnemonicPathWithIndexes + "\">"
						+ newValue + "</Update>\n");
			} else if (createNode != null) {
				final String value = getValue(createNode, otNode);
				final String mnemonic = otNode.getMnemonic();
				builder.append("<Add path=\"" + mnemonicPathWithIndexes + "\">\n");
				builder.append("  <" + mnemonic + " index=\"" + createNode.getOrderNodeIndex() + "\">" + value
						+ "</" + mnemonic + ">\n");
				builder.append("</Add>\n");
			} else if (deleteNode != null) {
				final String mnemonic = otNode.getMnemonic();
				builder.append("<Delete path=\"" + mnemonicPathWithIndexes + "\">\n");
				builder.append("  <" + mnemonic + " index=\"" + deleteNode.getIndex() + "\"/>\n");
				builder.append("</Delete>\n");
			}
		} else if (otNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) {
			if (updateNode != null) {
				final String oldValue = getValue(updateNode, otNode, true);
				final String newValue = getValue(updateNode, otNode, false);
				builder.append("<Update oldValue=\"" + oldValue + "\"" + " path=\"" + mnemonicPathWithIndexes + "\">"
						+ newValue + "</Update>\n");
			} else if (createNode != null) {
				final String value = getValue(createNode, otNode);
				final String mnemonic = otNode.getMnemonic();
				builder.append("<Add path=\"" + mnemonicPathWithIndexes + "\">\n");
				builder.append("  <" + mnemonic + " index=\"" + createNode.getOrderNodeIndex() + "\">" + value
						+ "</" + mnemonic + ">\n");
				builder.append("</Add>\n");
			} else if (deleteNode != null) {
				final String mnemonic = otNode.getMnemonic();
				builder.append("<Delete path=\"" + mnemonicPathWithIndexes + "\">\n");
				builder.append("  <" + mnemonic + " index=\"" + deleteNode.getIndex() + "\"/>\n");
				builder.append("</Delete>\n");
			}
		}

		// Every line of the returned fragment ends with a newline.
		return builder.toString();
	}

	/**
	 * Picks the old or new value by the flag and formats it by storage type. Numbers go through
	 * Double.toString, so 5 becomes 5.0. Text and CLOB values are XML-escaped, so a value like a<b
	 * becomes a&lt;b and cannot break the enclosing element or attribute. Any other data type
	 * gives an empty string and a warning.
	 */
	private String getValue(final UpdateNodeSQLData updateNode, final OrderTemplateNode otNode, final boolean oldValue) {
		String value = "";
		if (otNode.getDataType().isNumericStorage()) {
			if (oldValue) {
				value = Double.toString(updateNode.getOldNumValue());
			} else {
				value = Double.toString(updateNode.getNewNumValue());
			}
		} else if (otNode.getDataType().isTextStorage()) {
			if (oldValue) {
				value = StringEscapeUtils.escapeXml(updateNode.getOldTextValue());
			} else {
				value = StringEscapeUtils.escapeXml(updateNode.getNewTextValue());
			}
		} else if (otNode.getDataType().isClobStorage()) {
			if (oldValue) {
				value = StringEscapeUtils.escapeXml(updateNode.getOldClobValue());
			} else {
				value = StringEscapeUtils.escapeXml(updateNode.getNewClobValue());
			}
		} else {
			// The unmatched data type's string form is logged, and the empty value still goes into
			// the XML.
			LOG.warn("Order template node data type is " + otNode.getDataType());
		}
		return value;
	}

	/**
	 * Applies the same formatting as the update form to the create record's single value, but an
	 * unmatched data type returns an empty string without logging.
	 */
	private String getValue(final CreateNodeSQLData createNode, final OrderTemplateNode otNode) {
		String value = "";
		if (otNode.getDataType().isNumericStorage()) {
			value = Double.toString(createNode.getNumValue());
		} else if (otNode.getDataType().isTextStorage()) {
			value = StringEscapeUtils.escapeXml(createNode.getTextValue());
		} else if (otNode.getDataType().isClobStorage()) {
			value = StringEscapeUtils.escapeXml(createNode.getClobValue());
		}
		return value;
	}

}
