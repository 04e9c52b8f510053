package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationProcessType;

import java.io.Writer;

import org.w3c.dom.Document;

/**
 * This interface allows users to generate an OrchestrationPlan based on a
 * input Order DOM.
 */
public interface OrchestrationPlanGenerator
{
	/**
	 * Generates an Orchestration Plan based on the given order and contained in a
	 * Decomposition model defined by <code>orchestrationProcess</code>.
	 * 
	 * @param orchestrationProcess the model used to decompose the order.
	 * @param orderDoc the order document to base the decomposition on.
	 * @return the generated OrchestrationPlan.
	 * @throws OrchestrationPlanGeneratorException
	 */
	OrchestrationPlan createOrchestrationPlan(OrchestrationProcessType orchestrationProcess, Document orderDoc)
			throws OrchestrationPlanGeneratorException;

	/**
	 * Generates an Orchestration Plan based on the given order and contained in a
	 * Decomposition model defined by <code>orchestrationProcess</code>.
	 * 
	 * @param orchestrationProcess the model used to decompose the order.
	 * @param orderDoc the order document to base the decomposition on.
	 * @param orderContingency the order contingency.
	 * @return the generated OrchestrationPlan.
	 * @throws OrchestrationPlanGeneratorException
	 */
	OrchestrationPlan createOrchestrationPlan(OrchestrationProcessType orchestrationProcess, Document orderDoc,
			long orderContingency) throws OrchestrationPlanGeneratorException;

	/**
	 * Writes an OrchestrationPlan as an Orchestration Plan DOM to the given
	 * <code>Writer</code>.
	 * 
	 * @param orchestrationPlan The Orchestration Plan to persist.
	 * @param writer The character stream to persist the Orchestration Plan to.
	 * @throws OrchestrationPlanGeneratorException
	 */
	void serializeOrchestrationPlan(OrchestrationPlan orchestrationPlan, Writer writer)
			throws OrchestrationPlanGeneratorException;
}
