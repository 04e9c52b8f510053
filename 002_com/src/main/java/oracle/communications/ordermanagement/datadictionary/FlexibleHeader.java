/*
 * Presents a master order template node as a header. Node queries such as parent, children,
 * mnemonic path and significance go to the node proxy, and type queries go to the data type read
 * from that proxy when the header is built. The cartridge is set after construction and supplies
 * the cartridge ID and namespace. Equality and hashing use the cartridge ID and the mnemonic path,
 * so display name and path ID do not affect them.
 */
package oracle.communications.ordermanagement.datadictionary;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.Lookup;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Defines a header variant based on MasterOrderTemplateNode Definition
 */
public class FlexibleHeader implements Header {
	private static final long serialVersionUID = 2128475815266730166L;

	private String displayName;
	private final DataType dataType;
	private CartridgeDef cartridge;
	private final MasterOrderTemplateNodeProxy nodeProxy; 
	private final Long pathId;

	public FlexibleHeader(String displayName, long position, MasterOrderTemplateNodeProxy nodeProxy, 
							Long pathId) {
		this.displayName = displayName;
		this.nodeProxy = nodeProxy;
		// The data type is captured once here, so later type queries read this value rather than
		// asking the proxy again.
		this.dataType = nodeProxy.getDataType();
		this.pathId = pathId;

	}

	public void setDisplayName(String name) {
		displayName = name;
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

	@Override
	public MnemonicPath getMnemonicPath() {
		return nodeProxy.getMnemonicPath();
	}

	public Long getPathId() {
		return pathId;
	}

	public long getNodeID() {
		return nodeProxy.getNodeID();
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
		return "FlexHeader - name: " + displayName + ", mnemonic path "
				+ getMnemonicPath();
	}
	
	
	@Override
	public long getCartridgeID() {
		// Requires setCartridge to have been called first; equals and hashCode also go through
		// this method.
		return this.cartridge.getID();		
	}

	public CartridgeDef getCartridge() {
		return this.cartridge;
	}

	public void setCartridge(CartridgeDef c) {
		this.cartridge = c;
	}

	public String getNamespace() {
		// Without a cartridge the namespace is the string "-1" rather than null.
		if (this.cartridge != null)
			return this.cartridge.getMnemonic();
		
		return "-1";
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this){
			return true;
		} else if( obj instanceof FlexibleHeader ){
			FlexibleHeader flexH = (FlexibleHeader)obj;
			// Only FlexibleHeader instances are compared, so another Header type with the same
			// values is never equal.
			if(flexH.getCartridgeID() == getCartridgeID() && flexH.getMnemonicPath().equals(getMnemonicPath()))
				return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		HashCodeBuilder hcb = new HashCodeBuilder();
		// Hashes the same two values that equals compares, so equal headers get equal hash codes.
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
		// A flexible header never refers to another node, so this is always null.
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
		// Same value as getMnemonic: the mnemonic held by the node's mnemonic path.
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
		// True when the data type code is either of the two codes checked here; every other type
		// reports no limited value set.
		return isType(5)
				|| isType(10);
	}
	
	@Override
	public boolean supportMultipleValuesQuery() {
		// Queries for multiple values are never supported for this header.
		return false;
	}

}
