/*
 * Holds constant names for the application server: its service name, the t3 and t3s protocol
 * names, the JNDI names of the domain and managed-server runtime MBean servers, and a JMX URL path
 * prefix. It also holds two runtime MBean server lookup names that J2EEServiceFactory tries in
 * order.
 */
package com.brivanex.oms.j2ee;

@SuppressWarnings("javadoc")
public interface J2EEConst {
	
	static final String WEBLOGIC_J2EE_SERVICE_NAME = "WebLogic";

    static final String WEBLOGIC_T3_PROTOCAL_NAME = "t3";
    static final String WEBLOGIC_T3S_PROTOCAL_NAME = "t3s";
	static final String ADMINSERVER_DOMAIN_RUNTIME_MBEAN_SERVER_JNDI = "weblogic.management.mbeanservers.domainruntime"; 
	static final String MANAGEDSERVER_RUNTIME_MBEN_SERVER_JNDI = "weblogic.management.mbeanservers.runtime";
	static final String JMX_URL_PREFIX = "/jndi/";
	static final String RUNTIME_MBEAN_SERVER_LOOKUP_JNDI_1 = "java:comp/jmx/runtime";
	static final String RUNTIME_MBEAN_SERVER_LOOKUP_JNDI_2 = "java:comp/env/jmx/runtime";
}
