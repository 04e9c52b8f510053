// Stand-in for the commercial XSLT/XQuery processor's professional-edition configuration. It is
// Saxon-HE's net.sf.saxon.Configuration, and everything it does is Saxon-HE's. No licence is
// available to this build: supplyLicenseKey reads no key and turns on no licensed feature.
package com.saxonica.config;

import java.io.BufferedReader;

import net.sf.saxon.Configuration;

public class ProfessionalConfiguration extends Configuration {

  /**
   * Takes no key: the reader is left unread and no licensed feature is turned on, so the
   * configuration stays at what Saxon-HE offers.
   */
  public void supplyLicenseKey(BufferedReader reader) {
  }
}
