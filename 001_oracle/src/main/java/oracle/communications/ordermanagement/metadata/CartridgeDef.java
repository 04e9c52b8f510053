package oracle.communications.ordermanagement.metadata;

import java.util.Date;
import java.util.Locale;

import oracle.communications.ordermanagement.model.order.IDEntity;

/**
 * Provider of metadata about a cartridge.
 * 
 */
public interface CartridgeDef extends IDEntity {
	/**
	 * toString is overridden to return the constant name, so renaming a constant does not change
	 * its text form.
	 */
	public static enum CartridgeType {

		SOLUTION {
			@Override
			public String toString() {
				return "SOLUTION";
			}
		},
		COMPONENT {
			@Override
			public String toString() {
				return "COMPONENT";
			}
		};
	}

	/**
	 * @return the mnemonic for the cartridge, can never be <code>null</code>
	 */
	@Override
	String getMnemonic();

	/**
	 * @return the description of the cartridge, can be <code>null</code>
	 */
	String getDescription(Locale locale);

	/**
	 * @return the version of the cartridge, can never be <code>null</code>
	 */
	String getVersion();

	/**
	 * @return the time stamp of the cartridge, can never be <code>null</code>
	 */
	Date getTimeStamp();

	/**
	 * @return is default version
	 */
	boolean isDefaultVersion();

	/**
	 * @return cartridges's value, can never be <code>null</code>
	 */
	String getValue();

	/**
	 * @param obj
	 *            accessor to compare
	 * @return is equal to obj
	 */
	@Override
	boolean equals(Object obj);

	/**
	 * @return a distinct value for the accessor
	 */
	@Override
	int hashCode();


    /**
     * @return checksum, can be  <code>null</code>
     */
    String getCheckSum();

    /**
     * @return buildid, can be  <code>null</code>
     */
    String getBuildId();

    /**
     * @return lastUpdate
     */
    Date getLastUpdate();

    /**
     * Unlike most getters here, no null contract is stated; the ID-only accessor returns null.
     */
    CartridgeType getCartridgeType();

    /**
     * @return copyright
     */
    String getCopyright();

    /**
     * @return license
     */
    String getLicense();

    /**
     * @return vendor
     */
    String getVendor();

    /**
     * @return target application
     */
    String getTargetApplication();


}
