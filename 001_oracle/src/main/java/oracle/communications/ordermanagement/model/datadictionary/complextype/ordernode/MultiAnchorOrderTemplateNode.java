/*
 * Groups several anchor template nodes under one base anchor. The first node in the list supplies
 * the base anchor, order type and order source handed to the superclass. Every node is indexed by
 * its complex type name and namespace, so findAnchorOrderTemplateNode can pick one out. The
 * overridden navigation, type identity, path and notification methods all forward to the base
 * anchor node.
 */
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

import org.apache.commons.collections.keyvalue.MultiKey;

public class MultiAnchorOrderTemplateNode extends AbstractAnchorOrderTemplateNode
{
	private static final long serialVersionUID = 2207006199468786578L;

	private List<OrderTemplateNode> anchorNodes;
	private Map<MultiKey, OrderTemplateNode> anchorNodesMap = new HashMap<MultiKey, OrderTemplateNode>();

	/**
	 * The list must hold at least one node, because get(0) on an empty list throws
	 * IndexOutOfBoundsException before anything is stored. The list is kept by reference.
	 */
	public MultiAnchorOrderTemplateNode(List<OrderTemplateNode> anchorNodes)
	{
		// base anchor node
		super(anchorNodes.get(0).getBaseAnchorNode(), false, true, anchorNodes.get(0).getOrderType(),
				anchorNodes.get(0).getOrderSource());

		this.anchorNodes = anchorNodes;
		// When two nodes have the same type name and namespace, the later one replaces the earlier
		// map entry, so the map can end up smaller than the list.
		for (OrderTemplateNode anchorNode : this.anchorNodes)
		{
			MultiKey key = createMultiKey(anchorNode.getComplexTypeName(), anchorNode.getComplexTypeNamespace());
			anchorNodesMap.put(key, anchorNode);
		}
	}

	private static MultiKey createMultiKey(String typeName, String typeNs)
	{
		return new MultiKey(typeName, typeNs);
	}

	@Override
	public OrderTemplateNode findAnchorOrderTemplateNode(String typeName, String typeNs)
	{
		// The key is built in the same order as createMultiKey, name first and then namespace.
		// Swapping the arguments gives a different key and a null result.
		MultiKey key = new MultiKey(typeName, typeNs);
		return anchorNodesMap.get(key);
	}

	@Override
	public List<OrderTemplateNode> getAnchorNodes()
	{
		return anchorNodes;
	}

	/**
	 * Returns the live map, so a caller that changes it also changes later
	 * findAnchorOrderTemplateNode results.
	 */
	public Map<MultiKey, OrderTemplateNode> getAnchorNodesMap()
	{
		return anchorNodesMap;
	}

	// Delegates to the base anchor node

	@Override
	public MasterOrderTemplateNode findMotChildDef(String mnemonic, long cartridgeID)
	{
		return getBaseAnchorNode().findMotChildDef(mnemonic, cartridgeID);
	}

	@Override
	public Collection<OrderTemplateNode> getChildren()
	{
		return getBaseAnchorNode().getChildren();
	}

	@Override
	public OrderTemplateNode findDescendant(MnemonicPath path, long cartridgeID)
	{
		return getBaseAnchorNode().findDescendant(path, cartridgeID);
	}

	@Override
	public OrderTemplateNode findChild(String mnemonic, String typeName, String typeNs, long cartridgeID)
	{
		return getBaseAnchorNode().findChild(mnemonic, typeName, typeNs, cartridgeID);
	}

	@Override
	public Collection<OrderTemplateNode> getChildren(OrderTemplates orderTemplates)
	{
		return getBaseAnchorNode().getChildren(orderTemplates);
	}

	@Override
	public String getComplexTypeName()
	{
		// The type name and namespace reported here are the base anchor's, even when the list
		// holds nodes of other types.
		return getBaseAnchorNode().getComplexTypeName();
	}

	@Override
	public String getComplexTypeNamespace()
	{
		return getBaseAnchorNode().getComplexTypeNamespace();
	}

	@Override
	public Collection<MasterOrderTemplateNode> getMotChildrenDef()
	{
		return getBaseAnchorNode().getMotChildrenDef();
	}

	@Override
	public String getRelativePath()
	{
		return getBaseAnchorNode().getRelativePath();
	}

	@Override
	public void addDataChangeNotification(DataChangeNotificationDef notification)
	{
		// A notification added to this wrapper is handed to the base anchor node, not to any of
		// the individual list nodes.
		getBaseAnchorNode().addDataChangeNotification(notification);
	}

	@Override
	public OrderTemplateNode findChild(String mnemonic)
	{
		return getBaseAnchorNode().findChild(mnemonic);
	}
}
