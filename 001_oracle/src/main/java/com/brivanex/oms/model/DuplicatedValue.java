package com.brivanex.oms.model;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * Implemented by entities to validate for duplicates
 */
public interface DuplicatedValue {
	/**
	 * Together with mnemonic and cartridge, gives what an entity needs for a duplicate check.
	 */
	long getID();
	String getMnemonic();
	CartridgeDef getCartridge();
}
