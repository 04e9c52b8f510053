package oracle.communications.ordermanagement.orchestration.execution;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Enumeration containing all defined mnemonics to be used within the control
 * data part. It is possible that the name of the enum differs from the
 * supported mnemonic by adding a mapping in this enum. If mapping does not
 * provide a defined value the enum's name will be used as mnemonic in the
 * control data.
 * 
 * 
 */
public enum ControlDataMnemonic {

  /**
   * Represents the wrapper tag within the control data CONTROL_DATA>[...].
   */
  CONTROL_DATA("ControlData"),
  /**
   * Represents the wrapper tag within the control data ORDER_ITEM>[...].
   */
  ORDER_ITEM("OrderItem"),
  /**
   * Represents the wrapper tag within the control data
   * TRANSFORMED_ORDER_ITEM>[...].
   */
  TRANSFORMED_ORDER_ITEM("TransformedOrderItem"),
  /**
   * Represents the wrapper tag within the control data ORDER_ITEM_REF>[...].
   */
  ORDER_ITEM_REF("orderItemRef"),
  /**
   * Represents the wrapper tag within the control data
   * ORDER_ITEM_PROCESSING_STATE>[...].
   */
  ORDER_ITEM_PROCESSING_STATE("OrderItemProcessingState"),
  /**
   * Represents the wrapper tag within the control data
   * FUNCTION_PROCESSING_STATE>[...].
   */
  FUNCTION_PROCESSING_STATE("FunctionProcessingState"),
  /**
   * Represents the wrapper tag within the control data FUNCTIONS>[...].
   */
  FUNCTIONS("Functions"),
  /**
   * Represents the wrapper tag within the ORDER_COMPONENT_ORDER_ITEM
   * orderItem>[...].
   */
  ORDER_COMPONENT_ORDER_ITEM("orderItem"),
  /**
   * Represents the wrapper tag within the
   * ORDER_COMPONENT_TRANSFORMED_ORDER_ITEM transformedOrderItem>[...].
   */
  ORDER_COMPONENT_TRANSFORMED_ORDER_ITEM("transformedOrderItem"),
  /**
   * Represents the name of the order item.
   */
  ORDER_ITEM_NAME,
  /**
   * Represents the order item fulfillment state
   */
  ORDER_ITEM_FULFILLMENT_STATE("OrderItemFulfillmentState"),

  /**
   * Represents the order fulfillment state
   */
  ORDER_FULFILLMENT_STATE,
  /**
   * Represents the order item external fulfillment state
   */
  ORDER_ITEM_EXTERNAL_FULFILLMENT_STATE("ExternalFulfillmentState");

  /**
   * Entries built with no argument get this empty mnemonic, and toString falls back to the enum
   * name for them.
   */
  private static final String NO_FIXED_MNEMONIC_STRING = "";
  private static final Map<String /* Mnemonic name */, ControlDataMnemonic /* Enum */> reverseLookupMap;

  static {
    // Every enum value with no fixed mnemonic maps under the same empty key, so only the last of
    // them (ORDER_FULFILLMENT_STATE) can be found by lookup with an empty string.
    reverseLookupMap = new HashMap<String, ControlDataMnemonic>();
    for (ControlDataMnemonic value : ControlDataMnemonic.values()) {
      // A mnemonic used twice would keep only the later constant here, so fixed mnemonics must
      // stay unique.
      reverseLookupMap.put(value.mnemonic, value);
    }

  }

  /**
   * Returns the mnemonic.
   * 
   * @return the mnemonic
   */
  public String getMnemonic() {
    return mnemonic;
  }

  /**
   * Returns true if the passed mnemonic matches with the mnemonic instantiated
   * in the enum.
   * 
   * @param mnemonic
   *          name of mnemonic
   * @return true if the passed mnemonic matches; false otherwise;
   */
  public boolean matches(String mnemonic) {
    // Null-safe: null matches only a null mnemonic, which the constructors here never set for the
    // no-argument form.
    return StringUtils.equals(this.mnemonic, mnemonic);
  }

  private String mnemonic;

  private ControlDataMnemonic() {
    this(NO_FIXED_MNEMONIC_STRING);
  }

  private ControlDataMnemonic(String mnemonic) {
    this.mnemonic = mnemonic;
  }

  /**
   * @return <code>true</code> when this enumerated value has a fixed mnemonic
   *         name, <code>false</code> otherwise.
   */
  public boolean hasFixedMnemonic() {
    // Empty-string mnemonics count as not fixed.
    return !StringUtils.isEmpty(mnemonic);
  }

  /**
   * Resolves the <code>ControlDataMnemonic</code> value that matches the passed
   * value.
   * 
   * @param mnemonic
   *          string value to use for the lookup.
   * @return the <code>ControlDataMnemonic</code> value that match the passed
   *         string value.
   * @throws IllegalArgumentException
   *           when the passed mnemonic string value has no match for any
   *           <code>ControlDataMnemonic</code> value.
   */
  public static ControlDataMnemonic lookup(String mnemonic) {
    // Case-sensitive; "orderItem" and "OrderItem" resolve to different constants.
    ControlDataMnemonic controlDataMnemonic = reverseLookupMap.get(mnemonic);
    if (controlDataMnemonic == null) {
      throw new IllegalArgumentException(
          String
              .format(
                  "Unable to translate the following string [%s] into a ControlDataMnemonic enumerated value",
                  mnemonic));
    }
    return controlDataMnemonic;
  }

  @Override
  public String toString() {
    if (hasFixedMnemonic()) {
      return mnemonic;
    } else {
      // For example ORDER_ITEM_NAME prints as "ORDER_ITEM_NAME".
      return this.name();
    }
  }

}
