// Stand-in for the application server's SAAJ message factory, which LifecycleListener.preStart
// names in the system property javax.xml.soap.MessageFactory: SOAP 1.1 messages of the SAAJ
// reference implementation.
package weblogic.xml.saaj;

import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPMessageFactory1_1Impl;

public class MessageFactoryImpl extends SOAPMessageFactory1_1Impl {
}
