package oracle.communications.ordermanagement.entity.provider;

/**
 * Supplies the version number given to newly created entities.
 */
public interface EntityVersionProvider {

	/**
	 * @return the initial version
	 */
	public int getInitialVersion();

}
