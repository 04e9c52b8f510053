/*
 * Calls the subclass's invoke once for each direct child of a view node, one level deep, replacing
 * each complex type container with its anchor nodes. If the node passed in is itself a container,
 * only its anchors are visited.
 */
package oracle.communications.ordermanagement.helper;

import java.util.List;

import oracle.communications.ordermanagement.model.order.ViewNode;

public abstract class ViewNodesVisitor
{

    public void visit( ViewNode viewNode )
    {
        if (viewNode.isComplexTypeContainer()) {
            visitComplexTypeContainer(viewNode);
        } else {
            for ( ViewNode childNode : viewNode.getChildren() )
            {
                // Example: children A, C and B, where C is a container holding anchors X and Y,
                // give invoke calls for A, X, Y and B in that order.
                if(childNode.isComplexTypeContainer()) {
                    // Visit anchor nodes under this complex type container instead
                    visitComplexTypeContainer(childNode);
                } else {
                    invoke( childNode );
                }
            }
        }
    }
    
    private void visitComplexTypeContainer(ViewNode multiAnchorNode) {
        List<ViewNode> anchorViewNodes = multiAnchorNode.getAnchorNodes();
        for (ViewNode anchorViewNode : anchorViewNodes) {
            invoke( anchorViewNode );            
        }        
    }

    public abstract void invoke( ViewNode node );

}
