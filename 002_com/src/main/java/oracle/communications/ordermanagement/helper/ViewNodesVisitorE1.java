/*
 * Runs ViewNodesVisitor with an invoke that may throw an OMSException subtype. Each throw is
 * caught so the remaining nodes are still visited, and the last caught exception is rethrown after
 * the walk.
 */
package oracle.communications.ordermanagement.helper;

import com.brivanex.oms.OMSException;

import oracle.communications.ordermanagement.model.order.ViewNode;

public abstract class ViewNodesVisitorE1<A extends OMSException>
{
  
  private transient A localException;
  
  public void visit(ViewNode node) throws A {
    ViewNodesVisitor visitor = new ViewNodesVisitor() {
        public void invoke(ViewNode childNode) {
          try {
            invokeE1(childNode);
          } catch (OMSException e) {
            localException = (A) e;
          }
        }        
    };
    visitor.visit(node);
    if (localException != null) {
      throw localException;
    }
  }
  
  public abstract void invokeE1(ViewNode node) throws A ;  
}
