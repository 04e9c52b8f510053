/*
 * Fills an order's data instance tree with the default instances its view template requires. The
 * one-argument createDefaultDataInstances first recurses into the existing children. It then walks
 * the node's template children through ViewNodesVisitor, which swaps complex type containers for
 * their anchor nodes, and passes each one to the two-argument overload. That overload creates the
 * missing instances and recurses into each new one so that its own defaults appear too. The
 * remaining methods wrap an Order in a SessionOrderImpl, rebuilding the order only when the held
 * session order is absent or invalid.
 */
package oracle.communications.ordermanagement.helper;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.VisualDataInstance;
import com.brivanex.oms.model.order.base.BaseDataInstance;
import com.brivanex.oms.model.order.base.BaseVisualDataInstance;
import com.brivanex.oms.request.BadParameterException;

import java.rmi.RemoteException;

import oracle.communications.ordermanagement.model.order.SessionOrder;
import oracle.communications.ordermanagement.model.order.SessionOrderRebuilder;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.impl.SessionOrderImpl;

public class OrderHelper
{
    /**
     * Existing children are completed before this node's own defaults are added, so instances
     * created afterwards are filled by the recursion inside the two-argument overload rather than
     * by this loop.
     */
    public static void createDefaultDataInstances(final DataInstance node) {
        // First create data instances for descendents
        for(DataInstance child :  node.getChildren()) {
            createDefaultDataInstances(child);
        }      
        
        ViewNode templateNode = node.getTemplateNode();

        // Then create data instances for this nodes direct children
        ViewNodesVisitor visitor = new ViewNodesVisitor(){
            public void invoke( ViewNode childTemplateNode )
            {
                OrderHelper.createDefaultDataInstances( node, childTemplateNode );
            }
        };
        visitor.visit( templateNode );
    }
  
    public static void createDefaultDataInstances(DataInstance parent, ViewNode childViewNode)
    {        
        
        // Existing children are matched by the template node's mnemonic. Example: min 2, max 5
        // with one existing child creates one more; min 0, max 3 creates none; min 0, max 1 with
        // no child creates one through the first branch below.
        int              childCount = parent.findChildren(childViewNode.getMnemonic()).size();
        int              min = childViewNode.getMinInstances();
        int              max = childViewNode.getMaxInstances();
        // 0 or 1 min AND max is 1 AND child does not exists
        // AND node type != complex type (eg ACCNT.ADDR)
        //    then: create one child
        // otherwise create as many children as are missing up to min
        if (((min == 0 ) || (min == 1)) && (max == 1) && (childCount == 0) &&
             !childViewNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) {
            DataInstance dataInstance;
            // A visual parent gets a visual child, and any other parent gets a plain data
            // instance; the loops below make the same choice.
            if (parent instanceof VisualDataInstance) {
                dataInstance = BaseVisualDataInstance.createVisualDataInstance(childViewNode, (VisualDataInstance) parent);
            } else {
                dataInstance = BaseDataInstance.createDataInstance(childViewNode, parent);
            }
            OrderHelper.createDefaultDataInstances(dataInstance);            
        } else {
            // When childCount already meets or exceeds min, this is zero or negative and the loops
            // below create nothing.
            int instancesToCreate = min - childCount;
            if (parent instanceof VisualDataInstance) {
                for (int i = 0; i < instancesToCreate; i++) {
                     DataInstance child = BaseVisualDataInstance.createVisualDataInstance(childViewNode, (VisualDataInstance) parent);
                     OrderHelper.createDefaultDataInstances(child);
                 }
             } else {
                 for (int i = 0; i < instancesToCreate; i++) {
                     DataInstance child = BaseDataInstance.createDataInstance(childViewNode, parent);
                     OrderHelper.createDefaultDataInstances(child);
                 }
             }            
        }
    }

    public static SessionOrder createSessionOrder(Order order, long sessionBaseWebId)
    {
        return new SessionOrderImpl(order, sessionBaseWebId);
    }

    public static SessionOrder rebuildSessionOrder(SessionOrder sessionOrder, SessionOrderRebuilder rebuilder, long sessionBaseWebId) throws RemoteException,
      OMSException,
      BadParameterException
    {
        // The existing session order is reused unless it is null or reports an invalid order. Only
        // then is the rebuilder asked for a fresh Order, which is wrapped with the given
        // sessionBaseWebId, and any exception from the rebuilder propagates to the caller.
        if ((sessionOrder == null) || !sessionOrder.isOrderValid())
        {
            Order order = rebuilder.rebuildOrder();
            return new SessionOrderImpl(order, sessionBaseWebId);
        }
        return sessionOrder;
    }
}
