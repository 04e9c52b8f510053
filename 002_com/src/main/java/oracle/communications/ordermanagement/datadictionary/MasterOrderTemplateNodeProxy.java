/*
 * Stands in for a master order template node that may not be loaded yet. The first accessor call
 * that needs it fetches it from the owning template by nodeId with "V" and caches it. Every
 * accessor except getMnemonicPath passes straight through to that node. The node field is
 * transient, so a deserialized proxy reloads it through mot.
 */
package oracle.communications.ordermanagement.datadictionary;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNodeImpl;
import com.brivanex.oms.model.datadictionary.MnemonicPath;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.rule.impl.XQueryExpression;

/**
 * Proxy to avoid loading of all MasterOrderTemplateNode at the same time.
 */
public class MasterOrderTemplateNodeProxy implements Serializable {

	private static final long serialVersionUID = -6278771564146766931L;

	private final long nodeId;
	private final Long pathId;
	private final String pathStringRepresentation;

	/**
	 * Not serialized; after deserialization this is null until getNode refills it.
	 */
	@SuppressWarnings("squid:S2065")
	private transient MasterOrderTemplateNode templateNode = null;

	private MasterOrderTemplate mot;

	/**
	 * A null templateNode defers loading until the first accessor that needs it; pathId and
	 * pathString may be null.
	 */
	public MasterOrderTemplateNodeProxy(final long nodeId, final MasterOrderTemplateNodeImpl templateNode, final Long pathId, final String pathString, final MasterOrderTemplate mot) {
		this.nodeId = nodeId;
		this.templateNode = templateNode;
		this.pathId = pathId;
		this.pathStringRepresentation = pathString;
		this.mot = mot;
	}

	/**
	 * With no stored path string, getMnemonicPath always takes the path from the loaded node.
	 */
	public MasterOrderTemplateNodeProxy(final long nodeId, final MasterOrderTemplateNodeImpl templateNode, final MasterOrderTemplate mot) {
		this(nodeId, templateNode, null, null, mot);
	}

	/**
	 * If the lookup returns null, nothing is cached, so the next call tries the lookup again.
	 */
	private MasterOrderTemplateNode getNode() {
		if (templateNode == null) {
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

	/**
	 * Returns the loaded node's id rather than the nodeId field, so this call forces a load.
	 */
	public long getNodeID() {
		return getNode().getNodeID();
	}

	public boolean isNodeType(final MasterOrderTemplateNode.Type type) {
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
		MnemonicPath mnemonicPath;
		// A stored path string is parsed and stamped with nodeId and pathId without loading the
		// node.
		if (pathStringRepresentation != null) {
			mnemonicPath = MnemonicPath.buildFromString(pathStringRepresentation);
			mnemonicPath.setNodeId(nodeId);
			mnemonicPath.setPathId(pathId);
		} else {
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
