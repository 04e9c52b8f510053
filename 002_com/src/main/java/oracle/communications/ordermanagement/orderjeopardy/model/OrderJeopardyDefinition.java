/*
 * Declares the read-only view of one order jeopardy definition: its identity, cartridge, priority,
 * status, author, rule and policy, plus the order type and source it applies to. It also holds the
 * string constants shared by code that stores or authors these definitions.
 */
package oracle.communications.ordermanagement.orderjeopardy.model;

import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyPolicyType;

import java.util.Locale;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

public interface OrderJeopardyDefinition {
	
	public static final String ORDER_JEOPARDY_DB_TYPE = "ORDER_JEOPARDY";
	public static final String OPERATIONAL_ORDER_JEOPARDY_DB_TYPE = "OP_ORDER_JEOPARDY";
	public static final String SYSTEM_CONFIG_AUTHOR = "SystemConfig";
	
	String getMnemonic();

	long getNotificationID();

	String getDescription();

	String getDescription(Locale locale);

	long getCartridgeID();

	CartridgeDef getCartridge();

	String getNamespace();

	String getNotificationMnemonic();

	String getCartridgeNamespace();

	long getPriority();

	String getStatus();

	boolean isEnabled();

	String getAuthor();

	String getType();

	String getRule();

	String getWorkgroupView();

	String getOrderType();

	String getOrderSource();

	OrderJeopardyPolicyType getPolicy();

	long getOrderCartridgeId();

    /**
     * Returns nothing, so any role IDs and role names it yields must be added to the two sets the
     * caller passes in.
     */
    void getNotifyRoles(Set<Integer> roleIds, Set<String> roleNames);
}
