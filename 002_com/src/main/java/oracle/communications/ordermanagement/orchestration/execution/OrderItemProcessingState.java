/*
 * Enumerates order item processing states. Each has a display mnemonic and a category of normal,
 * warning or failure, and most warning variants plus the in-progress and undoing failure variants
 * also name a parent base state. Four static maps, filled once at class load, let
 * getOrderItemProcessingState derive one order item state from the set of its transformed order
 * items' states. The public overload picks the forward or reverse pair by direction, and the
 * generic overload tests candidates in declaration order. lookup turns a mnemonic string back into
 * a constant through a map built in a second static block.
 */
package oracle.communications.ordermanagement.orchestration.execution;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

public enum OrderItemProcessingState {
	NOT_STARTED("NotStarted", OrderItemProcessingState.Category.NORMAL),

	IN_PROGRESS("InProgress", OrderItemProcessingState.Category.NORMAL),
	IN_PROGRESS_WITH_WARNINGS("InProgressWithWarnings", OrderItemProcessingState.Category.WARNING, IN_PROGRESS),
	IN_PROGRESS_WITH_FAILURES("InProgressWithFailures", OrderItemProcessingState.Category.FAILURE, IN_PROGRESS),

	COMPLETED("Completed", OrderItemProcessingState.Category.NORMAL),
	COMPLETED_WITH_WARNINGS("CompletedWithWarnings", OrderItemProcessingState.Category.WARNING, COMPLETED),
	PARTIALLY_FAILED("PartiallyFailed", OrderItemProcessingState.Category.FAILURE),

	UNDOING("Undoing", OrderItemProcessingState.Category.NORMAL),
	UNDOING_WITH_WARNINGS("UndoingWithWarnings", OrderItemProcessingState.Category.WARNING, UNDOING),
	UNDOING_WITH_FAILURES("UndoingWithFailures", OrderItemProcessingState.Category.FAILURE, UNDOING),

	UNDO_COMPLETED("UndoCompleted", OrderItemProcessingState.Category.NORMAL),
	UNDO_COMPLETED_WITH_WARNINGS("UndoCompletedWithWarnings", OrderItemProcessingState.Category.WARNING, UNDO_COMPLETED),
	UNDO_FAILED("UndoFailed", Category.FAILURE),

	NONE("None", OrderItemProcessingState.Category.NORMAL);

	/**
	 * isWarning and isFailure read this; all base states and NONE are NORMAL.
	 */
	public static enum Category {
		NORMAL, WARNING, FAILURE;
	}

	// Used for the lookup() method to convert a string value to a OrderItemProcessingState enum value
	private static final HashMap<String, OrderItemProcessingState> reverseLookupMap = new HashMap<String, OrderItemProcessingState>();

	/**
	 * For each forward candidate result, this holds the only states the incoming set may contain
	 * for that candidate to be considered; every value includes NONE.
	 */
	protected static final EnumMap<OrderItemProcessingState, EnumSet<OrderItemProcessingState>> ALLOWABLE_OI_PROCESSING_STATES_MAP = new EnumMap<OrderItemProcessingState, EnumSet<OrderItemProcessingState>>(OrderItemProcessingState.class);

	/**
	 * For each forward candidate, this holds alternative subsets; at least one must appear in full
	 * in the incoming set. List order does not change the result, only whether some entry matches.
	 */
	protected static final EnumMap<OrderItemProcessingState, List<EnumSet<OrderItemProcessingState>>> MATCHING_OI_PROCESSING_STATES_MAP = new EnumMap<OrderItemProcessingState, List<EnumSet<OrderItemProcessingState>>>(OrderItemProcessingState.class);

	/**
	 * Reverse counterparts, used for any direction other than FORWARD. Forward candidates such as
	 * IN_PROGRESS have no key here, so they never result in reverse, and the undo candidates
	 * likewise never result forward.
	 */
	protected static final EnumMap<OrderItemProcessingState, EnumSet<OrderItemProcessingState>> REVERSE_ALLOWABLE_OI_PROCESSING_STATES_MAP = new EnumMap<OrderItemProcessingState, EnumSet<OrderItemProcessingState>>(OrderItemProcessingState.class);
	protected static final EnumMap<OrderItemProcessingState, List<EnumSet<OrderItemProcessingState>>> REVERSE_MATCHING_OI_PROCESSING_STATES_MAP = new EnumMap<OrderItemProcessingState, List<EnumSet<OrderItemProcessingState>>>(OrderItemProcessingState.class);

	static {
		// EnumMap iterates keys in ordinal order, not insertion order, so the order of these puts
		// does not set precedence, but reordering the enum constants does. Example: {NOT_STARTED,
		// NONE} fits this allowable set and contains {NOT_STARTED}, giving NOT_STARTED.
		OrderItemProcessingState currentState   = NOT_STARTED;
		ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState, EnumSet.of(NOT_STARTED, NONE));
		MATCHING_OI_PROCESSING_STATES_MAP.put(currentState, Arrays.asList(EnumSet.of(NOT_STARTED)));

		// Example: forward {NOT_STARTED, COMPLETED} is rejected by NOT_STARTED's allowable set,
		// then fits here and contains the second subset, giving IN_PROGRESS. Forward {UNDOING}
		// also resolves to IN_PROGRESS through the third subset.
		currentState   = IN_PROGRESS;
		ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState, EnumSet.of(NOT_STARTED, IN_PROGRESS, COMPLETED, UNDOING, UNDO_COMPLETED, NONE));
		MATCHING_OI_PROCESSING_STATES_MAP.put(currentState,
			Arrays.asList(
				EnumSet.of(IN_PROGRESS),
				EnumSet.of(NOT_STARTED, COMPLETED),
				EnumSet.of(UNDOING),
				EnumSet.of(NOT_STARTED, UNDO_COMPLETED)
			)
		);

		// Example: {IN_PROGRESS, COMPLETED_WITH_WARNINGS} is rejected by IN_PROGRESS, whose
		// allowable set lacks the warning state, then matches the third subset here, giving
		// IN_PROGRESS_WITH_WARNINGS.
		currentState   = IN_PROGRESS_WITH_WARNINGS;
		ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState,
			EnumSet.of(
				NOT_STARTED, IN_PROGRESS, IN_PROGRESS_WITH_WARNINGS, COMPLETED_WITH_WARNINGS,
				COMPLETED, UNDOING, UNDOING_WITH_WARNINGS, UNDO_COMPLETED, UNDO_COMPLETED_WITH_WARNINGS,
				NONE
			)
		);

		MATCHING_OI_PROCESSING_STATES_MAP.put(currentState,
			Arrays.asList(
				EnumSet.of(IN_PROGRESS_WITH_WARNINGS),
				EnumSet.of(UNDOING_WITH_WARNINGS),
				EnumSet.of(IN_PROGRESS, COMPLETED_WITH_WARNINGS),
				EnumSet.of(IN_PROGRESS, UNDO_COMPLETED_WITH_WARNINGS),
				EnumSet.of(NOT_STARTED, COMPLETED_WITH_WARNINGS),
				EnumSet.of(NOT_STARTED, UNDO_COMPLETED_WITH_WARNINGS),
				EnumSet.of(UNDOING, COMPLETED_WITH_WARNINGS),
				EnumSet.of(UNDOING, UNDO_COMPLETED_WITH_WARNINGS),
				EnumSet.of(COMPLETED, UNDOING, UNDO_COMPLETED_WITH_WARNINGS)
			)
		);

		// Example: {PARTIALLY_FAILED, NOT_STARTED} is rejected by the two earlier in-progress
		// candidates, whose allowable sets lack PARTIALLY_FAILED, then matches the fifth subset
		// here.
		currentState   = IN_PROGRESS_WITH_FAILURES;
		ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState,
			EnumSet.of(
				NOT_STARTED, IN_PROGRESS, IN_PROGRESS_WITH_WARNINGS, IN_PROGRESS_WITH_FAILURES,
				COMPLETED, COMPLETED_WITH_WARNINGS, PARTIALLY_FAILED,
				UNDOING, UNDOING_WITH_WARNINGS, UNDOING_WITH_FAILURES, UNDO_COMPLETED,
				UNDO_COMPLETED_WITH_WARNINGS, UNDO_FAILED, NONE
			)
		);

		MATCHING_OI_PROCESSING_STATES_MAP.put(currentState,
			Arrays.asList(
				EnumSet.of(IN_PROGRESS_WITH_FAILURES),
				EnumSet.of(UNDOING_WITH_FAILURES),
				EnumSet.of(IN_PROGRESS, PARTIALLY_FAILED),
				EnumSet.of(IN_PROGRESS, UNDO_FAILED),
				EnumSet.of(PARTIALLY_FAILED, NOT_STARTED),
				EnumSet.of(PARTIALLY_FAILED, IN_PROGRESS),
				EnumSet.of(PARTIALLY_FAILED, IN_PROGRESS_WITH_WARNINGS),
				EnumSet.of(IN_PROGRESS_WITH_WARNINGS, UNDO_FAILED),
				EnumSet.of(PARTIALLY_FAILED, UNDOING),
				EnumSet.of(PARTIALLY_FAILED, UNDOING_WITH_WARNINGS),
				EnumSet.of(COMPLETED, UNDOING, UNDO_FAILED),
				EnumSet.of(NOT_STARTED, UNDO_FAILED),
				EnumSet.of(COMPLETED, UNDOING_WITH_WARNINGS, UNDO_FAILED),
				EnumSet.of(COMPLETED_WITH_WARNINGS, UNDOING, UNDO_FAILED),
				EnumSet.of(COMPLETED_WITH_WARNINGS, UNDOING_WITH_WARNINGS, UNDO_FAILED),
				EnumSet.of(UNDOING, UNDO_COMPLETED_WITH_WARNINGS),
				EnumSet.of(UNDOING, UNDO_FAILED),
				EnumSet.of(UNDOING_WITH_WARNINGS, UNDO_FAILED)
			)
		);

		// Example: {COMPLETED, UNDO_COMPLETED} passes all three in-progress allowable sets but
		// contains none of their subsets, so it reaches this candidate and gives COMPLETED.
		currentState   = COMPLETED;
		ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState, EnumSet.of(COMPLETED, UNDO_COMPLETED, NONE));
		MATCHING_OI_PROCESSING_STATES_MAP.put(currentState, Arrays.asList(EnumSet.of(COMPLETED), EnumSet.of(UNDO_COMPLETED)));

		// Example: {COMPLETED, UNDO_COMPLETED_WITH_WARNINGS} is outside COMPLETED's allowable set
		// and matches no in-progress subset, so it resolves here through the second subset.
		currentState   = COMPLETED_WITH_WARNINGS;
		ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState, EnumSet.of(COMPLETED, COMPLETED_WITH_WARNINGS, UNDO_COMPLETED, UNDO_COMPLETED_WITH_WARNINGS, NONE));
		MATCHING_OI_PROCESSING_STATES_MAP.put(currentState, Arrays.asList(EnumSet.of(COMPLETED_WITH_WARNINGS), EnumSet.of(UNDO_COMPLETED_WITH_WARNINGS)));

		// Example: {COMPLETED, PARTIALLY_FAILED} fits only IN_PROGRESS_WITH_FAILURES and this
		// candidate; it matches no subset of the former, so the result is PARTIALLY_FAILED.
		currentState   = PARTIALLY_FAILED;
		ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState, EnumSet.of(COMPLETED, COMPLETED_WITH_WARNINGS, PARTIALLY_FAILED, UNDO_COMPLETED, UNDO_COMPLETED_WITH_WARNINGS, UNDO_FAILED, NONE));
		MATCHING_OI_PROCESSING_STATES_MAP.put(currentState, Arrays.asList(EnumSet.of(PARTIALLY_FAILED), EnumSet.of(UNDO_FAILED)));

		// Reverse-direction maps, keyed by the undo states
		currentState   = UNDOING;
		// Example: reverse {COMPLETED, UNDO_COMPLETED} fits this allowable set and contains
		// {COMPLETED}, giving UNDOING.
		REVERSE_ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState, EnumSet.of(NOT_STARTED, IN_PROGRESS, COMPLETED, UNDOING, UNDO_COMPLETED, NONE));
		REVERSE_MATCHING_OI_PROCESSING_STATES_MAP.put(currentState,
			Arrays.asList(
				EnumSet.of(NOT_STARTED),
				EnumSet.of(IN_PROGRESS),
				EnumSet.of(UNDOING),
				EnumSet.of(COMPLETED)
			)
		);

		// Example: reverse {UNDO_COMPLETED_WITH_WARNINGS, COMPLETED} is outside UNDOING's
		// allowable set, then matches the sixth subset here, giving UNDOING_WITH_WARNINGS.
		currentState   = UNDOING_WITH_WARNINGS;
		REVERSE_ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState, EnumSet.of(NOT_STARTED, IN_PROGRESS, IN_PROGRESS_WITH_WARNINGS, COMPLETED, COMPLETED_WITH_WARNINGS, UNDOING, UNDOING_WITH_WARNINGS, UNDO_COMPLETED, UNDO_COMPLETED_WITH_WARNINGS, NONE));
		REVERSE_MATCHING_OI_PROCESSING_STATES_MAP.put(currentState,
			Arrays.asList(
				EnumSet.of(UNDOING_WITH_WARNINGS),
				EnumSet.of(IN_PROGRESS_WITH_WARNINGS),
				EnumSet.of(COMPLETED_WITH_WARNINGS),
				EnumSet.of(UNDO_COMPLETED_WITH_WARNINGS, NOT_STARTED),
				EnumSet.of(UNDO_COMPLETED_WITH_WARNINGS, IN_PROGRESS),
				EnumSet.of(UNDO_COMPLETED_WITH_WARNINGS, COMPLETED),
				EnumSet.of(UNDO_COMPLETED_WITH_WARNINGS, UNDOING)
			)
		);

		// Example: reverse {UNDO_FAILED, COMPLETED} is outside both earlier undoing candidates,
		// then matches the seventh subset here, giving UNDOING_WITH_FAILURES.
		currentState   = UNDOING_WITH_FAILURES;
		REVERSE_ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState, EnumSet.of(NOT_STARTED, IN_PROGRESS, IN_PROGRESS_WITH_WARNINGS, IN_PROGRESS_WITH_FAILURES,
                                                                                COMPLETED, COMPLETED_WITH_WARNINGS, PARTIALLY_FAILED,
                                                                                UNDOING, UNDOING_WITH_WARNINGS, UNDOING_WITH_FAILURES,
                                                                                UNDO_COMPLETED, UNDO_COMPLETED_WITH_WARNINGS, UNDO_FAILED, NONE));
		REVERSE_MATCHING_OI_PROCESSING_STATES_MAP.put(currentState,
			Arrays.asList(
				EnumSet.of(UNDOING_WITH_FAILURES),
				EnumSet.of(IN_PROGRESS_WITH_FAILURES),
				EnumSet.of(PARTIALLY_FAILED),
				EnumSet.of(UNDO_FAILED, NOT_STARTED),
				EnumSet.of(UNDO_FAILED, IN_PROGRESS),
				EnumSet.of(UNDO_FAILED, IN_PROGRESS_WITH_WARNINGS),
				EnumSet.of(UNDO_FAILED, COMPLETED),
				EnumSet.of(UNDO_FAILED, COMPLETED_WITH_WARNINGS),
				EnumSet.of(UNDO_FAILED, UNDOING),
				EnumSet.of(UNDO_FAILED, UNDOING_WITH_WARNINGS)
			)
		);

		// A lone {UNDO_COMPLETED} passes the three undoing allowable sets but matches none of
		// their subsets, so it ends here.
		currentState   = UNDO_COMPLETED;
		REVERSE_ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState, EnumSet.of(UNDO_COMPLETED, NONE));
		REVERSE_MATCHING_OI_PROCESSING_STATES_MAP.put(currentState, Arrays.asList(EnumSet.of(UNDO_COMPLETED)));

		currentState   = UNDO_COMPLETED_WITH_WARNINGS;
		REVERSE_ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState, EnumSet.of(UNDO_COMPLETED_WITH_WARNINGS, UNDO_COMPLETED, NONE));
		REVERSE_MATCHING_OI_PROCESSING_STATES_MAP.put(currentState, Arrays.asList(EnumSet.of(UNDO_COMPLETED_WITH_WARNINGS)));

		// Example: {UNDO_FAILED, UNDO_COMPLETED} fits UNDOING_WITH_FAILURES without matching a
		// subset, and the two undo-completed candidates exclude UNDO_FAILED, so the result is
		// UNDO_FAILED.
		currentState   = UNDO_FAILED;
		REVERSE_ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState, EnumSet.of(UNDO_FAILED, UNDO_COMPLETED, UNDO_COMPLETED_WITH_WARNINGS, NONE));
		REVERSE_MATCHING_OI_PROCESSING_STATES_MAP.put(currentState, Arrays.asList(EnumSet.of(UNDO_FAILED)));

		// NONE is in every allowable set, and only NONE's own subset contains it, so adding NONE
		// to a non-empty set never changes the result. Only exactly {NONE} falls through to this
		// last candidate.
		currentState   = NONE;
		ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState, EnumSet.of(NONE));
		MATCHING_OI_PROCESSING_STATES_MAP.put(currentState, Arrays.asList(EnumSet.of(NONE)));
		REVERSE_ALLOWABLE_OI_PROCESSING_STATES_MAP.put(currentState, EnumSet.of(NONE));
		REVERSE_MATCHING_OI_PROCESSING_STATES_MAP.put(currentState, Arrays.asList(EnumSet.of(NONE)));
	}

	static {
		// Enum constructors cannot use this non-constant static map, so it is filled here once
		// every constant exists. The mnemonics are distinct, so no entry is overwritten.
		for (OrderItemProcessingState oips : OrderItemProcessingState.values()) {
			reverseLookupMap.put(oips.getMnemonic(), oips);
		}
	}

	private String mnemonic;
	private Category category;
	private OrderItemProcessingState parent;

	/**
	 * This form leaves parent null; it serves all NORMAL states plus PARTIALLY_FAILED and
	 * UNDO_FAILED.
	 */
	OrderItemProcessingState(String value, Category category) {
		this.mnemonic = value;
		this.category = category;
	}

	OrderItemProcessingState(String value, Category category, OrderItemProcessingState parent) {
		this(value, category);
		this.parent = parent;
	}

	public String getMnemonic() {
		return this.mnemonic;
	}

	public Category getCategory() {
		return this.category;
	}

	public boolean isWarning() {
		return this.category == Category.WARNING;
	}

	public boolean isFailure() {
		return this.category == Category.FAILURE;
	}

	/**
	 * Returns null for NORMAL states, PARTIALLY_FAILED and UNDO_FAILED.
	 */
	public OrderItemProcessingState getParent() {
		return this.parent;
	}

	/**
	 * Derives the processing state of an order item from the set of processing states of its transformed
	 * order items, using the forward or reverse state maps depending on the direction.
	 *
	 * @param direction                     Whether to use forward or reverse versions of the OrderItemProcessingState enumerated value maps
	 * @param orderItemProcessingStates     The set of incoming processing states
	 * @return          OrderItemProcessingState             Processing state of the target OrderItem
	 */
	public static OrderItemProcessingState getOrderItemProcessingState(OrderItemProcessingDirection direction, EnumSet<OrderItemProcessingState> orderItemProcessingStates) {
		// Only FORWARD selects the forward maps; REVERSE and a null direction both take the
		// reverse pair.
		if(direction == OrderItemProcessingDirection.FORWARD) {
			return getOrderItemProcessingState(ALLOWABLE_OI_PROCESSING_STATES_MAP, MATCHING_OI_PROCESSING_STATES_MAP, direction, orderItemProcessingStates);
		}
		else {
			return getOrderItemProcessingState(REVERSE_ALLOWABLE_OI_PROCESSING_STATES_MAP, REVERSE_MATCHING_OI_PROCESSING_STATES_MAP, direction, orderItemProcessingStates);
		}
	}

	protected static <E extends Enum<E>> OrderItemProcessingState getOrderItemProcessingState(EnumMap<OrderItemProcessingState, EnumSet<E>> allowableProcessingStatesMap, EnumMap<OrderItemProcessingState, List<EnumSet<E>>> matchingProcessingStatesMap, OrderItemProcessingDirection direction, EnumSet<E> incomingProcessingStatesSet) {
		// The first state (in declaration order) whose allowable set covers the incoming set and one of whose matching sets is contained in it wins
		for(OrderItemProcessingState processingState : allowableProcessingStatesMap.keySet()) {
			// An empty incoming set passes every allowable check but contains no subset, since
			// none is empty, so it ends in the exception below.
			if (allowableProcessingStatesMap.get(processingState).containsAll(incomingProcessingStatesSet)) {
				for(EnumSet<E> processingStates : matchingProcessingStatesMap.get(processingState)) {
					if(incomingProcessingStatesSet.containsAll(processingStates)) {
						return processingState;
					}
				}
			}
		}
		throw new RuntimeException(String.format("Unable to find a matching OI processing state from the following set of incoming [%s] - OI processing direction [%s]", incomingProcessingStatesSet, direction));
	}

	/**
	 * Keys are mnemonics, so "InProgress" resolves but "IN_PROGRESS" does not. A null argument
	 * gets null from the HashMap and so also raises IllegalArgumentException.
	 */
	public static OrderItemProcessingState lookup(String processingState) {
		OrderItemProcessingState orderItemProcessingState = reverseLookupMap.get(processingState);
		if(orderItemProcessingState == null) {
			throw new IllegalArgumentException(String.format("Unable to translate the following string [%s] into a OrderItemProcessingState enumerated value", processingState));
		}
		return orderItemProcessingState;
	}
}
