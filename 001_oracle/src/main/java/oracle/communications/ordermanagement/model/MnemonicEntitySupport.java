package oracle.communications.ordermanagement.model;

import java.io.Serializable;
import java.util.Locale;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;

/**
 * Base for entities with an ID and a mnemonic. Equality is by ID and exact runtime class, and the
 * cartridge is resolved lazily and cached.
 */
public abstract class MnemonicEntitySupport implements MnemonicEntity, Serializable {

    private static final long serialVersionUID = 1150063244628683982L;
    
    /**
     * getCartridgeID returns NO_CARTRIDGE when there is no cartridge. The two null constants are
     * compared with ==, so they work as plain null checks.
     */
    public static final long NO_CARTRIDGE = -1;
    public static final CartridgeDef NO_CARTRIDGE_DEF = null;
    public static final IDEntityMetaDataAccessor<CartridgeDef> NO_METADATA_ACCESSOR = null;
    
    /**
     *  The identifier of the MnemonicEntity
     */
    private long id = -1;
    
    /**
     * The description of the MnemonicEntity
     */
    private String description;
    
    /**
     * The mnemonic of the MnemonicEntity
     */
    private String mnemonic;
    
    /**
     * The optional meta data accessor for lazy-loading the cartridge
     */
    private final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor;
    
    /**
     * The cartridge that this configurable entity belongs to
     */
    private transient CartridgeDef cartridge;
    
    /**
     * Constructor for a new MnemonicEntity without a cartridge meta data accessor
     */
    public MnemonicEntitySupport(){
    	// Leaves id at -1 and mnemonic null without running the checks the other constructors
    	// apply.
    	this.cartridgeMetaDataAccessor = NO_METADATA_ACCESSOR;
    }

    public MnemonicEntitySupport(long id, String mnemonic, String description){
    	this(id, mnemonic, description, NO_METADATA_ACCESSOR);
    }

    public MnemonicEntitySupport(long id, String mnemonic, String description,
    		final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor){
    	// Both checks run before any field is set. ID 0 is accepted, a negative ID or a null
    	// mnemonic throws, and the description may be null.
    	checkIDIsValid(id);
        checkMnemonicIsValid(mnemonic);
        this.id = id;
        this.mnemonic = mnemonic;
        this.description = description;
        this.cartridgeMetaDataAccessor = cartridgeMetaDataAccessor;
    }

	/**
	 * Protected so subclasses can change the rule. It is called from the constructor before the
	 * subclass's own fields are set.
	 */
	protected void checkIDIsValid(long id) throws IllegalArgumentException {
		if (id < 0) throw new IllegalArgumentException("ID cannot be < 0");
	}

	protected void checkMnemonicIsValid(String mnemonic) throws IllegalArgumentException {
		if (mnemonic == null) throw new IllegalArgumentException("mnemonic cannot be null");
	}


    /**
     * The mnemonic of the MnemonicEntity
     * @return the mnemonic
     */
    public String getMnemonic(){
        return mnemonic;
    }
    
    /**
     * The id of the MnemonicEntity
     * @return the id
     */
    public long getID() {
        return id;
    }

    /**
     * The description of the MnemonicEntity
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Returns the description; the locale is not used
     * @return the description
     */
    public String getDescription(Locale locale){
    	return this.getDescription();
    }

    /**
     * @return the cartridge ID
     */
    public long getCartridgeID() {
    	CartridgeDef cartridge = getCartridge();
    	return cartridge == NO_CARTRIDGE_DEF ? NO_CARTRIDGE : cartridge.getID();
    }

	/**
     * {@inheritDoc}
     */
    @Override
    public CartridgeDef getCartridge() {
    	//get the cartridge from meta data accessor if not yet loaded
    	if (this.cartridge == null) {
    		// With no accessor this returns null on every call and caches nothing.
    		if (cartridgeMetaDataAccessor == NO_METADATA_ACCESSOR) {
    			return NO_CARTRIDGE_DEF;
    		} else {
    			// The cartridge field is transient, so after deserialization it is null and is
    			// resolved again here. A null result is not cached, so resolve runs again on the
    			// next call.
    			this.cartridge = cartridgeMetaDataAccessor.resolve();
    		}
    	}
        return this.cartridge;
    }

	/**
     * {@inheritDoc}
     */
    @Override
    public IDEntityMetaDataAccessor<CartridgeDef> getCartridgeMetaDataAccessor() {
    	return this.cartridgeMetaDataAccessor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCartridge(CartridgeDef cartridge) {
        // Replaces the cached cartridge. Setting null makes the next getCartridge resolve through
        // the accessor again.
        this.cartridge = cartridge;
    }
    
    /**
     * The namespace of the cartridge for this configurable
     * @return the namespace
     */
    public String getNamespace(){
    	if (this.getCartridge() != null){
        	return this.getCartridge().getMnemonic();
        } else {
        	// Same text as NO_CARTRIDGE (-1).
        	return "-1"; // default namespace when no cartridge is associated
        }
    }
    
    /**
     * Checks only the compliance of ID and class.
     * @param object comparing object
     * @return equal state
     */
    public boolean equals(Object object){
    	if (object == this) return true;
    	if (object instanceof MnemonicEntity){
    		MnemonicEntity other = (MnemonicEntity)object;
    		// Requires the exact same class, so a subclass instance with the same ID is not equal.
    		if (other.getID() == getID() && other.getClass().equals(getClass())){
    			return true;
    		}else {
    			return false;
    		}
    	}else {
    		return false;
    	}
    }

	/**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Depends only on the ID, which keeps it consistent with equals. For example, ID 5 gives
        // 5.
        return (int) (getID() ^ (getID() >> 32));
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Calling getCartridge here may trigger a resolve through the accessor.
        return getClass().toString() + " ID: " + getID() + " mnemonic: " +
        		getMnemonic() + " cartridge: " +
        		(getCartridge() == NO_CARTRIDGE_DEF ? null : getCartridge().getMnemonic()) +
        		" description: " + getDescription();
    }
}
