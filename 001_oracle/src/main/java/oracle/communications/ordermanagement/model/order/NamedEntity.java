/*
 * An ID entity that redeclares the mnemonic getter it already inherits.
 */
package oracle.communications.ordermanagement.model.order;

public interface NamedEntity extends IDEntity {
	
	public String getMnemonic();
}
