package com.brivanex.oms.metadatahandler;

/**
 * Model processor used by one cartridge deployment; each deployment request obtains its own
 * processor and keeps it for the life of the request.
 */
public class MetadataProcessor {

  private MetadataProcessor() {
  }

  /**
   * Creates the processor for a new deployment request.
   *
   * @return a new processor
   * @throws Exception when the processor cannot be created
   */
  public static MetadataProcessor getMetadataProcessor() throws Exception {
    // Each call returns a new instance, so no state is shared between deployment requests.
    return new MetadataProcessor();
  }
}
