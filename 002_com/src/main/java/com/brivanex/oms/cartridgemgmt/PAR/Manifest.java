package com.brivanex.oms.cartridgemgmt.PAR;

import java.util.Set;

/**
 * Represents a PAR manifest.xml file.
 *
 */
public interface Manifest
{

    /**
     * Returns a set containing this manifest's components. The components will
     * be returned in order as they appear in the manifest.xml.
     */
    Set<ManifestComponent> getComponents();

    /** Returns this manifest's identification. */
    ManifestIdentification getIdentification();

} // Manifest
