package com.brivanex.oms.model.order.dom;

import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.base.ReferenceDataInstance;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.dom.xml.BaseTextNode;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the elements of the order DOM (order, remarks, data instances), with the helper that
 * turns order data instances into elements.
 */
public abstract class AbstractElement
    extends oracle.communications.ordermanagement.util.dom.xml.AbstractElement {

    private static final long serialVersionUID = -3020104808627664010L;

    public AbstractElement(Node parentNode) {
        super(parentNode);
    }

    /**
     * Adds one element per data instance to nodes, in the order of dataInstances, each with
     * parent as its parent node. Instances of the XML data type become XMLDataInstanceElements;
     * value instances (also references to a value) hold their value as text; root, group and
     * complex type instances hold their children's elements, built on first access. Values are
     * formatted with formatFactory, or written with toString when it is null. The elements take
     * the given namespace URI, which may be null.
     */
    public static void addDataInstancesAsNodesToCollection(Collection<DataInstance> dataInstances, DataFormatFactory formatFactory,
                                                           Node parent, Collection<Node> nodes, String namespace) {
        for(DataInstance dataInstance:dataInstances) {
            // XML instances get their own element type; every other instance, references included,
            // goes through DataInstanceElement, which tells values from groups itself.
            if(dataInstance.getType()==DataType.XML) {
                nodes.add(new XMLDataInstanceElement(dataInstance,parent));
            } else {
                nodes.add(new DataInstanceElement(dataInstance,formatFactory,parent,namespace));
            }
        }
    }

    /**
     * Element of one data instance, named "_root" for the root and after the mnemonic otherwise,
     * with an index attribute and, for references, a referencedIndex attribute.
     */
    static class DataInstanceElement
        extends AbstractElement {

        private static final long serialVersionUID = 4458263226151357186L;

        private final DataInstance dataInstance;
        private final DataFormatFactory formatFactory;
        private final String namespace;
        private final boolean valueInstance;
        private BaseNodeList children;
        private NamedNodeMap attributes;

        DataInstanceElement(DataInstance dataInstance, DataFormatFactory formatFactory, Node parent, String namespace) {
            super(parent);
            this.dataInstance=dataInstance;
            this.formatFactory=formatFactory;
            this.namespace=namespace;
            // A reference counts as a value instance when its target is a value, so it shows the
            // target's value as text and has no child elements. getReferenced reads dataInstance,
            // so this must stay after that assignment.
            this.valueInstance=dataInstance.isNodeType(MasterOrderTemplateNode.Type.VALUE)
                || (dataInstance.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)
                    && getReferenced().isNodeType(MasterOrderTemplateNode.Type.VALUE));
            // The same user data as XMLDataInstanceElement, so rules can find the instance of a node.
            this.setUserData("http://www.metasolv.com/provisioning/viewRuleContainer", dataInstance.getTemplateNode(), null);
            this.setUserData("http://www.metasolv.com/provisioning/externalInstanceCache", dataInstance, null);
        }

        /**
         * The referenced instance of a reference, else the instance itself.
         */
        private DataInstance getReferenced() {
            if(dataInstance instanceof ReferenceDataInstance) {
                return ((ReferenceDataInstance)dataInstance).getReferencedDataInstance();
            }
            return dataInstance;
        }

        @Override
        public String getLocalName() {
            // The root is always named "_root", whatever its mnemonic; every other instance takes
            // its mnemonic as name.
            if(dataInstance.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
                return "_root";
            }
            return dataInstance.getMnemonic();
        }

        @Override
        public String getNamespaceURI() {
            return namespace;
        }

        /**
         * A value instance gives its formatted value, which its text child reads; a group gives
         * null. A missing or null value gives "".
         */
        @Override
        public String getNodeValue() throws DOMException {
            if(!valueInstance) {
                return null;
            }
            DataValue value=dataInstance.getDataValue();
            if(value==null || value.isNull()) {
                return "";
            }
            if(formatFactory!=null) {
                // A format is created on every call, for this instance.
                return formatFactory.createDataFormat(dataInstance).format(value);
            }
            return value.toString();
        }

        @Override
        public NodeList getChildNodes() {
            // Built once and cached, so later changes to the data are not seen.
            if(children==null) {
                BaseNodeList nodes=new BaseNodeList();
                if(valueInstance) {
                    nodes.add(new BaseTextNode(this));
                } else {
                    // Children come from the referenced instance, so a reference to a group shows
                    // the group's content; they keep this element's formatter and namespace.
                    addDataInstancesAsNodesToCollection(getReferenced().getChildren(),formatFactory,this,nodes,namespace);
                }
                children=nodes;
            }
            return children;
        }

        @Override
        public NamedNodeMap getAttributes() {
            // Built once and cached, like the children; index is always present, referencedIndex
            // only for references.
            if(attributes==null) {
                Map<String, Node> attr=new HashMap<String, Node>();
                // Written in decimal, so index 3 gives index="3".
                attr.put("index",new BaseAttr(this,"index",Long.toString(dataInstance.getIndex())));
                if(dataInstance instanceof ReferenceDataInstance) {
                    attr.put("referencedIndex",new BaseAttr(this,"referencedIndex",Long.toString(getReferenced().getIndex())));
                }
                attributes=new BaseNamedNodeMap(attr);
            }
            return attributes;
        }
    }
}
