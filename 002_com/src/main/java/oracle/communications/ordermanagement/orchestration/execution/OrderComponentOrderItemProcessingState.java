/*
 * Defines the processing state of an order item within one order component, each value carrying a
 * mnemonic, a category and a severity number. A static block builds two pairs of tables, one pair
 * for forward processing and one for reverse processing. For each overall order-item state, they
 * hold the component-level states allowed under it and the combinations that identify it.
 * getOrderItemProcessingState picks a pair by direction and hands it to
 * OrderItemProcessingState.getOrderItemProcessingState, which does the matching. lookup turns a
 * mnemonic back into a value, and compareSeverityTo orders values by severity.
 */
package oracle.communications.ordermanagement.orchestration.execution;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Processing state of an OrderItem within an OrderComponent. The static maps define, per processing direction, which
 * combinations of these states are allowed for and map to a given OrderItemProcessingState.
 */
public enum OrderComponentOrderItemProcessingState {

  /**
   * A lower severity number is more severe: DOWNSTREAM_CORRECTION_REQUIRED at 1 ranks above FAILED
   * and UNDO_FAILED at 2, the continue warnings at 4, IN_PROGRESS and UNDOING at 5, the
   * completions at 6, and NOT_STARTED and NONE at 100.
   */
  NOT_STARTED("NotStarted", Category.NORMAL, 100), IN_PROGRESS("InProgress", Category.NORMAL, 5),
  FAILED("Failed", Category.FAILURE, 2), COMPLETED("Completed", Category.NORMAL, 6),
  UNDOING("Undoing", Category.NORMAL, 5), UNDO_FAILED("UndoFailed", Category.FAILURE, 2),
  UNDO_FAILED_CONTINUE("UndoFailedContinue", Category.WARNING, 4), UNDO_COMPLETED("UndoCompleted", Category.NORMAL, 6),
  FAILED_CONTINUE("FailedContinue", Category.WARNING, 4),
  DOWNSTREAM_CORRECTION_REQUIRED("DownstreamCorrectionRequired", Category.WARNING, 1), NONE("None", Category.NORMAL,
      100);

  /**
   * Maps each mnemonic to its value; it is filled at the end of the static block and read by
   * lookup.
   */
  private static final HashMap<String, OrderComponentOrderItemProcessingState> reverseLookupMap;

  /**
   * Forward table giving, for each order-item state, the set of component-level states that may
   * appear while the item is in that state.
   */
  protected static final EnumMap<OrderItemProcessingState, EnumSet<OrderComponentOrderItemProcessingState>> ALLOWABLE_OCOI_PROCESSING_STATES_MAP;
  /**
   * Forward table giving, for each order-item state, a list of component-level state combinations
   * that identify it; how a combination is tested is left to OrderItemProcessingState.
   */
  protected static final EnumMap<OrderItemProcessingState, List<EnumSet<OrderComponentOrderItemProcessingState>>> MATCHING_OCOI_PROCESSING_STATES_MAP;

  /**
   * Reverse counterparts of the two forward tables, used for every direction other than FORWARD.
   */
  protected static final EnumMap<OrderItemProcessingState, EnumSet<OrderComponentOrderItemProcessingState>> REVERSE_ALLOWABLE_OCOI_PROCESSING_STATES_MAP;
  protected static final EnumMap<OrderItemProcessingState, List<EnumSet<OrderComponentOrderItemProcessingState>>> REVERSE_MATCHING_OCOI_PROCESSING_STATES_MAP;

  private String mnemonic;
  private Category category;
  private int severity;

  static {
    // EnumMaps keyed by OrderItemProcessingState. A state without a row in a direction has no
    // entry there. The forward tables get rows for seven states, NOT_STARTED through
    // PARTIALLY_FAILED, plus NONE. The reverse tables get rows for the six undo states plus NONE.
    ALLOWABLE_OCOI_PROCESSING_STATES_MAP =
        new EnumMap<OrderItemProcessingState, EnumSet<OrderComponentOrderItemProcessingState>>(
            OrderItemProcessingState.class);
    MATCHING_OCOI_PROCESSING_STATES_MAP =
        new EnumMap<OrderItemProcessingState, List<EnumSet<OrderComponentOrderItemProcessingState>>>(
            OrderItemProcessingState.class);

    REVERSE_ALLOWABLE_OCOI_PROCESSING_STATES_MAP =
        new EnumMap<OrderItemProcessingState, EnumSet<OrderComponentOrderItemProcessingState>>(
            OrderItemProcessingState.class);
    REVERSE_MATCHING_OCOI_PROCESSING_STATES_MAP =
        new EnumMap<OrderItemProcessingState, List<EnumSet<OrderComponentOrderItemProcessingState>>>(
            OrderItemProcessingState.class);

    // This one variable is reassigned before each block of puts, so every put pair must stay
    // directly after the assignment it belongs to.
    OrderItemProcessingState orderItemProcessingState = OrderItemProcessingState.NOT_STARTED;
    // NONE appears in every allowable set in both directions, yet it appears in a matching
    // combination only in the NONE row.
    ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, EnumSet.of(NOT_STARTED, NONE));
    MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        Arrays.asList(EnumSet.of(NOT_STARTED)));

    orderItemProcessingState = OrderItemProcessingState.IN_PROGRESS;
    ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        EnumSet.of(NOT_STARTED, IN_PROGRESS, COMPLETED, UNDOING, UNDO_COMPLETED, NONE));
    // Four combinations: a component that is doing work, a component that is undoing work, or
    // NOT_STARTED mixed with COMPLETED or with UNDO_COMPLETED.
    MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, Arrays.asList(
        EnumSet.of(IN_PROGRESS), EnumSet.of(UNDOING), EnumSet.of(NOT_STARTED, COMPLETED),
        EnumSet.of(NOT_STARTED, UNDO_COMPLETED)));

    orderItemProcessingState = OrderItemProcessingState.IN_PROGRESS_WITH_WARNINGS;
    ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, EnumSet.of(NOT_STARTED,
        IN_PROGRESS, COMPLETED, FAILED_CONTINUE, UNDOING, UNDO_FAILED_CONTINUE, UNDO_COMPLETED,
        DOWNSTREAM_CORRECTION_REQUIRED, NONE));
    // Each combination pairs FAILED_CONTINUE or UNDO_FAILED_CONTINUE with NOT_STARTED, IN_PROGRESS
    // or UNDOING, except DOWNSTREAM_CORRECTION_REQUIRED, which forms a combination on its own.
    MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, Arrays.asList(
        EnumSet.of(FAILED_CONTINUE, NOT_STARTED), EnumSet.of(FAILED_CONTINUE, IN_PROGRESS),
        EnumSet.of(FAILED_CONTINUE, UNDOING), EnumSet.of(UNDO_FAILED_CONTINUE, NOT_STARTED),
        EnumSet.of(UNDO_FAILED_CONTINUE, IN_PROGRESS), EnumSet.of(UNDO_FAILED_CONTINUE, UNDOING),
        EnumSet.of(DOWNSTREAM_CORRECTION_REQUIRED)));

    orderItemProcessingState = OrderItemProcessingState.IN_PROGRESS_WITH_FAILURES;
    ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, EnumSet.of(NOT_STARTED,
        IN_PROGRESS, FAILED, UNDOING, UNDO_COMPLETED, UNDO_FAILED,
        DOWNSTREAM_CORRECTION_REQUIRED, COMPLETED, FAILED_CONTINUE, UNDO_FAILED_CONTINUE, NONE));
    // All eight combinations pair FAILED or UNDO_FAILED with NOT_STARTED, IN_PROGRESS, UNDOING or
    // DOWNSTREAM_CORRECTION_REQUIRED. COMPLETED, FAILED_CONTINUE and UNDO_FAILED_CONTINUE are
    // allowed here but take part in no combination.
    MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        Arrays.asList(EnumSet.of(NOT_STARTED, FAILED), EnumSet.of(IN_PROGRESS, FAILED),
            EnumSet.of(IN_PROGRESS, UNDO_FAILED), EnumSet.of(NOT_STARTED, UNDO_FAILED),
            EnumSet.of(DOWNSTREAM_CORRECTION_REQUIRED, UNDO_FAILED),
            EnumSet.of(DOWNSTREAM_CORRECTION_REQUIRED, FAILED), EnumSet.of(UNDOING, FAILED),
            EnumSet.of(UNDOING, UNDO_FAILED)));

    orderItemProcessingState = OrderItemProcessingState.COMPLETED;
    // Only the two completion states and NONE are allowed, so any other component state excludes
    // COMPLETED.
    ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        EnumSet.of(COMPLETED, UNDO_COMPLETED, NONE));
    MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        Arrays.asList(EnumSet.of(COMPLETED), EnumSet.of(UNDO_COMPLETED)));

    orderItemProcessingState = OrderItemProcessingState.COMPLETED_WITH_WARNINGS;
    ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, EnumSet.of(FAILED_CONTINUE,
        UNDO_FAILED_CONTINUE, COMPLETED, UNDO_COMPLETED, NONE));
    MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        Arrays.asList(EnumSet.of(FAILED_CONTINUE), EnumSet.of(UNDO_FAILED_CONTINUE)));

    orderItemProcessingState = OrderItemProcessingState.PARTIALLY_FAILED;
    // Only finished states are allowed, and a lone FAILED or UNDO_FAILED is the identifying
    // combination.
    ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, EnumSet.of(COMPLETED,
        FAILED, UNDO_COMPLETED, UNDO_FAILED, UNDO_FAILED_CONTINUE, FAILED_CONTINUE, NONE));
    MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        Arrays.asList(EnumSet.of(FAILED), EnumSet.of(UNDO_FAILED)));

    orderItemProcessingState = OrderItemProcessingState.UNDOING;
    // Reverse rows cover undo processing. UNDOING is identified by a lone NOT_STARTED,
    // IN_PROGRESS, UNDOING or COMPLETED, while FAILED and UNDO_COMPLETED are allowed but form no
    // combination.
    REVERSE_ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, EnumSet.of(
        NOT_STARTED, IN_PROGRESS, COMPLETED, FAILED, UNDOING, UNDO_COMPLETED, NONE));
    REVERSE_MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        Arrays.asList(EnumSet.of(NOT_STARTED), EnumSet.of(IN_PROGRESS), EnumSet.of(UNDOING),
            EnumSet.of(COMPLETED)));

    orderItemProcessingState = OrderItemProcessingState.UNDOING_WITH_WARNINGS;
    REVERSE_ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, EnumSet.of(
        NOT_STARTED, IN_PROGRESS, UNDOING, UNDO_COMPLETED, FAILED_CONTINUE, UNDO_FAILED_CONTINUE,
        DOWNSTREAM_CORRECTION_REQUIRED, COMPLETED, FAILED, NONE));
    // The same seven combinations as the forward IN_PROGRESS_WITH_WARNINGS row.
    REVERSE_MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        Arrays.asList(EnumSet.of(FAILED_CONTINUE, NOT_STARTED),
            EnumSet.of(FAILED_CONTINUE, IN_PROGRESS), EnumSet.of(FAILED_CONTINUE, UNDOING),
            EnumSet.of(UNDO_FAILED_CONTINUE, NOT_STARTED),
            EnumSet.of(UNDO_FAILED_CONTINUE, IN_PROGRESS),
            EnumSet.of(UNDO_FAILED_CONTINUE, UNDOING),
            EnumSet.of(DOWNSTREAM_CORRECTION_REQUIRED)));

    orderItemProcessingState = OrderItemProcessingState.UNDOING_WITH_FAILURES;
    REVERSE_ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        EnumSet.of(NOT_STARTED, IN_PROGRESS, FAILED, COMPLETED, UNDOING, UNDO_FAILED,
            UNDO_FAILED_CONTINUE, UNDO_COMPLETED, FAILED_CONTINUE,
            DOWNSTREAM_CORRECTION_REQUIRED, NONE));
    // Each combination pairs UNDO_FAILED with NOT_STARTED, IN_PROGRESS, UNDOING or
    // DOWNSTREAM_CORRECTION_REQUIRED. Unlike the forward failure row, a plain FAILED is allowed
    // here but appears in no combination.
    REVERSE_MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        Arrays.asList(EnumSet.of(UNDO_FAILED, NOT_STARTED), EnumSet.of(UNDO_FAILED, IN_PROGRESS),
            EnumSet.of(UNDO_FAILED, UNDOING),
            EnumSet.of(UNDO_FAILED, DOWNSTREAM_CORRECTION_REQUIRED)));

    orderItemProcessingState = OrderItemProcessingState.UNDO_COMPLETED;
    REVERSE_ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        EnumSet.of(UNDO_COMPLETED, NONE));
    REVERSE_MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        Arrays.asList(EnumSet.of(UNDO_COMPLETED)));

    orderItemProcessingState = OrderItemProcessingState.UNDO_COMPLETED_WITH_WARNINGS;
    REVERSE_ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, EnumSet.of(
        FAILED_CONTINUE, UNDO_FAILED_CONTINUE, COMPLETED, UNDO_COMPLETED, NONE));
    REVERSE_MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        Arrays.asList(EnumSet.of(FAILED_CONTINUE), EnumSet.of(UNDO_FAILED_CONTINUE)));

    orderItemProcessingState = OrderItemProcessingState.UNDO_FAILED;
    REVERSE_ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, EnumSet.of(
        UNDO_FAILED, UNDO_COMPLETED, UNDO_FAILED_CONTINUE, FAILED_CONTINUE, FAILED, COMPLETED,
        NONE));
    // A lone UNDO_FAILED or a lone FAILED identifies UNDO_FAILED, while completed and continue
    // states are allowed alongside it.
    REVERSE_MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState,
        Arrays.asList(EnumSet.of(UNDO_FAILED), EnumSet.of(FAILED)));

    // NONE is the only state with a row in both directions, and in each it allows and matches NONE
    // alone.
    orderItemProcessingState = OrderItemProcessingState.NONE;
    ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, EnumSet.of(NONE));
    MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, Arrays.asList(EnumSet.of(NONE)));

    REVERSE_ALLOWABLE_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, EnumSet.of(NONE));
    REVERSE_MATCHING_OCOI_PROCESSING_STATES_MAP.put(orderItemProcessingState, Arrays.asList(EnumSet.of(NONE)));

    reverseLookupMap = new HashMap<String, OrderComponentOrderItemProcessingState>();
    // The eleven mnemonics are distinct, so each key maps to exactly one value and none overwrites
    // another.
    for (OrderComponentOrderItemProcessingState processingState : values()) {
      reverseLookupMap.put(processingState.getMnemonic(), processingState);
    }
  }


  /**
   * FAILED and UNDO_FAILED are FAILURE; FAILED_CONTINUE, UNDO_FAILED_CONTINUE and
   * DOWNSTREAM_CORRECTION_REQUIRED are WARNING; the other six values are NORMAL.
   */
  public static enum Category {
    NORMAL, WARNING, FAILURE;
  }


  /**
   * Constructor that also defines the category and severity of the resulting value.
   */
  private OrderComponentOrderItemProcessingState(final String mnemonic,
      final Category category, final int severity) {
    this.mnemonic = mnemonic;
    this.category = category;
    this.severity = severity;
  }

  /**
   * Answer a short string mnemonic representing the significance of this enum value.
   * 
   * @return a short string mnemonic
   */
  public String getMnemonic() {
    return this.mnemonic;
  }

  /**
   * Answer the category for this enum value.
   * 
   * @return the category
   */
  public Category getCategory() {
    return this.category;
  }

  /**
   * Answer true if this enum value represents a warning condition.
   * 
   * @return true if this is a warning condition, false otherwise
   */
  public boolean isWarning() {
    return this.category == Category.WARNING;
  }

  /**
   * Answer true if this enum value represents a failure condition.
   * 
   * @return true if this is a failure condition, false otherwise
   */
  public boolean isFailure() {
    return this.category == Category.FAILURE;
  }

  public static OrderItemProcessingState getOrderItemProcessingState(
      final OrderItemProcessingDirection direction,
      final EnumSet<OrderComponentOrderItemProcessingState> orderComponentOrderItemProcessingStates) {
    // Only FORWARD selects the forward tables. Any other direction, null included, falls to the
    // reverse tables, and the direction itself is passed on as well.
    if (direction == OrderItemProcessingDirection.FORWARD) {
      return OrderItemProcessingState.getOrderItemProcessingState(
          ALLOWABLE_OCOI_PROCESSING_STATES_MAP, MATCHING_OCOI_PROCESSING_STATES_MAP, direction,
          orderComponentOrderItemProcessingStates);
    } else {
      return OrderItemProcessingState.getOrderItemProcessingState(
          REVERSE_ALLOWABLE_OCOI_PROCESSING_STATES_MAP,
          REVERSE_MATCHING_OCOI_PROCESSING_STATES_MAP, direction,
          orderComponentOrderItemProcessingStates);
    }
  }

  
  /**
   * Matches the mnemonic exactly and case-sensitively: "InProgress" gives IN_PROGRESS, but
   * "IN_PROGRESS" does not match.
   */
  public static OrderComponentOrderItemProcessingState lookup(String processingState) {
    OrderComponentOrderItemProcessingState orderComponentOrderItemProcessingState = reverseLookupMap.get(processingState);
    // An unknown string or null finds no entry and raises IllegalArgumentException instead of
    // returning null.
    if(orderComponentOrderItemProcessingState == null) {
      throw new IllegalArgumentException(String.format("Unable to translate the following string [%s] into a OrderComponentOrderItemProcessingState enumerated value", processingState)); 
    }
    return orderComponentOrderItemProcessingState;
  }
  
  /**
   * Compare the severity of this enum value with another one. A lower severity number is 'more severe'; the result is
   * positive if this value is more severe than the compared one, and -1 if the compared value is null.
   */
  public final int compareSeverityTo(final OrderComponentOrderItemProcessingState comparedProcessingState) {
    // A null argument gives -1 whatever this value's severity is.
    if (comparedProcessingState == null) {
      return -1;
    }

    // The arguments are swapped so that a smaller own number gives a positive result. For FAILED
    // (2) against COMPLETED (6), 6 is compared with 2, which is positive; equal severities give 0.
    return ObjectUtils.compare(comparedProcessingState.severity, this.severity);
  }
}
