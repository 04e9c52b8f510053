package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;

import java.io.Serializable;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * Serializable, so implementations and everything they hold must be serializable too.
 */
public interface Event extends Serializable {
	String getType();

	/**
	 * Obtain the DS entry to lookup when getting the cartridge handler.
	 */
	String getPluginJndiName() throws OMSException;
	
	CartridgeDef getCartridge();
	
}
