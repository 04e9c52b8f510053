package com.brivanex.oms.metadatahandler.model;

import java.io.Serializable;

/**
 * Identifies a cartridge by its namespace and version, as read from a cartridge manifest.
 */
public class CartridgeDTO implements Serializable {

  private static final long serialVersionUID = 4629310863702157384L;

  private final String namespace;

  private final String version;

  public CartridgeDTO(String namespace, String version) {
    this.namespace = namespace;
    this.version = version;
  }

  @Override
  public String toString() {
    // Namespace "ns" and version "1.0" give "ns:1.0"; a null part prints as "null".
    return namespace + ":" + version;
  }
}
