// Stand-in for the application server's SAAJ element factory, which LifecycleListener.preStart
// names in the system property javax.xml.soap.SOAPFactory: SOAP 1.1 elements of the SAAJ
// reference implementation.
package weblogic.xml.saaj;

import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPFactory1_1Impl;

public class SOAPFactoryImpl extends SOAPFactory1_1Impl {
}
