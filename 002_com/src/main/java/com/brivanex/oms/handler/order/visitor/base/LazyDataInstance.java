/*
 * Order data instance whose children are loaded on first use. The node info and visitor it was
 * built with are stored. The first call to any child accessor, or serialization, re-visits the
 * node through the cache manager with the stored visitor, which fills in the children. Value nodes
 * are marked populated at construction, so they never trigger a visit.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.cache.jboss.JBossOrderCacheManager;
import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorNode;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.base.BaseDataInstance;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.model.order.ViewNode;

import org.jboss.cache.CacheException;

public class LazyDataInstance extends BaseDataInstance implements Serializable {

	private static final long serialVersionUID = -5994275093532728946L;

	/**
	 * Transient, so it is lost on serialization; children are therefore loaded before writing,
	 * while it is still available.
	 */
	private final transient VisitorNode nodeInfo;

	private final transient OrderVisitor visitor;
	
	private boolean childrenPopulated = false;

    public LazyDataInstance(ViewNode viewNode, long index, long parentIndex, boolean isInstanceLocked, VisitorNode nodeInfo, OrderVisitor visitor) {
        super(viewNode, index, parentIndex, isInstanceLocked);
        this.nodeInfo = nodeInfo;
        this.visitor = visitor;
        
        
        if(viewNode.isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
            childrenPopulated = true;
        }
    }
    
    private void populateChildren() throws RuntimeException{
        if(!childrenPopulated) {
        	// The flag is set before the visit, so an accessor called while the visit runs does
        	// not start a second one, and a failed visit is not retried.
        	childrenPopulated = true;
            try {
                JBossOrderCacheManager.visitNode(getNodeInfo(), getTemplateNode(), getVisitor());
            } catch (CacheException e) {
                // The overridden accessors cannot throw the checked CacheException, so it is
                // wrapped unchecked with its cause kept.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

	public VisitorNode getNodeInfo() {
		return nodeInfo;
	}
	
    protected OrderVisitor getVisitor() {
		return visitor;
	}

	@Override
	public Collection<DataInstance> getChildren() {
        populateChildren();
		return super.getChildren();
	}

	@Override
	public DataInstance findSelfOrDescendent(long nodeIndex) {
        populateChildren();
		return super.findSelfOrDescendent(nodeIndex);
	}

	@Override
	public Collection<DataInstance> findChildren(String mnemonic) {
        populateChildren();
		return super.findChildren(mnemonic);
	}

	@Override
	public Collection<DataInstance> findChildren(String mnemonic, String typeName, String typeNs) {
        populateChildren();
		return super.findChildren(mnemonic, typeName, typeNs);
	}

	@Override
	public DataInstance findChild(String mnemonic, String typeName, String typeNs, long index) {
        populateChildren();
		return super.findChild(mnemonic, typeName, typeNs, index);
	}

	@Override
    public Set<DataInstance> findByFieldPath(FieldPathDef path, int index) {
        populateChildren();
		return super.findByFieldPath(path, index);
	}

	@Override
	public Set<DataInstance> getDescendents() {
        populateChildren();
		return super.getDescendents();
	}

	// children must be loaded before the instance is serialized
	private void writeObject(ObjectOutputStream out) throws IOException {
        populateChildren();
        out.defaultWriteObject();
	}
}
