/*
 * Loads an order's current data through OrderViewAndData, then returns the child DataInstance at
 * path ControlData. When that child is absent, it throws IllegalStateException with the whole data
 * hierarchy in the message.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.util.FieldPath;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.view.visitor.ViewVisitor;
import com.brivanex.oms.view.visitor.base.DefaultViewWalker;
import com.brivanex.oms.view.visitor.base.StringBuilderViewVisitor;

import oracle.communications.ordermanagement.orchestration.execution.provider.ControlDataProvider;

public class ControlDataProviderImpl implements ControlDataProvider {
    
    public ControlDataProviderImpl() {
    }
    
    public DataInstance asDataInstance(long orderId) throws OMSException {
        // Load the DataInstances for this order
        DataInstance rootDi = getRootDataInstance(orderId);
        
        // Get the ControlData sub-instance - if it exists
        FieldPath controlDataPath = new FieldPath("ControlData");
        // A null result means the order's data holds no ControlData node.
        DataInstance controlDataInstance = rootDi.findChild(controlDataPath);
        if( controlDataInstance != null )
            return controlDataInstance;
        
        // The message carries a text rendering of the entire root hierarchy, so it shows which
        // nodes the data does hold.
        throw new IllegalStateException( "Order " + orderId + " view does not contain control data: " + dataInstanceHierarchyAsString( rootDi ) );
    }

    /**
     * Package-private rather than private, so code in the same package can call or override it.
     */
    DataInstance getRootDataInstance(long orderId) throws OMSException {
        final int orderDataFormat = 2;        
        final MetaData metaData = MetaDataManager.getMetaData();
        final String userName = null;
        Order order = OrderViewAndData.getCurrentOrder(orderDataFormat, metaData, orderId, userName);    
        return order.getRootDataInstance();
    }
    

    private String dataInstanceHierarchyAsString( final DataInstance di ) {
        final ViewVisitor visitor = new StringBuilderViewVisitor();
        // The walker drives the visitor over the tree, and the visitor's toString returns the text
        // it built up.
        DefaultViewWalker.getInstance().visitView(di, visitor);
        return visitor.toString();       
    }
    
}
