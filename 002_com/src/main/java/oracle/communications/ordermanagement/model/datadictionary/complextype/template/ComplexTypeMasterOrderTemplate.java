/*
 * Builds a tree of template nodes for one named complex type, looked up through the complex type
 * manager. The constructor creates a root node and then one node for each element of the type. It
 * descends recursively into elements that are groups, and every other element becomes a leaf. Each
 * node wraps the shared master node found by its element id and type code, and is linked to its
 * parent in both directions. Each node is also recorded in nodeMap. The finished root is wrapped
 * in an anchor node together with the node passed in, and the getters expose both.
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

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComplexTypeMasterOrderTemplate implements Serializable
{
	private static final long serialVersionUID = 4308281490905719276L;

	private static final Log LOG = LogFactory.getLog(ComplexTypeMasterOrderTemplate.class);

	/**
	 * Keyed by the pair (node id, type code) and written only through addNode, so a later node
	 * with the same pair replaces the earlier entry.
	 */
	private final Map<MultiKey<?>, MasterOrderTemplateNode> nodeMap = new HashMap<MultiKey<?>, MasterOrderTemplateNode>();

	private final ComplexRootMasterOrderTemplateNode complexRootNode;

	private final AnchorMasterOrderTemplateNode anchorNode;
	
	/**
	 * Keys are exact implementation classes, and getTypeCode looks them up with getClass(), so a
	 * subclass of a listed class gets no code.
	 */
	private static final Map<Class<? extends NamedElementType>, String> TYPECODE_MAP;

	static
	{
		// Groups map to GROUP and complex elements map to COMPLEX_TYPE. The remaining seven simple
		// types all share VALUE.
		TYPECODE_MAP = new HashMap<Class<? extends NamedElementType>, String>();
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
	 * Constructor for building the order tree for the specified type
	 *
	 * @param otNode
	 * @param typeName
	 * @param typeNs
	 */
	public ComplexTypeMasterOrderTemplate(MasterOrderTemplateNode otNode, String typeName, String typeNs)
	{
		MasterOrderTemplate mot = MasterOrderTemplate.getInstance();
		ComplexTypeManager cTMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
		// createTree dereferences this result straight away, so the type must resolve here.
		ComplexType type = cTMgr.getEntity(typeName, typeNs);
        // The root has to exist before the anchor is built, because the anchor receives it. The
        // cartridge id of the given node is passed to every node in the tree.
        this.complexRootNode = this.createTree(mot, cTMgr, type, otNode.getCartridgeID());
		this.anchorNode = new AnchorMasterOrderTemplateNode(otNode, this.complexRootNode);
	}

	/**
	 * Return the anchor node.
	 *
	 * @return the anchorNode
	 */
	public AnchorMasterOrderTemplateNode getAnchorNode()
	{
		return this.anchorNode;
	}

	/**
	 * Builds the order tree for the specified type.
	 * @param mot the MasterOrderTemplate into which we add type
	 * @param ctMgr the ComplexTypeManager used to build starting from type
	 * @param type the type to add to the MasterOrderTemplate
	 * @param cartridgeId the cartridge id of the created nodes
	 */
	private ComplexRootMasterOrderTemplateNode createTree(MasterOrderTemplate mot, ComplexTypeManager cTMgr, ComplexType type, long cartridgeId)
	{
		// Get the root so we can add its children.
		MasterOrderTemplateNode rootMotNode = mot.findMasterOrderTemplateNode(type.getId().longValue(), MasterOrderTemplateNode.Type.GROUP.getTypeCode());
		// The root is registered in nodeMap before any child, and its master node is looked up by
		// the type id with the GROUP code.
		ComplexRootMasterOrderTemplateNode rootOtNode = this.createRootNode(rootMotNode, type, cartridgeId);
		// A null element list leaves the root without children.
		List<NamedElementType> childs = cTMgr.getComplexTypeElements(type);
		if (childs != null)
		{
			for (NamedElementType child : childs)
			{
				ComplexMasterOrderTemplateNode childNode = this.createTreeNode(mot, child, cartridgeId);
				// Links are set on both sides, so a child can walk up to the root and the root can
				// walk down to the child.
				rootOtNode.addMotChild(childNode);
				childNode.setMotParent(rootOtNode);
			}
		}
		return rootOtNode;
	}
	/**
	 * Adds a node to the nodeMap.
	 *
	 * @param templateNode
	 */
	private void addNode(MasterOrderTemplateNode templateNode)
	{
		// Pairing the id with the type code keeps nodes with equal ids but different codes apart.
		// For example, id 5 as GROUP and id 5 as VALUE are two separate entries.
		MultiKey<?> key = new MultiKey(templateNode.getNodeID(), templateNode.getNodeTypeCode());
		this.nodeMap.put(key, templateNode);
	}



	/**
	 * Creates a root node and adds it to the nodeMap.
	 *
	 * @param rootMotNode
	 * @param type
	 */
	private ComplexRootMasterOrderTemplateNode createRootNode(MasterOrderTemplateNode rootMotNode, ComplexType type, long cartridgeId)
	{
		ComplexRootMasterOrderTemplateNode root = new ComplexRootMasterOrderTemplateNode(rootMotNode, type, cartridgeId);
		this.addNode(root);
		return root;
	}

	/**
	 * Return the root node for the tree.
	 *
	 * @return the rootNode
	 */
	public ComplexRootMasterOrderTemplateNode getComplexRootNode()
	{
		return this.complexRootNode;
	}

	/**
	 * Builds the subtree depth first. The recursion depth follows the nesting of groups, and
	 * non-group elements end the recursion.
	 */
	private ComplexMasterOrderTemplateNode createTreeNode(MasterOrderTemplate mot, NamedElementType type, long cartridgeId)
	{
		// The parent node is created before its children so that each child can be pointed back at
		// it.
		ComplexMasterOrderTemplateNode otNode = this.createNode(mot, type, cartridgeId);
		if (type instanceof GroupType)
		{
			GroupType group = (GroupType) type;
			// A null element array is treated the same as an empty group.
			NamedElementType[] children = group.getElementArray();
			if (children != null)
			{
				for (NamedElementType child : children)
				{
					ComplexMasterOrderTemplateNode childOtNode = this.createTreeNode(mot, child, cartridgeId);
					childOtNode.setMotParent(otNode);
					otNode.addMotChild(childOtNode);
				}
			}
		}
		return otNode;
	}


	/**
	 * Creates a node for the element and adds it to the nodeMap.
	 *
	 * @param mot
	 * @param type
	 *            the element type
	 * @param cartridgeId
	 */
	private ComplexMasterOrderTemplateNode createNode(MasterOrderTemplate mot, NamedElementType type, long cartridgeId)
	{
		long nodeId = type.getId().longValue();
		// This may be null for an unmapped element class. The null is passed on to the lookup
		// unchanged.
		String nodeTypeCode = this.getTypeCode(type);
		// Find the MasterOrderTemplateNode for this type to share (not clone)
		MasterOrderTemplateNode motNode = mot.findMasterOrderTemplateNode(nodeId, nodeTypeCode);
		ComplexMasterOrderTemplateNode votNode = new ComplexMasterOrderTemplateNode(motNode, type, cartridgeId);
		this.addNode(votNode);
		return votNode;
	}

	private String getTypeCode(NamedElementType namedElementType)
	{
		// An unknown class is logged as an error instead of thrown, and the caller receives null.
		String typeCode = TYPECODE_MAP.get(namedElementType.getClass());
		if (typeCode == null)
		{
			LOG.error("Unknown element type -[" + namedElementType.getClass().getName() + "]");
		}
		return typeCode;
	}

}
