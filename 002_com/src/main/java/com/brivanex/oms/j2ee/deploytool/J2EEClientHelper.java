/*
 * Derives server-specific names from a server URL. A URL starting with "t3", in any case, selects
 * the WebLogic values. A URL containing "ormi" anywhere selects the alternative values in three of
 * the methods. Null or other URLs throw OMSException.
 */
package com.brivanex.oms.j2ee.deploytool;

import com.brivanex.oms.OMSException;

public class J2EEClientHelper {
   static public String WS_INITIAL_CONTEXT_FACTORY = "weblogic.jndi.WLInitialContextFactory";
   /**
    * Only t3 URLs are accepted here, so an ormi URL that the other methods accept fails in this
    * method.
    */
   static public String getJ2EEServiceName(String url) throws OMSException {
       if(url!=null && url.toLowerCase().startsWith("t3"))
           return "WebLogic";
       throw new OMSException("Unsupported J2EE Server");  
   }
   /**
    * The t3 prefix is tested first, so a t3 URL that also contains "ormi" still maps to the
    * WebLogic factory.
    */
   static public String getRMIInitialContextFactory(String url) throws OMSException {
       if(url!=null && url.toLowerCase().startsWith("t3"))
           return WS_INITIAL_CONTEXT_FACTORY;
       else if(url!=null && url.toLowerCase().indexOf("ormi")>=0)
           return "oracle.j2ee.rmi.RMIInitialContextFactory";
       else
           throw new OMSException("Unsupported J2EE Server");  
   }
   
   static public String getDDPrefix(String url) throws OMSException{
       if(url!=null && url.toLowerCase().startsWith("t3"))
           return "weblogic";
       else if(url!=null && url.toLowerCase().indexOf("ormi")>=0)
           return "orion";
       else
           throw new OMSException("Unsupported J2EE Server");  
   }
   
   static public String getEnterpriseBeanTagPrefix(String url) throws OMSException{
       if(url!=null && url.toLowerCase().startsWith("t3"))
           return "weblogic-enterprise-bean";
       else if(url!=null && url.toLowerCase().indexOf("ormi")>=0)
           return "enterprise-bean";
       else
           throw new OMSException("Unsupported J2EE Server");
   }

}
