package oracle.communications.ordermanagement.rule.def;

/**
 * An instance that is produced by evaluating an XQuery expression.
 */
public interface XQueryInstanceDef extends InstanceDef {

	/**
	 * 
	 * @return an XQuery expression used to retrieve a snapshot of a domain
	 *         object
	 */
	String getXQueryExpression();
}
