/*
 * Declares two entry points for transforming order items: one runs a single transformation
 * sequence within a service domain, and the other runs whatever sequences a provider function
 * binds to the given source items.
 */
package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType;
import com.oracle.xmlns.communications.ordermanagement.model.ServiceDomainRefType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationSequenceRefType;

import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;

/**
 * Executor applying the transformation logic.
 */
public interface TransformationSequenceExecutor {
	public List<MappedOrderItem> applyTransformationSequence(
			ProviderFunctionRefType providerFunction,
			TransformationSequenceRefType sequenceRef,
			ServiceDomainRefType domain, OrderItems sourceOrderItems)
			throws TransformationException;

	/**
	 * Takes a plain collection of source items, unlike the sequence method, which takes an already
	 * built OrderItems.
	 */
	public Collection<MappedOrderItem> applyProviderFunction(
			ProviderFunctionRefType providerFunctionRef,
			Collection<? extends OrderItem> sourceOrderItems)
			throws TransformationException;
}
