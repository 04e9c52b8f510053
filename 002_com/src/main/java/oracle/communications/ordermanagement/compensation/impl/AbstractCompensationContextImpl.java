/*
 * Base for compensation strategy rule contexts, holding the compensation action chosen while a
 * strategy expression runs. Subclasses store a choice through setCompensationAction and supply the
 * design-time fallback. Callers run ckeckIfCompensationActionSet after the expression, so an unset
 * action is filled with that default before getCompensationAction is read.
 */
package oracle.communications.ordermanagement.compensation.impl;

import com.metasolv.oms.orderModel.x2002.x06.x25.GenericTaskType;

import oracle.communications.ordermanagement.compensation.CompensationAction;
import oracle.communications.ordermanagement.compensation.CompensationStrategyRuleContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Covers all the common methods required for compensation operations.
 *
 */

public abstract class AbstractCompensationContextImpl implements
		CompensationStrategyRuleContext {

	private final static Log LOG = LogFactory.getLog(AbstractCompensationContextImpl.class);
	/**
	 * Stays null until a subclass or the fallback stores an action.
	 */
	private CompensationAction compAction;
			
	/**
	 * Acts only when no action is held: it logs a warning naming the order and task, then calls
	 * setDefaultAction so that a later getCompensationAction sees the subclass default.
	 */
	public void ckeckIfCompensationActionSet() {
		
		if(compAction == null){
			if (LOG.isWarnEnabled()) {
				LOG.warn("Compensation action is not set by the compensation strategy expression"
						+ " for orderId[." + getOrderId()
						+ "] task[" + getTaskName()						
						+ "]."
						+ " Therefore, OSM defaults it to "
						+ "the static compensation strategy as specified at design time.");
			}
			setDefaultAction();
		}	
	}
	
	protected abstract void setDefaultAction();
	
	protected abstract CompensationAction getDefaultCompensationAction(GenericTaskType task);

	
	protected void setCompensationAction(CompensationAction action) {
		this.compAction = action;
	}

	public CompensationAction getCompensationAction() {
		return this.compAction;

	}

	
}
