/*
 * Wraps a collection of Remark objects as a DOM element named "Remarks". It has one RemarkElement
 * child per remark, created on first access and cached.
 */
package com.brivanex.oms.model.order.dom;

import com.brivanex.oms.model.order.Remark;

import java.util.Collection;
import java.util.Collections;

import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RemarkListElement
    extends AbstractElement {
    private Collection<Remark> remarks;
    private BaseNodeList children;

    public RemarkListElement(Collection<Remark> remarks,Node parent) {
        super(parent);
        // A null collection becomes an empty list, so getChildNodes returns an empty node list
        // instead of failing.
        if(remarks!=null) {
            this.remarks=remarks;
        } else {
            this.remarks=Collections.emptyList();
        }
    }

    @Override
    public String getLocalName() {
        return "Remarks";
    }

    @Override
    public String getNodeValue() throws DOMException {
        return null;
    }

    @Override
    public NodeList getChildNodes() {
        if(children==null) {
            children=new BaseNodeList();
            addRemarksAsNodesToCollection(remarks,children);
        }
        return children;
    }

   /**
    * Protected, so subclasses can change how remarks become nodes. Each RemarkElement gets this
    * list as its parent, and the nodes follow the collection's iteration order.
    */
   protected void addRemarksAsNodesToCollection(Collection<Remark> remarksCollection,Collection<Node> nodeCollection) {
      for(Remark remark:remarksCollection) {
         nodeCollection.add(new RemarkElement(remark,this));
      }
   }
}
