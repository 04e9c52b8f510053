/*
 * Combines several anchor view nodes into one view node that can find any of them by complex type
 * name and namespace. The constructor takes the first node's base anchor node as its own base and
 * indexes every node into a map. All child, descendant and type-name queries then forward to that
 * base node, so the other anchors are reached only through findAnchorNode or getAnchorNodes.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode;

import com.brivanex.oms.model.datadictionary.MnemonicPath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.collections4.keyvalue.MultiKey;

public class MultiAnchorViewNode extends AbstractAnchorViewNode {
	private static final long serialVersionUID = 1970027965197746035L;
	private final List<ViewNode> anchorViewNodes;
	private final Map<MultiKey<String>, ViewNode> anchorViewNodeMap = new HashMap<MultiKey<String>, ViewNode>();
	
	private final boolean rootComplexType = false;
	private final boolean complexTypeContainer= true;
	
	public MultiAnchorViewNode(List<ViewNode> anchorViewNodes) {
		// The list must hold at least one node: an empty list makes get(0) throw
		// IndexOutOfBoundsException before anything is indexed.
		super(anchorViewNodes.get(0).getBaseAnchorNode());
		
		// index the anchor nodes by complex type name and namespace
		this.anchorViewNodes = anchorViewNodes;
		for (ViewNode anchorNode : this.anchorViewNodes) {
			// Nodes sharing the same name and namespace pair overwrite each other in the map, so
			// the last one in list order wins there, while the list keeps them all.
			MultiKey<String> key = new MultiKey<String>(anchorNode.getComplexTypeName(), anchorNode.getComplexTypeNamespace());
			this.anchorViewNodeMap.put(key, anchorNode);
		}
	}

	@Override
	public ViewNode findAnchorNode(String typeName, String typeNs) {
		MultiKey<String> key = new MultiKey<String>(typeName, typeNs);
		// Returns null when no anchor was indexed under this exact name and namespace pair.
		return this.anchorViewNodeMap.get(key);
	}

	@Override
	public List<ViewNode> getAnchorNodes() {
		// Returns the caller's list itself, so later changes to it show here but not in the lookup
		// map built at construction.
		return this.anchorViewNodes;
	}
	
	@Override
	public ViewNode findChild(String mnemonic) {
		return this.getBaseAnchorNode().findChild(mnemonic);
	}

	@Override
	public ViewNode findChild(String mnemonic, String typeName, String typeNs) {
		return this.getBaseAnchorNode().findChild(mnemonic, typeName, typeNs);
	}

	@Override
	public ViewNode findDescendant(MnemonicPath path) {
		return this.getBaseAnchorNode().findDescendant(path);
	}

	@Override
	public List<ViewNode> getChildren() {
		return this.getBaseAnchorNode().getChildren();
	}

	@Override
	public String getComplexTypeName() {
		return this.getBaseAnchorNode().getComplexTypeName();
	}

	@Override
	public String getComplexTypeNamespace() {
		return this.getBaseAnchorNode().getComplexTypeNamespace();
	}

	@Override
	public List<ViewNode> getChildrenDef() {
		return this.getBaseAnchorNode().getChildrenDef();
	}

	@Override
	public boolean isRootComplexType() {
		return rootComplexType;
	}
	@Override
	public boolean isComplexTypeContainer() {
		return complexTypeContainer;
	}

	@Override
	public ViewNode getExtendAnchorNode() {
		return null;
	}

	@Override
	public boolean isRootNode() {
		return false;
	}

}
