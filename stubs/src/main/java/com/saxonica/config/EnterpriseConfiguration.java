// Stand-in for the commercial XSLT/XQuery processor's enterprise-edition configuration. It is a
// ProfessionalConfiguration and so Saxon-HE's Configuration; documents are built, names pooled
// and tree models set by Saxon-HE.
package com.saxonica.config;

public class EnterpriseConfiguration extends ProfessionalConfiguration {
}
