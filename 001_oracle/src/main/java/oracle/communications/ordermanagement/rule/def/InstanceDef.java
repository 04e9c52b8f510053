/*
 * Common parent of instance definitions; each reports its expression language.
 */
package oracle.communications.ordermanagement.rule.def;

public interface InstanceDef {

	String getLanguage();
}
