/*
 * Represents a cartridge whose referenced cartridges are looked up in metadata rather than stored:
 * it adds no state to Cartridge and passes every constructor argument through, so equality and
 * hashing stay based on the ID alone.
 */
package com.brivanex.oms.model;

import java.sql.Timestamp;
import java.util.Collection;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.CompositeCartridgeDef;

/**
 * An aggregate of one or more cartridges deployed together.
 */
public class CompositeCartridge extends Cartridge implements CompositeCartridgeDef {
  
  private static final long serialVersionUID = 6545357488549425740L;

  /**
   * Full constructor.
   * @param mnemonic
   * @param description
   * @param cartridgeId
   * @param versionId
   */
  
  public CompositeCartridge(String mnemonic, String description, long cartridgeId, String versionId, Timestamp timeStamp, boolean isDefaultVer, 
    String checksum, String buildId, Timestamp lastUpdate, CartridgeType  cartridgeType, String copyright, String license, String vendor, String targetApplication){
	
    // Cartridge rejects a negative ID or a null mnemonic with IllegalArgumentException.
    super(mnemonic, description, cartridgeId, versionId, timeStamp, isDefaultVer, checksum, buildId, lastUpdate, cartridgeType, copyright, license, vendor, targetApplication);
  }
  
  public CompositeCartridge(String mnemonic, String description, long cartridgeId, String versionId, Timestamp timeStamp, boolean isDefaultVer) {
	  // The short Cartridge constructor leaves checksum and the other release fields null and sets
	  // the build ID to "NO_BUILD_ID".
	  super(mnemonic, description, cartridgeId, versionId, timeStamp, isDefaultVer);
  }

  public Collection<CartridgeDef> getReferencedCartridges() {
    // Queries the metadata on every call; nothing is cached here.
    return MetaDataManager.getMetaData().getReferencedCartridges(this);
  }

}
