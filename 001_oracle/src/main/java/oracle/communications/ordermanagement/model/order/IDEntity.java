package oracle.communications.ordermanagement.model.order;

/**
 * Base contract for entities identified by a numeric ID, with mnemonic and description.
 */
public interface IDEntity {

	/**
     * The id of the IDEntity
     * @return the id
     */
    public long getID();

    /**
     * The mnemonic of the IDEntity
     * @return the mnemonic
     */
    public String getMnemonic();

    /**
     * The description of the IDEntity
     * @return the description
     */
	public String getDescription();

}
