/*
 * Forwards every script-facing call to the plugin implementation the strategy provider returns at
 * that moment, fetching it afresh on each call. The facade therefore holds no order or task state
 * of its own, and each read reflects whatever implementation the provider currently supplies. All
 * forwarding methods are final, so subclasses can change only the lookup, reset and
 * setRollbackOnly.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.Correlator;

import java.rmi.RemoteException;

import org.w3c.dom.Document;

public class ScriptReceiverContextInvocationImpl implements ScriptReceiverContextInvocation{
	private final ScriptExecutionStrategyProvider strategyProvider;


	/**
	 * The provider must be non-null, since every forwarding call dereferences it.
	 */
	public ScriptReceiverContextInvocationImpl(ScriptExecutionStrategyProvider strategyProvider) {
		this.strategyProvider = strategyProvider;
	}

	/**
	 * The single lookup point that all final methods go through; overriding it redirects every
	 * call.
	 */
	protected AbstractScriptPluginImplementation getScriptPluginImplementation() {
		return strategyProvider.getScriptPluginImplementation();
	}

    
	 public final void setUpdateOrder(boolean updateOrder){
		this.getScriptPluginImplementation().setUpdateOrder(updateOrder);
			}

	 @Override
	@Deprecated
	public final void setUpdateOrder(String updateOrder) {
		// Parsed with Boolean.parseBoolean: "TRUE" gives true, while "yes" or null give false.
		getScriptPluginImplementation().setUpdateOrder(Boolean.parseBoolean(updateOrder));
	}

     public final boolean isUpdateOrder(){
    	 return this.getScriptPluginImplementation().isUpdateOrder();
       }

     public final void setCompleteTaskOnExit(boolean completeOnExit){
    	 this.getScriptPluginImplementation().setCompleteTaskOnExit(completeOnExit);
     }

     public final boolean isCompleteTaskOnExit(){
    	 return this.getScriptPluginImplementation().isCompleteTaskOnExit();
       }

      public final void setExitStatus(String exitStatus){
    	  this.getScriptPluginImplementation().setExitStatus(exitStatus);
      }

      public final String getExitStatus(){
    	  return this.getScriptPluginImplementation().getExitStatus();
      }

      public final Document getOrderAsDOM() throws AutomationException{
    	  return this.getScriptPluginImplementation().getOrderAsDOM();
      }

      public final Document getOrderAsDOM(long orderChangeId) {
    	  return this.getScriptPluginImplementation().getOrderAsDOM(orderChangeId);
      }

      public final void throwException(Exception exception) throws Exception {
    	this.getScriptPluginImplementation().throwException(exception);
      }

      public final Correlator getCorrelator(AutomationContext automationContext){
    	  return this.getScriptPluginImplementation().getCorrelator(automationContext);
      }

	@Override
	public void reset() {}

	@Override
	public void setRollbackOnly() throws RemoteException {
		this.getScriptPluginImplementation().setRollbackOnly();
	}

}
