package com.brivanex.oms.cartridgemgmt.PAR;

/**
 * Represents a manifest.xml identification.
 *
 */
public interface ManifestIdentification
{

	/** Returns the type of this cartridge. */
	String getType();

	/** Returns the name of this cartridge. */
	String getName();

	/** Returns the version of this cartridge. */
	String getVersion();
	
	/** Returns the buildID of this cartridge. */
	String getBuildID();

} // ManifestIdentification
