package com.brivanex.oms.request;

import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Contains data about one node in the request tree of the Order
 */
public class NodeChangeData implements Serializable {
	/**
	 * Fixed version; changing fields without bumping it can break reading previously serialized
	 * instances.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Numeric getters return 0 for this text, the same as for a null or unparsable value.
	 */
	private static final String NOT_A_NUMBER = "NaN"; // a 'NaN' value is treated as zero
	public static final long NO_INDEX = -1;
	public static final String ROOT_MNEMONIC = "_root";
	private String mnemonic;
	/**
	 * Both defaults are reapplied by the constructor when null is passed, so neither field is left
	 * null there.
	 */
	private String complexTypeName = "omsAny"; //the default complex type name for the tag.
	private String complexTypeNamespace = "urn:com:metasolv:oms:xmlapi:1";//the default namespace for the tag.
	private NodeChangeData parent;
	private List<NodeChangeData> children;
	/**
	 * NO_INDEX (-1) until setIndex is called.
	 */
	private long index = NO_INDEX;
	private String value;
	private String oldValue;
	private OrderTemplateNode otNode;
	private boolean isSecret = false; //whether the value is secret


	public NodeChangeData(String mnemonic, String complexTypeName, String complexTypeNamespace) {
		this.mnemonic = mnemonic;
		this.complexTypeName = (complexTypeName!=null) ? complexTypeName : "omsAny";
		this.complexTypeNamespace = (complexTypeNamespace!=null) ? complexTypeNamespace : "urn:com:metasolv:oms:xmlapi:1";
	}

	public void setOrderTemplateNode(OrderTemplateNode otNode) {
		this.otNode = otNode;
	}
	
	public OrderTemplateNode getOrderTemplateNode() {
		return otNode;
	}

	public void setMnemonic(String mnemonic) {
		this.mnemonic = mnemonic;
	}

	public String getMnemonic() {
		return mnemonic;
	}

	public void setParent(NodeChangeData parent) {
		this.parent = parent;
	}

	public NodeChangeData getParent() {
		return parent;
	}

	/**
	 * Null children are ignored; the list is created on first add.
	 */
	public void addChild(NodeChangeData child) {

		if (child == null) {
        	return;
        }
		
		if (children == null) {
			children = new ArrayList<NodeChangeData>();
		}
		children.add(child);
	}

	/**
	 * Returns a shared immutable empty list when there are no children; adding to that result
	 * throws UnsupportedOperationException.
	 */
	public List<NodeChangeData> getChildren() {

		if (children == null) {
			return Collections.<NodeChangeData>emptyList();
		}
		
		return children;
	}
	
	/**
	 * Matches on mnemonic, type name and namespace together; a blank mnemonic returns an empty
	 * list. typeName and typeNs must be non-null when any child exists, or equals throws
	 * NullPointerException.
	 */
	public List<NodeChangeData> findChildren(String mnemonic, String typeName, String typeNs) {
		
		if (StringUtils.isBlank(mnemonic)) {
			return Collections.<NodeChangeData>emptyList();
		}
		
		List<NodeChangeData> children = getChildren();
		
		if (CollectionUtils.isEmpty(children)) {
			return Collections.<NodeChangeData>emptyList();
		}
		
		List<NodeChangeData> matches = new ArrayList<NodeChangeData>();
		
		for (NodeChangeData current : children) {
			
			if (mnemonic.equals(current.getMnemonic()) && 
					typeName.equals(current.getComplexTypeName()) &&
					typeNs.equals(current.getComplexTypeNamespace()) ) {
				matches.add(current);
			}
		}
		
		return matches;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public long getIndex() {
		return index;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setDoubleValue(double value) {
		this.value = Double.toString(value);
	}

	private String getRawValue() {
		return value;
	}

	/**
	 * @return either an empty String or the string representation of the value
	 */
	public String getValue() {
		return value == null ? "" : value;
	}

	/**
	 * Never throws: null, "NaN" and unparsable text all give 0. For example "12.5" gives 12.5 and
	 * "abc" gives 0.
	 */
	public double getDoubleValue() {

		if (value == null || NOT_A_NUMBER.equals(value)) {
			return 0D;
		}

		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException ex) {
			return 0D;
		}
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public void setOldDoubleValue(double oldValue) {
		this.oldValue = Double.toString(oldValue);
	}

	/**
	 * @return either an empty String or the string representation of the old value
	 */
	public String getOldValue() {
		return oldValue == null ? "" : oldValue;
	}

	public double getOldDoubleValue() {

		if (oldValue == null || NOT_A_NUMBER.equals(oldValue)) {
			return 0D;
		}

		try {
			return Double.parseDouble(oldValue);
		} catch (NumberFormatException ex) {
			return 0D;
		}
	}
	
	public void setIsSecret(boolean isSecret) {
		this.isSecret = isSecret;
	}
	
	public boolean isSecret() {
		return isSecret;
	}
		
	/**
	 * Uses the raw value so that an empty-string value still counts as present.
	 */
	private boolean isEmpty() {
		return getChildren().size() <= 0 && getRawValue() == null;
	}
	
	private boolean isRoot() {
		return ROOT_MNEMONIC.equals(getMnemonic());
	}

	/**
	 * @return true if node is valid (it is not empty or it is the root node)
	 */
	public boolean isValid() {
		return !isEmpty() || isRoot();
	}

	
	@Override
	public String toString() {
		// Prints the template mnemonic path when a template node is set, otherwise the plain
		// mnemonic.
		StringBuilder builder = new StringBuilder("(mnemonic, index, value, oldValue) = ");
		builder.append(otNode != null ? otNode.getMnemonicPath() : mnemonic);
		builder.append(",").append(index).append(",").append(value != null ? value : "").append(",").append(oldValue != null ? oldValue : "");
		return builder.toString();
	}
	
	/**
	 * @return the complex type name which corresponds to this tag
	 */
	public String getComplexTypeName() {
		return complexTypeName;
	}
	
	/**
	 * @return the namespace of the complex type name which corresponds to this tag
	 */
	public String getComplexTypeNamespace() {
		return complexTypeNamespace;
	}

}
