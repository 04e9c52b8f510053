/*
 * Presents one master order template node as a data dictionary Header with its own display name
 * and cartridge. Structural questions (parent, children, node type, significance, complex-type
 * flags) are passed to the node proxy, which may load the node on first use. Type questions
 * (storage, mask, lookups, schema) go to the DataType taken from the proxy at construction. The
 * cartridge is not set by the constructor. It must be supplied through setCartridge before
 * getCartridgeID, equals or hashCode run, since each of these dereferences it.
 */
package com.brivanex.oms.model.datadictionary;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class FlexibleHeader implements Header {
	private static final long serialVersionUID = 2128475815266730166L;

	// the display name, might differ from the node's name:
	private String displayName;
	/**
	 * Taken once in the constructor, so the type getters keep using this DataType even if the
	 * proxy would later return another.
	 */
	private final DataType dataType;
	/**
	 * Null until setCartridge is called; getNamespace handles that case, while getCartridgeID,
	 * equals and hashCode do not.
	 */
	private CartridgeDef cartridge;

	private final MasterOrderTemplateNodeProxy nodeProxy;

	/**
	 * Kept apart from the proxy and returned only by getPathId; the path ID inside the mnemonic
	 * path comes from the proxy instead.
	 */
	private final Long pathId;

	/**
	 * Reading the data type here makes the proxy resolve its node at once through the metadata
	 * manager when it does not already hold one.
	 */
	public FlexibleHeader(String displayName, long position, MasterOrderTemplateNodeProxy nodeProxy, Long pathId) {
		this.displayName = displayName;
		this.nodeProxy = nodeProxy;
		this.dataType = nodeProxy.getDataType();
		this.pathId = pathId;
	}

	public void setDisplayName(String name) {
		this.displayName = name;
	}

	public MasterOrderTemplateNode getMotParent() {
		return nodeProxy.getParent();
	}

	public Collection<MasterOrderTemplateNode> getMotChildren() {
		return nodeProxy.getMotChildren();
	}

	public String getMnemonic() {
		return nodeProxy.getMnemonicPath().getMnemonic();
	}

	/*
	 * @see com.brivanex.oms.model.datadictionary.Header#getMnemonicPath()
	 */
	@Override
	public MnemonicPath getMnemonicPath() {
		// When the proxy holds a path string, this builds a fresh MnemonicPath on every call,
		// stamped with the proxy's node and path IDs.
		return nodeProxy.getMnemonicPath();
	}

	public Long getPathId() {
		return pathId;
	}

	public long getNodeID() {
		return nodeProxy.getNodeID();
	}

	public int getNodeType() {
		return nodeProxy.getNodeType();
	}

	public boolean isNodeType(int type) {
		// Converts the numeric code with Type.valueOfInt and then asks the proxy, so both
		// overloads answer alike for matching codes.
		return isNodeType(MasterOrderTemplateNode.Type.valueOfInt(type));
	}

	public boolean isNodeType(MasterOrderTemplateNode.Type type) {
		return nodeProxy.isNodeType(type);
	}

	public String getNodeTypeCode() {
		return nodeProxy.getNodeTypeCode();
	}

	public int getType() {
		return dataType.getType();
	}

	public boolean isType(int type) {
		return dataType.getType() == type;
	}

	public String getTypeCode() {
		return dataType.getTypeCode();
	}

	public String getBusinessName() {
		return dataType.getBusinessName();
	}

	public int getLength() {
		return dataType.getLength();
	}

	public String getMask() {
		return dataType.getMask();
	}

	public Set<Lookup> getLookups() {
		return dataType.getLookups();
	}

	public Lookup findLookupByCode(String code) {
		return dataType.findLookupByCode(code);
	}

	/*
	 * @see com.brivanex.oms.model.datadictionary.Header#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	public boolean isNumericStorage() {
		return dataType.isNumericStorage();
	}

	public boolean isTextStorage() {
		return dataType.isTextStorage();
	}

	public boolean isClobStorage() {
		return dataType.isClobStorage();
	}

	@Override
	public String toString() {
		return "FlexHeader - name: " + displayName + ", mnemonic path " + getMnemonicPath();
	}

	/*
	 * @see com.brivanex.oms.model.datadictionary.Header#getCartridgeID()
	 */
	@Override
	public long getCartridgeID() {
		return cartridge.getID();
	}

	public CartridgeDef getCartridge() {
		return cartridge;
	}

	public void setCartridge(CartridgeDef c) {
		cartridge = c;
	}

	public String getNamespace() {
		if (cartridge != null) {
			return cartridge.getMnemonic();
		}
		// Namespace returned for a header that has no cartridge yet.
		return "-1";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof FlexibleHeader) {
			final FlexibleHeader flexH = (FlexibleHeader) obj;
			// Two headers are equal when their cartridge IDs match and their mnemonic paths are
			// equal; display name and path ID play no part.
			if (flexH.getCartridgeID() == getCartridgeID() && flexH.getMnemonicPath().equals(getMnemonicPath())) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		final HashCodeBuilder hcb = new HashCodeBuilder();
		// Uses the same two values as equals, so equal headers produce the same hash.
		hcb.append(getCartridgeID()).append(getMnemonicPath());
		return hcb.hashCode();
	}

	public boolean isSignificant() {
		return nodeProxy.isSignificant();
	}

	public List<String> getSchema() {
		return dataType.getSchema();
	}

	public List<URI> getSchemaURI() {
		return dataType.getSchemaURI();
	}

	public List<XQueryExpression> getInsignificantSelectors() {
		return nodeProxy.getInsignificantSelectors();
	}

	public MasterOrderTemplateNode getReferencedNode() {
		// This header type has no referenced node, so the result is always null.
		return null;
	}

	public long getDataDictionaryID() {
		return nodeProxy.getDataDictionaryID();
	}

	public String getComplexTypeName() {
		return dataType.getComplexTypeName();
	}

	public String getComplexTypeNamespace() {
		return dataType.getComplexTypeNamespace();
	}

	public String getXPathMnemonic() {
		return getMnemonic();
	}

	public boolean isComplexType() {
		return nodeProxy.isComplexType();
	}

	public boolean isRootComplexType() {
		return nodeProxy.isRootComplexType();
	}

	public boolean isComplexTypeContainer() {
		return nodeProxy.isComplexTypeContainer();
	}

	@Override
	public boolean hasLimitedValueSet() {
		// only lookup and boolean types have a limited value set
		if (!isType(DataType.LOOKUP)&&!isType(DataType.BOOLEAN)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean supportMultipleValuesQuery() {
		return false;
	}
}
