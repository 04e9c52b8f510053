/*
 * Static factory that hides the concrete starter. Every call builds a new ComponentStarterImp from
 * the given metadata, compensation item, IDs, data-format factory and order component, and returns
 * it only as a ComponentStarter. The private constructor prevents instances. Because the
 * implementation's constructor is package-private, callers outside this package must obtain
 * starters through this factory.
 */
package com.brivanex.oms.compensation;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;

import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;

public final class ComponentStarterFactory {
	
	private ComponentStarterFactory() {}
	
	public static ComponentStarter getComponentStarter(MetaData metaData, 
			                                           UnfinishedCompensationItem compensationCandidate, 
			                                           long targetOrderID,
			                                           long compensationID,			
			                                           XMLDataFormatFactory factory,
			                                           long cartridgeID, OrderComponent orderComponent) {
		return new ComponentStarterImp(metaData, compensationCandidate, targetOrderID, compensationID, factory, cartridgeID, orderComponent);
	}
}
