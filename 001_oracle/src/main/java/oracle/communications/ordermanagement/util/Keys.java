/*
 * Holds key constants: two int client kinds and a set of string keys. They are added to those of
 * the implemented com.brivanex.oms.jsp.util.Keys interface, so both sets are reachable through
 * this one name.
 */
package oracle.communications.ordermanagement.util;

/**
 * This class implements the base Keys from the com.brivanex.oms.jsp.util package
 * and adds keys specific to OSM/DRO
 * 
 */
public final class Keys implements com.brivanex.oms.jsp.util.Keys {

	/**
	 * The two client kinds are told apart only by these distinct int values, 0 and 1.
	 */
	public static final int INTERNAL_CLIENT = 0;
	public static final int EXTERNAL_CLIENT = 1;

	/**
	 * Each key is compared by its string value, which often differs from the constant name
	 * (ACTION_ID is "ID", DELEGATION is "isDelegation"). Changing a value changes the key, while
	 * renaming a constant does not.
	 */
	public static final String ACTION_ID = "ID";
	public static final String ACTION_STATE = "State";
	public static final String CATEGORY = "Category";
	public static final String CHILDREN = "Children";
	public static final String CONDITION_ID = "Condition";
	public static final String CONSEQUENCE_ID = "Consequence";
	public static final String CONTEXT = "Context";
	public static final String CREATION_ADDITIONAL_CONTEXT_ID = "CreationRelationship";
	public static final String CREATION_CONTEXT_ID = "CreationContext";
	public static final String DATA = "Data";
	public static final String DATETIME = "DateTime";
	public static final String DELEGATION = "isDelegation";
    public static final String DESCENDANTSTATES = "DescendantState";
	public static final String FAULT = "Fault";
	public static final String IMPLEMENTING_INTERFACE = "Implements";
	public static final String INTERFACE = "Interface";
	public static final String MILESTONE = "Milestone";
	public static final String NAME = "Name";
	public static final String ORCHESTRATION_PLAN_ID = "OrchestrationPlanID";
	public static final String PARENTS = "Parents";
	public static final String PROPERTY = "Property";
	public static final String PUBLISHED_ON = "PublishedOn";
	public static final String RELATED_ACTION = "Action";
	public static final String SIGNAL = "Signal";
	public static final String STATECHANGE = "StateChange";

  public static final String SYSTEM_INTERACTION_MESSAGE = "SystemInteractionMessage";

	// make sure this class doesn't get instantiated
	private Keys() {
		
	}

}
