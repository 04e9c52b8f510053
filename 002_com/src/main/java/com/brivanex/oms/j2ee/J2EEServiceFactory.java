/*
 * Builds the J2EEService by looking up the runtime MBean server in JNDI, trying
 * RUNTIME_MBEAN_SERVER_LOOKUP_JNDI_1 first and RUNTIME_MBEAN_SERVER_LOOKUP_JNDI_2 after a
 * NamingException.
 */
package com.brivanex.oms.j2ee;

import javax.management.MBeanServer;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class J2EEServiceFactory  {
	private static final Log log = LogFactory.getLog(J2EEServiceFactory.class);

	
	public J2EEService createJ2EEService() throws NamingException {
        MBeanServer mbeanServer = null;
        // A NamingException from creating the context goes to the caller.
        InitialContext initCtx = new InitialContext();
        try {
        	try {
        		mbeanServer = (MBeanServer) initCtx.lookup(J2EEConst.RUNTIME_MBEAN_SERVER_LOOKUP_JNDI_1);        
    			if (log.isDebugEnabled()) {
    				log.debug("lookup success for Runtime MBean Server");
    			}
        	} catch (NamingException nex) {
        		try {
            		mbeanServer = (MBeanServer) initCtx.lookup(J2EEConst.RUNTIME_MBEAN_SERVER_LOOKUP_JNDI_2);
        			if (log.isDebugEnabled()) {
        				log.debug("lookup success for Runtime MBean Server");
        			}
        		} catch (NamingException e) {
        			if (log.isErrorEnabled()) {
        				log.error("failed to lookup Runtime MBean Server hosted on this server");
        			}
        			e.printStackTrace();
        		}
        	}
        } finally {
            // The context is closed in every case before the service is built.
            initCtx.close();
        }
        return new J2EEServiceWebLogic(mbeanServer);
	}
	
	/**
	 * Always returns the same constant; NamingException is declared but not thrown here.
	 */
	public static String getJ2EEServiceName() throws NamingException {
		return J2EEConst.WEBLOGIC_J2EE_SERVICE_NAME;
	}
}
