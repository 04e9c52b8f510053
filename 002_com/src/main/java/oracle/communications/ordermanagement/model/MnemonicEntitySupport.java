package oracle.communications.ordermanagement.model;

import java.io.Serializable;
import java.util.Locale;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;

/**
 * This is the base implementation of any IDEntity that has a
 * cartridgeId a mnemonic and a potential description.
 * 
 */
public abstract class MnemonicEntitySupport implements MnemonicEntity, Serializable {
    private static final long serialVersionUID = 1150063244628683982L;

    public static final long NO_CARTRIDGE = -1L;

    public static final CartridgeDef NO_CARTRIDGE_DEF = null;

    public static final IDEntityMetaDataAccessor<CartridgeDef> NO_METADATA_ACCESSOR = null;

    /**
     * Only the no-argument constructor leaves the id at -1; the other constructors reject negative
     * ids.
     */
    private long id = NO_CARTRIDGE;

    private String description;

    private String mnemonic;

    private final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor;

    /** Resolved lazily from the metadata accessor; not serialized. */
    private transient CartridgeDef cartridge;

    public MnemonicEntitySupport() {
        cartridgeMetaDataAccessor = null;
    }

    public MnemonicEntitySupport(final long id, final String mnemonic, final String description) {
        this(id, mnemonic, description, NO_METADATA_ACCESSOR);
    }

    public MnemonicEntitySupport(final long id, final String mnemonic, final String description,
            final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor) {
        checkIDIsValid(id);
        checkMnemonicIsValid(mnemonic);
        this.id = id;
        this.mnemonic = mnemonic;
        this.description = description;
        this.cartridgeMetaDataAccessor = cartridgeMetaDataAccessor;
    }

    protected void checkIDIsValid(final long id) throws IllegalArgumentException {
        if (id < 0L) {
            throw new IllegalArgumentException("ID cannot be < 0");
        }
    }

    protected void checkMnemonicIsValid(final String mnemonic) throws IllegalArgumentException {
        if (mnemonic == null) {
            throw new IllegalArgumentException("mnemonic cannot be null");
        }
    }

    @Override
    public String getMnemonic() {
        return mnemonic;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getDescription(final Locale locale) {
        return getDescription(); // Override to support translation
    }

    public long getCartridgeID() {
        final CartridgeDef cartridge = getCartridge();
        // -1 means no cartridge could be resolved, either because there is no accessor or because
        // resolve() returned null.
        return cartridge == NO_CARTRIDGE_DEF ? NO_CARTRIDGE : cartridge.getID();
    }

    @Override
    public CartridgeDef getCartridge() {
        // A null result from resolve() is not cached, so each later call asks the accessor again.
        if (cartridge == null) {
            if (cartridgeMetaDataAccessor == NO_METADATA_ACCESSOR) {
                return NO_CARTRIDGE_DEF;
            } else {
                // The result is cached without synchronization, so concurrent callers may each
                // call resolve() once.
                cartridge = cartridgeMetaDataAccessor.resolve();
            }
        }
        return cartridge;
    }

    @Override
    public IDEntityMetaDataAccessor<CartridgeDef> getCartridgeMetaDataAccessor() {
        return cartridgeMetaDataAccessor;
    }

    @Override
    public void setCartridge(final CartridgeDef c) {
        // Setting null clears the cache, so the next getCartridge() resolves again through the
        // accessor.
        this.cartridge = c;
    }

    @Override
    public String getNamespace() {
        // "-1" stands for the namespace of an entity with no cartridge.
        return (this.getCartridge() != null) ? this.getCartridge().getMnemonic() : "-1";
    }

    /**
     * Returns true if and only if argument is not null, implements MnemonicEntity; and
     * both IDs are equal and both instances are of the same
     * implementation Class.
     *
     * @param other
     *            the reference object with which to compare
     * @return true if objects are considered to be the same
     */
    public boolean equals(final Object other) {
    	if (other == this) {
    		return true;
    	}
        if (other instanceof MnemonicEntity) {
        	final MnemonicEntity e = (MnemonicEntity) other;
            // Equality uses only the id and the exact runtime class; the mnemonic, description and
            // cartridge are ignored, so two subclasses with the same id are never equal.
            return ((e.getID() == getID()) && e.getClass().equals( getClass()));
        }
        return false;
    }

    /**
     * Override equals as well to provide a consistent hash value for unique
     * MnemonicEntity instances
     */
    public int hashCode() {
        // Folds the high 32 bits into the low 32, as Long.hashCode does. For example, an id of
        // 2^32 + 1 hashes to 0.
        return (int) (getID() ^ (getID() >> 32));
    }

    public String toString() {
        // Calling toString may trigger a metadata lookup through getCartridge().
        final CartridgeDef cartridge = getCartridge();
        return getClass().toString() + " ID: " + getID() + " mnemonic: " + getMnemonic() + " cartridge: "
                + (cartridge != NO_CARTRIDGE_DEF ? cartridge.getMnemonic() : null) + " description: " + getDescription();
    }
}
