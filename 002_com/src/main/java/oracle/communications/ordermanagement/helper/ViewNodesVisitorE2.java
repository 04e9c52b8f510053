/*
 * Works like the single-exception visitor, but for invokeE2, which may throw an SQLException or an
 * OMSException subtype. Every node is still visited after a failure. Afterwards the last
 * SQLException is thrown if any occurred, otherwise the last OMSException, so an SQL failure takes
 * precedence.
 */
package oracle.communications.ordermanagement.helper;

import com.brivanex.oms.OMSException;

import java.sql.SQLException;

import oracle.communications.ordermanagement.model.order.ViewNode;

public abstract class ViewNodesVisitorE2<A extends SQLException, B extends OMSException>
{
  
  private transient A localExceptionA;
  private transient B localExceptionB;
  
  public void visit(ViewNode node) throws A, B {
    ViewNodesVisitor visitor = new ViewNodesVisitor() {
        public void invoke(ViewNode childNode) {
          try {
            invokeE2(childNode);
          } catch (SQLException e1) {
            localExceptionA = (A) e1;
          } catch (OMSException e2) {
            localExceptionB = (B) e2;
          }
        }        
    };
    visitor.visit(node);
    if (localExceptionA != null) {
      throw localExceptionA;
    } else if (localExceptionB != null) {
      throw localExceptionB;      
    }
  }
  
  public abstract void invokeE2(ViewNode node) throws A, B;  
}
