package com.brivanex.oms.model;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * Implemented by entities that are based (among the cartridge in which they are found) on a mnemonic
 */
public interface MnemonicEntity extends IDEntity {
	/**
	 * returns the cartridge
	 * @return CartridgeDef
	 */
	CartridgeDef getCartridge();
	/**
	 * set the cartridge
	 * @param cartridge
	 */
	void setCartridge(CartridgeDef cartridge);

	/**
	 * Returns the namespace
	 * @return String
	 */
	String getNamespace();
}
