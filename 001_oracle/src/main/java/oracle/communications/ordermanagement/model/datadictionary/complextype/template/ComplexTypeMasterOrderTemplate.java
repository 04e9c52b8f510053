/*
 * Builds a tree of template nodes that mirrors the element structure of one complex type and
 * attaches it to an existing template node through an anchor. The constructor fetches the complex
 * type by name and namespace and creates a root matched to the master template's group node for
 * the type id. It then walks the elements recursively, creating one node per element and linking
 * parent and child in both directions. Each element's master node is found by its id together with
 * a type code chosen from the element's implementation class. Every node created is also recorded
 * in nodeMap.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.template;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;
import com.oracle.xmlns.communications.ordermanagement.model.GroupType;
import com.oracle.xmlns.communications.ordermanagement.model.NamedElementType;
import com.oracle.xmlns.communications.ordermanagement.model.impl.BooleanTypeImpl;
import com.oracle.xmlns.communications.ordermanagement.model.impl.ComplexElementTypeImpl;
import com.oracle.xmlns.communications.ordermanagement.model.impl.DateTimeTypeImpl;
import com.oracle.xmlns.communications.ordermanagement.model.impl.DateTypeImpl;
import com.oracle.xmlns.communications.ordermanagement.model.impl.GroupTypeImpl;
import com.oracle.xmlns.communications.ordermanagement.model.impl.LookupTypeImpl;
import com.oracle.xmlns.communications.ordermanagement.model.impl.NumericTypeImpl;
import com.oracle.xmlns.communications.ordermanagement.model.impl.TextTypeImpl;
import com.oracle.xmlns.communications.ordermanagement.model.impl.XmlTypeImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.AnchorMasterOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.ComplexMasterOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.ComplexRootMasterOrderTemplateNode;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComplexTypeMasterOrderTemplate implements Serializable
{
	private static final long serialVersionUID = 4308281490905719276L;
	private static final Log LOG = LogFactory.getLog(ComplexTypeMasterOrderTemplate.class);

	/**
	 * Keyed by the boxed node id and the type code. A second node with the same id and code
	 * replaces the first.
	 */
	private Map<MultiKey, MasterOrderTemplateNode> nodeMap = new HashMap<MultiKey, MasterOrderTemplateNode>();
	private ComplexRootMasterOrderTemplateNode complexRootNode;
	private AnchorMasterOrderTemplateNode anchorNode;

	/**
	 * Keyed by exact implementation class. Groups map to GROUP, complex elements to COMPLEX_TYPE,
	 * and every other listed kind to VALUE. A subclass or any other implementation has no entry.
	 */
	private static final Map<Class<? extends NamedElementType>, String> TYPECODE_MAP = new HashMap<Class<? extends NamedElementType>, String>();
	static
	{
		TYPECODE_MAP.put(GroupTypeImpl.class, MasterOrderTemplateNode.Type.GROUP.getTypeCode());
		TYPECODE_MAP.put(XmlTypeImpl.class, MasterOrderTemplateNode.Type.VALUE.getTypeCode());
		TYPECODE_MAP.put(TextTypeImpl.class, MasterOrderTemplateNode.Type.VALUE.getTypeCode());
		TYPECODE_MAP.put(NumericTypeImpl.class, MasterOrderTemplateNode.Type.VALUE.getTypeCode());
		TYPECODE_MAP.put(LookupTypeImpl.class, MasterOrderTemplateNode.Type.VALUE.getTypeCode());
		TYPECODE_MAP.put(DateTypeImpl.class, MasterOrderTemplateNode.Type.VALUE.getTypeCode());
		TYPECODE_MAP.put(DateTimeTypeImpl.class, MasterOrderTemplateNode.Type.VALUE.getTypeCode());
		TYPECODE_MAP.put(ComplexElementTypeImpl.class, MasterOrderTemplateNode.Type.COMPLEX_TYPE.getTypeCode());
		TYPECODE_MAP.put(BooleanTypeImpl.class, MasterOrderTemplateNode.Type.VALUE.getTypeCode());
	}

	/**
	 * The cartridge id of the given template node is passed to every node in the new tree.
	 */
	public ComplexTypeMasterOrderTemplate(MasterOrderTemplateNode otNode, String typeName, String typeNs)
	{
		MasterOrderTemplate mot = MasterOrderTemplate.getInstance();
		ComplexTypeManager cTMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
		ComplexType type = cTMgr.getEntity(typeName, typeNs);
		// The tree must be complete before the anchor is created, because the anchor is given the
		// finished root.
		complexRootNode = createTree(mot, cTMgr, type, otNode.getCartridgeID());

		anchorNode = new AnchorMasterOrderTemplateNode(otNode, complexRootNode);
	}

	public AnchorMasterOrderTemplateNode getAnchorNode()
	{
		return anchorNode;
	}

	private ComplexRootMasterOrderTemplateNode createTree(MasterOrderTemplate mot, ComplexTypeManager cTMgr,
			ComplexType type, long cartridgeId)
	{
		// The root is always looked up with the GROUP type code, whatever class the complex type
		// has.
		MasterOrderTemplateNode rootMotNode = mot.findMasterOrderTemplateNode(type.getId().longValue(),
				MasterOrderTemplateNode.Type.GROUP.getTypeCode());
		ComplexRootMasterOrderTemplateNode rootOtNode = createRootNode(rootMotNode, type, cartridgeId);

		// A null element list leaves the root with no children.
		List<NamedElementType> childs = cTMgr.getComplexTypeElements(type);
		if (childs != null)
		{
			for (NamedElementType child : childs)
			{
				// The parent link is set after the child is added here, while createTreeNode does
				// it in the opposite order; either way both directions end up linked.
				ComplexMasterOrderTemplateNode childNode = createTreeNode(mot, child, cartridgeId);
				rootOtNode.addMotChild(childNode);
				childNode.setMotParent(rootOtNode);
			}
		}

		return rootOtNode;
	}

	private void addNode(MasterOrderTemplateNode templateNode)
	{
		// Long.valueOf boxes the id so that keys built from equal ids compare equal inside
		// MultiKey.
		MultiKey key = new MultiKey(Long.valueOf(templateNode.getNodeID()), templateNode.getNodeTypeCode());
		nodeMap.put(key, templateNode);
	}

	private ComplexRootMasterOrderTemplateNode createRootNode(MasterOrderTemplateNode rootMotNode, ComplexType type,
			long cartridgeId)
	{
		ComplexRootMasterOrderTemplateNode root = new ComplexRootMasterOrderTemplateNode(rootMotNode, type, cartridgeId);
		addNode(root);
		return root;
	}

	public ComplexRootMasterOrderTemplateNode getComplexRootNode()
	{
		return complexRootNode;
	}

	private ComplexMasterOrderTemplateNode createTreeNode(MasterOrderTemplate mot, NamedElementType type,
			long cartridgeId)
	{
		ComplexMasterOrderTemplateNode otNode = createNode(mot, type, cartridgeId);
		// Only group elements are expanded. Any element that is not a GroupType becomes a leaf,
		// and recursion goes as deep as groups are nested.
		if (type instanceof GroupType)
		{
			GroupType group = (GroupType) type;
			List<NamedElementType> childs = group.getElementList();
			if (childs != null)
			{
				for (NamedElementType child : childs)
				{
					ComplexMasterOrderTemplateNode childOtNode = createTreeNode(mot, child, cartridgeId);
					childOtNode.setMotParent(otNode);
					otNode.addMotChild(childOtNode);
				}
			}
		}
		return otNode;
	}

	private ComplexMasterOrderTemplateNode createNode(MasterOrderTemplate mot, NamedElementType type, long cartridgeId)
	{
		long nodeId = type.getId().longValue();
		String nodeTypeCode = getTypeCode(type);
		// For an element class missing from TYPECODE_MAP, the type code is null and is passed to
		// findMasterOrderTemplateNode as it is.
		MasterOrderTemplateNode motNode = mot.findMasterOrderTemplateNode(nodeId, nodeTypeCode);
		ComplexMasterOrderTemplateNode votNode = new ComplexMasterOrderTemplateNode(motNode, type, cartridgeId);
		addNode(votNode);
		return votNode;
	}

	private String getTypeCode(NamedElementType namedElementType)
	{
		// getClass() requires an exact class match, so an unlisted class logs an error and returns
		// null instead of throwing.
		String typeCode = TYPECODE_MAP.get(namedElementType.getClass());
		if (typeCode == null)
		{
			LOG.error("Unknown element type -[" + namedElementType.getClass().getName() + "]");
		}
		return typeCode;
	}
}
