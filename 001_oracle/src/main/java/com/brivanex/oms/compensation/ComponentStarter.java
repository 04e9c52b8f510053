/*
 * Single-method contract for starting a component, which reports failure as
 * ComponentStartException.
 */
package com.brivanex.oms.compensation;

public interface ComponentStarter {
	
	void start() throws ComponentStartException;
}
