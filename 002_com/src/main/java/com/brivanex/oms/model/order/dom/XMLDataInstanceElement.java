/*
 * Exposes a DataInstance whose value is XML text as a DOM element. The element is named after the
 * instance's mnemonic, or "_root" for a root template node. Its single child is the parsed root
 * element of the stored XML. It carries an "index" attribute and, for reference instances only, a
 * "referencedIndex" attribute. The child list, the attribute map and each attribute node are
 * created lazily and cached in fields, so the first call fixes what later calls return. The
 * constructor stores the template node and the instance as user data on this node.
 */
package com.brivanex.oms.model.order.dom;

import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.base.ReferenceDataInstance;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.dom.xml.WrappedElementWithUserData;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDataInstanceElement
    extends AbstractElement {
    static private final Log log=LogFactory.getLog(XMLDataInstanceElement.class);


    /**
     * Source of the name, the XML child, both attributes and the identity used by equals and
     * hashCode.
     */
    private final DataInstance dataInstance;
    private BaseNodeList children;

    public XMLDataInstanceElement (DataInstance dataInstance, Node parent) {
        super(parent);
        this.dataInstance=dataInstance;
        // Both objects are stored with no data handler, so getUserData with the same two keys
        // returns them from this node.
        this.setUserData("http://www.metasolv.com/provisioning/viewRuleContainer", dataInstance.getTemplateNode(), null);
        this.setUserData("http://www.metasolv.com/provisioning/externalInstanceCache", dataInstance, null);

    }

    @Override
    public String getLocalName() {
        if (dataInstance!=null) {
            // Root-type instances get the fixed name "_root"; all other instances use their own
            // mnemonic.
            if(dataInstance.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
                return "_root";
            } else {
                return dataInstance.getMnemonic();
            }
        } else {
            return null;
        }
    }

    @Override
    public String getNodeValue() throws DOMException {
        return null;
    }

    @Override
    public NodeList getChildNodes() {
        if(children==null) {
            children=new BaseNodeList();
            // A blank value leaves the child list empty. The value's toString result is used both
            // for this check and for the parse.
            if(StringUtils.isNotBlank(dataInstance.getDataValue().toString())) {
                // The data value holds an XML document; its root element is exposed as the only child
                try {
                    Document xmlDoc=XMLHelper.parseText(dataInstance.getDataValue().toString(), true);
                    // The parsed root element is wrapped with this element as its parent and this
                    // element's owner document, so it sits inside this element's tree.
                    Element xmlValueElement = new WrappedElementWithUserData(this.getOwnerDocument(), this, xmlDoc.getDocumentElement());
                    children.add(xmlValueElement);
                } catch(Exception x) {
                    String message="Error serializing order data to xml. path["+dataInstance.getMnemonicPath().toString()+"] value["+dataInstance.getDataValue()+"]";
                    log.error(message,x);
                }
            }
        }
        return children;
    }

    /**
     * Attribute nodes and the map are cached on first request and shared, so getAttributes and
     * getAttributeNode return the same Attr objects.
     */
    private Attr indexAttr=null;
    private Attr referenceIndexAttr=null;
    private NamedNodeMap attributes=null;


    @Override
    public NamedNodeMap getAttributes() {
        // The map reuses the cached nodes from getAttributeNode. "referencedIndex" is added only
        // when the instance is a ReferenceDataInstance.
        if(attributes==null) {
            Map attr=new HashMap();
            attr.put("index",getAttributeNode("index"));
            if(dataInstance instanceof ReferenceDataInstance) {
                attr.put("referencedIndex",getAttributeNode("referencedIndex"));
            }
            attributes=new BaseNamedNodeMap(attr);
        }

        return attributes;
    }

    @Override
    public boolean hasAttributes() {
        // Always true because every instance has an "index" attribute.
        return true;
    }

    @Override
    public boolean hasAttribute(String name) {
        if("index".equals(name)) {
            return true;
        } else if("referencedIndex".equals(name) && dataInstance instanceof ReferenceDataInstance) {
            return true;
        }
        return false;
    }

    @Override
    public String getAttribute(String name) {
        if("index".equals(name)) {
            // Builds the string from the current index on every call, whereas getAttributeNode
            // keeps the value read on its first call.
            return Long.toString(dataInstance.getIndex());
        } else if("referencedIndex".equals(name) && dataInstance instanceof ReferenceDataInstance) {
            // This is the index of the referenced instance, not of this one. For example, a
            // reference pointing at an instance with index 12 yields "12".
            return Long.toString(((ReferenceDataInstance)dataInstance).getReferencedDataInstance().getIndex());
        }
        return null;
    }

    @Override
    public Attr getAttributeNode(String name) {
        if("index".equals(name)) {
            if(indexAttr==null) {
                indexAttr=new BaseAttr(this,"index",Long.toString(dataInstance.getIndex()));
            }
            return indexAttr;
        } else if("referencedIndex".equals(name) && dataInstance instanceof ReferenceDataInstance) {
            if(referenceIndexAttr==null) {
                // Read once; the cached attribute keeps this value even if the referenced instance
                // changes later.
                long referenceIndex=((ReferenceDataInstance)dataInstance).getReferencedDataInstance().getIndex();
                referenceIndexAttr=new BaseAttr(this,"referencedIndex",Long.toString(referenceIndex));
            }
            return referenceIndexAttr;
        }
        return null;
    }

    @Override	
    public boolean equals(Object object) {
        // The same object is equal. If the index is assigned (not -1), only the indexes are
        // compared. If the index is -1, the parent indexes must match and DataInstance.equals
        // decides. For example, two instances with index -1 under parent 7 fall through to
        // DataInstance.equals.
        if(object==this) {
            return true;
        } else if(dataInstance==null || object==null || !(object instanceof XMLDataInstanceElement)) {
            return false;
        } else {
            DataInstance otherDataInstance=((XMLDataInstanceElement)object).dataInstance;
            if(dataInstance==otherDataInstance) {
                return true;
            } else if(dataInstance.getIndex()!=-1) {
                return (dataInstance.getIndex()==otherDataInstance.getIndex());
            } else if(otherDataInstance.getParentIndex()!=dataInstance.getParentIndex()) {
                return false;
            } else {
                return dataInstance.equals(otherDataInstance);
            }
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit index into 32 bits the same way Long.hashCode does. For example, index
        // -1 gives -1 ^ -1 = 0, so all instances without an assigned index share hash 0.
        return (int)(dataInstance.getIndex()^(dataInstance.getIndex()>>32));
    }
}
