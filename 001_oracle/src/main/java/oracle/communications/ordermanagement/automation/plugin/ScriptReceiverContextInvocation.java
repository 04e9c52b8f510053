/*
 * Contract through which scripts read and steer the running automation: whether the order is
 * updated, whether the task completes on exit and with which exit status, the order as a DOM,
 * correlators, rethrowing exceptions and marking the transaction rollback-only. It adds these to
 * reset from ScriptContextInvocation.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.Correlator;

import java.rmi.RemoteException;

import org.w3c.dom.Document;

/**
 * ScriptReceiverContextInvocation is a facade that introduces a
 * level of indirection from the plugin java class.
 *
 *
 */
public interface ScriptReceiverContextInvocation extends  ScriptContextInvocation {

	 public void setUpdateOrder(boolean updateOrder);

	 /**
	  * String form of the boolean setter, kept for callers that pass text.
	  */
	 @Deprecated
	 public void setUpdateOrder(String updateOrder);

     public boolean isUpdateOrder();

      public void setCompleteTaskOnExit(boolean completeOnExit);
      
      public boolean isCompleteTaskOnExit();

      public void setExitStatus(String exitStatus);
      
      public String getExitStatus();
      
      public Document getOrderAsDOM() throws AutomationException;
      
      public Document getOrderAsDOM(long orderChangeId);
      
      public Correlator getCorrelator(AutomationContext automationContext);
      
      public void throwException(Exception exception) throws Exception;

      public void setRollbackOnly() throws RemoteException;
}
