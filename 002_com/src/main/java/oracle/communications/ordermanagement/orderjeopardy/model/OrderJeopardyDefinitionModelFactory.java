/*
 * Declares lookups of order jeopardy definitions: whole models per cartridge and filtered sets by
 * cartridge, order type and source, mnemonic and author, or order specification. Overloads that
 * take no cartridge coexist with ones that do, and the shared error message points callers in
 * system context to the cartridge overloads.
 */
package oracle.communications.ordermanagement.orderjeopardy.model;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.extendedorder.model.OrderSpecification;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyException;

public interface OrderJeopardyDefinitionModelFactory {
	
	/**
	 * Text for the error raised when a cartridge-free lookup is used in system context.
	 */
	public static final String SYSTEM_CONTEXT_ERROR_MESSAGE = "The current context is system context, so the method with cartridge input should be called instead.";

    public OrderJeopardyDefinitionModel getOrderJeopardyDefinitionModel()
            throws OrderJeopardyException;

    public OrderJeopardyDefinitionModel getOrderJeopardyDefinitionModel(long cartridgeId)
    		throws OrderJeopardyException;

    /**
     * Models keyed by a long value, one model per key.
     */
    public Map<Long, OrderJeopardyDefinitionModel> getOrderJeopardyDefs();

    public Collection<OrderJeopardyDefinition> getOrderJeopardyDefs(
            final long cartridgeId, final String orderType,
            final String orderSource);


    /**
     * Like the single-argument overload, but also takes the next order state type as a second
     * filter input.
     */
    public Set<OrderJeopardyDefinition> getOrderJeopardyDefs(final OrderSpecification orderSpec,
    		final OrderState.Type nextOSType);

    public Set<OrderJeopardyDefinition> getOrderJeopardyDefs(final OrderSpecification orderSpec);

    /**
     * Single-definition lookups narrow by mnemonic, optionally with cartridge, order type, order
     * source and author.
     */
    public OrderJeopardyDefinition getOrderJeopardyDef(final long cartridgeId,
            final String orderType, final String orderSource,
            final String mnemonic, final String author);

    public OrderJeopardyDefinition getOrderJeopardyDef(final long cartridgeId,
            final String mnemonic);

}
