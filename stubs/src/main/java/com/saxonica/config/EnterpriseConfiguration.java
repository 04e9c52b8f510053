// Stand-in for the commercial XSLT/XQuery processor's enterprise-edition configuration. It is a
// ProfessionalConfiguration and so Saxon-HE's Configuration; documents are built, names pooled
// and tree models set by Saxon-HE.
package com.saxonica.config;

public class EnterpriseConfiguration extends ProfessionalConfiguration {

  private static final String GENERATE_BYTE_CODE = "http://saxon.sf.net/feature/generateByteCode";

  /**
   * Takes the enterprise edition's byte-code option as well, which Saxon-HE does not know: Saxon-HE
   * generates no byte code, so that option changes nothing here. Every other option is Saxon-HE's.
   */
  @Override
  public void setConfigurationProperty(String name, Object value) {
    if (!GENERATE_BYTE_CODE.equals(name)) {
      super.setConfigurationProperty(name, value);
    }
  }
}
