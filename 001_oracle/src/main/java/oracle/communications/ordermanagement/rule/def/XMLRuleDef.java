package oracle.communications.ordermanagement.rule.def;

/**
 * Interface to the definition of an XML rule.
 */
public interface XMLRuleDef extends XMLRuleDefInstanceContainer {
	/**
	 * The default instance name. This is the well-known instance name of the
	 * default instance.
	 */
	public static final String DEFAULT_INSTANCE_NAME = "";

	/**
	 * Indicates whether or not the rule is enabled.
	 * 
	 * @return Returns true if the rule is enabled or if in doubt, and false
	 *         after the rules engine has been instructed to disable the rule.
	 */
	boolean isEnabled();

	/**
	 * Indicates whether or not the rule is final.
	 * 
	 * @return Returns true if the rule is final, i.e. the rule engine cannot
	 *         disable the rule.
	 */
	boolean isFinal();

	/**
	 * Indicates whether the rule has been instructed to override the rule or
	 * rules of the immediately enclosing context in which the rule is defined.
	 * 
	 * @return Returns true if the rule has been instructed to override the rule
	 *         or rules
	 */
	boolean override();

}
