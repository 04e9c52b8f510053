package oracle.communications.ordermanagement.rule.def;

import org.w3c.dom.Element;

/**
 * An instance whose content is stored directly in the definition.
 */
public interface InlineInstanceDef extends InstanceDef {
	/**
	 * 
	 * @return an XML fragment representing a snapshot of a domain object.
	 */
	Element getInstanceContent();

}
