package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinition;

import org.apache.commons.collections4.keyvalue.MultiKey;

/**
 * This class handles multiple anchor order templates that match on mnemonic.
 * Most calls are delegated to the base anchor node of the first anchor node.
 * <p>
 * The Object creates and maintains an instance of HashMap in which it groups all the anchor nodes
 * handled by it in key-value pairs.  Each key consists of an ordered pair of a type name 
 * and its namespace.  The namespace string is included in the ordered pair to prevent conflation
 * when different types share the same type name.
 * <p>
 *
 */
public class MultiAnchorOrderTemplateNode extends AbstractAnchorOrderTemplateNode {
    
    private static final long serialVersionUID = 2207006199468786578L;

    private final List<OrderTemplateNode> anchorNodes;    
    
    private final Map<MultiKey<String>, OrderTemplateNode> anchorNodesMap = new HashMap<MultiKey<String>, OrderTemplateNode>();
    
    /**
     * Constructor
     * 
     * @param anchorNodes
     */
    public MultiAnchorOrderTemplateNode(final List<OrderTemplateNode> anchorNodes) {
        
        // anchorNodes must be non-empty, since the first entry supplies the base anchor, order
        // type and source; an empty list fails here with IndexOutOfBoundsException.
        super(anchorNodes.get(0).getBaseAnchorNode(), false, true, anchorNodes.get(0).getOrderType(), anchorNodes.get(0).getOrderSource());
        
        // The caller's list is kept as given and returned by getAnchorNodes, so later changes to
        // it are visible through this node.
        this.anchorNodes = anchorNodes;
        
        for (final OrderTemplateNode anchorNode : this.anchorNodes) {

            // Keyed on type name plus namespace; two anchors with the same pair leave only the
            // later one in the map.
            MultiKey<String> key = createMultiKey(anchorNode.getComplexTypeName(), anchorNode.getComplexTypeNamespace());
            anchorNodesMap.put(key, anchorNode);
        }        
    }
    
    /**
     * Factory method for creating a multi-key
     * 
     * @param typeName
     * @param typeNs
     * @return
     */
    private static MultiKey<String> createMultiKey(final String typeName, final String typeNs) {
        return new MultiKey<String>(typeName, typeNs);
    }
    
    @Override
    public OrderTemplateNode findAnchorOrderTemplateNode(final String typeName, final String typeNs) {
        
        // Builds the key the same way as createMultiKey, so a lookup matches only when name and
        // namespace are both equal; otherwise it returns null.
        MultiKey<String> key = new MultiKey<String>(typeName, typeNs);
        return anchorNodesMap.get(key);
    }

    @Override
    public List<OrderTemplateNode> getAnchorNodes() {
        return anchorNodes;
    }
    
    public Map<MultiKey<String>, OrderTemplateNode> getAnchorNodesMap() {
        return anchorNodesMap;
    }

    @Override
    public MasterOrderTemplateNode findMotChildDef(final String mnm, final long cartridgeID) {
        // Most calls below go to the first anchor's base node, so every anchor is treated as
        // sharing its children and metadata.
        return getBaseAnchorNode().findMotChildDef(mnm, cartridgeID);
    }
    
    @Override
    public Collection<OrderTemplateNode> getChildren() {
        return getBaseAnchorNode().getChildren();
    }

    @Override
    public OrderTemplateNode findDescendant(final MnemonicPath nmnPath, final long cartridgeID) {
        return getBaseAnchorNode().findDescendant(nmnPath, cartridgeID);
    }

    @Override
    public OrderTemplateNode findChild(final String mnm, final String complexTypeName, final String complexTypeNs, final long cartridgeID) {
        return getBaseAnchorNode().findChild(mnm, complexTypeName, complexTypeNs, cartridgeID);
    }
    
    @Override
    public Collection<OrderTemplateNode> getChildren(final OrderTemplates orderTemplates) {
        return getBaseAnchorNode().getChildren(orderTemplates);
    }
    
	@Override
	public String getComplexTypeName() {
		return getBaseAnchorNode().getComplexTypeName();
	}

	@Override
	public String getComplexTypeNamespace() {
		return getBaseAnchorNode().getComplexTypeNamespace();
	}

	@Override
	public Collection<MasterOrderTemplateNode> getMotChildrenDef() {
		
		return getBaseAnchorNode().getMotChildrenDef();
	}

	@Override
	public String getRelativePath() {
		
		return getBaseAnchorNode().getRelativePath();
	}

	@Override
	public void addDataChangeNotification(final DataChangeNotificationDef notification) {
		// Notifications and jeopardy definitions are stored only on the base anchor node.
		getBaseAnchorNode().addDataChangeNotification(notification);
	}
	
	@Override
	public OrderTemplateNode findChild(final String mnm) {
		return getBaseAnchorNode().findChild(mnm);
	}
	
	@Override
	public void addOrderJeopardyDefinition(final OrderJeopardyDefinition orderJeopardyDef) {
		getBaseAnchorNode().addOrderJeopardyDefinition(orderJeopardyDef);
	}
}
