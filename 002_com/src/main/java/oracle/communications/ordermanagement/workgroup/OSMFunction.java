package oracle.communications.ordermanagement.workgroup;

import java.io.Serializable;

/**
 * Names a function by mnemonic and records whether it runs at system startup; both values are
 * fixed once built.
 */
public class OSMFunction implements Serializable {

	private static final long serialVersionUID = 5143410939013659095L;

    private final String mnemonic;

    private final boolean startup;

	/**
	 * Constructor 
	 * @param oMnemonic
	 * @param oStartup
	 */
	public OSMFunction(String oMnemonic, boolean oStartup) {
        mnemonic = oMnemonic;
        startup = oStartup;
	}

	/**
	 * Returns the mnemonic.
	 *
	 * @return String mnemonic.
	 */
	public String getMnemonic() {
		return mnemonic;
	}

	/**
	 * Returns whether it is a startup function.
	 *
	 * @return boolean true if the function shall be executed at system startup.
	 */
	public boolean isStartup() {
		return startup;
	}

}
