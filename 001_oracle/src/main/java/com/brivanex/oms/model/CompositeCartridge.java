/*
 * Cartridge variant that also satisfies CompositeCartridgeDef; both constructors pass their
 * arguments straight to Cartridge, so the same id and mnemonic checks, id-based equality and
 * release-table handling apply. Referenced cartridges are not stored here but fetched on every
 * call from MetaDataManager.getMetaData(), with this instance as the lookup argument.
 */
package com.brivanex.oms.model;

import java.sql.Timestamp;
import java.util.Collection;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.CompositeCartridgeDef;

public class CompositeCartridge extends Cartridge implements CompositeCartridgeDef {

	private static final long serialVersionUID = 6545357488549425740L;

    public CompositeCartridge(final String mnemonic, final String description, final long cartridgeId, final String version, final Timestamp timeStamp, final boolean isDefaultVer, final String checksum, final String buildId){
    	super(mnemonic,description, cartridgeId, version, timeStamp, isDefaultVer, checksum, buildId);
    }
    
    public CompositeCartridge(final String mnemonic, final String description, final long cartridgeId, final String version, final Timestamp timeStamp, final boolean isDefaultVer){
    	super(mnemonic,description, cartridgeId, version, timeStamp, isDefaultVer);
    }

	public Collection<CartridgeDef> getReferencedCartridges() {
		return MetaDataManager.getMetaData().getReferencedCartridges(this);
	}

}
