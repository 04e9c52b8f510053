package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.jsp.xmlapi.XMLProcessorUtil;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.OrderViewTemplate;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/** Collects order data changes as XML <Add>, <Update> and <Delete> elements.
 **/
 public class XMLOrderComparisonVisitor extends AbstractOrderComparisonVisitor 
 {

	/**
	 * This is only the starting capacity; the buffers grow as needed.
	 */
	private static final int DATA_CHANGES_XML_INITAL_LENGTH = 128;
	private static final String SIGNIFICANT = "significant";
	private static final String PATH = "path";
	private static final String OLD_VALUE = "oldValue";
	private static final String CHANGES_ELEMENT_NAME = "Changes";
	/**
	 * There is no closing ">" here because the xmlns attribute is added after it.
	 */
	private static final String CHANGES_BEGIN_TAG_NS = "<"
			+ CHANGES_ELEMENT_NAME;
	private static final String CHANGES_BEGIN_TAG = "<"
			+ CHANGES_ELEMENT_NAME + ">";
	private static final String CHANGES_END_TAG = "</"
			+ CHANGES_ELEMENT_NAME + ">";

	private static final String ADD_DATA_XML_TAG = "Add";
	private static final String UPDATE_DATA_XML_TAG = "Update";
	private static final String DELETE_DATA_XML_TAG = "Delete";

	/**
	 * Changes are kept in three buffers so the output groups all Adds before Updates before
	 * Deletes, whatever order the callbacks came in.
	 */
	private final StringBuffer addNodes;
	private final StringBuffer updateNodes;
	private final StringBuffer deleteNodes;
	private final OrderViewTemplate orderViewTemplate;

	private static Log log = LogFactory.getLog(XMLOrderComparisonVisitor.class);

	public XMLOrderComparisonVisitor() 
	{
		this(null);
	}

	public XMLOrderComparisonVisitor(OrderViewTemplate orderViewTemplate) 
	{
		super(new NodePath());
		this.orderViewTemplate = orderViewTemplate;
		addNodes = new StringBuffer(DATA_CHANGES_XML_INITAL_LENGTH);
		updateNodes = new StringBuffer(DATA_CHANGES_XML_INITAL_LENGTH);
		deleteNodes = new StringBuffer(DATA_CHANGES_XML_INITAL_LENGTH);
	}
	
	/**
	 * Appends an <Add> element for the added node to the add buffer.
	 */
	@Override
	public void nodeAdded(OrderTemplateNode addedNode, long parentNodeIndex,
			Element addedElement) throws OrderComparisonAbortedException 
	{
		Map<String, Object> attributeMap = new HashMap<String, Object>();
		attributeMap.put(PATH, getCurrentGroupPath().getPath());
		attributeMap.put(SIGNIFICANT, isNodeSignificant(addedNode));
		StringBuilder nodeAddedData = new StringBuilder();
		// The added content is appended without escaping because it is already XML markup. The
		// path is the enclosing group path.
		XMLProcessorUtil.appendAddedXMLElement(addedNode, addedElement,	nodeAddedData);
		XMLProcessorUtil.appendXMLElementNoEscape(addNodes, ADD_DATA_XML_TAG, nodeAddedData.toString(), attributeMap); 
	}

	/**
	 * Appends an <Update> element for the updated node to the update buffer.
	 */
	@Override
	public void nodeUpdated(OrderTemplateNode updatedNode,
			long parentNodeIndex, long updateNodeIndex, String oldValue,
			String updatedValue, Element oldElement, Element newElement)
			throws OrderComparisonAbortedException {

		// complex type wrapper nodes are not reported as updates
		if (updatedNode.getType() == 12) {
			return;
		}
		
		Map<String, Object> attributeMap = new HashMap<String, Object>();
		// Unlike adds, the path includes the updated node's own index.
		attributeMap.put(PATH, getCurrentGroupPath().getPath(updatedNode, updateNodeIndex));
		attributeMap.put(OLD_VALUE, oldValue);
		attributeMap.put(SIGNIFICANT, isNodeSignificant(updatedNode));

		XMLProcessorUtil.appendXMLElement(updateNodes, UPDATE_DATA_XML_TAG, updatedValue, attributeMap);
	}

	/**
	 * Appends a <Delete> element for the deleted node to the delete buffer.
	 */
	@Override
	public void nodeDeleted(OrderTemplateNode deletedNode,
			long parentNodeIndex, long deletedNodeIndex, Element deletedElement)
			throws OrderComparisonAbortedException {

		Map<String, Object> attributeMap = new HashMap<String, Object>();
		attributeMap.put(PATH, getCurrentGroupPath().getPath(deletedNode, deletedNodeIndex));
		attributeMap.put(SIGNIFICANT, isNodeSignificant(deletedNode));

		XMLProcessorUtil.appendXMLElement(deleteNodes, DELETE_DATA_XML_TAG, attributeMap);
	}

	public StringBuffer getOrderDataXML() 
	{
		return getOrderDataXML(null);
	}

	/** 
	 * @param namespaceUri
	 *            the default namespace of the Changes element, or empty for none
	 * @return the StringBuffer containing the data changes xml elements sperated by type <Add>, <Update> and <Delete>.
	 *         The resulting xml will look similar to the sample format below:
	 *         
	 * <Changes> 
	 *     <Add> ... </Add>
	 *     <Add> ... </Add>
	 *     <Update> ... </Update>
	 *     <Delete> ... </Delete>
	 *     <Delete> ... </Delete>
	 * </Changes>    
	 */
	public StringBuffer getOrderDataXML(String namespaceUri) 
	{
		// This changes the add buffer in place and returns it. A second call would wrap it again
		// and append the update and delete buffers once more, so call it only once.
		if (StringUtils.isEmpty(namespaceUri)) 
		{
			addNodes.insert(0, CHANGES_BEGIN_TAG);
		} 
		else 
		{
			addNodes.insert(0, CHANGES_BEGIN_TAG_NS + " xmlns=\""
					+ namespaceUri + "\">");
		}
		return addNodes.append(updateNodes).append(deleteNodes).append(
				CHANGES_END_TAG);
	}

	private OrderViewTemplate getOrderViewTemplate() 
	{
		return this.orderViewTemplate;
	}

	/**
	 * @param templateNode
	 *            the OrderTemplateNode to check
	 * @return the significant flag of the node's ViewNode in the OrderViewTemplate if there is one;
	 *         Otherwise returns the isSignificant flag in the templateNode
	 */
	boolean isNodeSignificant(OrderTemplateNode templateNode) 
	{
		// A view template, if there is one, overrides the template node's own significance only
		// when it has a matching ViewNode.
		if (getOrderViewTemplate() != null) 
		{
			ViewNode viewNode = getOrderViewTemplate().getViewNode(
					templateNode.getNodeID(), templateNode.getNodeTypeCode());
			if (viewNode != null) 
			{
				return viewNode.isSignificant();
			}
		}
		return templateNode.isSignificant();
	}

}
