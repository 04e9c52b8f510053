package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.model.MetaDataManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.rule.impl.XQueryExpression;

/** A proxy for the MasterOrderTemplateNode that loads the MasterOrderTemplate 
 * hierarchy lazily.
 * 
 * It makes sense to use the proxy instead of {@link MasterOrderTemplateNodeImpl} 
 * everywhere were the data dictionary is used without accessing the members of 
 * the MasterOrderTemplateNode or its children. 
 * 
 */
public class MasterOrderTemplateNodeProxy implements Serializable {
	private static final long serialVersionUID = -6278771564146766931L;

	private final long nodeId;
	
	private final Long pathId;
	private final String pathStringRepresentation;
	/**
	 * Transient, so after deserialization the node is looked up again on first use.
	 */
	private transient MasterOrderTemplateNode templateNode = null;
	
	/**
	 * Creates a MasterOrderTemplateNodeProxy proxy from an existing node.
	 * 
	 * @param nodeId id of the node
	 * @param templateNode the node, or null to look it up lazily
	 * @param pathId id of the mnemonic path
	 * @param pathString string form of the mnemonic path, or null to use the node's path
	 */	
	public MasterOrderTemplateNodeProxy(long nodeId, MasterOrderTemplateNodeImpl templateNode, Long pathId, String pathString) {
		this.nodeId = nodeId;
		this.templateNode = templateNode;
		this.pathId = pathId;
		pathStringRepresentation = pathString;
	}
	
	public MasterOrderTemplateNodeProxy(long nodeId, MasterOrderTemplateNodeImpl templateNode) {
		this(nodeId, templateNode, null, null);
	}
	
	/**
	 * Loads and caches the node on first call. Not synchronized; concurrent first calls may each
	 * do the lookup.
	 */
	private MasterOrderTemplateNode getNode() {
		if (templateNode == null) {
			MasterOrderTemplate mot = MetaDataManager.getMetaData().getMasterOrderTemplate();
			templateNode = mot.findMasterOrderTemplateNode(nodeId, "V");
		}
		return templateNode;
	}
	
	public MasterOrderTemplateNode getParent() {
		return getNode().getMotParent();
	}
	
	public DataType getDataType() {
		return getNode().getDataType();
	}
	
	public long getNodeID() {
		return getNode().getNodeID();
	}
	
	public int getNodeType() {
		return getNode().getNodeType();
	}
	
	public boolean isNodeType(MasterOrderTemplateNode.Type type) {
		return getNode().isNodeType(type);
	}
	
	public String getNodeTypeCode() {
		return getNode().getNodeTypeCode();
	}
	
	public boolean isSignificant() {
		return getNode().isSignificant();
	}

	public List<XQueryExpression> getInsignificantSelectors() {
		return getNode().getInsignificantSelectors();
	}
	
	public long getDataDictionaryID() {
		return getNode().getDataDictionaryID();
	}
	
	public MnemonicPath getMnemonicPath() {
		final MnemonicPath mnemonicPath;
		// A supplied path string avoids loading the node; a fresh MnemonicPath is built on every
		// call and tagged with this proxy's node and path ids.
		if (pathStringRepresentation != null) {
			mnemonicPath = MnemonicPath.buildFromString(pathStringRepresentation);
			mnemonicPath.setNodeId(nodeId);
			mnemonicPath.setPathId(pathId);
		} else {
			// Without a path string the node must be loaded to get its path.
			mnemonicPath = getNode().getMnemonicPath();
		}
		
		return mnemonicPath;
	}
	
    public Collection<MasterOrderTemplateNode> getMotChildren() {
    	return getNode().getMotChildrenDef();
    }

	public boolean isComplexType() {
		return getNode().isComplexType();
	}
	
    public boolean isRootComplexType() {
    	return getNode().isRootComplexType();
    }
	
    public boolean isComplexTypeContainer() {
    	return getNode().isComplexTypeContainer();
    }
}
