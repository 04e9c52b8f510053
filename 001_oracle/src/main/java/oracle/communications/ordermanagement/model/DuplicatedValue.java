package oracle.communications.ordermanagement.model;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * An entity identified by its id and mnemonic within a cartridge.
 * */
public interface DuplicatedValue {

	/**
	 *  The id of the MnemonicEntity
     * @return the id
     */
    public long getID();
    
    /**
     * The mnemonic of the mnemonic entity
     * @return the mnemonic
     */
    public String getMnemonic();
    
    /**
     * The cartridge definition that this entity belongs to
     * @return the cartridge, returns null if no cartridge is associated
     * 			with the mnemonic entity
     */
    public CartridgeDef getCartridge();
}
