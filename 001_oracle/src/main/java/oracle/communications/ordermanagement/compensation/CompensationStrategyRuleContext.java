/*
 * Gives compensation rules an order's id, process and task names, plus its historical, current and
 * changed data as DOM.
 */
package oracle.communications.ordermanagement.compensation;

import org.w3c.dom.Document;

public interface CompensationStrategyRuleContext {
	
	public long getOrderId();
	
	public String getProcessName();
	
	public String getTaskName();

	public Document getHistoricalOrderDataAsDOM();
	
	public Document getCurrentOrderDataAsDOM();
	
	public Document getDataChangesAsDOM();
}
