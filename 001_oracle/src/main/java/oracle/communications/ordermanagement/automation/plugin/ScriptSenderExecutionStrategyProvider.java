package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationException;

/**
 * Strategy provider for send automators, adding the transport that delivers the outbound message.
 */
public interface ScriptSenderExecutionStrategyProvider extends ScriptExecutionStrategyProvider {

	/**
	 * Provides the {@link TransportSubSystem} used to send the outbound message.
	 *  
	 * @return transport sub-system.
	 * @throws AutomationException if failed to create data transport sub-system.
	 */
	public TransportSubSystem getTransportSubSystem() throws AutomationException;
    
}
