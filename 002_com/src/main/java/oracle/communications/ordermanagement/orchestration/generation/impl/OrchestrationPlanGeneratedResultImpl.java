/*
 * Holds the pair that plan generation produces: the execution-side OrchestrationPlan and the
 * generated XmlBeans plan. Both are set once in the constructor and returned unchanged by the two
 * getters.
 */
package oracle.communications.ordermanagement.orchestration.generation.impl;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratedResult;

public class OrchestrationPlanGeneratedResultImpl implements
		OrchestrationPlanGeneratedResult {

	private OrchestrationPlan orchestrationPlan;
	private OrchestrationPlanOutputType generatedOrchestrationPlan;
	
	/**
	 * Neither argument is checked, so a null is stored and later returned as is.
	 */
	public OrchestrationPlanGeneratedResultImpl(
			OrchestrationPlan orchestrationPlan,
			OrchestrationPlanOutputType generatedOrchestrationPlan) {
		super();
		this.orchestrationPlan = orchestrationPlan;
		this.generatedOrchestrationPlan = generatedOrchestrationPlan;
	}

	@Override
	public OrchestrationPlan getOrchestrationPlan() {
		return this.orchestrationPlan;
	}

	@Override
	public OrchestrationPlanOutputType getGeneratedOrchestrationPlan() {
		return this.generatedOrchestrationPlan;
	}

}
