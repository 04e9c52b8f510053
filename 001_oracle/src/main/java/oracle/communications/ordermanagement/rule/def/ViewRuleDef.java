package oracle.communications.ordermanagement.rule.def;

import java.util.Collection;

import org.jaxen.XPath;

/**
 * A rule definition whose view logic is given as compiled Jaxen expressions.
 */
public interface ViewRuleDef extends XMLRuleDef {

	/**
	 * 
	 * @return a collection of Jaxen XPath objects that represent the view
	 *         extension logic of this rule
	 */
	Collection<XPath> getExpressions();

}
