/*
 * Holds the common state of entities identified by a numeric ID and a mnemonic, with an optional
 * description and owning cartridge. The constructors that take values run the overridable ID and
 * mnemonic checks before storing anything. The cartridge definition is looked up from the metadata
 * manager on first use and cached in a transient field, so it is looked up again after
 * deserialization. Equality and hashing both depend only on the ID, with equality also requiring
 * the same runtime class.
 */
package com.brivanex.oms.model;

import java.io.Serializable;
import java.util.Locale;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * A base class/interface implementation supporting and enforcing required
 * semantics defined by MnemonicEntity.
 */
public abstract class MnemonicEntitySupport implements MnemonicEntity,
		Serializable {

	/**
	 * Sentinel cartridge ID that the three-argument constructor passes on.
	 */
	public static final long NO_CARTRIDGE = -1;
	
	/**
	 * Stays -1 when the no-argument constructor is used, since only the validating constructors
	 * assign it.
	 */
	private long id = -1;

	private String description;

	private String mnemonic;

	private long cartridgeID = NO_CARTRIDGE;

	/**
	 * Transient, so a deserialized instance starts with null here and getCartridge fetches the
	 * definition again.
	 */
	private transient CartridgeDef cartridge;

	public MnemonicEntitySupport() {

	}

	public MnemonicEntitySupport(long id, String mnemonic, String description) {
		this(id, mnemonic, description, NO_CARTRIDGE);
	}
	
	public MnemonicEntitySupport(long id, String mnemonic, String description, long cartridgeID) {
		// These checks are protected and run from the constructor, so a subclass override executes
		// before the subclass constructor body has run.
		checkIDIsValid(id);
		checkMnemonicIsValid(mnemonic);
		this.id = id;
		this.mnemonic = mnemonic;
		this.description = description;
		this.cartridgeID = cartridgeID;
	}

	protected void checkIDIsValid(long id) throws IllegalArgumentException {
		if (id < 0)
			throw new IllegalArgumentException("ID cannot be < 0");
	}

	protected void checkMnemonicIsValid(String mnemonic) throws IllegalArgumentException {
		if (mnemonic == null)
			throw new IllegalArgumentException("mnemonic cannot be null");
	}

	public String getMnemonic() {
		return mnemonic;
	}

	public long getID() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription(Locale locale) {
		// The locale is ignored, so every locale gets the same description.
		return getDescription();
	}

	public long getCartridgeID() {
		return cartridgeID;
	}

	@Override
	public CartridgeDef getCartridge() {
		// Only a non-null result is cached; if the lookup returns null, each later call queries
		// the metadata manager again.
		if (cartridge == null) {
			cartridge = MetaDataManager.getMetaData().getCartridge(
					getCartridgeID());
		}
		return cartridge;
	}

	public void setCartridge(CartridgeDef c) {
		cartridge = c;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getNamespace() {
		if (getCartridge() != null) {
			return getCartridge().getMnemonic();
		} else {
			// Fallback namespace when no cartridge definition is found.
			return "-1";
		}
	}

	public boolean equals(Object object) {
		if (object == this)
			return true;
		if (object instanceof MnemonicEntity) {
			MnemonicEntity other = (MnemonicEntity) object;
			// Matching IDs are not enough: two different subclasses that both have ID 5 are
			// unequal.
			if (other.getID() == getID()
					&& other.getClass().equals(this.getClass())) {
				return true;
			}
		}
		return false;
	}

	public int hashCode() {
		// Folds the high 32 bits into the low 32, e.g. ID 5 gives hash 5; equal objects share an
		// ID and therefore a hash.
		return (int) (getID() ^ (getID() >> 32));
	}

	public String toString() {
		// Calls getCartridge() through getNamespace(), so this may query the metadata manager;
		// when no cartridge resolves, the namespace "-1" is shown.
		return this.getClass().toString() + " ID: " + getID()
				+ " mnemonic: " + getMnemonic() + " cartridge: "
				+ getNamespace() + " description: "
				+ getDescription();
	}

}
